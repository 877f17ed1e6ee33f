#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied to target/aars,
# puts their classes on the class path, runs Debian's aapt for R and the resource package, writes
# Robolectric's test config, and makes the backend stand-in's TLS key store and the trust store.
set -euo pipefail
base=$1
t=$base/target
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/aar" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=() pkgs=com.apache.tt
for a in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  if [ ! -d "$d" ]; then
    unzip -qo "$a" -d "$d"
    # old aapt rejects aapt2's <id name="x"/> shorthand
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=\("[^"]*"\)\s*\/>/<item type="id" name=\1\/>/g' {} +
  fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && { unzip -qqn "$j" -d "$t/classes" -x 'META-INF/*' || [ $? = 1 ]; }
  done
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    if [ ! -f "$d/R.txt" ] || [ -s "$d/R.txt" ]; then
      pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    fi
  fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$fw" \
  -S "$base/src/main/res" "${res[@]}" --extra-packages "$pkgs" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=cn.nortalia.im
P
if [ ! -f "$t/truststore.p12" ]; then
  san=$(awk '!/^#/ {for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' "$base/stubs/hosts")
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=backend \
    -ext "SAN=$san" -storetype PKCS12 -keystore "$t/backend.p12" -storepass changeit -keypass changeit
  keytool -exportcert -alias backend -keystore "$t/backend.p12" -storepass changeit -file "$t/backend.cer"
  keytool -importcert -noprompt -alias backend -file "$t/backend.cer" -storetype PKCS12 \
    -keystore "$t/truststore.p12" -storepass changeit
fi
