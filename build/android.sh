#!/usr/bin/env bash
# Android build steps Maven has no plugin for here: unpacks the AARs onto the class path, links the
# resources with aapt (making R.java and the resource APK), builds native-lib and points
# Robolectric at the result.
# Usage: android.sh main <target> <framework-res.apk> <java.home> | android.sh test <target>
set -euo pipefail
mode=$1 target=$2
base=$(cd "$(dirname "$0")/.." && pwd)

unpack() { # <aar folder> <classes folder>
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$target/aar/$(basename "$aar" .aar)"
        rm -rf "$dir" && mkdir -p "$dir" "$2"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$2"
        done
        echo "$dir"
    done
}

if [ "$mode" = test ]; then
    unpack "$target/aars/test" "$target/test-classes" > /dev/null
    mkdir -p "$target/test-classes/com/android/tools"
    cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=tw.dorranor.parkinfo
PROPS
    exit 0
fi

framework=$3 javahome=$4
res=(-S "$base/src/main/res") packages=()
for dir in $(unpack "$target/aars/main" "$target/classes"); do
    # The maps utilities' resources belong to parts of it the app doesn't use.
    case "$dir" in *android-maps-utils*) continue ;; esac
    if [ -d "$dir/res" ]; then
        # aapt 10 reads no aapt2 shorthand for ids.
        grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name=\("[^"]*"\)\s*\/>/<item type="id" name=\1\/>/g' || true
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
mkdir -p "$target/generated-sources/r" "$target/native"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    "${res[@]}" -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"
gcc -shared -fPIC -O2 -I"$javahome/include" -I"$javahome/include/linux" \
    -o "$target/native/libnative-lib.so" "$base/src/main/c/native-lib.c"
