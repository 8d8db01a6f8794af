#!/usr/bin/env bash
# Gets the local PostgreSQL ready for Garmeria BPM, on a new machine too: installs Debian's
# postgresql when missing, starts a cluster owned by postgres on 127.0.0.1:5432, creates the
# database and user that config/demo.properties names, and loads src/main/resources/schema.sql.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
  apt-get update -q && apt-get install -y -q postgresql
fi
version=$(ls /usr/lib/postgresql | sort -n | tail -n 1)
pg_lsclusters -h | grep -q "^$version main" || pg_createcluster "$version" main -p 5432
printf "listen_addresses = '127.0.0.1'\nport = 5432\n" > "/etc/postgresql/$version/main/conf.d/garmeria.conf"
# A machine restored from a snapshot may keep the socket's lock of a postmaster that lost its pid file,
# or whose pid now belongs to another process: stop such a postmaster and drop the lock.
if ! pg_ctlcluster "$version" main status >/dev/null 2>&1; then
  lock=/var/run/postgresql/.s.PGSQL.5432.lock
  pid=$(head -n 1 "$lock" 2>/dev/null || true)
  if [ -n "$pid" ] && grep -qsx postgres "/proc/$pid/comm"; then
    kill -INT "$pid"
    for _ in $(seq 50); do [ -e "/proc/$pid" ] || break; sleep 0.2; done
  fi
  rm -f "$lock" "${lock%.lock}"
fi
pg_ctlcluster "$version" main restart
as_postgres() { runuser -u postgres -- "$@"; }
as_postgres psql -q -v ON_ERROR_STOP=1 <<'SQL'
DO $$ BEGIN
  IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'garmeria') THEN
    CREATE ROLE garmeria LOGIN PASSWORD 'garmeria';
  END IF;
END $$;
SQL
as_postgres psql -tAc "select 1 from pg_database where datname = 'garmeria_bpm'" | grep -q 1 \
  || as_postgres createdb -O garmeria garmeria_bpm
PGPASSWORD=garmeria PGOPTIONS="--client-min-messages=warning" psql -q -h 127.0.0.1 -U garmeria -d garmeria_bpm -v ON_ERROR_STOP=1 -f src/main/resources/schema.sql
echo "PostgreSQL ready: garmeria_bpm on 127.0.0.1:5432"
