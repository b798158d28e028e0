#!/usr/bin/env bash
# Unpacks the support-library AARs, puts their classes in target/classes and runs Debian's aapt:
# R.java for the app and every library with resources, and target/classes/resources.ap_ for Robolectric.
set -e
cd "$(dirname "$0")/.."
S=''; P=''
for a in target/aar/*.aar; do
    n=$(basename "$a" .aar); d=target/aars/$n
    mkdir -p "$d"; unzip -qo "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -x 'META-INF/*' -d target/classes; fi
    if [ -d "$d/res" ]; then
        S="$S -S $d/res"
        P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
done
mkdir -p target/generated-sources/r target/classes
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    -F target/classes/resources.ap_ --extra-packages "${P#:}"
