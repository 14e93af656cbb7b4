#!/usr/bin/env bash
# Starts the local backend: a throw-away PostgreSQL cluster (as user postgres) and parse-server, both on 127.0.0.1.
# Needs: apt packages postgresql + postgresql-15-postgis-3, `npm ci` done in this folder.
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
RUN="${RUN_DIR:-$HERE/run}"          # all state lives here; delete it for a clean start
PGBIN="$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)"
PGPORT="${PGPORT:-55432}"
mkdir -p "$RUN"
chmod 755 "$RUN"
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }

PG="$RUN/pg"                          # owned by postgres when run as root
if [ ! -f "$PG/data/PG_VERSION" ]; then
  mkdir -p "$PG"
  if [ "$(id -u)" = 0 ]; then chown postgres:postgres "$PG"; fi
  as_pg "$PGBIN/initdb" -D "$PG/data" -U postgres -A trust -E UTF8 --no-locale >"$RUN/initdb.log"
fi
if ! as_pg "$PGBIN/pg_ctl" -D "$PG/data" status >/dev/null 2>&1; then
  as_pg "$PGBIN/pg_ctl" -D "$PG/data" -l "$PG/postgres.log" -w -t 60 \
    -o "-p $PGPORT -c listen_addresses=127.0.0.1 -k $PG" start >/dev/null
fi
psql_su() { as_pg "$PGBIN/psql" -h 127.0.0.1 -p "$PGPORT" -U postgres -v ON_ERROR_STOP=1 -qAt "$@"; }
[ "$(psql_su -c "select 1 from pg_roles where rolname='parse'")" = 1 ] || psql_su -c "create role parse login password 'parse'"
[ "$(psql_su -c "select 1 from pg_database where datname='parse'")" = 1 ] || psql_su -c "create database parse owner parse"
psql_su -d parse -c "set client_min_messages=warning; create extension if not exists postgis"   # needed for $nearSphere / whereWithinKilometers
head -1 "$PG/data/postmaster.pid" > "$RUN/postgres.pid"

cd "$RUN"   # parse-server writes ./logs and the fs files adapter ./files under the working directory
nohup node "$HERE/node_modules/parse-server/bin/parse-server" "$HERE/config.js" >"$RUN/parse-server.log" 2>&1 &
echo $! > "$RUN/parse-server.pid"
for i in $(seq 1 120); do
  if curl -fsS http://127.0.0.1:1337/parse/health 2>/dev/null | grep -q '"ok"'; then
    # The _User columns that the app writes as null or removes: PostgreSQL can't add a column from a
    # null value. A column that exists already is refused, and stays as it is.
    for field in bustour_name:String bustour_start_date:Date travel_start_date:Date travel_end_date:Date; do
      curl -sS -o /dev/null -X PUT -H 'X-Parse-Application-Id: elseAppId' -H 'X-Parse-Master-Key: elseMasterKey' \
        -H 'Content-Type: application/json' -d "{\"fields\":{\"${field%%:*}\":{\"type\":\"${field#*:}\"}}}" \
        http://127.0.0.1:1337/parse/schemas/_User
    done
    echo "parse-server up after ~$((i / 4))s (pid $(cat "$RUN/parse-server.pid")), postgres pid $(cat "$RUN/postgres.pid")"
    exit 0
  fi
  if ! kill -0 "$(cat "$RUN/parse-server.pid")" 2>/dev/null; then
    echo "parse-server died:"; tail -50 "$RUN/parse-server.log"; exit 1
  fi
  sleep 0.25
done
echo "parse-server did not answer /parse/health in 30s"; tail -50 "$RUN/parse-server.log"; exit 1
