#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs copied to target/aar, puts their classes
# in target/classes, and compiles the app's, Capacitor's and the AARs' resources with aapt into
# target/resources.apk (loaded by Robolectric), with the libraries' R classes and Capacitor's
# Java sources in target/gen. The checked-in R.java stays the app's R.
set -e
shopt -s nullglob
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
mkdir -p $t/classes $t/gen
res=() pkgs=com.getcapacitor.android
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    unzip -qo "$jar" -d $t/classes -x 'META-INF/*'
  done
  [ -d "$d/res" ] || continue
  # aapt1 takes no <id name=".."/> shorthand
  find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' {} +
  res+=(-S "$d/res")
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
cp -r $cap/java/. $t/gen/
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S $cap/res "${res[@]}" \
  -A src/main/assets -A $cap/assets --extra-packages $pkgs -J $t/gen -F $t/resources.apk
rm $t/gen/com/calnelor/emp/R.java
