#!/bin/bash
# Starts the local super peer: the product's rendezvous (003: com.belmemex.p2ptl.edge.SuperEdge -rdv)
# on tcp 127.0.0.1:9701, which the program's node.properties names as its only rendezvous seed.
#
#   launcher/superpeer.sh [<folder>]
#
# <folder> is the super peer's JXTA home (default launcher/target/superpeer); a node.properties for
# 127.0.0.1:9701 is written there the first time. Uses the jars that run.sh's build puts into
# 001_belmemex/target/classes/lib (or the folder in WP_LIB). Typed commands go to its console
# (type "man" for the list, "exit" to stop); without a terminal it runs until it is killed.
set -e
ROOT=$(cd "$(dirname "$0")/.." && pwd)
HOME_DIR=${1:-$ROOT/launcher/target/superpeer}
LIB=${WP_LIB:-$ROOT/001_belmemex/target/classes/lib}
PORT=${WP_SUPERPEER_PORT:-9701}
[ -f "$LIB/p2p.jar" ] || { echo "no $LIB/p2p.jar: build first (launcher/run.sh)" >&2; exit 1; }

mkdir -p "$HOME_DIR"
if [ ! -f "$HOME_DIR/node.properties" ]; then
	cat > "$HOME_DIR/node.properties" <<EOF
# the local super peer: TCP on the loopback address only, no HTTP, no IP multicast
tcp.enabled=true
tcp.port=$PORT
tcp.interface.address=127.0.0.1
http.enabled=false
use.multicast=false
EOF
fi
cd "$HOME_DIR"
# net.jxta.tls.principal/password: the super peer's own key store login (SuperEdge needs both)
JAVA=(java --add-opens java.base/java.lang=ALL-UNNAMED -Djdk.crypto.KeyAgreement.legacyKDF=true
	-Dnet.jxta.tls.principal=superedge -Dnet.jxta.tls.password=superedgepw
	-cp "$LIB/*" com.belmemex.p2ptl.edge.SuperEdge -rdv)
if [ -t 0 ]; then
	exec "${JAVA[@]}"
else
	# the console reads stdin: keep it open
	tail -f /dev/null | "${JAVA[@]}"
fi
