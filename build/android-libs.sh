#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes into the class folders), then makes R for the
# app and for every library package with resources, and the resource apk that Robolectric loads.
set -euo pipefail
target=target
framework=/usr/share/android-framework-res/framework-res.apk

for scope in main test; do
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    mkdir -p "$classes"
    for aar in "$target/aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$target/aar-unpacked/$scope/$(basename "$aar" .aar)
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
        done
    done
done

libraries=()
packages=()
for dir in "$target"/aar-unpacked/main/*; do
    [ -d "$dir/res" ] && libraries+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${libraries[@]}" -J "$target/generated-sources/r" \
    --custom-package com.telmemex.ambeent.micro --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/resources.ap_"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPERTIES
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.telmemex.ambeent.micro
PROPERTIES
