#!/usr/bin/env bash
# Starts the app on this machine: the fleet API stand-in (stubs/fleet_api.py) on 127.0.0.1, then
# MainActivity in Robolectric, the Android host, with the app's API setting pointed at the
# stand-in. Prints the first screen's texts and writes its picture to target/start-screen.png.
set -euo pipefail
cd "$(dirname "$0")"
port=${FLEET_API_PORT:-8765}
python3 stubs/fleet_api.py --port "$port" &
api=$!
trap 'kill $api' EXIT
mvn -q -B -Pstart test -Ddriver.api.url="http://127.0.0.1:$port/app_gate_android.php"
