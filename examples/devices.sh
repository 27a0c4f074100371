#!/usr/bin/env bash
# Adds and edits a DICOM device as the admin pages do and prints the HTML. It works on a copy of
# examples/conf under target/example-env/conf and on the database of DB_URL (default: the tests').
set -e
cd "$(dirname "$0")/.."
mkdir -p target/example-env/conf && cp examples/conf/* target/example-env/conf/
export CONF=$PWD/target/example-env/conf
. examples/env.sh
java examples/DeviceAdminExample.java
echo "restart requests:"; cat "$TMP/restart.log"
