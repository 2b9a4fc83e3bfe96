#!/usr/bin/env bash
# Android steps Maven has no plugin for: the AARs' classes into target/classes (less the classes that a stand-in
# under stubs/ replaces), R classes and target/resources.ap_ by Debian's aapt, and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
stamp=$( (cat pom.xml; cd stubs && find . -name '*.java' | sort) | sha1sum | cut -c1-40)
if [ "$(cat $T/aars/.stamp 2>/dev/null)" != "$stamp" ]; then
  for f in $T/aars/*.aar; do d=${f%.aar}; rm -rf "$d"; unzip -qo "$f" -d "$d"; done
  for a in $T/aars/*/; do
    for j in "$a"classes.jar "$a"libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d $T/classes; done
  done
  (cd stubs && find . -name '*.java') | while read -r f; do
    c=$T/classes/${f%.java}; rm -f "$c.class" "$c"\$*.class
  done
  echo "$stamp" > $T/aars/.stamp
fi
res=(-S src/main/res); pkgs=com.azure.android.maps.control
for a in $T/aars/*/; do
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$a"AndroidManifest.xml | head -1)
  [ -d "$a"res ] && [[ $p != android.support.* ]] && res+=(-S "$a"res)
  [ -n "$p" ] && pkgs+=":$p"
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$pkgs" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=it.startit.fleet2track
P
