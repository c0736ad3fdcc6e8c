#!/bin/bash
# Unpacks the AAR dependencies (classes into target/classes), then packages the manifest and all
# resources with Debian's aapt: R.java for the app and the libraries, and the resource APK Robolectric reads.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
RES="-S src/main/res"
for a in $T/aars/*.aar; do
    d=$T/aar/$(basename "$a" .aar)
    if [ ! -d "$d" ]; then
        mkdir -p "$d" && unzip -qo "$a" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
        for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
    fi
    [ -d "$d/res" ] && RES="$RES -S $d/res"
done
aapt package -f -m --auto-add-overlay --min-sdk-version 19 --target-sdk-version 28 \
    -M src/main/AndroidManifest.xml $RES \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.apk \
    --extra-packages android.support.v7.appcompat:android.support.design:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout:android.support.transition:android.support.v7.cardview:android.support.mediacompat
cat > $T/test-classes/com/android/tools/test_config.properties <<EOP
android_resource_apk=$PWD/$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.alrenia.agency
EOP
