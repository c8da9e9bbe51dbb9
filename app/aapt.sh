#!/usr/bin/env bash
# Makes R.java for the app, the packages whose R its files use and the AARs, and packs the resources
# for Robolectric. $1: the repo root; $2: this module's target folder.
set -eu
root=$1; t=$2
fw=/usr/share/android-framework-res/framework-res.apk
gen=$t/generated-sources/r; cfg=$t/generated-test-resources/com/android/tools
rm -rf "$gen"; mkdir -p "$gen" "$cfg" "$t/assets"
args=(-S "$root/src/main/res")
pkgs=$(tr -s ' \n' ':' < "$root/app/r-packages.txt" | sed 's/^://; s/:$//')
for r in "$root"/aars/target/res/*; do
  args+=(-S "$r")
  n=$(basename "$r")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$root/aars/target/unpacked/$n/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$root/src/main/AndroidManifest.xml" \
  -I "$fw" "${args[@]}" "${assets[@]}" -J "$gen" --extra-packages "$pkgs" -F "$t/resources.ap_"
cat > "$cfg/test_config.properties" <<CFG
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=${assets[1]:-$t/assets}
android_custom_package=com.valdanor.station
CFG
