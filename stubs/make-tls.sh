#!/usr/bin/env bash
# Makes the stand-ins' TLS key (stub-tls.p12, served by StubHost) and a trust store holding only
# its certificate (stub-trust.p12, given to the app's JVM), for every name in stubs/hosts.
# Usage: make-tls.sh OUT_DIR
set -euo pipefail
out=$1; here=$(dirname "$0")
[ -f "$out/stub-trust.p12" ] && [ "$out/stub-trust.p12" -nt "$here/hosts" ] && exit 0
mkdir -p "$out"; rm -f "$out"/stub-tls.p12 "$out"/stub-trust.p12 "$out"/stub.crt
san=$(grep -v '^#' "$here/hosts" | awk '{for (i = 2; i <= NF; i++) printf "dns:%s,", $i}' | sed 's/,$//')
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-ins \
  -ext "SAN=$san" -keystore "$out/stub-tls.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
keytool -exportcert -alias stub -keystore "$out/stub-tls.p12" -storepass changeit -file "$out/stub.crt" >/dev/null 2>&1
keytool -importcert -noprompt -alias stub -file "$out/stub.crt" -keystore "$out/stub-trust.p12" \
  -storetype PKCS12 -storepass changeit >/dev/null 2>&1
