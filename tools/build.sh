#!/usr/bin/env bash
# Build step run by the pom (generate-sources): packages the resources with Debian's aapt,
# compiles the .proto schemas, puts the unpacked AARs' classes on the class path and writes
# Robolectric's test config.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aars" && mkdir -p "$T/aars"
res=() pkgs=()
for a in "$T"/aar-files/*.aar; do
  d="$T/aars/$(basename "$a" .aar)"
  unzip -qo "$a" -d "$d"
done
for d in "$T"/aars/*/; do
  case "$d" in */androidx.test.monitor/) continue;; esac
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
rm -rf "$T/generated-sources/r"
mkdir -p "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
# The app's resources, with public.xml pinning each id to R.java's value.
rm -rf "$T/res" && cp -r src/main/res "$T/res"
python3 tools/public_xml.py src/main/java/com/caldalor/zbj/R.java "$T/res"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S "$T/res" "${res[@]}" \
  -I "$FRAMEWORK" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The app's own R is src/main/java/com/caldalor/zbj/R.java.
rm -f "$T/generated-sources/r/com/caldalor/zbj/R.java"
# The protobuf schemas, compiled by Debian's protoc 3.21.12 (package protobuf-compiler).
rm -rf "$T/generated-sources/proto" && mkdir -p "$T/generated-sources/proto"
protoc -I src/main/proto --java_out="$T/generated-sources/proto" src/main/proto/*.proto
for j in "$T"/aars/*/classes.jar "$T"/aars/*/libs/*.jar; do
  [ -f "$j" ] || continue
  case "$j" in */androidx.test.monitor/*) out="$T/test-classes";; *) out="$T/classes";; esac
  unzip -qo "$j" -d "$out" -x 'META-INF/*' || [ $? -eq 11 ]  # 11: a jar with nothing but META-INF
done
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.caldalor.zbj
PROPS
# The stand-ins' key (stubs/): one self-signed certificate naming every host of stubs/hosts, the
# servers' key store and the JVM's trust store alike. Made here, never committed.
if [ ! -f "$T/stubs.p12" ] || [ stubs/hosts -nt "$T/stubs.p12" ]; then
  san=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' stubs/hosts)
  rm -f "$T/stubs.p12"
  keytool -genkeypair -noprompt -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs \
    -ext "SAN=${san}ip:127.0.0.1,ip:127.0.0.2" -storetype PKCS12 -keystore "$T/stubs.p12" \
    -storepass changeit -keypass changeit
fi
# The USB device library's stand-in (stubs/usb), loaded by System.load as the app's host would.
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" stubs/usb/usbnative.c -o "$T/libusbnative.so"
