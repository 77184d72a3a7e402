#!/bin/bash
# Android pre-build for a plain Maven build (run by exec-maven-plugin in generate-sources).
# Inputs : target/aar/*.aar (every AAR dependency, copied there by maven-dependency-plugin)
#          src/main/{AndroidManifest.xml,res}, and the assets folder given as $2 (default src/main/assets)
# Outputs: target/aar-classes/               classes.jar (+ libs/*.jar) of all AARs, merged
#          target/generated-sources/r/       R.java for ly.warp.sdk and for each AAR with a non-empty R.txt
#          target/android/AndroidManifest.xml  main manifest + <application> children of AAR manifests
#          target/android/resources.ap_      compiled resources + assets (Robolectric binary resources)
#          target/test-classes/com/android/tools/test_config.properties
set -euo pipefail
cd "${1:-.}"
ASSETS=${2:-src/main/assets}
B=$PWD/target
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$B/aar-classes" "$B/generated-sources/r" "$B/android"
mkdir -p "$B/aar-classes" "$B/generated-sources/r" "$B/android" "$B/test-classes/com/android/tools"

# 0. unzip each AAR into target/aar/<group.artifact-version>/
for a in "$B"/aar/*.aar; do
  rm -rf "${a%.aar}" && mkdir -p "${a%.aar}" && (cd "${a%.aar}" && jar xf "$a")
done
manifests=$(ls "$B"/aar/*/AndroidManifest.xml)

# 1. classes of every AAR into one directory (javac: -Xbootclasspath/a, surefire: additionalClasspathElements)
for m in $manifests; do
  d=$(dirname "$m")
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$B/aar-classes" && jar xf "$j")
  done
done

# 2. merged manifest: copy <application> children of AAR manifests (services, receivers...) into ours
children=$(for m in $manifests; do
  awk '/<application/ { if ($0 ~ /\/>/) next; f = 1; next } /<\/application>/ { f = 0 } f' "$m"
done)
AAR_APP="$children" awk '
  /<application[^>]*\/>/ { sub(/\/>/, ">"); print; print ENVIRON["AAR_APP"]; print "    </application>"; next }
  /<\/application>/ { print ENVIRON["AAR_APP"] }
  { print }' src/main/AndroidManifest.xml > "$B/android/AndroidManifest.xml"
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
sed -i "s/\${applicationId}/$pkg/g" "$B/android/AndroidManifest.xml"

# 3. aapt: R.java for our package + every AAR that has an R.txt (AAR bytecode references its own R),
#    and one resource apk holding our resources, the AARs' res/ and src/main/assets
args=(-S src/main/res)
pkgs=()
for m in $manifests; do
  d=$(dirname "$m")
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && args+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)")
done
[ -d "$ASSETS" ] && args+=(-A "$ASSETS")
[ ${#pkgs[@]} -gt 0 ] && args+=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$B/android/AndroidManifest.xml" -I "$FW" "${args[@]}" \
  -J "$B/generated-sources/r" -F "$B/android/resources.ap_"

# 4. Robolectric "build system API" config (read by RobolectricTestRunner from the test classpath)
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/android/AndroidManifest.xml
android_resource_apk=$B/android/resources.ap_
android_custom_package=$pkg
PROPS
