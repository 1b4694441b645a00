#!/bin/bash
# Called by exec-maven-plugin in generate-sources (after maven-dependency-plugin copied the .aar files).
#   aapt.sh <basedir> <target dir> <app package> <framework-res.apk>
# 1. explodes every AAR and puts its classes.jar (+ libs/*.jar) on the class path by extracting it into
#    target/classes (main AARs) or target/test-classes (test-only AARs, e.g. androidx.test:monitor)
# 2. patches AAR resources that aapt v1 (Android 10) cannot compile
# 3. runs aapt v1 over src/main/res + every AAR's res/ -> R.java for the app, target/resources.ap_
#    (binary resources + manifest, read by Robolectric) and R.txt; then R.java for every library
#    package from its own R.txt (see gen-r.awk)
set -euo pipefail
BASE=$1; OUT=$2; APP_PKG=$3; FW=$4

unpack() {  # unpack <zip> <dir>: unzip if installed (fast), else the JDK's jar tool
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}
extract() {  # extract jars into a class directory, skipping signatures/manifests
  local dest=$1; shift
  mkdir -p "$dest"
  for j in "$@"; do unpack "$j" "$dest"; done
  rm -rf "$dest/META-INF/MANIFEST.MF" "$dest"/META-INF/*.SF "$dest"/META-INF/*.RSA "$dest"/META-INF/*.DSA
}
shopt -s nullglob
# maven-dependency-plugin copied the .aar files to target/aar-files/{main,test}; explode each one
for scope in main test; do
  for aar in "$OUT/aar-files/$scope"/*.aar; do
    d="$OUT/aars/$scope/$(basename "$aar" .aar)"
    [ -d "$d" ] && continue
    # an AAR on the old support library (refers to android/support/ and never to androidx/, e.g. OneSignal 3.x)
    # is jetified first, as the Android Gradle plugin does with android.enableJetifier=true (see Jetify.java)
    mkdir -p "$OUT/aars"; t=$(mktemp -d "$OUT/aars/.part.XXXXXX"); unpack "$aar" "$t"
    if [ -f "$t/classes.jar" ]; then
      mkdir -p "$t/.classes" && unpack "$t/classes.jar" "$t/.classes"
      if grep -rlq 'android/support/' "$t/.classes" && ! grep -rlq 'androidx/' "$t/.classes"; then
        mkdir -p "$OUT/aar-files/jetified"
        java -cp "$OUT/jetifier/*" "$BASE/src/build/Jetify.java" "$aar" "$OUT/aar-files/jetified/$(basename "$aar")"
        rm -rf "$t" && t=$(mktemp -d "$OUT/aars/.part.XXXXXX") && unpack "$OUT/aar-files/jetified/$(basename "$aar")" "$t"
      fi
      rm -rf "$t/.classes"
    fi
    mkdir -p "$(dirname "$d")" && mv "$t" "$d"   # only complete (and, if needed, jetified) AARs land in aars/
  done
done
extract "$OUT/classes"      "$OUT"/aars/main/*/classes.jar "$OUT"/aars/main/*/libs/*.jar
extract "$OUT/test-classes" "$OUT"/aars/test/*/classes.jar "$OUT"/aars/test/*/libs/*.jar

RES_ARGS=()
for d in "$OUT"/aars/main/*/; do
  res="$d/res"
  [ -d "$res" ] && [ -n "$(ls -A "$res")" ] || continue
  # --- aapt v1 compatibility patches (idempotent) ---
  # a) resource dirs for API 31+ (e.g. @android:color/system_neutral1_* of material 1.6) don't link against API 29
  rm -rf "$res"/*-v3[1-9] "$res"/*-v3[1-9]-* "$res"/*-v[4-9][0-9]*
  for f in "$res"/values*/*.xml; do
    # b) <attr format=".." name="android:x"/> inside declare-styleable re-defines a framework attr (constraintlayout 2.x)
    # c) <dimen>30%</dimen> is a fraction: aapt v1 wants it as <item type="dimen" format="fraction"> (material 1.6)
    # d) <id name="x"/> shorthand (lifecycle 2.6, savedstate 1.2) -> <item type="id" name="x"/>
    sed -i -E -e 's#<attr format="[^"]*" name="android:([^"]*)"#<attr name="android:\1"#g' \
              -e 's#<id name="([^"]*)"( */>|></id>)#<item type="id" name="\1"/>#g' \
              -e 's#<dimen name="([^"]*)">([0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' "$f"
  done
  RES_ARGS+=(-S "$res")
done

GEN="$OUT/generated-sources/aapt"
rm -rf "$GEN"; mkdir -p "$GEN" "$OUT/aapt-symbols"
# assets packed into the .ap_ (Robolectric's AssetManager reads them there): every AAR's assets/ (e.g. the
# device database of android-device-names), then the app's src/main/assets on top, as the Gradle plugin merges them
rm -rf "$OUT/merged-assets"; mkdir -p "$OUT/merged-assets"
for a in "$OUT"/aars/main/*/assets/ "$BASE/src/main/assets/"; do [ -d "$a" ] && cp -r "$a". "$OUT/merged-assets/"; done
ASSETS=(); [ -n "$(ls -A "$OUT/merged-assets")" ] && ASSETS=(-A "$OUT/merged-assets")
# app resources first (highest priority), then every library's; one R.java for the app package
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
  "${ASSETS[@]}" \
  -I "$FW" \
  -J "$GEN" \
  -F "$OUT/resources.ap_" \
  --custom-package "$APP_PKG" \
  --output-text-symbols "$OUT/aapt-symbols"

# aapt also writes Manifest.java for the declared permission: the project keeps its own
rm -f "$GEN/${APP_PKG//.//}/Manifest.java"

# one R.java per library package (library code loads e.g. androidx.appcompat.R$styleable at run time)
n=0
for d in "$OUT"/aars/main/*/; do
  [ -s "$d/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ "$pkg" = "$APP_PKG" ] && continue
  dir="$GEN/${pkg//.//}"; mkdir -p "$dir"
  [ -f "$dir/R.java" ] && continue   # two AARs with one package (rare): first wins
  awk -v pkg="$pkg" -f "$BASE/src/build/gen-r.awk" "$OUT/aapt-symbols/R.txt" "$d/R.txt" > "$dir/R.java"
  n=$((n+1))
done
echo "aapt: R.java for $APP_PKG and $n library packages"
