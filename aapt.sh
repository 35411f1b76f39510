#!/usr/bin/env bash
# Unpacks the AARs onto the class path and builds one resource apk (target/resources.ap_) with
# Debian's aapt, plus the R classes of the libraries, for compiling and for Robolectric.
set -euo pipefail
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/aar/x $T/generated-sources/r $T/assets
res=() pkgs=(com.getcapacitor.android)
for aar in $T/aar/test/*.aar; do
  name=$(basename "$aar" .aar) dir=$T/aar/x/$name
  [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
  dest=$T/test-classes
  if [ -f "$T/aar/main/$name.aar" ]; then dest=$T/classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$dest"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 knows only <item type="id" .../> for ids.
    sed -i 's/<id name=/<item type="id" name=/g' "$dir"/res/values*/*.xml 2>/dev/null || true
    res+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -s "$dir/R.txt" ] && [ "$pkg" != androidx.coordinatorlayout ]; then pkgs+=("$pkg"); fi
done
# API 29's framework-res lacks android:lStar (API 31), which core declares: a tiny apk adds it.
shim=$T/aar/lstar
mkdir -p $shim/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $shim/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $shim/res/values/values.xml
aapt package -f -x -M $shim/AndroidManifest.xml -S $shim/res -I $FW -F $shim/lstar.apk 2> >(grep -v "^ResourceType W" >&2)
cp -r $CAP/assets/. src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW -I $shim/lstar.apk \
  -S src/main/res -S $CAP/res "${res[@]}" -A $T/assets -J $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_ 2> >(grep -v "^ResourceType W" >&2)
# The app's own R is committed with its pinned ids.
rm -f $T/generated-sources/r/kr/selranor/app/R.java
