#!/usr/bin/env bash
# Run by Maven at generate-sources (see pom.xml): Maven puts no AAR on a class path and has no
# Android resource step, so this unpacks the classes of each AAR the pom copied out, and has
# Debian's aapt make R for the app and for each library that holds resources (one set of ids),
# plus the resource package that Robolectric loads through com/android/tools/test_config.properties.
# Usage: android-prepare.sh <work dir> <classes dir> <test classes dir>
set -euo pipefail
work=$1 classes=$2 test_classes=$3
base=$(cd "$(dirname "$0")" && pwd)
main=$base/src/main
package=net.mivorio.dev260045.app515452

unpack() { # <aar> <dir its classes go to>; prints the AAR's folder
    local dir=$work/aar/$(basename "$1" .aar)
    rm -rf "$dir" && mkdir -p "$dir" "$2"
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qq -o "$jar" -d "$2"
    done
    echo "$dir"
}

res_args=() extra=()
for aar in "$work"/aars/*.aar; do
    dir=$(unpack "$aar" "$classes")
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        res_args+=(-S "$dir/res")
        extra+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
for aar in "$work"/test-aars/*.aar; do
    unpack "$aar" "$test_classes" >/dev/null
done

assets=()
[ -d "$main/assets" ] && assets=(-A "$main/assets")
rm -rf "$work/gen" && mkdir -p "$work/gen"
aapt package -f -m --auto-add-overlay -J "$work/gen" -M "$main/AndroidManifest.xml" \
    -S "$main/res" "${res_args[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${extra[*]}")" -F "$work/resources.ap_"

mkdir -p "$test_classes/com/android/tools"
cat > "$test_classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$work/resources.ap_
android_merged_assets=$main/assets
android_custom_package=$package
EOF
