#!/usr/bin/env bash
# Run by the pom in generate-sources. Unzips the classes of each support AAR into target/classes,
# builds the app's resources with Debian's aapt into a resource apk and R classes (the app's and each
# library's), and writes the file through which Robolectric finds that apk and the manifest.
set -eu
cd "$(dirname "$0")"
top=$PWD; out=$top/target; gen=$out/generated-sources/r
rm -rf "$out/aar-x" "$gen"; mkdir -p "$out/classes/com/android/tools" "$gen"
res=(-S src/main/res); pkgs=()
for aar in "$out"/aar/*.aar; do
    dir=$out/aar-x/$(basename "$aar" .aar)
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes"
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        res+=(-S "$dir/res")
        pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$out/resources.ap_"
javac -nowarn --release 8 -d "$out/classes" $(find "$gen" -name '*.java')
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
PROPS
