#!/usr/bin/env bash
# Builds the app, starts the local backend, runs all tests and stops the backend; exits with the tests' code.
cd "$(dirname "$0")"
rm -rf stubs/parse-server/run   # a clean backend for each run
bash stubs/parse-server/start.sh || exit 1
rc=0
mvn -B test || rc=$?
bash stubs/parse-server/stop.sh >/dev/null
exit $rc
