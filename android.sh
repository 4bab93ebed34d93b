#!/bin/bash
# Build step of each app module (called by Maven in generate-sources): unpacks the AARs that Maven copied
# (classes into target/classes, res for aapt), links the app's resources with Debian's aapt, writes the
# libraries' R classes (the apps keep their own R.java) and Robolectric's test configuration.
set -e
app=$1; t=$app/target; cap=$(cd "$(dirname "$0")" && pwd)/node_modules/@capacitor/android/capacitor/src/main
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $app/src/main/AndroidManifest.xml | head -1)
rm -rf $t/aar-x $t/generated-sources/r $t/assets; mkdir -p $t/aar-x $t/classes $t/generated-sources/r $t/assets $t/test-classes/com/android/tools
res=(-S $app/src/main/res -S $cap/res); extra=com.getcapacitor.android
for a in $t/aar/*.aar; do d=$t/aar-x/$(basename $a .aar); unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do if [ -f $j ]; then unzip -qo $j -d $t/classes; fi; done
  if [ -n "$(ls -A $d/res 2>/dev/null)" ]; then # aapt1 rejects <id name="x"/> in values
    sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' $d/res/values/values.xml 2>/dev/null || true
    res+=(-S $d/res); extra+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1); fi
done
cp -r $cap/assets/. $app/src/main/assets/. $t/assets/
# aapt1 does not know the API 34 attribute; Robolectric reads the real manifest
sed 's/ android:foregroundServiceType="specialUse"//' $app/src/main/AndroidManifest.xml > $t/aar-x/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $t/aar-x/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  -A $t/assets -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages $extra
own=$(echo $pkg | tr . /)/R.java; if [ -f $app/src/main/java/$own ]; then rm $t/generated-sources/r/$own; fi
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' $app/src/main/AndroidManifest.xml $t/resources.ap_ $pkg \
  > $t/test-classes/com/android/tools/test_config.properties
printf 'sdk=35\nshadows=device.Device$Page,device.Device$Parser\n' > $t/test-classes/robolectric.properties
