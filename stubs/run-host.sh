#!/usr/bin/env bash
# Starts the console host (axfstubs.ConsoleHost) with what the commands need: the throwaway
# PostgreSQL and the content server stand-in on 127.0.0.1:16200. Run from anywhere:
#   bash stubs/run-host.sh <solution> <user> [<authenticated user>]
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/db/start-db.sh >&2
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
cp="target/classes:$(cat target/classpath.txt)"
java -cp "$cp" axfstubs.ContentServer 16200 >&2 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
sleep 1
java -cp "$cp" axfstubs.ConsoleHost "$@"
