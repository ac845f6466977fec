#!/bin/bash
# Builds the resources apk with Debian's aapt (v1) from src/main/res + every AAR's res/,
# generates R.java for each library package (the app keeps its own hand-written R),
# and writes Robolectric's com/android/tools/test_config.properties.
# Needs: apt-get install -y aapt android-framework-res   (and unzip, optional)
set -euo pipefail; shopt -s nullglob
BASE=$(cd "$1" && pwd)
T=$(mkdir -p "$2" && cd "$2" && pwd)
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "aapt.sh: need 'apt-get install -y aapt android-framework-res'" >&2; exit 1; }

bash "$(dirname "$0")/unpack-aars.sh" "$T"

RES=(-S "$BASE/src/main/res")
PKGS=()
for d in "$T"/aar/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 fixes: framework-res.apk from Debian is API 29, so drop references to newer framework
    # attrs; and rewrite aapt2-only <id name="x"/> as <item type="id" name="x"/>
    for f in "$d"/res/values*/*.xml; do
      sed -i -E '/<attr name="android:(lStar|fontVariationSettings|ttcIndex)"\/>/d; s/ android:lStar="[^"]*"//g; s#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' "$f"
    done
    for f in "$d"/res/color*/*.xml; do sed -i -E 's/ (app|android):lStar="[^"]*"//g' "$f"; done
    RES+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && PKGS+=("$p")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r" "$T/res"
aapt package -f --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FW" "${RES[@]}" \
  -F "$T/res/resources.ap_" -m -J "$T/generated-sources/r" --extra-packages "$EXTRA"
# the app's R is hand-written (ids pinned by public.xml): drop aapt's copy
rm -f "$T/generated-sources/r/${APP_PKG//.//}/R.java"

mkdir -p "$T/res/assets" "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/res/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$T/res/assets
android_custom_package=$APP_PKG
PROPS
echo "aapt.sh: $(echo "$EXTRA" | tr ':' '\n' | wc -l) library R packages"
