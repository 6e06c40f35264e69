#!/usr/bin/env bash
# Unpacks the support library's AARs (copied to target/aars by Maven), puts their classes in
# target/classes and compiles their resources with the app's through Debian's aapt into R.java.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target/classes target/generated-sources/r target/aar
res=() packages=()
for aar in target/aars/*.aar; do
  dir=target/aar/$(basename "$aar" .aar)
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_
# Robolectric's own AARs (androidx.test) go on the test class path only.
mkdir -p target/test-classes
for aar in target/test-aars/*.aar; do
  unzip -p "$aar" classes.jar > target/test-aar-classes.jar && unzip -qo target/test-aar-classes.jar -d target/test-classes
done
