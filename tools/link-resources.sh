#!/bin/bash
# Links the app's resources with those of its AAR dependencies (copied to target/aar by Maven):
# writes R.java for the app and for each library package, and target/app.apk for Robolectric.
# The AARs' classes are unpacked into target/classes, as Maven puts no AAR on a class path.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
rm -rf "$out/aar-x" "$out/generated-sources/r"
mkdir -p "$out/aar-x" "$out/generated-sources/r" "$out/classes"
res=(-S src/main/res)
pkgs=()
for aar in "$out"/aar/*.aar; do
    dir="$out/aar-x/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out/classes"
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    if [ -d "$dir/res" ]; then
        # aapt v1 reads neither <id> in values nor "@id/" before the id is declared, and
        # app:barrierMargin belongs to a newer ConstraintLayout.
        find "$dir/res" -name '*.xml' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/g' -e 's/@id\//@+id\//g' \
            -e 's/app:barrierMargin="[^"]*"//g' {} +
        res+=(-S "$dir/res")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$out/generated-sources/r" -F "$out/app.apk"
