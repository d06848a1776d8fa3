# Unpacks the AARs and the PullToRefresh apklib, runs aidl, and has Debian's aapt make R and the resource apk.
set -e
cd "$(dirname "$0")"
T="${1:-$PWD/target}"
S=""; P=""
for a in $T/aar/*.aar $T/aar/*.apklib; do
  [ -f "$a" ] || continue
  d="${a%.*}"; rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes -x 'META-INF/*'
  if [ -d "$d/src" ]; then mkdir -p $T/generated-sources/apklib; cp -r "$d/src/." $T/generated-sources/apklib/; fi
  [ -d "$d/res" ] && S="$S -S $d/res"
  pk=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2); P="$P:$pk"
done
find $T/generated-sources/apklib -name 'PullToRefreshWebView*.java' -delete
mkdir -p $T/generated-sources/r $T/generated-sources/aidl $T/test-classes/com/android/tools
for f in $(find src/main/aidl -name '*.aidl'); do aidl -o $T/generated-sources/aidl -Isrc/main/aidl "$f"; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "${P#:}"
printf 'android_resource_apk=%s\nandroid_custom_package=com.example.meirongyangyan\nandroid_merged_manifest=%s\n' \
  "$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
