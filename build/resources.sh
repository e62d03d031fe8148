#!/usr/bin/env bash
# Unpacks the library aars (classes into the build's classes, res for aapt) and runs aapt:
# R classes into generated-sources/r, binary resources into resources.ap_, and the properties
# that tell Robolectric where those are. $1: the build directory (default target).
set -euo pipefail
cd "$(dirname "$0")/.."
t=$(mkdir -p "${1:-target}" && cd "${1:-target}" && pwd)
mkdir -p $t/classes $t/generated-sources/r $t/aar-res $t/assets $t/test-classes/com/android/tools
res_args=() packages=()
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-res/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qqo "$dir/classes.jar" -d $t/classes -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qqo "$jar" -d $t/classes -x 'META-INF/*'; done
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
# The icon font the screens load from assets is Debian's fonts-font-awesome.
cp /usr/share/fonts/truetype/font-awesome/fontawesome-webfont.ttf $t/assets/
[ -d src/main/assets ] && cp -r src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res_args[@]}" -A $t/assets -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=ixnetra.net.serafah
PROPS
