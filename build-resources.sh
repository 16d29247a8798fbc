#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars (classes onto the class path, res for aapt),
# then has Debian's aapt build R and the resource apk that Robolectric reads (with the sounds
# that the tests play as assets beside the app's own).
set -euo pipefail
target=$1
top=$(cd "$(dirname "$0")" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/lstar/res/values"
res_args=()
for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*'
    done
    # aapt v1 reads no <id name="x"/>: the same id as an item
    [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done
# androidx.core uses android:lStar (API 31), which the API 29 framework lacks
cat > "$target/lstar/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$target/lstar/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$target/lstar/AndroidManifest.xml" -S "$target/lstar/res" -I "$framework" -F "$target/lstar.apk"
packages=androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.activity:androidx.browser:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup:com.google.android.gms.base:com.google.android.gms.common
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
  -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res_args[@]}" -A "$top/src/main/assets" -A "$top/src/test/assets" \
  -I "$framework" -I "$target/lstar.apk" -J "$target/generated-sources/r" -F "$target/resources.ap_"
