#!/bin/sh
# Run by exec-maven-plugin (generate-sources) after maven-dependency-plugin has copied
# the AARs to target/aar/{main,test}. Needs: apt-get install aapt android-framework-res unzip
#  1. unpacks each AAR; its classes.jar (and libs/*.jar) go into target/classes
#     (test AARs: target/test-classes), so Maven's class paths see them;
#  2. compiles app + library resources with aapt into target/resources.ap_;
#  3. compiles the library R classes (androidx.core.R, ...) into target/classes;
#     the app's own R stays the hand-kept src/main/java/app/miveria/R.java,
#     whose ids are pinned by res/values/public.xml (checked below);
#  4. writes Robolectric's com/android/tools/test_config.properties.
set -eu
cd "$(dirname "$0")"
T=target
APP_PKG=app.miveria
APP_R=src/main/java/$(echo $APP_PKG | tr . /)/R.java

resdirs=""
pkgs=""
for scope in main test; do
  if [ $scope = main ]; then out=$T/classes; else out=$T/test-classes; fi
  mkdir -p "$out"
  for aar in $T/aar/$scope/*.aar; do
    d=${aar%.aar}
    rm -rf "$d"
    unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$out"; fi
    done
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    if [ -d "$d/res" ]; then
      # framework-res.apk is API 29: drop library resource dirs for API 30+ (android: attrs it lacks)
      find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
      # aapt (v1) lacks aapt2's <id name=".."/> shorthand; android:lStar is API 31
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"/d' {} +
      resdirs="$resdirs -S $d/res"
    fi
  done
done

gen=$T/generated-r
rm -rf "$gen"
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res $resdirs --extra-packages "${pkgs#:}" \
  -J "$gen" -F $T/resources.ap_

# every id in the hand-kept R.java must be the id aapt gave (public.xml pins them)
genR=$gen/$(echo $APP_PKG | tr . /)/R.java
sed -n 's/.*int \([A-Za-z0-9_][A-Za-z0-9_]*\) *= *\(0x[0-9a-fA-F]*\);.*/\1=\2/p' "$APP_R" | while read -r kv; do
  grep -q "int $kv;" "$genR" || { echo "aar.sh: $APP_R has $kv but aapt assigned otherwise" >&2; exit 1; }
done
rm -f "$genR"
javac -nowarn -encoding UTF-8 -d $T/classes $(find "$gen" -name R.java)

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP_PKG
P
