#!/usr/bin/env bash
# Build step run by Maven at generate-sources: unpacks the aar dependencies (their classes into
# target/classes, the test-scope ones into target/test-classes), stages the assets with
# plotly.min.js from npm, and runs aapt to make R and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out/aar" "$out/assets" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/assets" "$out/generated-sources/r" "$out/classes" "$out/test-classes"

[ -f node_modules/plotly.js-dist-min/plotly.min.js ] || npm ci --no-audit --no-fund
cp -r src/main/assets/. "$out/assets/"
cp node_modules/plotly.js-dist-min/plotly.min.js "$out/assets/"

res_dirs=()
packages=()
unpack() { # $1: aar file, $2: where its classes go
    local dir="$out/aar/$(basename "$1" .aar)"
    unzip -q -o "$1" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 1 rejects <id name="x"/> in values files.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res_dirs+=(-S "$dir/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
}
main_aars=$(tr ':' '\n' < "$out/aars-main.txt")
for aar in $main_aars; do unpack "$aar" "$out/classes"; done
for aar in $(tr ':' '\n' < "$out/aars-test.txt"); do
    grep -qxF "$aar" <<< "$main_aars" || unpack "$aar" "$out/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" -A "$out/assets" \
    -I "$framework" -J "$out/generated-sources/r" -F "$out/resources.ap_" \
    --extra-packages "$extra"
