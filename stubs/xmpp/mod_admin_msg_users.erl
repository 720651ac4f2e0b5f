%% Stand-in server part: an ejabberd module for the local test XMPP server (stubs/xmpp).
%% The app's admin announcement (menu "msgsendz", DataFormActivity) runs the ad-hoc command
%% (XEP-0050) node "http://jabber.org/protocol/admin#msg-users" at the server's own JID, which
%% stock ejabberd 23.01 does not offer. This module offers it: an account the access rule
%% "announce" allows (ejabberd.yml: the acl "admin") gets a form (subject, message); on submit
%% the message goes, type normal from the server's JID, to every user online on the host.
%% Anyone else is refused with "forbidden".
-module(mod_admin_msg_users).
-behaviour(gen_mod).
-export([start/2, stop/1, reload/3, depends/2, mod_options/1, mod_doc/0]).
-export([commands/4]).
-include("xmpp.hrl").

-define(NODE, <<"http://jabber.org/protocol/admin#msg-users">>).

start(Host, _Opts) ->
    ejabberd_hooks:add(adhoc_local_commands, Host, ?MODULE, commands, 40).
stop(Host) ->
    ejabberd_hooks:delete(adhoc_local_commands, Host, ?MODULE, commands, 40).
reload(_Host, _NewOpts, _OldOpts) -> ok.
depends(_Host, _Opts) -> [{mod_adhoc, hard}].
mod_options(_Host) -> [].
mod_doc() -> #{}.

commands(_Acc, From, #jid{lserver = Server},
         #adhoc_command{node = ?NODE, lang = Lang, action = Action, sid = SID, xdata = XData}) ->
    case acl:match_rule(Server, announce, From) of
        deny ->
            {stop, {error, xmpp:err_forbidden(<<"Only the server's admins may message all users">>, Lang)}};
        allow when Action == cancel ->
            {stop, #adhoc_command{node = ?NODE, lang = Lang, sid = SID, status = canceled}};
        allow when XData == undefined ->
            {stop, #adhoc_command{node = ?NODE, lang = Lang, sid = session(SID), status = executing,
                                  xdata = form()}};
        allow ->
            Subject = str:join(xmpp_util:get_xdata_values(<<"subject">>, XData), <<" ">>),
            Body = str:join(xmpp_util:get_xdata_values(<<"body">>, XData), <<"\n">>),
            send_all(Server, Subject, Body),
            {stop, #adhoc_command{node = ?NODE, lang = Lang, sid = session(SID), status = completed}}
    end;
commands(Acc, _From, _To, _Request) ->
    Acc.

session(<<>>) -> integer_to_binary(erlang:system_time(microsecond));
session(SID) -> SID.

form() ->
    #xdata{type = form, title = <<"Message to all users">>,
           fields = [#xdata_field{type = hidden, var = <<"FORM_TYPE">>,
                                  values = [<<"http://jabber.org/protocol/admin">>]},
                     #xdata_field{type = 'text-single', var = <<"subject">>, label = <<"Subject">>},
                     #xdata_field{type = 'text-multi', var = <<"body">>, label = <<"Message">>,
                                  required = true}]}.

send_all(Server, Subject, Body) ->
    From = jid:make(Server),
    Users = lists:usort([{U, S} || {U, S, _R} <- ejabberd_sm:get_vh_session_list(Server)]),
    lists:foreach(
      fun({U, S}) ->
              ejabberd_router:route(#message{from = From, to = jid:make(U, S), type = normal,
                                             subject = xmpp:mk_text(Subject),
                                             body = xmpp:mk_text(Body)})
      end, Users).
