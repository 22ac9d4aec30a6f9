#!/usr/bin/env bash
# Called by Maven (pom.xml) with the paths of every resolved AAR: unpacks them, puts their classes
# on the class path, links the app's and their resources with Debian's aapt into target/app.apk
# and compiles the R classes. Robolectric reads the resources from that apk.
set -euo pipefail
rm -rf target/aar target/r && mkdir -p target/aar target/r target/classes target/test-classes/com/android/tools
res=(-S src/main/res)
packages=()
for aar in "$@"; do
  dir=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/MANIFEST.MF'
  if [ -d "$dir/res" ]; then
    # Debian's aapt takes ids only as <item type="id">.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/r -F target/app.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d target/classes $(find target/r -name '*.java')
echo "android_resource_apk=$PWD/target/app.apk" > target/test-classes/com/android/tools/test_config.properties
