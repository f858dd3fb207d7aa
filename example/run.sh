#!/usr/bin/env bash
# Builds the example against the library, starts collectd with example/collectd.conf, runs the example under the
# AspectJ weaver agent and prints the CSV files that collectd wrote.
set -euo pipefail
cd "$(dirname "$0")/.."
work=/tmp/valvirex-example
rm -rf "$work"
mkdir -p "$work/classes"

mvn -q -B compile dependency:build-classpath -Dmdep.outputFile="$work/classpath.txt"
classpath="$work/classes:example/resources:target/classes:$(cat "$work/classpath.txt")"
weaver=$(tr ':' '\n' < "$work/classpath.txt" | grep aspectjweaver)
javac -d "$work/classes" -cp "$classpath" example/src/com/valvirex/example/PriceService.java

/usr/sbin/collectd -C example/collectd.conf
trap 'kill "$(cat "$work/collectd.pid")"' EXIT
until grep -q "Initialization complete" "$work/collectd.log" 2>/dev/null; do sleep 0.2; done

java -javaagent:"$weaver" --add-opens java.base/java.lang=ALL-UNNAMED -cp "$classpath" com.valvirex.example.PriceService
sleep 1
for f in $(find "$work/csv" -type f | sort); do
    echo "== ${f#$work/csv/}"
    cat "$f"
done
