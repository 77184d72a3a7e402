#!/bin/bash
# Runs the example app under Robolectric against the stub server on 127.0.0.1:8080: prints the
# rows it shows and the campaign it opened, and saves target/example-screen.png.
# Build first (see the README); run from anywhere.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target
python3 -u stubs/loyalty_stub.py --port 8080 > target/example-stub.log 2>&1 &
stub=$!
trap 'kill $stub' EXIT
until grep -q listening target/example-stub.log; do
  kill -0 $stub 2>/dev/null || { cat target/example-stub.log; exit 1; }
  sleep 0.2
done
mvn -B -Pexample test 2>&1 | grep -E "^(row |screenshot:|opened:)|Tests run:|FAIL|ERROR\]"
