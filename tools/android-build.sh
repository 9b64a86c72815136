#!/usr/bin/env bash
# Build step run by Maven (generate-sources): takes the library AARs that Maven copied to
# target/aars, puts their classes on the class path, runs Debian's aapt over src/main/res and
# the libraries' res (R classes and the resource APK that Robolectric reads), and makes the
# stand-in server's key store.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r; mkdir -p $T/aar $T/generated-sources/r $T/test-config/com/android/tools
cp=(); pkgs=(); resdirs=()
for f in $T/aars/*.aar; do
  n=$(basename "$f" .aar); d=$T/aar/$n; mkdir -p "$d"
  unzip -qo "$f" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
  [ -f "$d/classes.jar" ] && cp+=("$PWD/$d/classes.jar")
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && cp+=("$PWD/$j"); done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 10 reads resources up to API 29 and an older XML dialect: leave out newer folders, rewrite the rest.
    find "$d/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr )format="[^"]*" (name="android:[^"]+")#\1\2#g; s#(<attr name="android:[^"]+") format="[^"]*"#\1#g' \
      -e 's#<item name="android:lStar">[^<]*</item>##g; s#android:lStar="[^"]*"##g; s#<attr name="android:lStar"\s*/>##g' {} +
    find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    resdirs+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${resdirs[@]}" -I "$FW" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_
(IFS=:; echo -n "${cp[*]}") > $T/aar.cp
(IFS=,; echo -n "${cp[*]}") > $T/aar.cpc
cat > $T/test-config/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.valraren.splay
P
if [ ! -f $T/stub-keystore.p12 ] && [ -f stubs/server/hosts ]; then
  san=$(awk '!/^#/ && NF>1 {print "dns:"$2}' stubs/server/hosts | paste -sd, -)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub -ext "SAN=$san" \
    -storetype PKCS12 -keystore $T/stub-keystore.p12 -storepass changeit -keypass changeit >/dev/null
fi
