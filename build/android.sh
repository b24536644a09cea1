#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: puts the classes of the unpacked AARs
# (copied to target/aar by maven-dependency-plugin) on the class path and runs Debian's aapt to
# generate R for the app and its libraries and the binary resource package Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
res_args=(-S src/main/res)
packages=()
mkdir -p "$out/classes" "$out/generated-sources/r"
for file in "$out"/aar/*.aar; do
  aar="${file%.aar}"
  [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && (cd "$out/classes" && unzip -qo "../../$aar/classes.jar")
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res_args+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  ${extra:+--extra-packages "$extra"} -0 '' \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
