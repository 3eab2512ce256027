#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (<aars>/main for the app, <aars>/test for the tests): each
# classes.jar joins the classes. Then links the app's resources, with each AAR's, through Debian's
# aapt: it writes R (constant ids) for the app and for every library package, the resource apk with
# the assets, and the test_config.properties through which Robolectric loads that apk.
# Usage: aapt.sh <aars> <build directory>
set -euo pipefail
aars=$1
out=$2
root=$(cd "$(dirname "$0")" && pwd)
unpack() { # unpack <aar> <classes directory>
    mkdir -p "${1%.aar}" "$2"
    (cd "${1%.aar}" && jar xf "$1")
    if [ -f "${1%.aar}/classes.jar" ]; then (cd "$2" && jar xf "${1%.aar}/classes.jar"); fi
}
for aar in "$aars"/test/*.aar; do unpack "$aar" "$out/test-classes"; done
libraries=()
packages=com.secure.qyvpn
for aar in "$aars"/main/*.aar; do
    unpack "$aar" "$out/classes"
    [ -d "${aar%.aar}/res" ] && libraries+=(-S "${aar%.aar}/res")
    packages="$packages:$(grep -o 'package="[^"]*"' "${aar%.aar}/AndroidManifest.xml" | cut -d'"' -f2)"
done
mkdir -p "$out/generated-sources/r" "$out/assets" "$out/test-config/com/android/tools"
cp -r "$root/src/main/assets/." "$root/stubs/assets/." "$out/assets/"
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${libraries[@]}" \
    -A "$out/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" \
    --custom-package de.blinkt.openvpn --extra-packages "$packages" \
    -F "$out/resources.ap_"
cat > "$out/test-config/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$out/assets
android_custom_package=com.secure.qyvpn
PROPERTIES
