#!/usr/bin/env bash
# Android resource step of the Gradle-less Maven build (maven-antrun, phase generate-sources), after
# maven-dependency-plugin has copied every AAR to target/aar-files/{main,test}:
#  1. unpack each AAR to target/aar/<name>/; its classes.jar (+ libs/*.jar) into target/classes
#     (test-only AARs into target/test-classes), i.e. onto Maven's compile and test class paths;
#  2. rewrite the few aapt2-only constructs in AAR res that Debian's aapt v1 rejects;
#  3. aapt package: src/main/res + every AAR's res + src/main/assets, linked against Debian's
#     framework-res.apk (API 29) -> target/app.ap_, R.java for the app and every library package;
#  4. write Robolectric's com/android/tools/test_config.properties into target/test-classes.
# Needs: apt-get install -y aapt android-framework-res unzip
# Usage: android-res.sh [project dir] [target dir]
set -euo pipefail
B=$(cd "${1:-.}" && pwd); T=${2:-$B/target}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
GEN=$T/generated-sources/aapt
for c in aapt unzip; do command -v $c >/dev/null || { echo "$c missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }; done
[ -f "$FW" ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }

# 1. unpack AARs
unpack() { # $1 = dir of .aar files, $2 = where their classes go
  mkdir -p "$2"
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    [ "$1" != "$T/aar-files/main" ] && [ -e "$T/aar-files/main/$(basename "$f")" ] && continue
    d=$T/aar/$(basename "$f" .aar); mkdir -p "$d"; unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi; done
  done
}
rm -rf "$T/aar"
unpack "$T/aar-files/main" "$T/classes"
if [ -d "$T/aar-files/test" ]; then unpack "$T/aar-files/test" "$T/test-classes"; fi

# 2. aapt2-only syntax -> aapt v1 syntax
find "$T/aar" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g'
find "$T/aar" -path '*/res/*' -not -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'

# 3. aapt: app res first (wins), then each AAR's res as overlay; R for app + every library package
rm -rf "$GEN"; mkdir -p "$GEN"
RES=(); if [ -d "$B/src/main/res" ]; then RES=(-S "$B/src/main/res"); fi
PKGS=()
for f in "$T"/aar-files/main/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
ASSETS=(); if [ -d "$B/src/main/assets" ]; then ASSETS=(-A "$B/src/main/assets"); fi
if ! aapt package -f -m --auto-add-overlay --no-version-vectors \
     -M "$B/src/main/AndroidManifest.xml" "${RES[@]}" "${ASSETS[@]}" -I "$FW" \
     -J "$GEN" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F "$T/app.ap_" > "$T/aapt.log" 2>&1; then
  { grep -v -E '^ResourceType W|^warning: Package not found' "$T/aapt.log" || true; } >&2
  echo "android-res: aapt failed (full log: $T/aapt.log)" >&2; exit 1
fi
echo "android-res: $(( ${#RES[@]}/2 )) res dirs, R.java for app + ${#PKGS[@]} library packages: ${PKGS[*]}" | tee "$T/android-res.txt"

# 4. Robolectric's build-system API file (read by org.robolectric.internal.DefaultManifestFactory)
P=$T/test-classes/com/android/tools; mkdir -p "$P"
cat > "$P/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$B/src/main/AndroidManifest.xml" | head -1)
PROPS
