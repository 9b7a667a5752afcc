#!/bin/bash
# Starts GreenMail standalone, the SMTP server the e-mail jobs (1104 on media 2000, 1123) send through,
# in the background when nothing listens on 127.0.0.1:3025 yet: SMTP 3025 and IMAP 3143, user
# support / secret (support@example.com, the demo mailaccounts row), REST API on 127.0.0.1:8025
# (received mail: GET http://127.0.0.1:8025/api/user/<address>/messages/). Safe to run again.
set -e
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
JAR="$ROOT/target/greenmail/greenmail-standalone-2.1.13.jar"
if [ ! -f "$JAR" ]; then
	mvn -q -B -f "$ROOT/pom.xml" dependency:copy -Dartifact=com.icegreen:greenmail-standalone:2.1.13 \
		-DoutputDirectory="$ROOT/target/greenmail"
fi
if ! (exec 3<>/dev/tcp/127.0.0.1/3025) 2>/dev/null; then
	nohup java -Dgreenmail.setup.test.smtp -Dgreenmail.setup.test.imap -Dgreenmail.hostname=127.0.0.1 \
		-Dgreenmail.users=support:secret@example.com \
		-Dgreenmail.api.hostname=127.0.0.1 -Dgreenmail.api.port=8025 \
		-jar "$JAR" > "$ROOT/target/greenmail/greenmail.log" 2>&1 &
	for i in $(seq 1 30); do
		(exec 3<>/dev/tcp/127.0.0.1/3025) 2>/dev/null && break
		sleep 1
	done
fi
echo "greenmail.sh: SMTP on 127.0.0.1:3025"
