#!/usr/bin/env bash
# Run by Maven in generate-sources, after the AARs are copied to target/aar/{main,test}.
# Unpacks each AAR, puts its classes on the compile (main) or test class path, and makes R for
# com.selrizo.demo and each AAR's package, and the resource package, with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
out=target
rm -rf "$out/aar/unpacked" "$out/generated-sources/r"
mkdir -p "$out/aar/unpacked" "$out/generated-sources/r" "$out/classes" "$out/test-classes"
res=()
packages=()
for scope in main test; do
    classes="$out/classes"
    [ "$scope" = test ] && classes="$out/test-classes"
    for aar in "$out/aar/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$out/aar/unpacked/$(basename "$aar" .aar)"
        mkdir -p "$dir"
        (cd "$dir" && jar xf "../../$scope/$(basename "$aar")")
        if [ -f "$dir/classes.jar" ]; then
            (cd "$classes" && jar xf "$OLDPWD/$dir/classes.jar")
        fi
        if [ -d "$dir/res" ]; then
            # This aapt takes <item type="id" name="x"/> but not the short <id name="x"/>.
            find "$dir/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
            res+=(-S "$dir/res")
        fi
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    done
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" -F "$out/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
