#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) from the project root. Unpacks the AARs (AndroidX, ExoPlayer)
# that maven-dependency-plugin copied to target/aar (classes into target/classes, test-only ones into
# target/test-classes), makes R and target/resources.ap_ with aapt, and writes the
# com/android/tools/test_config.properties through which Robolectric finds the manifest and resources.
set -euo pipefail
ROOT=$PWD T=$PWD/target
U=$T/aar-unpacked R=$T/generated-sources/r
FW=/usr/share/android-framework-res/framework-res.apk
MANIFEST=$ROOT/src/main/AndroidManifest.xml
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$U"
pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }
unpack() { # <aar> <classes dir>
    local d=$U/$(basename "$1" .aar) j
    [ -d "$d" ] && return
    mkdir -p "$d"; (cd "$d" && jar xf "$1")
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] && (cd "$2" && jar xf "$j")
    done
    # aapt v1 rejects <id name="x"/> in values XML (lifecycle, savedstate)
    if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g; s#</id>#</item>#g' {} +
    fi
    rm -rf "$d/META-INF" "$2/META-INF/MANIFEST.MF"
}
res=(-S "$ROOT/src/main/res") pkgs=
for a in "$T"/aar/main/*.aar; do
    unpack "$a" "$T/classes"
    d=$U/$(basename "$a" .aar)
    [ -d "$d/res" ] && res+=(-S "$d/res")
    p=$(pkg "$d/AndroidManifest.xml"); [ -n "$p" ] && pkgs=${pkgs:+$pkgs:}$p
done
for a in "$T"/aar/test/*.aar; do
    [ -f "$T/aar/main/$(basename "$a")" ] || unpack "$a" "$T/test-classes"
done
rm -rf "$R"; mkdir -p "$R"
aapt package -f -m --auto-add-overlay -M "$MANIFEST" "${res[@]}" -I "$FW" \
    --extra-packages "$pkgs" -J "$R" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$(pkg "$MANIFEST")
PROPS
