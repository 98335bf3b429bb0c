#!/usr/bin/env bash
# Android resource step of the Maven build (generate-sources): unpacks the aars that
# maven-dependency-plugin copied to target/aars, puts their classes on the classpath, compiles
# their resources and the app's with aapt2, links them into target/resources.apk, writes R.java
# for the app and the libraries, and the config that tells Robolectric where all that is.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
t=$root/target
framework=/usr/share/android-framework-res/framework-res.apk
# The first commit holds these libraries' R classes itself: no R is generated for them.
own_r="androidx.drawerlayout androidx.swiperefreshlayout androidx.lifecycle.runtime com.telnelor.colorpickerview"

mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/res" "$t/generated-sources/r"
rm -rf "$t/generated-sources/r"/*
packages=()
zips=()
for aar in "$t"/aars/*.aar "$t"/test-aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/unpacked/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        # Attributes of API 31 that the API 29 framework aapt2 links against does not know.
        rm -rf "$dir/res/values-v31"
    fi
    case "$aar" in
        */test-aars/*) out=$t/test-classes ;;
        *) out=$t/classes ;;
    esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
    [ -d "$dir/res" ] || continue
    if [ ! -f "$t/res/$name.zip" ]; then
        aapt2 compile --dir "$dir/res" -o "$t/res/$name.zip"
    fi
    zips+=(-R "$t/res/$name.zip")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -s "$dir/R.txt" ] && [[ " $own_r " != *" $pkg "* ]]; then
        packages+=("$pkg")
    fi
done

rm -f "$t/res/app.zip" "$t/res/stubs.zip"
aapt2 compile --dir stubs/res -o "$t/res/stubs.zip"
aapt2 compile --dir src/main/res -o "$t/res/app.zip"
aapt2 link -o "$t/resources.apk" -I "$framework" \
    --manifest src/main/AndroidManifest.xml -A src/main/assets \
    --java "$t/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    --auto-add-overlay --stable-ids tools/stable-ids.txt \
    "${zips[@]}" -R "$t/res/stubs.zip" -R "$t/res/app.zip"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.apk
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=cat.ereza.properbusbcn
EOF
