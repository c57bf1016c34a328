#!/usr/bin/env bash
# Run by Maven (generate-test-resources): makes the directory stand-in's self-signed certificate
# and a trust store holding it, under target/directory, once.
set -euo pipefail
dir=target/directory
[ -f $dir/trust.p12 ] && exit 0
mkdir -p $dir
keytool -genkeypair -alias directory -keyalg EC -groupname secp256r1 -validity 3650 -storetype PKCS12 \
  -dname CN=de1.api.radio-browser.info -ext SAN=dns:de1.api.radio-browser.info,dns:all.api.radio-browser.info \
  -keystore $dir/server.p12 -storepass changeit -keypass changeit
keytool -exportcert -alias directory -keystore $dir/server.p12 -storepass changeit -file $dir/server.cer
keytool -importcert -noprompt -alias directory -file $dir/server.cer -storetype PKCS12 \
  -keystore $dir/trust.p12 -storepass changeit
