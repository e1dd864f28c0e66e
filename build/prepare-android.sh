#!/usr/bin/env bash
# Run by Maven in process-sources: unzips the AndroidX AARs' classes into target/classes and makes
# the library R classes and target/resources.ap_ (read by Robolectric) with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
rm -rf "$out/aar" "$out/gen" "$out/aapt" && mkdir -p "$out/aar" "$out/gen" "$out/aapt" "$out/classes"
res=() packages=()
for aar in "$out"/aars/*.aar; do
    dir="$out/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    unzip -q -o "$dir/classes.jar" -d "$out/classes"
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 knows neither aapt2's <id name="x"/> shorthand nor android:lStar (API 31),
        # which Debian's framework-res.apk (API 29) lacks.
        find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
            -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
# The same manifest without android:dataExtractionRules, an attribute that API 29 lacks too;
# Robolectric reads the full one.
sed '/android:dataExtractionRules=/d' src/main/AndroidManifest.xml > "$out/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$out/aapt/AndroidManifest.xml" -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$out/gen" -F "$out/resources.ap_"
# The app's own R is the hand-written src/main/java/com/syvator/app/R.java.
rm -f "$out/gen/com/syvator/app/R.java"
javac --release 17 -nowarn -d "$out/classes" $(find "$out/gen" -name R.java)
