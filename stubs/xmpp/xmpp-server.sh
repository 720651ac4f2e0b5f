#!/usr/bin/env bash
# Stand-in for the chat server the app talks to (started by stubs/servers.sh).
# Throwaway ejabberd (Debian 12 package 23.01) for tests: XMPP domain chat.example,
# c2s on 127.0.0.1:5222 only, MUC conference.chat.example, users alice/bob (password secret)
# and admin (password secret, may send the admin announcement: mod_admin_msg_users.erl).
# usage (as root, no systemd needed):  xmpp-server.sh start | stop | status
set -euo pipefail
SRC="$(cd "$(dirname "$0")" && pwd)"     # ejabberd.yml + mod_muc_owner_items.erl live here
RUN="${XMPP_RUN:-/tmp/xmpp-run}"         # rebuilt on every start: cfg, beam, mnesia spool, logs
EJ=(ejabberdctl -c "$RUN/ejabberdctl.cfg" -f "$RUN/ejabberd.yml" -s "$RUN/spool" -l "$RUN/logs")

show_logs() {
  echo "---- $RUN/logs/ejabberd.log (tail) ----" >&2; tail -n 40 "$RUN/logs/ejabberd.log" >&2 || true
  echo "---- $RUN/logs/error.log (tail) ----" >&2;    tail -n 40 "$RUN/logs/error.log" >&2 || true
  ls "$RUN"/logs/erl_crash_*.dump 2>/dev/null >&2 || true
}

case "${1:-}" in
start)
  t0=$(date +%s)
  if ! command -v ejabberdctl >/dev/null 2>&1; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q --no-install-recommends ejabberd
  fi
  # a node left over from an earlier start (same node name) must go first
  if pgrep -u ejabberd -f 'beam.*ejabberd@localhost' >/dev/null && [ -f "$RUN/ejabberdctl.cfg" ]; then
    "${EJ[@]}" stop >/dev/null 2>&1 || true; "${EJ[@]}" stopped >/dev/null 2>&1 || true
  fi
  rm -rf "$RUN"
  # everything the server reads or writes must be reachable by user ejabberd (ejabberdctl su's to it)
  install -d -o ejabberd -g ejabberd "$RUN" "$RUN/spool" "$RUN/logs" "$RUN/ebin"
  install -m 644 "$SRC/ejabberd.yml" "$RUN/ejabberd.yml"
  hrl_room=$(dpkg -L ejabberd | grep '/include/mod_muc_room.hrl$' | head -n1)
  hrl_xmpp=$(dpkg -L erlang-p1-xmpp | grep '/include/xmpp.hrl$' | head -n1)
  erlc -o "$RUN/ebin" -pa "$(dirname "$(dirname "$hrl_room")")/ebin" \
       -I "$(dirname "$hrl_room")" -I "$(dirname "$hrl_xmpp")" "$SRC/mod_muc_owner_items.erl" \
       "$SRC/mod_admin_msg_users.erl"
  # our own ejabberdctl.cfg: the default one (/etc/default/ejabberd) would reset the config path to /etc
  cat > "$RUN/ejabberdctl.cfg" <<EOF
ERLANG_NODE=ejabberd@localhost
ERL_OPTIONS="-env ERL_CRASH_DUMP_BYTES 0 -pa $RUN/ebin -kernel inet_dist_use_interface {127,0,0,1}"
ERL_EPMD_ADDRESS=127.0.0.1
EOF
  "${EJ[@]}" start
  # wait (max 60 s) for the node to report 'started', failing fast if the VM died
  ok=""
  for _ in $(seq 1 60); do
    if "${EJ[@]}" status >/dev/null 2>&1; then ok=1; break; fi
    pgrep -u ejabberd -f 'beam.*ejabberd@localhost' >/dev/null || { sleep 1; pgrep -u ejabberd -f 'beam.*ejabberd@localhost' >/dev/null || break; }
    sleep 1
  done
  [ -n "$ok" ] || { echo "ejabberd failed to start" >&2; show_logs; exit 1; }
  for _ in $(seq 1 50); do (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && break; sleep 0.2; done
  for u in alice bob admin; do "${EJ[@]}" register "$u" chat.example secret; done
  echo "ejabberd up on 127.0.0.1:5222 after $(( $(date +%s) - t0 )) s (logs: $RUN/logs)"
  ;;
stop)
  "${EJ[@]}" stop >/dev/null 2>&1 || true
  "${EJ[@]}" stopped || true          # waits for the node to go, then kills epmd
  ;;
status)
  "${EJ[@]}" status
  ;;
*)
  echo "usage: $0 start|stop|status" >&2; exit 2 ;;
esac
