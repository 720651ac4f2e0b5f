#!/usr/bin/env bash
# Starts or stops the local stand-in servers the app and its tests talk to:
# the XMPP server (Debian's ejabberd, stubs/xmpp) and the file server (stubs/fileserver).
# usage: bash stubs/servers.sh start|stop
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
case "${1:-}" in
start)
  bash "$here/xmpp/xmpp-server.sh" start
  bash "$here/fileserver/file-server.sh" start
  ;;
stop)
  bash "$here/xmpp/xmpp-server.sh" stop
  bash "$here/fileserver/file-server.sh" stop
  ;;
*)
  echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
