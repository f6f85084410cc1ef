#!/usr/bin/env bash
# Build step run by Maven at generate-sources (see pom.xml): unpacks the AARs that
# copy-dependencies put in target/aar, makes R and the resource APK with Debian's aapt,
# and compiles the native library moosho_jni with gcc for this machine.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
unpack() { # $1: folder of AARs, $2: where their classes go
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="${aar%.aar}"
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
        done
    done
}
unpack "$TARGET/aar/main" "$TARGET/classes"
unpack "$TARGET/aar/test" "$TARGET/test-classes"

res_args=()
packages=()
for dir in $(ls -d "$TARGET"/aar/main/*/ | sort); do
    if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -n "$pkg" ]; then packages+=("$pkg"); fi
done
mkdir -p "$TARGET/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$FRAMEWORK_RES" \
    -S "$base/src/main/res" "${res_args[@]}" -A "$base/src/main/assets" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$TARGET/generated-sources/r" -F "$RES_APK"

mkdir -p "$NATIVE_DIR"
gcc -shared -fPIC -O2 -Wall -I"$JAVA_INCLUDE" -I"$JAVA_INCLUDE/linux" \
    -o "$NATIVE_DIR/libmoosho_jni.so" "$base/src/main/jni/moosho_jni.c"
