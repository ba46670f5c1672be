#!/usr/bin/env bash
# Re-makes the stand-ins' TLS key (stubs.p12) and the trust store the server uses (truststore.p12)
# for the hosts in the file hosts. Run it after adding a host there.
set -euo pipefail
cd "$(dirname "$0")"
SAN=$(grep -v '^#' hosts | awk '{printf "dns:%s,", $2}')ip:127.0.0.1
rm -f stubs.p12 truststore.p12
keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 36500 -dname CN=stubs -ext "SAN=$SAN" \
  -keystore stubs.p12 -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias stubs -keystore stubs.p12 -storepass changeit -file stubs.cer
keytool -importcert -noprompt -alias stubs -file stubs.cer -keystore truststore.p12 -storetype PKCS12 -storepass changeit
rm stubs.cer
