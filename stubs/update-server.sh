#!/usr/bin/env bash
# Stand-in for the app's update server, which can't be had here. It serves on loopback an update
# manifest and the APK file that it names; the manifest is made from that file, with its real
# SHA-256. Python's http.server does the serving.
# Usage: bash stubs/update-server.sh [APK] [VERSION_CODE] [PORT]   (defaults: a stand-in file, 5, 8765)
set -euo pipefail
apk=${1:-} code=${2:-5} port=${3:-8765}
dir=$(mktemp -d)
if [ -n "$apk" ]; then cp "$apk" "$dir/app.apk"; else echo "stand-in APK, version $code" > "$dir/app.apk"; fi
sha=$(sha256sum "$dir/app.apk" | cut -d' ' -f1)
cat > "$dir/update.json" <<JSON
{"versionCode": $code, "versionName": "0.$code.0", "apkUrl": "http://127.0.0.1:$port/app.apk",
 "sha256": "$sha", "releaseNotes": "Исправления и улучшения"}
JSON
echo "Manifest: http://127.0.0.1:$port/update.json"
cd "$dir" && exec python3 -m http.server "$port" --bind 127.0.0.1
