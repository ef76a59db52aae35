#!/usr/bin/env bash
# Runs one job through the host example: ./run.sh <class> <method> '<arguments as a JSON array>'
# Settings: STORE (the entity store file, default store.json), JAVA_OPTS (-Ddb.<key>.url=..., -Duser.id=...).
set -euo pipefail
store=$(realpath -m "${STORE:-store.json}")
cd "$(dirname "$0")"
mvn -q -B -Dstyle.color=never compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
exec java ${JAVA_OPTS:-} -Dstore="$store" -cp "target/classes:$(cat target/classpath.txt)" kd.bos.host.Launcher "$@"
