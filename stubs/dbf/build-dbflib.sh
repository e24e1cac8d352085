#!/usr/bin/env bash
# Builds dbflib.jar, the stand-in for the DANS DBF library that the csvjdbc driver needs to read
# .dbf files (Maven Central does not serve it), from dbflib/: put it beside the csvjdbc jar.
# Usage: stubs/dbf/build-dbflib.sh [output jar, default stubs/dbf/dbflib.jar]
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=${1:-$here/dbflib.jar}
classes=$(mktemp -d)
trap 'rm -rf "$classes"' EXIT
javac --release 11 -d "$classes" $(find "$here/dbflib" -name '*.java')
jar cf "$out" -C "$classes" .
