#!/bin/sh
# Stand-in files for the replacement server, made in <target>/server once per clean build: its TLS key
# and certificate for both host names (tls.p12), a trust store holding that certificate (trust.p12), the
# stand-in release key (release.p12, alias release), and the update APK that aapt builds from the app's
# manifest with a higher version and apksigner signs with that key (update.apk). Password: changeit.
set -e
out=$1/server framework=$2
[ -f "$out/update.apk" ] && exit 0
mkdir -p "$out"
keys="-storetype PKCS12 -storepass changeit -keypass changeit -keyalg RSA -keysize 2048 -validity 3650"
keytool -genkeypair -keystore "$out/tls.p12" $keys -alias tls -dname CN=webmail.quillnet.example \
  -ext SAN=dns:webmail.quillnet.example,dns:downloads.quillnet.example
keytool -exportcert -keystore "$out/tls.p12" -storepass changeit -alias tls -file "$out/tls.crt"
keytool -importcert -noprompt -keystore "$out/trust.p12" -storetype PKCS12 -storepass changeit \
  -alias tls -file "$out/tls.crt"
keytool -genkeypair -keystore "$out/release.p12" $keys -alias release -dname "CN=Release key stand-in"
aapt package -f --replace-version --version-code 11 --version-name 0.2.0 -M src/main/AndroidManifest.xml \
  -S src/main/res -I "$framework" -F "$out/unsigned.apk"
apksigner sign --ks "$out/release.p12" --ks-pass pass:changeit --ks-key-alias release \
  --out "$out/update.apk" "$out/unsigned.apk"
