#!/usr/bin/env bash
# Starts the throwaway PostgreSQL behind jdbc/AxfDS on 127.0.0.1:55432 (Debian's postgresql, run as
# user postgres, data in a temporary folder) and installs stubs/db/axf-procedures.sql.
# Installs postgresql first where it is absent. Running it again keeps a running server.
set -euo pipefail
cd "$(dirname "$0")"
PORT=55432
DATA=/tmp/axf-pgdata
bin=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1 || true)
if [ -z "$bin" ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
  bin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
fi
as_pg() { runuser -u postgres -- "$@"; }
if ! as_pg "$bin/pg_ctl" -D "$DATA" status >/dev/null 2>&1; then
  rm -rf "$DATA"
  install -d -o postgres -g postgres "$DATA"
  as_pg "$bin/initdb" -D "$DATA" -A trust -U postgres >/dev/null
  as_pg "$bin/pg_ctl" -D "$DATA" -l "$DATA/server.log" -w \
    -o "-p $PORT -c listen_addresses=127.0.0.1 -k /tmp" start >/dev/null
fi
psql_pg() { psql -h 127.0.0.1 -p "$PORT" -U postgres -v ON_ERROR_STOP=1 -q "$@"; }
psql_pg -tc "SELECT 1 FROM pg_roles WHERE rolname = 'axf'" | grep -q 1 || psql_pg -c "CREATE ROLE axf LOGIN PASSWORD 'axf'"
psql_pg -tc "SELECT 1 FROM pg_database WHERE datname = 'axf'" | grep -q 1 || psql_pg -c "CREATE DATABASE axf OWNER axf"
PGOPTIONS="-c client_min_messages=warning" psql -h 127.0.0.1 -p "$PORT" -U axf -d axf -v ON_ERROR_STOP=1 -q -f axf-procedures.sql
echo "PostgreSQL for jdbc/AxfDS is up on 127.0.0.1:$PORT"
