#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to target/aars,
# puts their classes on the class paths, and compiles the own and the AARs' resources with Debian's aapt into the R
# classes (target/generated-sources/r) and target/resources.ap_, which Robolectric loads through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
t=$base/target
own="com.ba.imageclip com.example.uni_plugin_camera_crop com.ixvera.uni_plugin_video com.gardavex.oxeplayer"

unpack() { # $1 = aars folder, $2 = class folder; an AAR of the main scope goes to target/classes only
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    [ "$2" = "$t/test-classes" ] && [ -e "$t/aars/main/$(basename "$aar")" ] && continue
    local d=$t/aar-x/$(basename "$aar" .aar)
    if [ ! -e "$d.done" ]; then
      rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
      for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -e "$jar" ]; then unzip -qq -o "$jar" -d "$2" -x "META-INF/*" 2>/dev/null || [ $? -eq 11 ]; fi
      done
      touch "$d.done"
    fi
  done
}
mkdir -p "$t/classes" "$t/test-classes"
unpack "$t/aars/main" "$t/classes"
unpack "$t/aars/test" "$t/test-classes"

res=(-S "$base/src/main/res")
pkgs=()
for aar in "$t"/aars/main/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  if [ -d "$d/res" ]; then
    r=$t/aar-res/$(basename "$d")
    rm -rf "$r" && mkdir -p "$t/aar-res" && cp -r "$d/res" "$r"
    # aapt 1 rejects aapt2's short form of an id
    find "$r" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$r")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(echo $own "${pkgs[@]}" | cut -d' ' -f2- | tr ' ' ':')
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

rm -rf "$t/generated-sources/r" && mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" "${assets[@]}" \
  -J "$t/generated-sources/r" --custom-package com.ba.imageclip --extra-packages "$extra" \
  -F "$t/resources.ap_"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
EOF
