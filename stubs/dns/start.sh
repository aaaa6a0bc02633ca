#!/usr/bin/env bash
# Starts the DNS upstream for runs and tests: Debian's dnsdist on 127.0.0.1 (plain DNS on 53, DoT
# on 853, DoH on 443 at /dns-query) and 127.0.0.2 (plain DNS only), with a fresh self-signed
# certificate for dns.upstream.example and 127.0.0.1 and a trust store that the test JVM gets, and
# DoT on 127.0.0.3 with a certificate that the trust store takes but that names another host.
# One that already answers on 127.0.0.3:853 is left in place.
set -e
dir=/tmp/lagzero-dns
conf="$(cd "$(dirname "$0")" && pwd)/dnsdist.conf"
if ! command -v dnsdist >/dev/null; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq dnsdist >/dev/null
fi
answers() { (exec 3<>/dev/tcp/127.0.0.3/853) 2>/dev/null; }
if answers; then
  exit 0
fi
rm -rf "$dir" && mkdir -p "$dir"
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=dns.upstream.example \
  -addext "subjectAltName=DNS:dns.upstream.example,IP:127.0.0.1" \
  -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
keytool -importcert -noprompt -alias upstream -file "$dir/cert.pem" \
  -keystore "$dir/trust.p12" -storetype PKCS12 -storepass lagzero >/dev/null 2>&1
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=other.example \
  -addext "subjectAltName=DNS:other.example" \
  -keyout "$dir/other-key.pem" -out "$dir/other.pem" 2>/dev/null
keytool -importcert -noprompt -alias other -file "$dir/other.pem" \
  -keystore "$dir/trust.p12" -storetype PKCS12 -storepass lagzero >/dev/null 2>&1
setsid dnsdist --supervised --disable-syslog -C "$conf" >"$dir/log" 2>&1 </dev/null &
for _ in $(seq 50); do
  if answers; then exit 0; fi
  sleep 0.2
done
echo "dnsdist did not start:" >&2
cat "$dir/log" >&2
exit 1
