#!/usr/bin/env bash
# Android resource step of the Maven build (no Android SDK): unpacks the AARs that Maven copied to
# target/aar-deps, puts their classes on the class path, links the app's and the libraries'
# resources with Debian's aapt2 into target/resources.ap_ and R.java, and writes Robolectric's
# test config.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
PKG=com.mivalix.trainsity.singapore
mkdir -p $T/aars $T/aapt/lib $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

extra=()
for aar in $T/aar-deps/main/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aars/$name
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d $T/classes
    # Kotlin finds a library's top-level functions (e.g. lifecycleScope) through its module file.
    [ -f "$jar" ] && { unzip -qo "$jar" 'META-INF/*.kotlin_module' -d $T/classes 2>/dev/null || true; }
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o $T/aapt/lib/$name.zip
  fi
  if [ -s "$dir/R.txt" ]; then
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# Robolectric's own test-only AARs (androidx.test)
for aar in $T/aar-deps/test/*.aar; do
  [ -f "$aar" ] || continue
  dir=$T/aars/test-$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d $T/test-classes
done

aapt2 compile --dir src/main/res -o $T/aapt/app.zip
aapt2 link -o $T/resources.ap_ -I $FRAMEWORK --manifest src/main/AndroidManifest.xml \
  -A src/main/assets --java $T/generated-sources/r --custom-package $PKG \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" --auto-add-overlay $T/aapt/lib/*.zip -R $T/aapt/app.zip

echo "android_resource_apk=$(pwd)/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
