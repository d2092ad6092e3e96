#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs that maven-dependency-plugin copied to
# target/aar (jetified where they name the support library), puts their classes in
# target/classes, makes R (final ids) with Debian's aapt for the app, its other two packages and
# every AAR, and writes the test_config.properties with which
# Robolectric finds the compiled resources, the manifest and the assets.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install android-framework-res" >&2; exit 1; }

mkdir -p "$target/classes" "$target/aar-unpacked" "$target/generated-sources/r" src/main/assets
packages=cn.valsavel.utils:cn.valsavel.mysegment
res_args=(-S src/main/res)
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar-unpacked/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        # support library names in an AAR's classes become their androidx names (scripts/Jetify.java)
        if [ -f "$dir/classes.jar" ] && unzip -p "$dir/classes.jar" '*.class' | grep -ca 'android/support/' >/dev/null; then
            java -cp "$target/tools/asm.jar:$target/tools/asm-commons.jar" scripts/Jetify.java "$dir/classes.jar"
        fi
        touch "$dir"
    fi
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$target/classes" 2>/dev/null
    for lib in "$dir"/libs/*.jar; do
        [ -f "$lib" ] && unzip -q -o "$lib" -x 'META-INF/*' -d "$target/classes" 2>/dev/null
    done
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages=$packages:$pkg
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done

rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -J "$target/generated-sources/r" \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -A src/main/assets \
    --extra-packages "$packages" \
    -I "$framework" -F "$target/resources.ap_"

mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=cn.valsavel.gjoamobile
EOF
