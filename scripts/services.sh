#!/bin/bash
# Installs (if missing) and starts MariaDB and RabbitMQ, creates the `renbelio` database and user,
# and loads src/main/resources/sql/schema.sql and demo-data.sql, and the five9 database stand-in
# (stubs/five9/five9.sql). Run as root; safe to run again.
set -e

ROOT="$(cd "$(dirname "$0")/.." && pwd)"
SQL_DIR="$ROOT/src/main/resources/sql"

if ! dpkg -s mariadb-server rabbitmq-server >/dev/null 2>&1; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server rabbitmq-server
fi

# MariaDB
if ! mysqladmin ping >/dev/null 2>&1; then
	service mariadb start >/dev/null 2>&1 || (mysqld_safe >/dev/null 2>&1 &)
fi
for i in $(seq 1 60); do
	mysqladmin ping >/dev/null 2>&1 && break
	sleep 1
done
mysqladmin ping >/dev/null

# RabbitMQ
if ! rabbitmqctl -q status >/dev/null 2>&1; then
	service rabbitmq-server start >/dev/null 2>&1 || rabbitmq-server -detached
fi
rabbitmqctl -q await_startup --timeout 120 >/dev/null

# Database, user and tables
mariadb <<'EOF'
CREATE DATABASE IF NOT EXISTS renbelio CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
CREATE USER IF NOT EXISTS 'renbelio'@'127.0.0.1' IDENTIFIED BY 'renbelio';
CREATE USER IF NOT EXISTS 'renbelio'@'localhost' IDENTIFIED BY 'renbelio';
GRANT ALL PRIVILEGES ON renbelio.* TO 'renbelio'@'127.0.0.1', 'renbelio'@'localhost';
GRANT ALL PRIVILEGES ON five9.* TO 'renbelio'@'127.0.0.1', 'renbelio'@'localhost';
FLUSH PRIVILEGES;
EOF
mariadb renbelio < "$SQL_DIR/schema.sql"
mariadb renbelio < "$SQL_DIR/demo-data.sql"
mariadb -e 'CREATE DATABASE IF NOT EXISTS five9' && mariadb five9 < "$ROOT/stubs/five9/five9.sql"
echo "services.sh: MariaDB and RabbitMQ are running; databases renbelio and five9 are loaded"
