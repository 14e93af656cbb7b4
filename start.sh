#!/usr/bin/env bash
# Starts the app: the local backend, then the launcher screen under Robolectric (the host here),
# which prints what the screen shows and writes target/screen.png; stops the backend afterwards.
cd "$(dirname "$0")"
bash stubs/parse-server/start.sh >/dev/null || exit 1
rc=0
mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false 2>&1 | grep -v "^\[Robolectric\] WARN\|^WARNING" || rc=$?
bash stubs/parse-server/stop.sh >/dev/null
exit $rc
