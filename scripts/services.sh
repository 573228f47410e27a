#!/usr/bin/env bash
# Installs (Debian packages) and starts what the tests and the example host need, on this machine:
#   PostgreSQL on 127.0.0.1:5432 with database/user/password twcloud and its schema, and the
#   tenant databases below;
#   Redis on 127.0.0.1:7000 as a one-node cluster holding all 16384 slots.
# Safe to run again.
set -euo pipefail
cd "$(dirname "$0")/.."

export PGOPTIONS="-c client_min_messages=warning"
SUDO=""; [ "$(id -u)" = 0 ] || SUDO="sudo"
missing=""
command -v pg_ctlcluster >/dev/null || missing="$missing postgresql"
command -v redis-server >/dev/null || missing="$missing redis-server"
if [ -n "$missing" ]; then
  $SUDO apt-get update -q
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q $missing
fi

# PostgreSQL
ver=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$ver main" || $SUDO pg_createcluster "$ver" main
pg_lsclusters -h | grep "^$ver main" | grep -q online || $SUDO pg_ctlcluster "$ver" main start
AS_PG="sudo -u postgres"; [ "$(id -u)" = 0 ] && AS_PG="runuser -u postgres --"
psql_su() { $AS_PG psql -v ON_ERROR_STOP=1 -qAt "$@"; }
for i in $(seq 1 30); do psql_su -c "select 1" >/dev/null 2>&1 && break; sleep 1; done
psql_su -tc "select 1 from pg_roles where rolname='twcloud'" | grep -q 1 ||
  psql_su -c "create role twcloud login createdb createrole password 'twcloud'"
psql_su -tc "select 1 from pg_database where datname='twcloud'" | grep -q 1 ||
  psql_su -c "create database twcloud owner twcloud"
PGPASSWORD=twcloud psql -v ON_ERROR_STOP=1 -q -h 127.0.0.1 -U twcloud -d twcloud \
  -f 002_datasource/src/main/resources/db/schema.sql

# Tenant databases (for the routing tries and tests): login tenanta with tenanta_0 (its writes) and
# tenanta_1 (its reads), login tenantb with tenantb_0; each with the same schema.
for pair in tenanta:tenanta_0 tenanta:tenanta_1 tenantb:tenantb_0; do
  role=${pair%%:*}; db=${pair#*:}
  psql_su -tc "select 1 from pg_roles where rolname='$role'" | grep -q 1 ||
    psql_su -c "create role $role login password '$role'"
  psql_su -tc "select 1 from pg_database where datname='$db'" | grep -q 1 ||
    psql_su -c "create database $db owner $role"
  PGPASSWORD=$role psql -v ON_ERROR_STOP=1 -q -h 127.0.0.1 -U $role -d "$db" \
    -f 002_datasource/src/main/resources/db/schema.sql
done

# Redis, one-node cluster
if ! redis-cli -p 7000 ping >/dev/null 2>&1; then
  mkdir -p /tmp/twcloud-redis
  redis-server --port 7000 --bind 127.0.0.1 --cluster-enabled yes --cluster-announce-ip 127.0.0.1 \
    --dir /tmp/twcloud-redis \
    --cluster-config-file nodes-7000.conf --save '' --appendonly no --daemonize yes
  for i in $(seq 1 30); do redis-cli -p 7000 ping >/dev/null 2>&1 && break; sleep 0.5; done
fi
redis-cli -p 7000 cluster info | grep -q "cluster_slots_assigned:16384" ||
  redis-cli -p 7000 cluster addslots $(seq 0 16383) >/dev/null
for i in $(seq 1 30); do redis-cli -p 7000 cluster info | grep -q "cluster_state:ok" && break; sleep 0.5; done
echo "services: PostgreSQL 127.0.0.1:5432 (twcloud), Redis cluster 127.0.0.1:7000"
