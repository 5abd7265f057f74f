#!/usr/bin/env bash
# Build step run by pom.xml in generate-sources. Maven puts no AAR on a class path, so this
# unpacks the AARs that dependency:copy-dependencies left in target/aar/{main,test}, puts their
# classes into target/classes (test AARs into target/test-classes), and links the app manifest
# with every library's res/ through Debian's aapt: R classes for each library package and the
# resource apk that Robolectric reads (target/test-classes/com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
stamp=$t/aar/.linked
if [ -f $stamp ] && [ -d $t/classes/androidx ] && [ -f $t/test-classes/com/android/tools/test_config.properties ] &&
   [ -z "$(find pom.xml src/main/AndroidManifest.xml src/main/res -newer $stamp 2>/dev/null)" ]; then
  exit 0
fi
res_args=() packages=()
for kind in main test; do
  dest=$t/classes; [ $kind = test ] && dest=$t/test-classes
  mkdir -p $dest
  for aar in $t/aar/$kind/*.aar; do
    d=$t/aar/unpacked/$(basename "$aar" .aar)
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $dest
    done
    [ $kind = main ] || continue
    if [ -d "$d/res" ]; then
      # aapt 1 reads neither the <id name="x"/> shorthand nor the API 31 attribute android:lStar.
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
      res_args+=(-S "$d/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done
[ -d src/main/res ] && res_args=(-S src/main/res "${res_args[@]}")
rm -rf $t/generated-sources/r; mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/generated-sources/r -name '*.java')
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.example
PROPS
touch $stamp
