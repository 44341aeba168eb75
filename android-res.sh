#!/bin/sh
# Unpacks the AARs that copy-dependencies fetched into target/aar, puts their classes on the
# class path and packages the app's and the libraries' resources and assets with aapt.
set -e
npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
res="-S src/main/res"
pkgs=com.getcapacitor.android
for a in $t/aar/*.aar; do
  d=${a%.aar}
  rm -rf $d
  unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d $t/classes
  for j in $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $t/classes; done
  if [ -d $d/res ]; then
    # Debian's aapt knows no <id/> shorthand nor the API 31 attr android:lStar.
    find $d/res -name values.xml -exec sed -i 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|
      s|name="android:lStar"|format="float" name="android_lStar"|' {} +
    res="$res -S $d/res"
  fi
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
mkdir -p $t/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -S $cap/res \
  -A src/main/assets -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages $pkgs -J $t/r -F $t/app.apk
# The committed R.java is the app's R.
rm $t/r/com/lorvolia/sleepysticktimer/R.java
mkdir -p $t/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/app.apk" com.lorvolia.sleepysticktimer \
  > $t/test-classes/com/android/tools/test_config.properties
