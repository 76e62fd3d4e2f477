#!/bin/bash
# Unpacks the androidx AARs (classes into target/classes, test-only ones into target/test-classes)
# and links src/main/res with Debian's aapt into R classes and the resource apk Robolectric reads.
# Usage: aapt.sh <basedir> <target dir> <colon-separated AAR packages>
set -euo pipefail
base=$1; target=$2; aarpkgs=$3
aar=$target/aar; x=$aar/x
mkdir -p "$x" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=()
for f in "$aar"/main/*/*.aar "$aar"/*/*.aar; do
  [ -e "$f" ] || continue
  name=$(basename "$f" .aar); dir=$x/$name
  case $f in "$aar"/main/*) classes=$target/classes ;; *) classes=$target/test-classes ;; esac
  if [ ! -d "$dir" ]; then
    unzip -q -o "$f" -d "$dir"
    # aapt (Android 10) rejects <id name=".."/> and android:lStar in current AARs
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"/d' {} +
    fi
  fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
  case $f in "$aar"/main/*) [ -d "$dir/res" ] && res_args+=(-S "$dir/res") ;; esac
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  --extra-packages "com.zenvetia.viatalkbt:com.zenvetia.baiduspeechaar:com.zenvetia.cloudstorage:com.zenvetia.permissionsmanager:$aarpkgs" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
