#!/usr/bin/env bash
# Compiles the backend stand-in with javac into target/stubs-server and starts it on the loopback
# interface: bash stubs/server/run.sh [port]   (default 8089)
# Extra JVM options (e.g. -Dstubs.trialDays=0) go in STUBS_JAVA_OPTS; STUBS_OUT changes the
# class output directory.
set -euo pipefail
root="$(cd "$(dirname "${BASH_SOURCE[0]}")/../.." && pwd)"
cd "$root"
out="${STUBS_OUT:-target/stubs-server}"
mkdir -p "$out"
javac -encoding UTF-8 -d "$out" $(find stubs/server/src -name '*.java')
exec java ${STUBS_JAVA_OPTS:-} -cp "$out" stubs.server.StubServer "${1:-8089}"
