#!/bin/bash
# Makes R.java (for the app, com.alradex.android and each library that has resources) and target/resources.ap_
# with Debian's aapt from src/main/res, src/test/res and the res/ of the aars that libs/pom.xml unpacked.
set -e
cd "$(dirname "$0")/.."
gen=target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
res=() pkgs=com.alradex.android
# resources that only tests use (test scenes' layouts and menus)
[ -d src/test/res ] && res+=(-S src/test/res)
for d in libs/target/aars/*; do
  [ -d "$d/res" ] || continue
  # androidx.core's attrs clash with support-compat's (firebase brings it); its R comes from the same table
  case "$d" in */androidx.*) ;; *) res+=(-S "$d/res") ;; esac
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  --auto-add-overlay --extra-packages "$pkgs" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
