#!/bin/bash
# Builds and runs the tests on a clean checkout: installs Debian's aapt and framework-res when
# they are missing, then runs Maven (which also builds the native stand-in library).
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  sudo=""
  [ "$(id -u)" -ne 0 ] && sudo="sudo"
  $sudo apt-get update -qq
  $sudo apt-get install -y -qq aapt android-framework-res
fi
mvn -B -q test "$@"
