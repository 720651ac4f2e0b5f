#!/usr/bin/env bash
# Stand-in for the app's file server: starts/stops stubs/fileserver/FileServer.java on 127.0.0.1:80
# (file.chat.example resolves there through stubs/hosts). Files live in $FILES_RUN (default /tmp/file-server).
# usage: file-server.sh start | stop
set -euo pipefail
SRC="$(cd "$(dirname "$0")" && pwd)"
RUN="${FILES_RUN:-/tmp/file-server}"
case "${1:-}" in
start)
  bash "$0" stop
  mkdir -p "$RUN"
  nohup java "$SRC/FileServer.java" 80 "$RUN" > "$RUN.log" 2>&1 &
  echo $! > "$RUN.pid"
  for _ in $(seq 1 100); do (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null && break; sleep 0.2; done
  (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null || { cat "$RUN.log" >&2; exit 1; }
  echo "file server up on 127.0.0.1:80 (files: $RUN)"
  ;;
stop)
  if [ -f "$RUN.pid" ]; then kill "$(cat "$RUN.pid")" 2>/dev/null || true; rm -f "$RUN.pid"; sleep 0.3; fi
  ;;
*)
  echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
