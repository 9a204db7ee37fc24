#!/bin/bash
# Helpers' compile check: aapt + javac of every source into the folder given ($1), apart from the Maven build.
# Prints javac's errors; the exclude list of pom.xml is ignored. Needs target/check-cp.txt (made by the lead).
set -e
out=${1:?usage: check.sh OUTDIR}
cd "$(dirname "$0")/.."
rm -rf "$out" && mkdir -p "$out/gen" "$out/classes"
res=() pkgs=com.alradex.android
for d in libs/target/aars/*; do
  [ -d "$d/res" ] || continue
  case "$d" in */androidx.*) ;; *) res+=(-S "$d/res") ;; esac
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -f -m -J "$out/gen" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --auto-add-overlay --extra-packages "$pkgs" -I /usr/share/android-framework-res/framework-res.apk || echo 'aapt failed: no R (see above)'
find src/main/java stubs/biv "$out/gen" -name '*.java' > "$out/files.txt" 2>/dev/null || true
javac -nowarn -Xmaxerrs 10000 -encoding UTF-8 -source 1.8 -target 1.8 -d "$out/classes" \
  -cp "$(cat target/check-cp.txt)" @"$out/files.txt" 2>&1 | grep -v '^Note:' || true
