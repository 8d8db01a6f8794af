#!/usr/bin/env bash
# Builds the engine and runs a class or a Java source file on it, with the JVM options that
# XStream and json-io need on Java 17. Examples:
#   bash scripts/java.sh garmeria.bpm.scheduler.JobScheduler
#   bash scripts/java.sh examples/Example.java
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
opens=$(sed -n 's:.*<opens>\(.*\)</opens>.*:\1:p' pom.xml)
exec java $opens -cp "target/classes:$(cat target/classpath.txt)" "$@"
