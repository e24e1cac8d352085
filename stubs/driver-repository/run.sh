#!/usr/bin/env bash
# Stand-in for the DataDeck driver repository (the server the program downloads JDBC drivers from).
# Builds repo/<dbId>/driver.zip and repo/<dbId>/driver-descriptor.json from JDBC driver jars that
# Maven Central serves, a bundled/<dbId>/ folder of the same drivers (for Restore bundled), and
# serves repo/ on 127.0.0.1 (port $1, default 8765) with python3 -m http.server. csvjdbc reads
# .dbf files through the DANS DBF library, which Maven Central does not serve: dbflib/ holds a
# small stand-in of it, built here into the DBF driver.
set -euo pipefail
cd "$(dirname "$0")"
port=${1:-8765}

# driver DBID VERSION ARTIFACT...: the jars of the artifacts, zipped, with a descriptor of VERSION.
driver() {
  local dbId=$1 version=$2
  shift 2
  [ -f "repo/$dbId/driver.zip" ] && return
  rm -rf "bundled/$dbId" && mkdir -p "repo/$dbId" "bundled/$dbId"
  if [ "$dbId" = DBF ]; then
    javac -d build/dbflib dbflib/nl/knaw/dans/common/dbflib/*.java
    jar cf "bundled/$dbId/dbflib-standin.jar" -C build/dbflib .
  fi
  for artifact in "$@"; do
    mvn -B -q dependency:copy -Dartifact="$artifact" -DoutputDirectory="bundled/$dbId"
  done
  printf '{\n  "dbId": "%s",\n  "version": "%s"\n}\n' "$dbId" "$version" > "repo/$dbId/driver-descriptor.json"
  cp "repo/$dbId/driver-descriptor.json" "bundled/$dbId/"
  python3 -m zipfile -c "repo/$dbId/driver.zip" "bundled/$dbId"/*.jar
}

driver PostgreSQL 42.7.13 org.postgresql:postgresql:42.7.13
driver DBF 1.0.46 net.sourceforge.csvjdbc:csvjdbc:1.0.46
driver Dataverse 2.3.232 com.h2database:h2:2.3.232

echo "Serving the driver repository on http://127.0.0.1:$port"
exec python3 -m http.server "$port" --bind 127.0.0.1 --directory repo
