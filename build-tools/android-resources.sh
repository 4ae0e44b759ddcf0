#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class paths, makes R with
# aapt2 from the libraries' and the app's resources, and writes the config Robolectric reads.
# Usage: android-resources.sh <project dir>
set -euo pipefail
base=$1; t=$base/target; work=$t/android
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$work"; mkdir -p "$work/aar" "$work/flat" "$t/classes" "$t/test-classes" "$t/generated-sources/r"

# Unpack each AAR; its classes go to target/classes (runtime AARs) or target/test-classes (test-only ones).
packages=(); overlays=(); test_manifests=()
for aar in "$t"/aar-test/*.aar; do
  name=$(basename "$aar" .aar); dir=$work/aar/$name
  mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  if [ -f "$t/aar-main/$name.aar" ]; then dest=$t/classes; else dest=$t/test-classes; test_manifests+=("$dir/AndroidManifest.xml"); fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$work/flat/$name.zip"
    overlays+=(-R "$work/flat/$name.zip")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# API-29 framework-res lacks android:attr/lStar (API 31), which androidx.core names: a tiny second framework apk.
mkdir -p "$work/lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$work/lstar/AndroidManifest.xml"
cat > "$work/lstar/res/values/values.xml" <<'XML'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
XML
aapt2 compile --dir "$work/lstar/res" -o "$work/lstar.zip"
aapt2 link -o "$work/lstar.apk" --manifest "$work/lstar/AndroidManifest.xml" -I "$framework" "$work/lstar.zip" \
  --allow-reserved-package-id

app_res=()
if [ -d "$base/src/main/res" ]; then
  aapt2 compile --dir "$base/src/main/res" -o "$work/app.zip"; app_res=(-R "$work/app.zip")
fi
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o "$t/resources.ap_" -I "$framework" -I "$work/lstar.apk" \
  --manifest "$base/src/main/AndroidManifest.xml" --auto-add-overlay "${overlays[@]}" "${app_res[@]}" \
  --java "$t/generated-sources/r" --extra-packages "$extra"

# Robolectric reads the merged manifest: the app's, plus the <activity> elements of the test-only AARs.
acts=$(for m in "${test_manifests[@]}"; do [ -f "$m" ] && python3 -c '
import re,sys; s=open(sys.argv[1]).read()
print("\n".join(re.findall(r"<activity\b[^>]*?/>|<activity\b.*?</activity>", s, re.S)))' "$m"; done)
python3 - "$base/src/main/AndroidManifest.xml" "$work/AndroidManifest.xml" "$acts" <<'PY'
import sys
src, out, acts = sys.argv[1], sys.argv[2], sys.argv[3]
s = open(src).read()
open(out, "w").write(s.replace("</application>", acts + "\n    </application>", 1))
PY
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$work/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.example.squarechatmobile
PROPS
