#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks each AAR's classes into the class folders
# and runs aapt once for R.java (app and AAR packages) and the binary resource package.
set -euo pipefail
framework_res="$1"
cd "$(dirname "$0")/target"
mkdir -p classes test-classes generated-sources/r aar-x
res_args=()
packages=()
for scope in main test; do
  out=classes; [ "$scope" = test ] && out=test-classes
  for aar in aar/$scope/*.aar; do
    [ -f "$aar" ] || continue
    dir="aar-x/$(basename "$aar" .aar)"
    rm -rf "$dir"; mkdir -p "$dir"
    (cd "$dir" && jar xf "../../$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$out" && jar xf "../$jar" && rm -rf META-INF/MANIFEST.MF)
    done
    if [ "$scope" = main ]; then
      if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
      pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
      [ -n "$pkg" ] && packages+=("$pkg")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d ../src/main/assets ] && assets=(-A ../src/main/assets)
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I "$framework_res" \
  -J generated-sources/r -F app.ap_ -S ../src/main/res "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$extra"
