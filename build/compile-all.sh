#!/usr/bin/env bash
# Compiles the whole tree, files not yet built too, and prints the error count per file
# (most first) and the total. Run from the project's root after one `mvn compile`.
set -u
cd "$(dirname "$0")/.."
cp=$(mktemp); out=$(mktemp -d)
mvn -B -q -o dependency:build-classpath -Dmdep.includeScope=compile -Dmdep.outputFile="$cp" >/dev/null
find src/main/java target/generated-sources stubs -name '*.java' > "$out/files"
javac -nowarn -proc:none -Xmaxerrs 1000000 -encoding UTF-8 -d "$out" \
  -cp "target/classes:$(cat "$cp")" @"$out/files" 2>&1 |
  grep -oE '^src/main/java/[^:]+\.java:[0-9]+: error' | sed 's/:[0-9]*: error//' | sort | uniq -c | sort -rn > "$out/counts"
cat "$out/counts"
echo "files with errors: $(wc -l < "$out/counts"), errors: $(awk '{s+=$1} END {print s+0}' "$out/counts")"
rm -rf "$cp" "$out"
