#!/bin/bash
# Starts the SPS quote-verification stand-in (stubs.sps.SpsServer) in the background on loopback.
# Settings: SPS_PORT (default 50051); SPS_ATTESTATION_KEY, the attestation public key PEM (default
# the one stubs/server/start.sh wrote, $ENCDB_PG_DIR/attestation_pub.pem, so start that first).
# Writes the PID to stubs/sps/sps.pid and the output to stubs/sps/sps.log.
set -euo pipefail
DIR="$(cd "$(dirname "$0")" && pwd)"
cd "$DIR/../.."
export SPS_PORT="${SPS_PORT:-50051}"
export SPS_ATTESTATION_KEY="${SPS_ATTESTATION_KEY:-${ENCDB_PG_DIR:-/var/tmp/encdb-pg}/attestation_pub.pem}"
if [ ! -f "$SPS_ATTESTATION_KEY" ]; then
    echo "no attestation public key at $SPS_ATTESTATION_KEY: start the database stand-in first (bash stubs/server/start.sh)" >&2
    exit 1
fi
mvn -q -B -ntp compile org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath \
    -Dmdep.outputFile=target/sps.classpath
nohup java -cp "target/classes:$(cat target/sps.classpath)" stubs.sps.SpsServer >"$DIR/sps.log" 2>&1 &
echo $! >"$DIR/sps.pid"
for _ in $(seq 50); do
    grep -q listening "$DIR/sps.log" && exit 0
    kill -0 "$(cat "$DIR/sps.pid")" 2>/dev/null || break
    sleep 0.2
done
cat "$DIR/sps.log" >&2
exit 1
