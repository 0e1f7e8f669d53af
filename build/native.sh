#!/bin/bash
# Builds the cbplayer_native stand-in (stubs/native) into <target>/native/libcbplayer_native.so,
# where java.library.path points in tests and in the start command.
set -euo pipefail
target="$1"
java_home="${2:-${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}}"
base="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$target/native"
gcc -shared -fPIC -O2 -Wall -Wno-unused-parameter -I"$java_home/include" -I"$java_home/include/linux" \
  -o "$target/native/libcbplayer_native.so" "$base/stubs/native/cbplayer_native.c" -lpthread
