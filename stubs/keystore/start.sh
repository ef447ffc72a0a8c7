#!/bin/bash
# Starts the key-store stand-in (server.py) on 127.0.0.1:${ENCDB_KS_PORT:-18089}, in front of the
# database stand-in (stubs/server/start.sh must have run). Installs python3-psycopg2 if missing.
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
PORT="${ENCDB_KS_PORT:-18089}"
PIDFILE="${ENCDB_KS_PIDFILE:-/var/tmp/encdb-keystore.pid}"
if ! /usr/bin/python3 -c "import psycopg2" 2>/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq python3-psycopg2 >/dev/null
fi
if [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
    kill "$(cat "$PIDFILE")"
    sleep 0.5
fi
ENCDB_KS_PORT="$PORT" nohup /usr/bin/python3 "$HERE/server.py" > /var/tmp/encdb-keystore.log 2>&1 &
echo $! > "$PIDFILE"
for _ in $(seq 50); do
    (echo > /dev/tcp/127.0.0.1/"$PORT") 2>/dev/null && { echo "key-store stand-in: http://127.0.0.1:$PORT/"; exit 0; }
    sleep 0.1
done
echo "key-store stand-in did not start" >&2
exit 1
