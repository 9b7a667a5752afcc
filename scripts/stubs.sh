#!/usr/bin/env bash
# Starts, when they are not running yet, the stand-ins for the outside servers (see stubs/*/README.md):
# GreenMail (SMTP), the Solr core, the Telligent site and the social stand-in. Logs go to target/.
# (The five9 database stand-in is loaded by scripts/services.sh.)
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
cd "$root"
listening() { (exec 3<>/dev/tcp/127.0.0.1/$1) 2>/dev/null; }
bash scripts/greenmail.sh
listening 8983 || nohup java -cp "target/lib/*" stubs/solr/SolrStub.java 8983 > target/solr-stub.log 2>&1 &
listening 8099 || nohup java -cp "target/lib/*" stubs/telligent/TelligentStub.java 8099 > target/telligent-stub.log 2>&1 &
# Facebook and Twitter: an HTTPS proxy on 8443 and XMPP on 5222; it writes its trust store on first start.
listening 8443 || nohup java -cp "target/lib/*" stubs/social/SocialStub.java stubs/social/data.json 8443 > target/social-stub.log 2>&1 &
for i in $(seq 1 60); do [ -f /tmp/social-stub/truststore.p12 ] && listening 8443 && break; sleep 1; done
