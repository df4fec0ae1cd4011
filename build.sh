#!/usr/bin/env bash
# Installs what the build needs from Debian if it is missing, then runs Maven with the given goals
# (default: test). Usage: bash build.sh [maven goals...]
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res
fi
[ $# -gt 0 ] || set -- test
exec mvn -B "$@"
