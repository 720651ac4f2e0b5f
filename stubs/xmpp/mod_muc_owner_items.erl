%% Stand-in server part: an ejabberd module for the local test XMPP server (stubs/xmpp).
%% Works around a bug in ejabberd 23.01 (Debian 12): an owner's affiliation-list
%% query in the muc#owner namespace, which Smack 3.2.1's MultiUserChat.getOwners()
%% and getAdmins() send,
%%   <iq type='get'><query xmlns='http://jabber.org/protocol/muc#owner'>
%%     <item affiliation='owner'/></query></iq>
%% crashes the room process (badmatch in mod_muc_room:process_iq_owner/3) and is
%% never answered. This module answers it from the muc_process_iq hook instead.
-module(mod_muc_owner_items).
-behaviour(gen_mod).
-export([start/2, stop/1, reload/3, depends/2, mod_options/1, mod_doc/0]).
-export([process_iq/2]).
-include("xmpp.hrl").
-include("mod_muc_room.hrl").

start(Host, _Opts) ->
    ejabberd_hooks:add(muc_process_iq, Host, ?MODULE, process_iq, 40).
stop(Host) ->
    ejabberd_hooks:delete(muc_process_iq, Host, ?MODULE, process_iq, 40).
reload(_Host, _NewOpts, _OldOpts) -> ok.
depends(_Host, _Opts) -> [{mod_muc, hard}].
mod_options(_Host) -> [].
mod_doc() -> #{}.

process_iq(#iq{type = get, from = From, lang = Lang,
               sub_els = [#muc_owner{destroy = undefined, config = undefined,
                                     items = [#muc_item{affiliation = Aff}]}]} = IQ,
           #state{} = State) when Aff /= undefined ->
    case mod_muc_room:get_affiliation(From, State) of
        owner ->
            Items = [#muc_item{affiliation = Aff, jid = jid:make(LJID)}
                     || {LJID, A} <- maps:to_list(State#state.affiliations),
                        affiliation_of(A) == Aff],
            xmpp:make_iq_result(IQ, #muc_owner{items = Items});
        _ ->
            xmpp:make_error(IQ, xmpp:err_forbidden(<<"Owner privileges required">>, Lang))
    end;
process_iq(IQ, _State) ->
    IQ.

affiliation_of({A, _Reason}) -> A;
affiliation_of(A) -> A.
