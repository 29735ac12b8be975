#!/usr/bin/env bash
# Android side of the Maven build: joins the sources, unpacks the AARs, runs aapt for R and the
# resource table, writes Robolectric's test config and builds the native library.
# $1: pom.xml's not.joined list ("<part> <path>" per line).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/native $t/aar-res $t/test-aar-classes

# Sources that join the build: src/main/java less the not.joined list.
rm -rf $t/joined-src && cp -r src/main/java $t/joined-src
echo "$1" | awk 'NF == 2 {print $2}' | while read -r f; do rm -f "$t/joined-src/$f"; done

# AARs: classes onto the class path, res/ and package names for aapt.
packages=()
res_args=()
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar); dir=$t/aar-res/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" 'classes.jar' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $t/classes
    # aapt v1 reads neither <id/> tags nor a format given again to a framework attribute.
    [ -d "$dir/res" ] && grep -rlE '<id name=|<attr format="[^"]*" name="android:' "$dir/res" | xargs -r sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' || true
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && packages+=("$p")
done
for aar in $t/test-aars/*.aar; do
  [ -f "$t/aars/$(basename "$aar")" ] && continue
  [ -f "$aar" ] || continue
  unzip -qo "$aar" classes.jar -d $t/test-aars/"$(basename "$aar" .aar)" && \
    unzip -qo $t/test-aars/"$(basename "$aar" .aar)"/classes.jar -d $t/test-aar-classes
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" $([ -d src/main/assets ] && echo -A src/main/assets) \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$extra"

cat > $t/test-classes/com/android/tools/test_config.properties <<CFG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=cam.camy
CFG

# The project's own native code (libnative-lib) for this JVM.
if [ -d src/main/cpp ]; then
  jh=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
  gcc -O2 -shared -fPIC -I"$jh/include" -I"$jh/include/linux" src/main/cpp/*.c -o $t/native/libnative-lib.so -lm
fi
