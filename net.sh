#!/bin/bash
# Points the hosts that the app names at this machine (a hosts file for -Djdk.net.hosts.file) and makes a
# throw-away certificate for the stand-in server, trusted through -Djavax.net.ssl.trustStore (pom.xml, net.args).
set -euo pipefail
D=target/net NAMES=$(grep -v '^#' stubs/hosts.txt | tr '\n' ' ')
mkdir -p $D
echo "127.0.0.1 localhost $(hostname) $NAMES" > $D/hosts   # only this file is read: keep localhost and the own name
[ -f $D/truststore.p12 ] && exit 0
san=$(printf 'dns:%s,' $NAMES)
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in-server \
  -ext "SAN=${san%,}" -storetype PKCS12 -keystore $D/server.p12 -storepass changeit 2>/dev/null
keytool -exportcert -rfc -alias server -keystore $D/server.p12 -storepass changeit -file $D/server.crt
keytool -importcert -noprompt -alias server -file $D/server.crt -storetype PKCS12 \
  -keystore $D/truststore.p12 -storepass changeit
