#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AAR dependencies onto the classpath, builds the
# resources apk and the libraries' R classes with aapt, and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r && mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

res=() packages=()
for aar in $T/aars/*.aar; do
  dir=$T/aar/$(basename "$aar" .aar)
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes -x 'module-info.class' '*/module-info.class' 'META-INF/versions/*'
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 knows neither aapt2's <id/> shorthand, nor API 30+ qualifiers, nor android:lStar.
    rm -rf "$dir"/res/*-v3*
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# The tests' compose rule starts a bare ComponentActivity, which a manifest merger would declare.
sed 's#</application>#<activity android:name="androidx.activity.ComponentActivity" android:exported="true"/></application>#' \
  src/main/AndroidManifest.xml > $T/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --no-version-vectors -M $T/AndroidManifest.xml -I $FRAMEWORK \
  -S src/main/res "${res[@]}" -A src/main/assets --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F $T/resources.ap_ -J $T/generated-sources/r
# The committed R.java is the app's R class.
rm $T/generated-sources/r/net/aldeto/cardscaneye/R.java

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=net.aldeto.cardscaneye
EOF
