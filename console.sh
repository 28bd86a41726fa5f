#!/usr/bin/env bash
# The start: builds, then runs MainApplication + MainActivity under Robolectric with the console (README.md).
# Usage: ./console.sh [script-file]   (without a file, commands come from stdin)
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
  console.AppConsole "$@"
