#!/usr/bin/env bash
# Starts the app in its host (Robolectric) with the content server stand-in up, and prints the
# screens it reaches (see README).
#   ./start.sh [app|library] [folder the content server serves; default: an empty one]
set -euo pipefail
cd "$(dirname "$0")"
what="${1:-app}"
folder="${2:-$(mktemp -d)}"
mkdir -p target
java stubs/content-server/ContentServer.java "$folder" target/stub-tls.p12 443 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
# the server makes target/stub-tls.p12 first; the build then finds it there
until (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; do kill -0 $server; sleep 0.2; done
mvn -q test -Dtest=StartApp -Dstart="$what" -Dsurefire.failIfNoSpecifiedTests=false
