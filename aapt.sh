#!/usr/bin/env bash
# Run by Maven before compiling: links the app's and the AARs' resources with aapt into R.java and a resource
# apk, puts the AARs' classes on the class path, and tells Robolectric where the resources are.
set -e
t=target; res="-S src/main/res"; packages=
for aar in $t/aar/*/*.aar; do
  d=${aar%.aar}; unzip -qo "$aar" -d "$d"; unzip -qo "$d/classes.jar" -d $t/classes
  [ -d "$d/res" ] && res="$res -S $d/res"
  [ -s "$d/R.txt" ] && packages="$packages:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  $res --extra-packages "${packages#:}" -J $t/generated-sources/r -F $t/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.normetro.mincotelusage\n' \
  "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
