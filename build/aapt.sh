#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources) after it copied every AAR into target/aar: unpacks them,
# puts each AAR's classes.jar on the class path (target/classes), links src/main/res with the AARs' res
# through Debian's aapt into R (target/generated-sources/r) and target/resources.ap_, and writes the
# test_config.properties through which Robolectric finds the manifest and those resources.
set -euo pipefail
framework=$1
top=$(pwd)
t=$top/target
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=()
packages=()
for aar in "$t"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && mkdir -p "$d" && (cd "$d" && unzip -qo "$aar")
  if [ -f "$d/classes.jar" ]; then
    (cd "$t/classes" && unzip -qo "$d/classes.jar" -x 'META-INF/*' > /dev/null 2>&1 || true)
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # Debian's aapt rejects <id name="x"/> in values.xml
    if [ -f "$d/res/values/values.xml" ]; then
      sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$d/res/values/values.xml"
    fi
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$t/generated-sources/r" -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" \
  "${res[@]}" --auto-add-overlay --extra-packages "$extra" -I "$framework" -F "$t/resources.ap_"
mkdir -p "$t/assets"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$t/assets
android_custom_package=com.ixbera.foobar2000
PROPS
