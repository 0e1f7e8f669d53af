#!/bin/bash
# Unpacks the classes of each AAR that the pom copied to target/aar (main onto target/classes,
# test onto target/test-classes), then makes R for the app and for every AAR's package with
# Debian's aapt, and the resource apk and test_config.properties that Robolectric reads.
set -euo pipefail
target="$1"
framework="$2"
base="$(cd "$(dirname "$0")/.." && pwd)"
work="$target/aar-unpacked"
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=()
packages=()
for scope in main test; do
  out="$target/classes"
  [ "$scope" = test ] && out="$target/test-classes"
  for aar in "$target"/aar/"$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name="$(basename "$aar" .aar)"
    dir="$work/$name"
    mkdir -p "$dir"
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qq -o "$jar" -d "$out"; fi
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt2's <id> tag is written the way Debian's aapt reads it.
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=\("[^"]*"\)\s*\/>/<item type="id" name=\1\/>/g' {} +
      res_args+=(-S "$dir/res")
    fi
    pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    [ -n "$pkg" ] && packages+=("$pkg")
  done
done
# Framework attributes newer than Debian's framework-res (API 29) are dropped from the AAR values.
aapt dump resources "$framework" | grep -o 'android:attr/[A-Za-z_]*' | sed 's#android:attr/##' | sort -u > "$work/known-attrs"
grep -rhoE --include='*.xml' 'name="android:[A-Za-z_]+"' "$work"/*/res 2>/dev/null | sed 's/name="android:\(.*\)"/\1/' | sort -u \
  | comm -23 - "$work/known-attrs" > "$work/unknown-attrs" || true
while read -r attr; do
  find "$work"/*/res -path '*/values*/*.xml' -exec sed -i -e "s#<attr name=\"android:$attr\"\s*/>##g" \
    -e "s#<item name=\"android:$attr\">[^<]*</item>##g" {} +
done < "$work/unknown-attrs"
extra="$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^com.cbplayer.mania$' | paste -sd: -)"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.cbplayer.mania
PROPS
