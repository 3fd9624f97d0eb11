#!/bin/bash
# What Maven can't do for an Android app: unpack the AARs that maven-dependency-plugin copied into
# target/aars (target/test-aars for the tests), put their classes on the class path, and run
# Debian's aapt over the app's and the libraries' resources, which writes R.java and the
# resource apk that Robolectric loads.
set -e
cd "$(dirname "$0")/target"
rm -rf aar generated-sources/r
mkdir -p aar classes test-classes generated-sources/r
res="-S ../src/main/res"
packages=""
for aar in aars/*.aar test-aars/*.aar; do
    if [ ! -f "$aar" ]; then continue; fi
    out=classes
    case $aar in test-aars/*) out=test-classes ;; esac
    dir=aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "../../$aar")
    for lib in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$lib" ]; then (cd "$out" && jar xf "../$lib"); fi
    done
    rm -rf "$out/META-INF"
    if [ $out = classes ]; then
        if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk $res \
    -J generated-sources/r --extra-packages "${packages#:}" -F skytale.ap_
