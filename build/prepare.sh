#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aars,
# puts their classes where javac and surefire see them, runs Debian's aapt over the app's and the AARs'
# resources (R for every package, the resource package Robolectric loads) and builds stubs/native-lib.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/native
res_args=() pkgs=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && { unzip -q -o "$dir/classes.jar" -x "META-INF/*" -d $T/classes || [ $? -eq 11 ]; }
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I "$FRAMEWORK" -J $T/generated-sources/r --extra-packages "$extra" \
  -F $T/musicflow.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$(realpath $T)/musicflow.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.lge.media.musicflow
PROPS
JDK=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" stubs/native-lib/native-lib.c -o $T/native/libnative-lib.so
# online stand-in (stubs/online): the hosts it answers resolve to loopback, and a certificate for them
mkdir -p $T/online
# (one loopback address per build directory, so that builds side by side do not share the ports)
addr=127.0.80.$(( $(realpath $T | cksum | cut -d' ' -f1) % 250 + 2 ))
{ echo "127.0.0.1 localhost $(hostname)"; grep -v '^#' stubs/online/hosts | sed "s/^[^ ]*/$addr/"; } > $T/online/hosts
if [ ! -f $T/online/trust.p12 ] || [ stubs/online/hosts -nt $T/online/trust.p12 ]; then
  rm -f $T/online/server.p12 $T/online/trust.p12
  san=$(awk '!/^#/ {for (i = 2; i <= NF; i++) printf ",dns:%s", $i}' stubs/online/hosts)
  keytool -genkeypair -keystore $T/online/server.p12 -storetype PKCS12 -storepass changeit -alias online \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=online-stand-in -ext "SAN=${san#,}"
  keytool -exportcert -keystore $T/online/server.p12 -storepass changeit -alias online -rfc |
    keytool -importcert -noprompt -keystore $T/online/trust.p12 -storetype PKCS12 -storepass changeit -alias online
fi
