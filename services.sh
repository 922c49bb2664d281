#!/usr/bin/env bash
# Installs (Debian's packages) and starts MariaDB and Redis on this machine's loopback when they are
# not running, then creates the databases (cysato for the example, cysato_test for the tests) and their
# user. Run as root.
set -euo pipefail
if ! command -v mariadbd >/dev/null || ! command -v redis-server >/dev/null; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server redis-server
fi
if ! mariadb-admin ping --silent >/dev/null 2>&1; then
    service mariadb start
fi
if ! redis-cli -h 127.0.0.1 ping >/dev/null 2>&1; then
    redis-server --bind 127.0.0.1 --daemonize yes
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS cysato DEFAULT CHARSET utf8mb4;
    CREATE DATABASE IF NOT EXISTS cysato_test DEFAULT CHARSET utf8mb4;
    CREATE USER IF NOT EXISTS 'cysato'@'localhost' IDENTIFIED BY 'cysato';
    GRANT ALL ON cysato.* TO 'cysato'@'localhost';
    GRANT ALL ON cysato_test.* TO 'cysato'@'localhost';"
