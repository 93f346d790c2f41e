#!/usr/bin/env bash
# Prepares what an Android build would: AAR classes on the class path, R classes and the resource
# table (Debian's aapt) that Robolectric reads, merged assets. Called by Maven (pom.xml).
set -euo pipefail
target=$1 capacitor=$2 framework=$3
cd "$(dirname "$0")/.."
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/merged-assets"
rm -rf "$target/res-copies"
res_args=(-S src/main/res)
packages=(com.getcapacitor.android)
n=0
for file in "$target"/aars/*.aar; do
    aar="$target/aars/$(basename "$file" .aar)"
    [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
    for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qqo "$jar" -d "$target/classes" -x 'META-INF/*'; fi
    done
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        n=$((n + 1)); copy="$target/res-copies/$n"
        mkdir -p "$copy" && cp -r "$aar/res/." "$copy"
        # aapt v1 does not know <id name="x"/> in values files.
        { grep -rlZ '<id name=' "$copy" || true; } | xargs -0r sed -i 's/<id name=\("[^"]*"\)\s*\/>/<item type="id" name=\1\/>/g'
        res_args+=(-S "$copy")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    if [ -d "$aar/assets" ]; then cp -r "$aar/assets/." "$target/merged-assets"; fi
done
res_args+=(-S "$capacitor/res")
cp -r "$capacitor/assets/." src/main/assets/. "$target/merged-assets"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx 'com.dorbedor.mvp' | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id -J "$target/generated-sources/r" \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -A "$target/merged-assets" \
    -I "$framework" --extra-packages "$extra" -F "$target/resources.ap_"
# The app's own R (src/main/java/com/dorbedor/mvp/R.java) keeps its ids, pinned in res/values/public.xml.
rm -f "$target/generated-sources/r/com/dorbedor/mvp/R.java"
