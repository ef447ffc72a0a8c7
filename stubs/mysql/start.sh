#!/bin/bash
# Starts the stand-in of the MySQL proxy that the POLARDB_MYSQL and RDS_MYSQL back ends talk to:
# a local MariaDB on loopback with encdb_process_message (proxy.sql). Installs mariadb-server if
# missing (as root). Idempotent: when the server already runs it only reloads proxy.sql.
# Settings: ENCDB_MYSQL_PORT (33069), ENCDB_MYSQL_DIR (/var/tmp/encdb-mysql), ENCDB_MYSQL_DB
# (encdb), ENCDB_MYSQL_USER / ENCDB_MYSQL_PASSWORD (encdb / encdb), ENCDB_MYSQL_SUITE
# (RSA_SHA256_AES_128_GCM; RSA_SM3_SM4_128_CBC also works).
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
PORT="${ENCDB_MYSQL_PORT:-33069}"
DIR="${ENCDB_MYSQL_DIR:-/var/tmp/encdb-mysql}"
DB="${ENCDB_MYSQL_DB:-encdb}"
USER_NAME="${ENCDB_MYSQL_USER:-encdb}"
PASSWORD="${ENCDB_MYSQL_PASSWORD:-encdb}"
SUITE="${ENCDB_MYSQL_SUITE:-RSA_SHA256_AES_128_GCM}"
SOCK="$DIR/mariadbd.sock"

if [ ! -x /usr/sbin/mariadbd ] || ! command -v mariadb-install-db >/dev/null || ! command -v openssl >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server openssl >/dev/null
fi

if ! mariadb-admin --no-defaults -S "$SOCK" -u root ping >/dev/null 2>&1; then
    mkdir -p "$DIR"
    if [ ! -d "$DIR/data/mysql" ]; then
        mariadb-install-db --no-defaults --datadir="$DIR/data" --user=mysql >/dev/null
    fi
    chown -R mysql:mysql "$DIR"
    setsid /usr/sbin/mariadbd --no-defaults --user=mysql --datadir="$DIR/data" --socket="$SOCK" \
        --pid-file="$DIR/mariadbd.pid" --port="$PORT" --bind-address=127.0.0.1 --skip-name-resolve \
        --log-error="$DIR/server.log" </dev/null >/dev/null 2>&1 &
    for _ in $(seq 60); do
        mariadb-admin --no-defaults -S "$SOCK" -u root ping >/dev/null 2>&1 && break
        sleep 0.5
    done
fi

# The proxy's RSA key pair (2048 bits: proxy.sql checks the sealed key block is 256 bytes).
if [ ! -f "$DIR/rsa_private.pem" ]; then
    openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out "$DIR/rsa_private.pem" 2>/dev/null
    chmod 600 "$DIR/rsa_private.pem"
    openssl pkey -in "$DIR/rsa_private.pem" -pubout -out "$DIR/rsa_public.pem"
fi
HASH_ALGO="$(echo "$SUITE" | cut -d_ -f2 | tr A-Z a-z)"
PUBLIC_KEY_HASH="$(openssl dgst "-$HASH_ALGO" -binary "$DIR/rsa_public.pem" | base64 -w0)"

mariadb --no-defaults -S "$SOCK" -u root <<SQL
CREATE DATABASE IF NOT EXISTS \`$DB\` CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS '$USER_NAME'@'%' IDENTIFIED BY '$PASSWORD';
GRANT ALL ON \`$DB\`.* TO '$USER_NAME'@'%';
USE \`$DB\`;
SET @public_key = CONVERT(FROM_BASE64('$(base64 -w0 "$DIR/rsa_public.pem")') USING utf8mb4),
    @public_key_hash = '$PUBLIC_KEY_HASH', @cipher_suite = '$SUITE';
SOURCE $HERE/proxy.sql
SQL
echo "mysql proxy stand-in: jdbc:mariadb://127.0.0.1:$PORT/$DB (user $USER_NAME)"
