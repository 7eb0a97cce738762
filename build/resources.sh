#!/usr/bin/env bash
# Unpacks the AndroidX AARs and jars copied by maven-dependency-plugin onto the class paths, then links
# the app's and the libraries' resources with Debian's aapt: R classes for every library package and
# the resource apk that Robolectric loads. Called by the POM at generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aar/res
res=() packages=()
for lib in $T/aar/main/* $T/aar/test/*; do
  case $lib in */test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  name=$(basename "$lib"); dir=$T/aar/res/${name%.*}
  if [[ $lib == *.jar ]]; then unzip -qo "$lib" -d $out; continue; fi
  rm -rf "$dir"; unzip -qo "$lib" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [[ -f $jar ]] && unzip -qo "$jar" -d $out; done
  [[ $out == $T/classes && -d $dir/res ]] || continue
  # aapt 1 knows neither aapt2's <id name="x"/> shorthand nor android:lStar (newer than its framework).
  find "$dir/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
    -e '/<attr name="android:lStar"\/>/d' {} +
  res+=(-S "$dir/res")
  [[ -s $dir/R.txt ]] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_
# The app's own R.java is kept by hand in src/main/java with the same ids.
rm $T/generated-sources/r/com/brilalin/printer/R.java
# ColorStateListInflaterCompat reads the dropped android:lStar under the index of lStar.
sed -i 's/^\(\s*public static \(final \)\?int\) ColorStateListItem_lStar\s*=\s*\([0-9]*\);/&\n\1 ColorStateListItem_android_lStar = \3;/' \
  $T/generated-sources/r/androidx/core/R.java
