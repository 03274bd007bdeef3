#!/usr/bin/env bash
# Android half of the Maven build (shared/BUILD.md): unpacks the AARs that maven-dependency-plugin
# copied to target/aars, puts their classes in target/classes, and builds R and the resource table
# (target/resources.ap_) with Debian's aapt against Debian's framework-res.apk.
set -euo pipefail
t=target; a=$t/aar; gen=$t/generated-sources/aapt
rm -rf "$a" "$gen"; mkdir -p "$a" "$t/classes" "$gen"
res=(); pkgs=()
skip=(-x META-INF/MANIFEST.MF module-info.class 'META-INF/versions/*')
for f in "$t"/aars/*/*.aar; do
  d=$a/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qqo "$j" -d "$t/classes" "${skip[@]}" >/dev/null || [ $? -eq 11 ]; fi
  done
  if [ -d "$d/res" ]; then
    # aapt 1 reads neither aapt2's <id> form nor android:lStar
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
      -e 's#<id name="\([^"]*\)">\([^<]*\)</id>#<item type="id" name="\1">\2</item>#g' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$t/resources.ap_" \
  --extra-packages "$extra"
