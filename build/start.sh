#!/bin/bash
# Starts the app: builds it (as build/test.sh, tests skipped), then runs start.StartApp, which
# launches MainActivity under Robolectric against the panel stand-in and prints its screen's text.
set -euo pipefail
cd "$(dirname "$0")/.."
build/test.sh -DskipTests
target=target
mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$target/test.classpath"
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path="$target/native" \
  -cp "$target/test-classes:$target/classes:$(cat "$target/test.classpath")" start.StartApp
