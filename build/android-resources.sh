#!/usr/bin/env bash
# Unpacks the AARs that copy-dependencies put in target/aars: each classes.jar into target/classes
# (through target/aar-classes, which build/not-compiled.py reads; target/test-classes for the
# tests' androidx.* ones),
# each res/ into aapt, which makes R (the app's package, com.solrafen.snappii and each AAR's package)
# and target/resources.ap_, the resources file Robolectric reads.
set -euo pipefail
T=target
rm -rf "$T/aar" "$T/aar-classes" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
res_args=()
# android.support.design: one first-commit file reads its R.id.checkbox; no served AAR here holds it.
packages=com.solrafen.snappii:android.support.design
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  # androidx.* AARs come with Robolectric: their classes serve the tests only, their res clash.
  case "$name" in androidx.*) classes="$T/test-classes" ;; *) classes="$T/aar-classes" ;; esac
  mkdir -p "$classes"
  if [ -f "$dir/classes.jar" ]; then
    unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$classes" 2>/dev/null || [ $? -eq 11 ]
  fi
  case "$name" in androidx.*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages="$packages:$pkg"
  fi
done
cp -r "$T/aar-classes/." "$T/classes/"
mkdir -p src/main/assets
# The bundled config is shipped as its readable JSON; the app reads it encrypted, as control.bin.
python3 build/encrypt-config.py config src/main/assets/config/control.json src/main/assets/config/control.bin
aapt package -f -m --auto-add-overlay \
  --extra-packages "$packages" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
