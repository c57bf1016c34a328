#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AndroidX AARs that Maven copied to target/aar,
# has aapt link the app's resources and write the AARs' R ids, and compiles the AIDL.
# Usage: scripts/android.sh <generated sources dir> <framework-res.apk>
set -euo pipefail
gen=$1 framework=$2 t=target
rm -rf $t/aarx $t/aarres
mkdir -p $t/aarx $t/aarres/values $t/classes $t/test-classes "$gen"
: > $t/aarx/packages
for scope in compile runtime test; do
  for aar in $t/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    x=$t/aarx/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$x"
    out=$t/classes
    [ $scope = test ] && out=$t/test-classes
    [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d $out -x 'META-INF/*'
    [ $scope = test ] || sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1 >> $t/aarx/packages
  done
done
{
  echo '<resources>'
  cat $t/aarx/*/R.txt 2>/dev/null | awk '$1 == "int" && $2 == "id" { print $3 }' | sort -u |
    sed 's/.*/<item type="id" name="&"\/>/'
  echo '</resources>'
} > $t/aarres/values/ids.xml
aapt package -f -m -M src/main/AndroidManifest.xml -I "$framework" -S src/main/res -S $t/aarres \
  --auto-add-overlay -F $t/app.ap_ -J "$gen" --custom-package androidx.activity \
  --extra-packages "$(sort -u $t/aarx/packages | grep -vx androidx.activity | paste -sd:)"
aidl --lang=java -I stubs/aidl -o "$gen" $(find stubs/aidl -name 'I*.aidl')
