#!/usr/bin/env bash
# Called by Maven (antrun, phase generate-sources). Turns the AARs that
# maven-dependency-plugin copied to target/aars/ into something Maven can use:
#   1. AAR classes.jar (+ libs/*.jar)  -> unpacked into target/classes
#   2. AAR res/ + src/main/res         -> aapt -> target/resources.ap_ (for Robolectric)
#                                          + R.java for com.jalvoria.chatsdk and every AAR package
#   3. R.java                           -> javac (non-final ids) into target/classes
# Usage: aar-prep.sh <basedir> <build-dir> <java.home>
set -euo pipefail
BASE=$1; OUT=$2; JDK=$3
AARS=$OUT/aars; CLASSES=$OUT/classes; GEN=$OUT/generated-sources/aapt
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk   # Debian: android-framework-res
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$GEN"; mkdir -p "$GEN" "$CLASSES" "$OUT/aapt"
res_args=(); pkgs=()
for aar in "$AARS"/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && "$JDK/bin/jar" xf "$aar")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$CLASSES" && "$JDK/bin/jar" xf "$j")
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # aapt v1 (Debian, Android 10) vs. AARs built with aapt2 / newer SDK:
    #  - <id name="x"/> is aapt2-only syntax -> <item type="id" name="x"/>
    #  - android:lStar (API 31) is unknown to the API-29 framework-res.apk -> drop it
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
    res_args+=(-S "$d/res")
  fi
done
rm -f "$CLASSES"/META-INF/MANIFEST.MF

extra=$(IFS=:; echo "${pkgs[*]}")
# The merged manifest, as a host app's build would make it for this package: ${applicationId}
# filled in. aapt v1 does not know android:enableOnBackInvokedCallback (API 33), so it is left out.
sed -e 's/android:enableOnBackInvokedCallback="[^"]*"//' -e 's/\${applicationId}/com.jalvoria.chatsdk/g' \
  "$BASE/src/main/AndroidManifest.xml" > "$OUT/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$OUT/aapt/AndroidManifest.xml" -S "$BASE/src/main/res" "${res_args[@]}" \
  -I "$FRAMEWORK" --extra-packages "$extra" \
  -J "$GEN" -F "$OUT/resources.ap_"
find "$GEN" -name R.java > "$OUT/r-sources.txt"
"$JDK/bin/javac" --release 17 -nowarn -d "$CLASSES" @"$OUT/r-sources.txt"
