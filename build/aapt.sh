#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, patches their resources so that Debian's aapt (v1)
# accepts them, puts their classes on the class path, and makes R (app, genesis_core, each library) and
# the resource package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; U=$T/aar
rm -rf $U; mkdir -p $U $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
S=(); P=(com.solrinix.genesis_core)
for a in $T/aars/*.aar; do
  d=$U/$(basename "$a" .aar); unzip -q -o "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/classes; done
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/(<attr) format="[^"]*" (name="android:)/\1 \2/g' -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' {} +
    find "$d/res" -path '*layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    S+=(-S "$d/res"); P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${S[@]}" \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$(IFS=:; echo "${P[*]}")"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.solrinix.gendeliverydrop\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
