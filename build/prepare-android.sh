#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources). Maven puts no AAR on a class path, so this unpacks
# the Android libraries that maven-dependency-plugin copied to target/android-libs into the class folders,
# then builds the resources with Debian's aapt: the library R classes and the resource package that
# Robolectric reads (target/test-classes/com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target L=$PWD/target/android-libs W=$PWD/target/aar
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes" "$W"
# unzip exits 11 when an excluded name is not in the archive.
jar_into() { unzip -q -o "$1" -d "$2" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/versions/*' 'module-info.class' 2>/dev/null || [ $? -eq 11 ]; }
res=() pkgs=()
for set in main test; do
  out=$T/classes; [ $set = test ] && out=$T/test-classes
  for f in "$L/$set"/*; do
    n=$(basename "$f"); n=${n%.*}
    if [[ $f == *.aar ]]; then
      d=$W/$n; rm -rf "$d"; unzip -q -o "$f" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then jar_into "$j" "$out"; fi; done
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
      if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt v1 does not read aapt2's short id form, and framework-res (API 29) has no android:lStar.
        find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s/android:lStar/android_lStar/g' {} +
        res+=(-S "$d/res")
      fi
    else
      jar_into "$f" "$out"
    fi
  done
done
# The local attribute that stands in for android:lStar, and the manifest that Robolectric reads: the
# app's own, with the stand-ins' entries from stubs/AndroidManifest.xml.
mkdir -p "$T/res-extra/values" "$T/manifest"
echo '<resources><attr name="android_lStar" format="float"/></resources>' > "$T/res-extra/values/lstar.xml"
M=$T/manifest/AndroidManifest.xml
sed '/<\/application>/{
r stubs/AndroidManifest.xml
N
}' src/main/AndroidManifest.xml > "$M"
grep -q '</application>' "$M" || { echo "manifest merge failed" >&2; exit 1; }
rm -rf "$T/generated-r"; mkdir -p "$T/generated-r"
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id -M "$M" -S src/main/res -S "$T/res-extra" "${res[@]}" \
  -I "$FW" --extra-packages "$extra" -J "$T/generated-r" -F "$T/app.ap_"
# The committed R.java stays the app's R; the libraries' R classes are compiled here.
rm "$T/generated-r/com/example/avisonettop/R.java"
javac -nowarn -d "$T/classes" $(find "$T/generated-r" -name R.java)
mkdir -p "$T/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.example.avisonettop\n' \
  "$T/app.ap_" "$M" > "$T/test-classes/com/android/tools/test_config.properties"
