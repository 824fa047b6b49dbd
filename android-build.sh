#!/usr/bin/env bash
# Unpacks the AAR libraries that Maven copied to target/aars and runs Debian's aapt over the app's and the
# libraries' resources: their classes go onto the class paths, R is generated for every package, and
# target/resources.apk with com/android/tools/test_config.properties lets Robolectric load them.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
res=() pkgs=()
for a in "$T"/aars/all/*.aar; do
    n=$(basename "$a" .aar)
    d=$T/aar/$n
    unzip -qo "$a" -d "$d"
    out=$T/test-classes
    [ -e "$T/aars/main/$n.aar" ] && out=$T/classes
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$out"
    done
    if [ "$out" = "$T/classes" ] && [ -d "$d/res" ]; then
        # aapt 10 reads neither these forms nor API 31's lStar attribute.
        find "$d/res" -path '*/values*' -name '*.xml' -exec perl -pi -e \
            's/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g; s/<attr format="[^"]*" name="android:/<attr name="android:/g; s/<attr name="android:lStar"\s*\/>//g' {} +
        find "$d/res" -path '*/layout*' -name '*.xml' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.apk"
# Core's classes read ColorStateListItem_android_lStar, which aapt 10 leaves out.
find "$T/generated-sources/r" -name R.java -exec perl -pi -e \
    's/^(\s*)public static (final )?int ColorStateListItem_lStar\s*=\s*(\d+);/$&\n$1public static $2int ColorStateListItem_android_lStar = $3;/' {} +
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_custom_package=com.zalvadex.attendance
PROPS
