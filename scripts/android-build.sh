#!/usr/bin/env bash
# Build step run by Maven in generate-sources (see pom.xml). Maven puts no AAR on a class path and
# has no Android resource compiler, so this script:
#  1. unpacks each AAR that dependency:copy-dependencies left in target/aars, putting its classes
#     (classes.jar and libs/*.jar) into target/classes;
#  2. compiles the app's resources with the AARs' resources as overlays, using Debian's aapt against
#     Debian's framework-res.apk, into target/resources.ap_;
#  3. writes the R classes of the libraries into target/generated-sources/r (the app's own R and
#     androidx.viewpager's R are committed under src/main/java, and res/values/public.xml keeps
#     their ids);
#  4. writes the config through which Robolectric finds those compiled resources.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
work=$target/android
gen=$target/generated-sources/r
rm -rf "$work" "$gen"
mkdir -p "$work/aar" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir=$work/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x META-INF/MANIFEST.MF
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 knows ids only as <item type="id">.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec \
            sed -i -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# framework-res.apk is API 29; attributes that newer libraries use get their real ids from a tiny
# extra "android" package.
mkdir -p "$work/android/res/values"
cat > "$work/android/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$work/android/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$work/android/AndroidManifest.xml" -S "$work/android/res" \
    -F "$work/android-extra.apk" >/dev/null

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I "$framework" -I "$work/android-extra.apk" \
    -S "$base/src/main/res" "${res_args[@]}" \
    --min-sdk-version 26 --target-sdk-version 34 \
    --extra-packages "$extra" \
    -J "$gen" -F "$target/resources.ap_" 2>"$work/aapt.log" || { cat "$work/aapt.log"; exit 1; }
rm -f "$gen/com/bravorix/driver/R.java" "$gen/androidx/viewpager/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.bravorix.driver
PROPS
