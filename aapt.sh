#!/bin/sh
# Builds the resource apk (target/app.apk) and the libraries' R classes from the app's res/ and
# assets, Capacitor's and those of the AARs that Maven copied into target/aar.
set -e
CAP=node_modules/@capacitor/android/capacitor/src/main
T=target
mkdir -p $T/classes $T/generated-sources/r
res=""
for f in $T/aar/*.aar; do
  aar=${f%.aar}
  mkdir -p $aar && (cd $aar && jar xf ../$(basename $f))
  (cd $T/classes && jar xf ../../$aar/classes.jar)
  v=$aar/res/values/values.xml
  # aapt 1 takes ids only in their <item type="id"> form
  [ -f $v ] && sed -i 's/<id name=/<item type="id" name=/g' $v
  [ -d $aar/res ] && res="$res -S $aar/res"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $CAP/res $res \
  -A src/main/assets -A $CAP/assets -I /usr/share/android-framework-res/framework-res.apk \
  -F $T/app.apk -J $T/generated-sources/r \
  --extra-packages com.getcapacitor.android:androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.coordinatorlayout:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
# the app's own R is src/main/java/com/albetra/edu/R.java
rm $T/generated-sources/r/com/albetra/edu/R.java
