#!/usr/bin/env bash
# Unpacks the AARs, puts their classes in the build's class folder, and makes R.java for the app
# and the support libraries, and the resource APK, with aapt.
# Usage: aapt.sh <aars-dir> <gen-dir> <classes-dir> <resources.ap_>
set -euo pipefail
aars=$(realpath "$1") gen=$(realpath "$2") classes=$(realpath -m "$3") apk=$(realpath -m "$4")
cd "$(dirname "$0")"
mkdir -p "$classes" src/main/assets
args=() packages=()
for file in "$aars"/*.aar; do
    dir=${file%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$file")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then (cd "$classes" && jar xf "$jar"); fi
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
rm -rf "$classes/META-INF"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$gen" -F "$apk" -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --auto-add-overlay --extra-packages "$extra"
