#!/bin/bash
# Starts the stand-in of the encrypted database: a local PostgreSQL 15 cluster on loopback with
# the enclave stand-in (enclave.sql, enclave.py) loaded. Installs what is missing (as root).
# Settings: ENCDB_PG_PORT (54329), ENCDB_PG_DIR (/var/tmp/encdb-pg), ENCDB_PG_DB (encdb),
# ENCDB_PG_USER / ENCDB_PG_PASSWORD (encdb / encdb; the example logs in as "example"). Writes the attestation public key to
# $ENCDB_PG_DIR/attestation_pub.pem for the SPS stand-in.
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
PORT="${ENCDB_PG_PORT:-54329}"
DIR="${ENCDB_PG_DIR:-/var/tmp/encdb-pg}"
DB="${ENCDB_PG_DB:-encdb}"
USER_NAME="${ENCDB_PG_USER:-encdb}"
PASSWORD="${ENCDB_PG_PASSWORD:-encdb}"
BIN=/usr/lib/postgresql/15/bin

if [ ! -x "$BIN/initdb" ] || [ ! -d /usr/lib/postgresql/15/lib ] || ! ls /usr/lib/postgresql/15/lib/plpython3.so >/dev/null 2>&1 \
        || ! /usr/bin/python3 -c "import cryptography" 2>/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql-15 postgresql-plpython3-15 python3-cryptography >/dev/null
fi

as_pg() { su postgres -s /bin/bash -c "$*"; }
if as_pg "$BIN/pg_ctl -D '$DIR/data' status" >/dev/null 2>&1; then
    as_pg "$BIN/pg_ctl -D '$DIR/data' -m fast stop" >/dev/null
fi
rm -rf "$DIR"
mkdir -p "$DIR/data" "$DIR/enclave"
cp "$HERE/enclave.py" "$DIR/enclave/"
chown -R postgres:postgres "$DIR"
as_pg "$BIN/initdb -D '$DIR/data' -A scram-sha-256 --auth-local=trust -U postgres" >/dev/null
as_pg "$BIN/pg_ctl -D '$DIR/data' -l '$DIR/server.log' -w -o \"-p $PORT -k '$DIR' -c listen_addresses=127.0.0.1\" start" >/dev/null

PSQL="$BIN/psql -h '$DIR' -p $PORT -U postgres -v ON_ERROR_STOP=1 -q"
as_pg "$PSQL -c \"CREATE ROLE $USER_NAME LOGIN PASSWORD '$PASSWORD'\" -c \"CREATE DATABASE $DB OWNER $USER_NAME\""
# the example has a login of its own, so that its master key is not the tests' one
as_pg "$PSQL -c \"CREATE ROLE example LOGIN PASSWORD '$PASSWORD'\" -c \"GRANT ALL ON DATABASE $DB TO example\""
as_pg "$PSQL -d $DB -c 'GRANT CREATE ON SCHEMA public TO example'"
as_pg "$PSQL -d $DB -v enclave_dir='$DIR/enclave' -f '$HERE/enclave.sql'"
# a second server, ${DB}_mock, whose enclave reports the MOCK TEE type
as_pg "$PSQL -c \"CREATE DATABASE ${DB}_mock OWNER $USER_NAME\""
as_pg "$PSQL -d ${DB}_mock -v enclave_dir='$DIR/enclave' -f '$HERE/enclave.sql' -c \"INSERT INTO encdb_enclave_conf VALUES ('tee_type', 'MOCK')\""
as_pg "$PSQL -d $DB -At -c 'SELECT encdb_attestation_public_key()'" > "$DIR/attestation_pub.pem"
echo "encdb stand-in: jdbc:postgresql://127.0.0.1:$PORT/$DB (user $USER_NAME)"
