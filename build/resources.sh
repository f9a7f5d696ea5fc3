#!/bin/bash
# Unpacks the AAR libraries (classes onto the class paths, res for aapt), runs Debian's aapt to make R.java
# and the resource apk, and tells Robolectric where they are. Called by the pom in generate-sources.
set -euo pipefail
base=$1; out=$base/target; classes=$2; testclasses=$3
rm -rf "$out/aar"; mkdir -p "$out/aar/main" "$out/aar/test" "$classes" "$testclasses"
for scope in main test; do
  for f in "$out"/aar-files/$scope/*.aar; do
    [ -e "$f" ] || continue
    d="$out/aar/$scope/$(basename "$f" .aar)"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
    dest=$classes; [ $scope = test ] && dest=$testclasses
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$dest"; done
  done
done
sargs=(-S "$base/src/main/res"); pkgs=()
for d in "$out"/aar/main/*; do
  [ -d "$d/res" ] || continue
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\/>/d' {} +
  sargs+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
rm -rf "$out/generated-sources/r"; mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${sargs[@]}" \
  $( [ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets" ) -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$out/generated-sources/r" -F "$out/android-resources.ap_"
find "$out/generated-sources/r" -name R.java -exec sed -i -E \
  's/(public static final int ColorStateListItem_lStar = (0x[0-9a-f]+|[0-9]+);)/\1 public static final int ColorStateListItem_android_lStar = \2;/' {} +
mkdir -p "$testclasses/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=net.fennetro.android\n' \
  "$base/src/main/AndroidManifest.xml" "$out/android-resources.ap_" > "$testclasses/com/android/tools/test_config.properties"
