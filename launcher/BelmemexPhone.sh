#!/bin/bash
# Starts the stand-in for the separate phone program (stubs: com.belmemex.phone.PhoneStandIn) on
# 127.0.0.1:32000, the program's phone address. The program starts it itself when the full path of
# this file is the phone location (PhoneLocationDialog or the phone preference page).
#
#   launcher/BelmemexPhone.sh
#
# Its folder (log phone.log, balance.properties) is WP_PHONE_HOME (default ~/.belmemex-phone), its
# port WP_PHONE_PORT (default 32000). Uses the jars of a build in 001_belmemex/target/classes/lib
# (or the folder in WP_LIB).
ROOT=$(cd "$(dirname "$0")/.." && pwd)
LIB=${WP_LIB:-$ROOT/001_belmemex/target/classes/lib}
DIR=${WP_PHONE_HOME:-$HOME/.belmemex-phone}
[ -f "$LIB/stubs.jar" ] || { echo "no $LIB/stubs.jar: build first (launcher/run.sh)" >&2; exit 1; }
mkdir -p "$DIR"
# the program does not read this process's output: it goes to a file
exec java -cp "$LIB/stubs.jar" com.belmemex.phone.PhoneStandIn "$DIR" "${WP_PHONE_PORT:-32000}" >>"$DIR/phone.out" 2>&1
