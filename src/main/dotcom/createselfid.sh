#!/bin/sh
# Gives this server its dotcom ID: writes SELF_SERVER_ID=<host name> to $CONF/serverid.cfg
# when that file is missing.
[ -f "$CONF/serverid.cfg" ] || echo "SELF_SERVER_ID=$(uname -n)" > "$CONF/serverid.cfg"
