#!/usr/bin/env bash
# Makes what points the app at the stand-in server (stubs/server/StubServer) on this machine:
#   target/tls/server.p12      its key pair (PKCS12, alias server, password changeit), one certificate naming every host
#   target/tls/truststore.p12  that certificate, for -Djavax.net.ssl.trustStore (password changeit)
#   target/tls/server.crt      the same certificate as PEM, for curl --cacert
#   target/tls/hosts           those hosts (and google.com, which the app pings) on the loopback address, for -Djdk.net.hosts.file
# Idempotent: does nothing when the files exist for the same hosts. No key is committed.
set -euo pipefail
cd "$(dirname "$0")/.."

# The map service's host is the one the library's azure_maps_domain string names.
map=$(sed -n 's|.*name="azure_maps_domain"[^>]*>[a-z]*://\([^/<]*\).*|\1|p' src/main/res/values/*.xml 2>/dev/null | head -1)
hosts="services.telemetry.example servicesv2.telematics.example services.example api.provider.example
  services.company.example api.example static.example poi-images.example notifications.example ${map:-maps.example} localhost"

dir=target/tls
want=$(for h in $hosts google.com; do echo "${STUB_ADDRESS:-127.0.0.1} $h"; done)
if [ -f $dir/server.p12 ] && [ -f $dir/truststore.p12 ] && [ "$(cat $dir/hosts 2>/dev/null)" = "$want" ]; then
  exit 0
fi

mkdir -p $dir
rm -f $dir/server.p12 $dir/truststore.p12 $dir/server.crt $dir/hosts
san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=services.example" \
  -ext "SAN=${san%,}" -storetype PKCS12 -keystore $dir/server.p12 -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias server -keystore $dir/server.p12 -storepass changeit -file $dir/server.crt
keytool -importcert -noprompt -alias server -file $dir/server.crt -storetype PKCS12 -keystore $dir/truststore.p12 -storepass changeit
echo "$want" > $dir/hosts
