#!/bin/sh
# keys.sh DIR: a throwaway TLS key for StubServer (server.p12) and a trust store holding its certificate (trust.p12).
set -eu
DIR=$1
[ -f "$DIR/trust.p12" ] && exit 0
mkdir -p "$DIR"
KT=${JAVA_HOME:+$JAVA_HOME/bin/}keytool
SAN=dns:localhost,dns:tools.example,dns:config.example,dns:version-check.example,dns:1boon.kakao.com,dns:sandbox.api.simsimi.com,dns:play.google.com,dns:fcm.googleapis.com
"$KT" -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 30 -dname CN=stub -ext "SAN=$SAN" \
  -keystore "$DIR/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
"$KT" -exportcert -alias stub -keystore "$DIR/server.p12" -storepass changeit -file "$DIR/stub.crt"
"$KT" -importcert -noprompt -alias stub -file "$DIR/stub.crt" -keystore "$DIR/trust.p12" -storetype PKCS12 -storepass changeit
