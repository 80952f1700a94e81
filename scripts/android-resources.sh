#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that Maven copied, packs the app's and the
# libraries' resources with Debian's aapt, writes the libraries' R classes and BuildConfig, and
# Robolectric's test_config.properties. Arguments: the catalog URL setting for BuildConfig.
set -euo pipefail
catalog_url=$1
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/r
mkdir -p "$T/classes" "$T/test-classes" "$T/lib-res" "$GEN"

unzip_jar() { # jar, destination: keeps META-INF (kotlin_module) but the manifest
  unzip -qo "$1" -x 'META-INF/MANIFEST.MF' -d "$2" || [ $? -eq 11 ]
}

if [ ! -f "$T/classes/.aars-unpacked" ] || [ ! -f "$T/test-classes/.aars-unpacked" ]; then
  for aar in "$T"/aars/*.aar "$T"/aars-test/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dest=$T/classes
    case "$aar" in */aars-test/*) [ -f "$T/aars/$name.aar" ] && continue; dest=$T/test-classes ;; esac
    d=$T/aar/$name
    rm -rf "$d" && mkdir -p "$d"
    unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$d" || [ $? -eq 11 ]
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip_jar "$jar" "$dest"; done
    if [ "$dest" = "$T/classes" ] && [ -s "$d/R.txt" ] && [ -d "$d/res" ]; then
      sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1 > "$d/package"
      rm -rf "$T/lib-res/$name" && cp -r "$d/res" "$T/lib-res/$name"
      find "$T/lib-res/$name" -name '*.xml' -exec sed -i -E \
        's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\s*\/>/d; s/ android:lStar="[^"]*"//g' {} +
    fi
  done
  touch "$T/classes/.aars-unpacked" "$T/test-classes/.aars-unpacked"
fi

res_args=(-S src/main/res)
packages=()
for d in "$T"/aar/*/; do
  [ -f "$d/package" ] || continue
  res_args+=(-S "$T/lib-res/$(basename "$d")")
  packages+=("$(cat "$d/package")")
done
extra=$(IFS=:; echo "${packages[*]}")

# The app's assets go into the resource APK, where Robolectric reads them.
[ -d src/main/assets ] && res_args+=(-A src/main/assets)

rm -rf "$GEN" && mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  "${res_args[@]}" -I "$FRAMEWORK" -J "$GEN" -F "$T/resources.ap_" --extra-packages "$extra"

# The app's R is the first commit's own src/main/java/net/torlazo/radio/R.java: aapt's must agree with it.
app_r=$GEN/net/torlazo/radio/R.java
ids() { grep -oE 'int [A-Za-z0-9_]+ ?= ?0x[0-9a-f]+' "$1" | sed -E 's/int ([A-Za-z0-9_]+) ?= ?/\1=/' | sort; }
missing=$(comm -23 <(ids src/main/java/net/torlazo/radio/R.java) <(ids "$app_r"))
if [ -n "$missing" ]; then
  echo "R.java ids that aapt gave otherwise (see res/values/public.xml):" >&2
  echo "$missing" >&2
  exit 1
fi
rm "$app_r"

mkdir -p "$GEN/net/torlazo/radio"
cat > "$GEN/net/torlazo/radio/BuildConfig.java" <<JAVA
package net.torlazo.radio;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "net.torlazo.radio";
    public static final String BUILD_TYPE = "debug";
    public static final String CATALOG_URL = "$catalog_url";
}
JAVA

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=src/main/AndroidManifest.xml
android_resource_apk=target/resources.ap_
android_merged_assets=src/main/assets
android_custom_package=net.torlazo.radio
PROPS
