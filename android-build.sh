#!/usr/bin/env bash
# Run by pom.xml before compiling: puts the classes of the AARs that Maven copied into target/aar
# on the class paths, and has Debian's aapt make R and the resources apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar-x generated-sources/r
mkdir -p aar-x generated-sources/r classes test-classes

unpack() { # aar, folder for its classes
    local d="aar-x/$(basename "$1" .aar)"
    unzip -qo "$1" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$2"
    done
    unpacked="$d"
}

res=(-S ../src/main/res)
packages=()
for aar in aar/main/*/*.aar; do
    unpack "$aar" classes
    if [ -d "$unpacked/res" ]; then
        # aapt1 rejects <id name="x"/> and knows no android:lStar
        find "$unpacked/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
        res+=(-S "$unpacked/res")
    fi
    if [ -s "$unpacked/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$unpacked/AndroidManifest.xml" | head -1)")
    fi
done
for aar in aar/test/*/*.aar; do
    unpack "$aar" test-classes
done

aapt package -f -m --auto-add-overlay \
    -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J generated-sources/r \
    -F resources.ap_
