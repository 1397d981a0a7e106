#!/usr/bin/env bash
# Prepares the Android parts that Maven cannot handle itself (run by the pom in generate-sources):
# unpacks the AARs onto the class paths, links all resources with Debian's aapt into
# target/android/resources.ap_ and the R classes of Capacitor and the AARs, writes Robolectric's
# test_config.properties, and makes the TLS certificate and hosts file that point the app's backend
# host names at the local stand-in (stubs/backend).
set -euo pipefail

base=$(cd "${1:-.}" && pwd)
target="$base/target"
out="$target/android"
framework=/usr/share/android-framework-res/framework-res.apk
capacitor="$base/node_modules/@capacitor/android/capacitor/src/main"

for need in aapt unzip keytool "$framework" "$capacitor"; do
  command -v "$need" >/dev/null 2>&1 || [ -e "$need" ] || { echo "missing: $need (see README)" >&2; exit 1; }
done

rm -rf "$out"
mkdir -p "$out/aar" "$out/gen" "$out/assets" "$target/classes" "$target/test-classes/com/android/tools"

# AAR classes: main ones beside the app's classes, test-only ones beside the tests.
res_args=(-S "$base/src/main/res" -S "$capacitor/res")
extra=()
unpack() { # aar classes-dir
  local name dir
  name=$(basename "$1" .aar)
  dir="$out/aar/$name"
  mkdir -p "$dir"
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  return 0
}
for aar in "$target"/aars/main/*.aar; do
  unpack "$aar" "$target/classes"
  dir="$out/aar/$(basename "$aar" .aar)"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -d "$dir/res" ]; then
    # aapt 10 does not know the <id name="..."/> shorthand of newer AARs.
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    # nor android:lStar (API 31); it is put back into the generated R classes below.
    find "$dir/res" -name '*.xml' -exec sed -i '/<attr name="android:lStar"\s*\/>/d' {} +
    res_args+=(-S "$dir/res")
  fi
  # app.zallevo.motorista and androidx.viewpager keep their committed R.java.
  if [ -s "$dir/R.txt" ] && [ "$pkg" != androidx.viewpager ]; then
    extra+=("$pkg")
  fi
done
for aar in "$target"/aars/test/*.aar; do
  [ -f "$aar" ] && unpack "$aar" "$target/test-classes"
done

cp -r "$capacitor/assets/." "$base/src/main/assets/." "$out/assets/"

# aapt 10 does not know foregroundServiceType="shortService" (API 34): it links a copy without it.
sed 's/ *android:foregroundServiceType="shortService"//' "$base/src/main/AndroidManifest.xml" > "$out/AndroidManifest.xml"

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$out/AndroidManifest.xml" -I "$framework" \
  "${res_args[@]}" -A "$out/assets" -J "$out/gen" -F "$out/resources.ap_" \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${extra[*]}")"

# Put android:lStar (0x01010647) back into every ColorStateListItem styleable, in sorted place.
find "$out/gen" -name R.java -print0 | xargs -0 perl -0pi -e '
  if (/int\[\] ColorStateListItem\s*=\s*\{([^}]*)\}/) {
    my @ids = map { hex } ($1 =~ /0x[0-9a-fA-F]+/g);
    my $pos = grep { $_ < 0x01010647 } @ids;
    splice @ids, $pos, 0, 0x01010647;
    my $list = join ", ", map { sprintf "0x%08x", $_ } @ids;
    s/(int\[\] ColorStateListItem\s*=\s*\{)[^}]*\}/$1 $list }/;
    s/(int ColorStateListItem_\w+\s*=\s*)(\d+)/$1 . ($2 >= $pos ? $2 + 1 : $2)/ge;
    s/(public static (?:final )?int ColorStateListItem_android_alpha\s*=\s*\d+;)/$1\n        public static int ColorStateListItem_android_lStar = $pos;/;
  }'

# TLS for the backend stand-in: a self-signed certificate for the app's backend host names.
hosts="rides.example driver-app.example driver-api.example"
keytool -genkeypair -noprompt -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=rides.example" -ext "SAN=dns:${hosts// /,dns:}" \
  -keystore "$out/backend.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null
keytool -exportcert -alias backend -keystore "$out/backend.p12" -storepass changeit -file "$out/backend.crt" >/dev/null
keytool -importcert -noprompt -alias backend -file "$out/backend.crt" \
  -keystore "$out/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null
printf '127.0.0.1 localhost %s\n' "$hosts" > "$out/hosts"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$out/assets
android_custom_package=app.zallevo.motorista
PROPS
