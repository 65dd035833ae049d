#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class path, links the
# app's and the AARs' resources with aapt into every R and target/resources.ap_, and tells
# Robolectric where that package is.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/res" "$T/generated-sources/r"
mkdir -p "$T/aar/res" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

packages=()
resdirs=()
unpack() { # aar, class output folder
  local aar=$1 out=$2 name tmp
  name=$(basename "$aar" .aar)
  tmp=$T/aar/x/$name
  rm -rf "$tmp"; mkdir -p "$tmp"
  unzip -q -o "$aar" -d "$tmp"
  [ -f "$tmp/classes.jar" ] && unzip -q -o "$tmp/classes.jar" -d "$out"
  for j in "$tmp"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out"; done
  if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
    mkdir -p "$T/aar/res/$name"
    cp -r "$tmp/res" "$T/aar/res/$name/"
    # aapt v1 does not take <id name=…/> in values files.
    find "$T/aar/res/$name/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    resdirs+=(-S "$T/aar/res/$name/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1)")
  fi
}
for aar in "$T"/aar/main/*.aar; do [ -f "$aar" ] && unpack "$aar" "$T/classes"; done
for aar in "$T"/aar/test/*.aar; do
  [ -f "$aar" ] && [ ! -f "$T/aar/main/$(basename "$aar")" ] && unpack "$aar" "$T/test-classes"
done

own=(com.talsafen.offlinelib com.talsafen.offlinelib.phrasebook com.talsafen.promtservicelib
     com.talsafen.content com.talsafen.drawermenu com.talsafen.ads ru.vellavio.adwired)
extra=$(IFS=:; echo "${own[*]}:${packages[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  "${assets[@]}" -I "$FRAMEWORK" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$T")/resources.ap_
android_custom_package=com.talsafen.pmtappfree
PROPS
