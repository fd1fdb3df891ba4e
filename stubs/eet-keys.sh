#!/bin/sh
# Test keys for the EET stand-in (stubs/src/stubs/EetServer.java), made with keytool into stubs/data/:
#   eet-pos.p12     point-of-sale certificate (PKCS#12, RSA 2048, chain: POS -> test CA), password eetpokladna;
#                   the back-office stand-in serves it as the EETProdMisto certificate
#   eet-server.p12  HTTPS key of the stand-in (127.0.0.1 / localhost, chain: server -> test CA), password eetserver
# The test CA itself is made in a temporary folder and dropped; its certificate is in both chains.
set -e
DATA="$(cd "$(dirname "$0")" && pwd)/data"
TMP=$(mktemp -d)
trap 'rm -rf "$TMP"' EXIT
mkdir -p "$DATA"
CAPW=eettestca
POSPW=eetpokladna
SRVPW=eetserver
DAYS=7300

keytool -genkeypair -keystore "$TMP/ca.p12" -storetype PKCS12 -storepass $CAPW -alias ca \
	-keyalg RSA -keysize 2048 -dname "CN=EET Test CA, O=Test, C=CZ" -ext bc:c -validity $DAYS
keytool -exportcert -rfc -keystore "$TMP/ca.p12" -storepass $CAPW -alias ca -file "$TMP/ca.pem"

# $1 soubor, $2 heslo, $3 alias, $4 DN, $5.. dalsi volby pro gencert
issue() {
	ks=$1; pw=$2; alias=$3; dn=$4; shift 4
	rm -f "$ks"
	keytool -genkeypair -keystore "$ks" -storetype PKCS12 -storepass $pw -alias $alias \
		-keyalg RSA -keysize 2048 -dname "$dn" -validity $DAYS
	keytool -certreq -keystore "$ks" -storepass $pw -alias $alias -file "$TMP/$alias.csr"
	keytool -gencert -keystore "$TMP/ca.p12" -storepass $CAPW -alias ca -rfc -validity $DAYS \
		-infile "$TMP/$alias.csr" -outfile "$TMP/$alias.pem" "$@"
	cat "$TMP/ca.pem" >> "$TMP/$alias.pem"
	keytool -importcert -noprompt -keystore "$ks" -storepass $pw -alias $alias -file "$TMP/$alias.pem"
}

issue "$DATA/eet-pos.p12" $POSPW pos "CN=CZ00000019, O=Test, C=CZ" -ext ku:c=digitalSignature
issue "$DATA/eet-server.p12" $SRVPW server "CN=localhost, O=Test, C=CZ" \
	-ext san=ip:127.0.0.1,dns:localhost -ext eku=serverAuth
