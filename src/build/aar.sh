#!/usr/bin/env bash
# Unpacks the AAR dependencies that maven-dependency-plugin copied to target/aars, puts their
# classes on the main or test class path, and has aapt make R and the resource apk Robolectric reads.
set -euo pipefail
target=$(cd "$1" && pwd)
framework=$2
base=$(dirname "$target")
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
unpacked=0
for aar in "$target"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar" classes.jar AndroidManifest.xml res)
  if [ -f "$target/aars/main/$name.aar" ]; then out="$target/classes"; else out="$target/test-classes"; fi
  if [ -f "$dir/classes.jar" ]; then (cd "$out" && jar xf "$dir/classes.jar" && rm -rf META-INF); fi
  unpacked=$((unpacked + 1))
done
resolved=$(ls "$target"/aars/all/*.aar | wc -l)
[ "$unpacked" -eq "$resolved" ] || { echo "unpacked $unpacked of $resolved AARs" >&2; exit 1; }

# The app's res first: in this aapt the first -S wins.
res_args=(-S "$base/src/main/res")
packages=()
# SmartLocation's only resource names Play services' version, which is not here, and its code reads no R.
for dir in "$target"/aar/*/; do
  if [ -d "$dir/res" ] && [ -f "$target/aars/main/$(basename "$dir").aar" ] && [[ "$dir" != *smartlocation* ]]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
# preference-v7 also holds the android.support.v14.preference classes, which read their own R.
packages+=(android.support.v14.preference)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -J "$target/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" \
  "${res_args[@]}" \
  --extra-packages "$extra" \
  -F "$target/resources.ap_"
