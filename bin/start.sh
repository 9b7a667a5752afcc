#!/usr/bin/env bash
# Starts the RenbeLio IM server: MariaDB and RabbitMQ up (installed and started if they are not),
# schema and demo rows loaded, the server built and run from this folder (it reads ../config).
# With a folder argument (for instance servers/2) it runs from <folder>/bin and reads <folder>/config.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
bash "$root/scripts/services.sh"
cd "$root"
mvn -B -q -DskipTests package
home=${1:-.}
mkdir -p "$home/bin"
cd "$home/bin"
exec java -cp "$root/target/classes:$root/target/lib/*" org.renbelio.im.RenbeLioIMServer
