#!/usr/bin/env bash
# Makes R for the app and its AARs, and the resource apk that Robolectric loads, with Debian's aapt.
# Also unpacks each AAR's classes.jar into target/classes, so that they are on every class path.
# Usage: aapt.sh TARGET_DIR (run by Maven in generate-sources, after the AARs are copied to TARGET_DIR/aars).
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/generated-sources/r"
packages=()
res=(-S "$base/src/main/res")
for file in "$target"/aars/*.aar; do
    aar=${file%.aar}
    rm -rf "$aar" && { unzip -qqo "$file" classes.jar AndroidManifest.xml 'res/*' -d "$aar" || [ $? = 11 ]; }
    [ -f "$aar/classes.jar" ] && (cd "$target/classes" && unzip -qqo "$aar/classes.jar" -x 'META-INF/*')
    # preference comes without its dependencies, so its styles miss appcompat; only PreferenceManager is used.
    case $aar in */preference-*) continue ;; esac
    packages+=("$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | cut -d'"' -f2)")
    [ -d "$aar/res" ] || continue
    # This aapt (framework API 29) refuses <id name=".."/> and android:lStar.
    find "$aar/res" -name '*.xml' -path '*/values*' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    res+=(-S "$aar/res")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.apk"
