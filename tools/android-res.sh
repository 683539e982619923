#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after dependency:copy-dependencies has put
# the AAR files in target/aars/main (compile scope) and target/aars/test (test scope).
#  1. unzips every AAR to target/aar-x/<group.artifact-version>/
#  2. unzips each main AAR's classes.jar (+ libs/*.jar) into target/classes and each test
#     AAR's into target/test-classes (Maven puts no .aar on a class path)
#  3. aapt: app res first, then every AAR's res/ (overlays), R classes for the app package
#     and for each AAR package that has resources (non-empty R.txt)
#     -> target/generated-sources/r/**/R.java and target/app.ap_ (arsc + res + assets + manifest)
set -eu
B=$(cd "${1:-.}" && pwd)
T=$B/target
AAPT=${AAPT:-/usr/bin/aapt}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
if [ ! -x "$AAPT" ] || [ ! -f "$FW" ]; then
  echo "aapt/framework-res missing: apt-get install -y aapt android-framework-res" >&2; exit 1
fi
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res="-S $B/src/main/res"
pkgs=""
for scope in main test; do
  if [ $scope = main ]; then out=$T/classes; else out=$T/test-classes; fi
  for aar in "$T"/aars/$scope/*.aar; do
    if [ ! -f "$aar" ]; then continue; fi
    d=$T/aar-x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$out"; fi
    done
    if [ $scope = main ] && [ -d "$d/res" ]; then
      # aapt2-only <id name="x"/> (androidx lifecycle, savedstate...) -> aapt1 <item type="id" name="x"/>
      grep -rlE '<id name=' "$d/res" | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' || true
      res="$res -S $d/res"
    fi
    if [ $scope = main ] && [ -s "$d/R.txt" ]; then
      pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
  done
done
assets=""; if [ -d "$B/src/main/assets" ]; then assets="-A $B/src/main/assets"; fi
cmd="$AAPT package -f -m --auto-add-overlay --no-version-vectors -M $B/src/main/AndroidManifest.xml $res $assets -I $FW --extra-packages ${pkgs#:} -J $T/generated-sources/r -F $T/app.ap_"
echo "$cmd" > "$T/aapt-command.txt"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" $res $assets -I "$FW" \
  --extra-packages "${pkgs#:}" \
  -J "$T/generated-sources/r" -F "$T/app.ap_"
