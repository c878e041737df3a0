#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class paths, makes R and
# the resources apk with Debian's aapt, writes Robolectric's test_config.properties, and builds the
# engine stand-in (stubs/engine) with gcc. Argument: the JDK's home (for the JNI headers).
set -euo pipefail
cd "$(dirname "$0")/.."
java_home=$1
t=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/native"

res_dirs=(-S src/main/res)
packages=()
for aar in "$t"/aar/main/*.aar; do
  dir=$t/aar/unpacked/$(basename "$aar" .aar)
  rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$t/classes"; fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then
    # aapt 1 does not know the <id name="..."/> shorthand
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res_dirs+=(-S "$dir/res")
  fi
done
for aar in "$t"/aar/test/*.aar; do
  [ -f "$t/aar/main/$(basename "$aar")" ] && continue
  dir=$t/aar/unpacked-test/$(basename "$aar" .aar)
  rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$t/test-classes"; fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M src/main/AndroidManifest.xml \
  "${res_dirs[@]}" -A src/main/assets -I "$framework" -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.dalsatra.mobile
EOF

gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
  -o "$t/native/libgameengine.so" stubs/engine/*.c -lpthread
