#!/usr/bin/env bash
# Build step, run by pom.xml in generate-sources after the AARs are copied to target/aar.
# Maven puts no AAR on a class path, so each AAR's classes.jar (and libs/*.jar) is unpacked into
# target/classes, which is on the compile and test class paths. Then Debian's aapt compiles
# src/main/res, the AARs' res/ and the manifest: R for com.eno.game.mdagsh and for every package
# whose R the classes read, and the resource APK that Robolectric loads (test_config.properties).
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=()
: > "$t/aar-x/packages"
for aar in "$t"/aar/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        # exit code 11: the jar has no META-INF to leave out
        [ ! -f "$jar" ] || unzip -q -o "$jar" -d "$t/classes" -x 'META-INF/*' || [ $? -eq 11 ]
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt2's <id name=".."/> is written as aapt's <item type="id" .../>
        find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name=#<item type="id" name=#' {} +
        res+=(-S "$d/res")
    fi
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1 >> "$t/aar-x/packages"
done
# The libraries' packages whose R class the library code refers to
packages=$(grep -raoh --include='*.class' '[a-z][a-z0-9_/]*/R\$' "$t/classes" | sed 's#/R\$$##; s#/#.#g' |
    sort -u | grep -Fx -f "$t/aar-x/packages" | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$framework" \
    -J "$t/generated-sources/r" --extra-packages "$packages" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.eno.game.mdagsh
EOF
