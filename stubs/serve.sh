#!/usr/bin/env bash
# Stand-in for the app's catalogue server, which can't be had: Python's http.server serves this
# folder (ringtones.json, other_apps.json, and the audio and images they name) on localhost:8765,
# where config/MyConfig points, while the given command runs.
# Use: stubs/serve.sh COMMAND [ARGS...]
python3 -m http.server 8765 --bind 127.0.0.1 --directory "$(dirname "$0")" >/dev/null 2>&1 &
server=$!
trap 'kill $server' EXIT
for _ in $(seq 50); do
    (exec 3<>/dev/tcp/127.0.0.1/8765) 2>/dev/null && break
    sleep 0.1
done
"$@"
