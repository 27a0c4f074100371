#!/usr/bin/env bash
# Loads examples/conf/dotcom.jcfg (or $CONF/dotcom.jcfg) and prints the tree and query answers.
set -e
cd "$(dirname "$0")/.."
. examples/env.sh
java examples/ConfigExample.java
