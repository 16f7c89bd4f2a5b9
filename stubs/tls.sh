#!/bin/sh
# Stand-in for the app's servers (not the real thing): one self-signed certificate for every host in stubs/hosts.
# Usage: tls.sh TARGET_DIR -> TARGET_DIR/stubs-tls/{server.p12,truststore.p12,stubs.pem}, password changeit.
set -e
D="${1:?usage: tls.sh TARGET_DIR}/stubs-tls"
[ -f "$D/server.p12" ] && [ -f "$D/truststore.p12" ] && exit 0
K="${JAVA_HOME:+$JAVA_HOME/bin/}keytool"
SAN=$(awk '!/^#/ && NF > 1 { printf "dns:%s,", $2 }' "$(dirname "$0")/hosts")ip:127.0.0.1
mkdir -p "$D"; rm -f "$D/server.p12" "$D/truststore.p12" "$D/stubs.pem"
"$K" -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs.example -ext "SAN=$SAN" \
  -keystore "$D/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
"$K" -exportcert -rfc -alias stubs -keystore "$D/server.p12" -storepass changeit -file "$D/stubs.pem"
"$K" -importcert -noprompt -alias stubs -file "$D/stubs.pem" -keystore "$D/truststore.p12" -storetype PKCS12 -storepass changeit
