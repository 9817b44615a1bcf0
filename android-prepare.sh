#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support AARs that Maven copied to target/aar,
# puts their classes beside the app's classes (androidx.test:monitor's beside the tests'), and compiles
# src/main/res with the AARs' res into R classes and the resource apk that Robolectric loads. Needs
# Debian's aapt and android-framework-res.
set -euo pipefail
top=$1
target=$2
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res=()
packages=()
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    out="$target/classes"
    [[ $aar == */monitor-* || $aar == */espresso-* ]] && out="$target/test-classes"
    [[ -f $dir/classes.jar ]] && (cd "$out" && jar xf "$dir/classes.jar")
    if [[ -d $dir/res ]]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$extra"
