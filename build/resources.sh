#!/bin/bash
# Unpacks the AARs, puts their classes on the class path, links the app's and the libraries' resources
# with Debian's aapt, and tells Robolectric where they are. Maven runs it from the project's root.
set -e
mkdir -p target/classes/com/android/tools target/generated-sources/r
res=()
packages=()
for file in target/aar/*.aar; do
  aar=${file%.aar}
  unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d target/classes
  [ -d "$aar/res" ] || continue
  # aapt rejects <id name="x"/>, the form some libraries use.
  find "$aar/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  res+=(-S "$aar/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ \
  -J target/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R is src/main/java/cloud/valterel/orbit/R.java, pinned by res/values/public.xml.
rm target/generated-sources/r/cloud/valterel/orbit/R.java
cat > target/classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=cloud.valterel.orbit
END
