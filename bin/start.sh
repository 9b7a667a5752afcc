#!/usr/bin/env bash
# Starts the RenbeLio IM server: MariaDB and RabbitMQ up (installed and started if they are not),
# schema and demo rows loaded, the stand-ins of stubs/ and GreenMail started (scripts/stubs.sh), the
# server built and run from this folder (it reads ../config), its Facebook and Twitter calls going to
# the social stand-in.
# With a folder argument (for instance servers/2) it runs from <folder>/bin and reads <folder>/config.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
bash "$root/scripts/services.sh"
cd "$root"
mvn -B -q -DskipTests package
bash scripts/stubs.sh
home=${1:-.}
mkdir -p "$home/bin"
cd "$home/bin"
exec java -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=8443 \
  -Djavax.net.ssl.trustStore=/tmp/social-stub/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  -Djdk.net.hosts.file="$root/stubs/social/hosts" -cp "$root/target/classes:$root/target/lib/*" org.renbelio.im.RenbeLioIMServer
