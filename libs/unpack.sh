#!/bin/bash
# Unpacks each fetched aar into target/aars/<groupId.artifactId-version>/ (classes.jar, res/, AndroidManifest.xml)
# and merges the classes of every aar and jar into target/android-libs.jar, the app build's one library jar.
set -e
cd "$(dirname "$0")/target"
# unzip says 11 when the exclusion matches nothing
x() { unzip -q -o "$1" -x 'META-INF/*' -d merged || [ $? = 11 ]; }
rm -rf aars merged && mkdir -p aars merged
for f in deps/*; do
  name=$(basename "$f"); name=${name%.*}
  case "$f" in
    *.aar) mkdir -p "aars/$name"; unzip -q -o "$f" classes.jar 'res/*' AndroidManifest.xml -d "aars/$name" 2>/dev/null || true
           [ -f "aars/$name/classes.jar" ] && x "aars/$name/classes.jar" ;;
    *.jar) x "$f" ;;
  esac
done
rm -f android-libs.jar && (cd merged && jar cf ../android-libs.jar .)
