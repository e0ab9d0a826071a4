#!/bin/bash
# Unpacks the aar libraries (classes into the class output, res beside them) and the apklib
# (sources and res), then makes R for every package the code uses with aapt, and writes the
# test_config.properties through which Robolectric finds the manifest and the resource table.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/aar $T/generated-sources/r $T/test-classes/com/android/tools
packages="mimeno.common mimeno.conchshell.ui mimeno.datacube mimeno.datacube.ui mimeno.footprintgraph.ui
  mimeno.livevote.ui mimeno.mindradar.ui mimeno.momentgarden.ui mimeno.newsboard.ui mimeno.taskforce.ui
  mimeno.wishingwell mimeno.wishingwell.ui collaboration.common collaboration.infrastructure
  collaboration.infrastructure.ui"
resdirs="-S src/main/res"
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/classes -x 'META-INF/*' 2>/dev/null
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes -x 'META-INF/*' 2>/dev/null; done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resdirs="$resdirs -S $dir/res"
    packages="$packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
for apklib in $T/aars/*.apklib; do
  [ -f "$apklib" ] || continue
  dir=$T/apklib/numberpicker
  [ -d "$dir" ] || { mkdir -p "$dir" && unzip -qo "$apklib" -d "$dir"; }
  resdirs="$resdirs -S $dir/res"
  packages="$packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
done
assets=""; [ -d src/main/assets ] && assets="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $resdirs $assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$(echo $packages | tr ' ' ':')"
# ids are inlined into the classes that use them: when R changes, every source is made stale
sum=$(cat $(find $T/generated-sources/r -name R.java | sort) | md5sum)
if [ "$sum" != "$(cat $T/r.md5 2>/dev/null)" ]; then
  find src/main/java src/test/java stubs $T/apklib -name '*.java' -exec touch {} +
  echo "$sum" > $T/r.md5
fi
# R is compiled here, beside the unpacked library classes, so the compiler's excludes never touch it
javac -nowarn -d $T/classes $(find $T/generated-sources/r -name R.java)
top=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/$T/resources.ap_
android_custom_package=mimeno.app
PROPS
