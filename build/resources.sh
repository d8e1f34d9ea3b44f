#!/usr/bin/env bash
# Builds the Android side of the project with Debian's aapt (no Android SDK here):
# unpacks the AARs that Maven copied to TARGET/aar, puts their classes on the class path,
# compiles the app's res and manifest with the libraries' res into TARGET/resources.ap_,
# generates the libraries' R classes and writes Robolectric's test_config.properties.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$1
work=$target/aar-res
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/assets"

unpack() { # AAR, folder its classes go to
  local d=$work/$(basename "$1" .aar)
  unzip -q -o "$1" -d "$d"
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  return 0
}
for f in "$target"/aar/main/*.aar; do unpack "$f" "$target/classes"; done
for f in "$target"/aar/test/*.aar; do unpack "$f" "$target/test-classes"; rm -rf "$work/$(basename "$f" .aar)"; done

# aapt1 can't take some of what newer libraries' res hold; their copies are patched.
rm -rf "$work"/material-*/res/values-v31 "$work"/material-*/res/color-v31
find "$work" -path '*/res/values*/*.xml' -print0 | xargs -0 perl -0pi -e '
  s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
  s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g;
  s/<attr\s+format="[^"]*"\s+(name="android:)/<attr $1/g;
  s/<dimen name="([^"]*)">(-?[\d.]+%)<\/dimen>/<item type="dimen" format="fraction" name="$1">$2<\/item>/g;
  s/\s*<attr name="android:lStar"\s*\/>//g;'
# Ids that layouts name with @id/ before any @+id/ declares them.
ids=$(grep -rhoE '@id/[A-Za-z0-9_]+' "$work"/*/res | sort -u | sed -E 's|@id/(.*)|<item type="id" name="\1"/>|')
mkdir -p "$work/ids/res/values"
echo "<resources>$ids</resources>" > "$work/ids/res/values/ids.xml"

res_dirs=(-S "$root/src/main/res")
for d in "$work"/*/res; do res_dirs+=(-S "$d"); done
packages=androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.cardview:androidx.constraintlayout.widget:androidx.coordinatorlayout:androidx.core:androidx.drawerlayout:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.recyclerview:androidx.savedstate:androidx.startup:androidx.transition:androidx.viewpager2:com.google.android.material
# The framework-res here is API 29's, which has no "microphone" service type (API 30).
sed 's/"microphone|/"/' "$root/src/main/AndroidManifest.xml" > "$work/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
  -M "$work/AndroidManifest.xml" "${res_dirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
# core's ColorStateListItem lost android:lStar (API 31) above; its code still reads that index.
perl -pi -e 's/^(\s*public static final int ColorStateListItem_)lStar = (\d+);/$&\n$1android_lStar = $2;/' \
  "$target/generated-sources/r/androidx/core/R.java"
# The app's own R is the hand-held one.
rm "$target/generated-sources/r/com/elteto/rica/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=com.elteto.rica
PROPS
