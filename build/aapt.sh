#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars (and target/test-aars), and runs aapt over the app's and the
# libraries' resources: R classes into target/generated-sources/r, resources into
# target/resources.ap_, and the file that tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-aar-classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  mkdir -p "$dir"
  (cd "$dir" && jar xf "../../../$aar")
  [ -f "$dir/classes.jar" ] && (cd "$T/classes" && jar xf "../aar/$name/classes.jar")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  # The support 27.0.2 resources declare the same attributes as androidx's; aapt refuses both.
  case "$name" in *-27.0.2) continue ;; esac
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
# AARs that only the tests use (Robolectric's androidx.test) give their classes to the tests.
for aar in "$T"/test-aars/*.aar; do
  [ -f "$T/aars/$(basename "$aar")" ] && continue
  dir="$T/aar/test-$(basename "$aar" .aar)"
  mkdir -p "$dir"
  (cd "$dir" && jar xf "../../../$aar" classes.jar)
  (cd "$T/test-aar-classes" && jar xf "../aar/$(basename "$dir")/classes.jar")
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk "${assets[@]}" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.dravenex.dubstepdrumpadsguru
PROPS
