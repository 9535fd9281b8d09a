#!/usr/bin/env bash
# The Android steps that plain Maven lacks (run by pom.xml in generate-sources):
# unpacks each AAR's classes onto the class paths, writes the merged manifest, links the
# resources with aapt (R classes for the AARs,
# resources.ap_ for Robolectric) and checks the hand-written R.java against aapt's ids.
set -euo pipefail
base=$1
t=$base/target; a=$t/android; gen=$t/generated-sources/r
mkdir -p "$a/aar" "$t/classes" "$t/test-classes"


main=" $(tr ':' ' ' < "$a/aar-main.txt") "
rm -rf "$t/classes/META-INF/services" "$t/test-classes/META-INF/services"
res=(); pkgs=()
for aar in $(tr ':' ' ' < "$a/aar-all.txt"); do
  d=$a/aar/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    rm -rf "$d"/res/*-v3[0-9]* "$d"/res/*-v[4-9][0-9]*
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[^/>]*/>#<item type="id" name="\1"/>#g' \
      -e 's# android:lStar="[^"]*"##g' -e 's#<attr name="android:lStar"[^>]*/>##g' {} + 2>/dev/null || true
    find "$d/res" -name '*.xml' -path '*color*' -exec sed -i -E 's# android:lStar="[^"]*"##g' {} + 2>/dev/null || true
  fi
  case "$main" in *" $aar "*) out=$t/classes ;; *) out=$t/test-classes ;; esac
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qo "$j" -d "$out" -x 'META-INF/services/*'
    for s in $(unzip -Z1 "$j" 'META-INF/services/*' 2>/dev/null | grep -v '/$' || true); do
      mkdir -p "$out/$(dirname "$s")"; unzip -p "$j" "$s" >> "$out/$s"; echo >> "$out/$s"
    done
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done

# Merged manifest: the app's, plus the activities that the test AARs declare for Robolectric.
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  "$base/src/main/AndroidManifest.xml" > "$a/AndroidManifest.xml"

rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$a/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$a/resources.ap_" -J "$gen" \
  -S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

# The hand-written R.java keeps its ids: each must be the one aapt gave.
grep -oE 'int [a-zA-Z_]+ = 0x[0-9a-f]+' "$base/src/main/java/nl/melvinor/app/R.java" | while read -r _ name _ id; do
  grep -q "int $name=$id;" "$gen/nl/melvinor/app/R.java" || { echo "R.java: $name is not $id in aapt's R" >&2; exit 1; }
done
rm "$gen/nl/melvinor/app/R.java"
