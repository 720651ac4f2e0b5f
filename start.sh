#!/usr/bin/env bash
# Starts the local stand-in servers and the app under Robolectric (see README): routes from the
# launcher screen, prints each screen reached and writes screenshots to target/screens/.
# usage: bash start.sh [-Daccount=alice@chat.example -Dpassword=secret]
set -euo pipefail
cd "$(dirname "$0")"
bash stubs/servers.sh start
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false "$@"
