#!/usr/bin/env bash
# Unpacks each AAR that maven-dependency-plugin copied to target/aar: its classes go into
# target/classes, its res/ becomes an aapt -S overlay and its package an --extra-packages entry.
# Then one aapt call writes R (for the app and every AAR package) and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
work=target/aar-unpacked
mkdir -p target/classes target/generated-sources/r "$work"
res=() pkgs=()
for aar in target/aar/*.aar; do
  dir=$work/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d target/classes; fi
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  pkgs+=("$pkg")
done
mkdir -p src/main/assets
aapt package -f -m --auto-add-overlay -J target/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I "$framework" --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -F target/resources.ap_
