#!/usr/bin/env bash
# Build step run by pom.xml (generate-sources): puts each AAR's classes on the class path, links
# the app's resources with every AAR's through Debian's aapt (writing R for the app and for each
# library package, and the resource APK), and writes the test config that tells Robolectric where
# the manifest and the resources are.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar-res"
res_args=()
pkgs=()
for f in "$target"/aar/*.aar; do
  name=$(basename "$f" .aar)
  d="$target/aar/$name"
  dest="$target/classes"
  [ "$name" = monitor ] && dest="$target/test-classes"
  stamp="$target/aar-res/$name.unpacked"
  if [ ! -f "$stamp" ] || [ "$f" -nt "$stamp" ]; then
    rm -rf "$d"
    unzip -qo "$f" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*'
    done
    if [ -d "$d/res" ]; then
      rm -rf "$target/aar-res/$name"
      cp -r "$d/res" "$target/aar-res/$name"
      # This aapt refuses <id name="x"/> in values; <item type="id" name="x"/> says the same.
      find "$target/aar-res/$name" -path '*/values*' -name '*.xml' \
        -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
      # Nor does its framework (API 29) know android:lStar (API 31), which core 1.9.0 names.
      find "$target/aar-res/$name" -path '*/values*' -name '*.xml' -exec sed -i -E '/<attr name="android:lStar"/d; s# android:lStar="[^"]*"##g' {} +
    fi
    touch "$stamp"
  fi
  if [ -d "$target/aar-res/$name" ] && [ -n "$(ls -A "$target/aar-res/$name")" ]; then
    res_args+=(-S "$target/aar-res/$name")
  fi
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
# The assets (packed into the resource APK by aapt -A, where Robolectric reads them), with each database the app copies from its assets built from its schema in src/main/db.
rm -rf "$target/merged-assets"
mkdir -p "$target/merged-assets"
cp -r "$base/src/main/assets/." "$target/merged-assets/"
for schema in "$base"/src/main/db/*.sql; do
  [ -f "$schema" ] || continue
  python3 -c 'import sqlite3, sys; db = sqlite3.connect(sys.argv[2]); db.executescript(open(sys.argv[1]).read()); db.commit()' \
    "$schema" "$target/merged-assets/$(basename "$schema")"
done
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -A "$target/merged-assets" -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

# pom.xml's excludes for the first commit's androidx/cardview/R.java and androidx/recyclerview/R.java (see README)
# match aapt's copies of those two classes as well, so they are compiled here.
javac -nowarn --release 17 -d "$target/classes" \
  "$target/generated-sources/r/androidx/cardview/R.java" "$target/generated-sources/r/androidx/recyclerview/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/merged-assets
android_custom_package=com.melromex.equitrace
PROPS
