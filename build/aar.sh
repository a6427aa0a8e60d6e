#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (their paths are in target/aars-*.txt), puts their classes
# on the class paths and compiles the app's resources with theirs through Debian's aapt, which
# writes R for the app (target/generated-sources/app-r) and for each library (lib-r).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/generated-sources/r" "$t/generated-sources/app-r" "$t/generated-sources/lib-r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=()
pkgs=()

# $1: list of AAR paths, $2: classes folder, $3: yes to compile the AARs' resources
unpack() {
    local aar d jar
    for aar in $(tr ':' ' ' < "$1"); do
        d="$t/aar/$(basename "$aar" .aar)"
        [ -d "$d" ] && continue
        unzip -qo "$aar" -d "$d"
        for jar in "$d/classes.jar" "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
        done
        if [ "$3" = yes ] && [ -d "$d/res" ]; then
            res+=(-S "$d/res")
            if [ -s "$d/R.txt" ]; then
                pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
            fi
        fi
    done
}
unpack "$t/aars-runtime.txt" "$t/classes" yes
unpack "$t/aars-test.txt" "$t/test-classes" no

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

app=jp/gr/java_conf/tvikkatsu
mkdir -p "$t/generated-sources/app-r/$app"
mv "$t/generated-sources/r/$app/R.java" "$t/generated-sources/app-r/$app/"
mv "$t/generated-sources/r" "$t/generated-sources/lib-r"
