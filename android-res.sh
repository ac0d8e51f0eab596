#!/bin/bash
# Run by exec-maven-plugin in generate-sources, after dependency:copy-dependencies put the AARs in target/aar.
#  - unpacks each AAR; its classes.jar (and libs/*.jar) go into target/classes
#  - aapt (Debian, v1) compiles the app's res + every AAR's res against the API 29 framework-res.apk:
#    R.java for the app and for each library package that has resources, plus target/resources.ap_
#  - writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
cd "$(dirname "$0")"
B=$PWD/target
M=$PWD/src/main/AndroidManifest.xml
FW=/usr/share/android-framework-res/framework-res.apk
pkg() { grep -o 'package="[^"]*"' "$1" | head -1 | cut -d'"' -f2; }
APP=$(pkg "$M")
rm -rf "$B/aar-x" "$B/res-app" "$B/generated-sources/r"
mkdir -p "$B/aar-x" "$B/classes" "$B/generated-sources/r" "$B/test-classes/com/android/tools"

res=() pkgs=()
for aar in "$B"/aar/*.aar; do
  d=$B/aar-x/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$B/classes"; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 does not know the <id name=".."/> shorthand of newer AARs
    grep -rl '<id name=' "$d/res" | xargs -r sed -i 's|<id name=|<item type="id" name=|g' || true
    res+=(-S "$d/res")
    pkgs+=("$(pkg "$d/AndroidManifest.xml")")
  fi
done

# aapt v1 has no 'navigation' resource type: compile res/navigation as res/xml, rewrite @navigation/ refs
cp -r src/main/res "$B/res-app"
navs=()
if [ -d "$B/res-app/navigation" ]; then
  for f in "$B"/res-app/navigation/*.xml; do navs+=("$(basename "$f" .xml)"); done
  sed -i 's|"@id/|"@+id/|g' "$B"/res-app/navigation/*.xml   # aapt v1 won't take forward @id refs there
  mkdir -p "$B/res-app/xml" && mv "$B"/res-app/navigation/*.xml "$B/res-app/xml/" && rmdir "$B/res-app/navigation"
  grep -rl '@navigation/' "$B/res-app" | xargs -r sed -i 's|@navigation/|@xml/|g' || true
fi

aapt package -f -m --auto-add-overlay \
  -M "$M" -S "$B/res-app" "${res[@]}" -I "$FW" \
  -J "$B/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F "$B/resources.ap_"

if [ ${#navs[@]} -gt 0 ]; then   # keep R.navigation.* usable from Java
  R=$B/generated-sources/r/${APP//.//}/R.java
  sed -i '$d' "$R"
  { echo "    public static final class navigation {"
    for n in "${navs[@]}"; do echo "        public static final int $n = xml.$n;"; done
    echo "    }"; echo "}"; } >> "$R"
fi

cat > "$B/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$M
android_resource_apk=$B/resources.ap_
android_custom_package=$APP
EOT
