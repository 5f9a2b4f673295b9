#!/bin/bash
# Builds the program, puts its bundles next to the Eclipse 2023-12 platform bundles from Maven Central
# in one plugins/ folder with a configuration/config.ini, and starts it.
#
#   launcher/run.sh [--no-build] [-data <folder>] [more program arguments]
#
# --no-build   skip the Maven builds and only assemble and start
# -data        the data folder (default: $WP_DATA, else ~/BelmemexWorkplace)
# Without a DISPLAY the program runs under xvfb-run. GTK 3, WebKitGTK and Xvfb are installed (apt-get) where missing. Exit code 24 (the program asks for a restart,
# e.g. after a language or data location change) starts it again.
# Environment: WP_RUNTIME (runtime folder, default launcher/target/runtime), WP_CUD_HOME (folder of the CUD
# stand-in, shared by all copies of the program on this machine; default ~/.belmemex-cud), WP_VMARGS
# (extra JVM arguments), WP_PROJECT_BUNDLES (other bundle jars/folders instead of the built ones).
# The local super peer the program connects to is started with launcher/superpeer.sh.
set -e
ROOT=$(cd "$(dirname "$0")/.." && pwd)
L=$ROOT/launcher
RT=${WP_RUNTIME:-$L/target/runtime}
PRODUCT=${WP_PRODUCT:-iceberg_workplace.product}

BUILD=1
DATA=${WP_DATA:-$HOME/BelmemexWorkplace}
ARGS=()
while [ $# -gt 0 ]; do
	case "$1" in
		--no-build) BUILD=0 ;;
		-data) DATA=$2; shift ;;
		*) ARGS+=("$1") ;;
	esac
	shift
done
mkdir -p "$DATA"
DATA=$(cd "$DATA" && pwd)
CUD_HOME=${WP_CUD_HOME:-$HOME/.belmemex-cud}
mkdir -p "$CUD_HOME"

# --- what the program needs from Debian, installed where missing: GTK 3 for SWT, WebKitGTK for the
# help window's browser, Xvfb without a display
NEED=()
for p in libgtk-3-0 libwebkit2gtk-4.1-0; do
	dpkg-query -W -f '${Status}' $p 2>/dev/null | grep -q " installed" || NEED+=($p)
done
[ -n "$DISPLAY" ] || command -v xvfb-run >/dev/null 2>&1 || NEED+=(xvfb)
if [ ${#NEED[@]} -gt 0 ]; then
	SUDO=()
	[ "$(id -u)" = 0 ] || SUDO=(sudo)
	"${SUDO[@]}" apt-get update
	"${SUDO[@]}" apt-get install -y "${NEED[@]}"
fi

# --- build -----------------------------------------------------------------------------------------
if [ $BUILD = 1 ]; then
	(cd "$ROOT" && mvn -q -Dmaven.test.skip=true package)
	(cd "$L" && mvn -q package)
fi

# --- assemble --------------------------------------------------------------------------------------
# header <jar-or-folder> <name>: one main header of a bundle manifest (continuation lines joined)
header() {
	if [ -d "$1" ]; then cat "$1/META-INF/MANIFEST.MF"; else unzip -p "$1" META-INF/MANIFEST.MF 2>/dev/null; fi |
		tr -d '\r' | awk '/^ /{v=v substr($0,2);next} {if(v!="")print v; v=$0} END{print v}' |
		sed -n "s/^$2: *//p" | head -1
}
# add <jar-or-folder>: copies a bundle into plugins/ as <symbolic name>_<version>
add() {
	local bsn ver
	bsn=$(header "$1" Bundle-SymbolicName | sed 's/;.*//; s/ //g')
	ver=$(header "$1" Bundle-Version | sed 's/ //g')
	if [ -z "$bsn" ]; then echo "not a bundle (no Bundle-SymbolicName in its manifest): $1" >&2; return 1; fi
	if [ -d "$1" ]; then cp -r "$1" "$P/${bsn}_${ver:-0.0.0}"; else cp "$1" "$P/${bsn}_${ver:-0.0.0}.jar"; fi
	echo "$bsn" >> "$RT/.bundles"
}

# wrap <symbolic name> <version> <jars...>: a folder bundle holding plain jars, every package exported
wrap() {
	local w=$P/$1_$2 bsn=$1 ver=$2
	shift 2
	mkdir -p "$w/META-INF"
	cp "$@" "$w/"
	{
		echo "Manifest-Version: 1.0"
		echo "Bundle-ManifestVersion: 2"
		echo "Bundle-SymbolicName: $bsn"
		echo "Bundle-Version: $ver"
		echo "Bundle-ClassPath: $(cd "$w" && ls *.jar | paste -sd, | sed 's/,/,\n /g')"
		echo "Export-Package: $(cd "$w" && for j in *.jar; do unzip -Z1 "$j" '*.class' 2>/dev/null; done |
			sed -n 's|/[^/]*\.class$||p' | sort -u | tr / . | sed "s/\$/;version=\"$ver\"/" | paste -sd, | sed 's/,/,\n /g')"
		echo "DynamicImport-Package: *"
	} > "$w/META-INF/MANIFEST.MF"
	echo "$bsn" >> "$RT/.bundles"
}

rm -rf "$RT/plugins" "$RT/.bundles"
P=$RT/plugins
mkdir -p "$P"

# platform: every bundle as it is, except that the plain jars the CSS engine needs (batik, SAC)
# become the bundle org.apache.batik.css that org.eclipse.e4.ui.css.core requires, and jxpath is
# wrapped again without its servlet/jsp/jdom/beanutils imports (Eclipse's own copy has them optional);
# the plain Lucene jars of the help search become the bundles org.apache.lucene.<part> that help.base requires
plain=()
for j in "$L"/target/platform/*.jar; do
	case "$(basename "$j")" in
		commons-jxpath-*) wrap org.apache.commons.jxpath 1.3.0 "$j" ;;
		lucene-*) v=${j##*-}; v=${v%.jar}; n=$(basename "$j" "-$v.jar"); wrap "org.apache.lucene.${n#lucene-}" "$v" "$j" ;;
		*) if [ -n "$(header "$j" Bundle-SymbolicName)" ]; then add "$j"; else plain+=("$j"); fi ;;
	esac
done
wrap org.apache.batik.css 1.17.0 "${plain[@]}"

# the program: workplace (001, libraries inside), the CUD services (006) and the SWT forms bundle
if [ -n "$WP_PROJECT_BUNDLES" ]; then
	for b in $WP_PROJECT_BUNDLES; do add "$b"; done
else
	add "$(ls "$ROOT"/001_belmemex/target/workplace-*.jar | grep -v -e sources -e tests | head -1)"
	add "$(ls "$ROOT"/006_cud/target/cud-*.jar | grep -v -e sources -e tests | head -1)"
	add "$L/bundles/com.belmemex.forms.swt"
fi

# config.ini: every bundle installed, the runtime services started early, the rest on demand.
# Each data folder gets its own configuration area (two copies of the program may run at once); the
# language the program chose (osgi.nl, written by LanguagePreferences) is kept there.
CONF=$RT/configuration/$(printf %s "$DATA" | md5sum | cut -c1-8)
mkdir -p "$CONF"
NL=$(sed -n 's/^osgi\.nl=//p' "$CONF/config.ini" 2>/dev/null | head -1)
{
	echo "osgi.bundles.defaultStartLevel=4"
	echo "eclipse.product=$PRODUCT"
	echo "osgi.instance.area.default=@user.home/BelmemexWorkplace"
	printf "osgi.bundles="
	grep -v -x -e org.eclipse.osgi -e org.eclipse.equinox.launcher "$RT/.bundles" | sort -u | while read -r b; do
		case "$b" in
			org.eclipse.equinox.common) echo "$b@2:start" ;;
			org.apache.felix.scr|org.eclipse.equinox.event|org.apache.aries.spifly.dynamic.bundle) echo "$b@2:start" ;;
			org.eclipse.core.runtime) echo "$b@start" ;;
			*) echo "$b" ;;
		esac
	done | paste -sd,
	[ -z "$NL" ] || echo "osgi.nl=$NL"
} > "$CONF/config.ini"

# --- start -----------------------------------------------------------------------------------------
LAUNCHER=$(ls "$P"/org.eclipse.equinox.launcher_*.jar | head -1)
# JXTA on Java 17: legacy DH key derivation for the domain descriptions, and java.lang opened for
# TLConfigurator, which gives JXTA's class loader a java.lang package with a version
VMARGS=(-Djdk.crypto.KeyAgreement.legacyKDF=true --add-opens java.base/java.lang=ALL-UNNAMED
	"-Dbelmemex.cud.dir=$CUD_HOME" "-Dbelmemex.log.folder=$DATA/" $WP_VMARGS)
XVFB=()
if [ -z "$DISPLAY" ]; then XVFB=(xvfb-run -a -s "-screen 0 1280x1024x24"); fi

# -clean: the bundles were just assembled again
DATAARGS=(-clean -data "$DATA")
while :; do
	set +e
	"${XVFB[@]}" java "${VMARGS[@]}" -jar "$LAUNCHER" -install "$RT" -configuration "$CONF" \
		"${DATAARGS[@]}" -product "$PRODUCT" -consoleLog "${ARGS[@]}"
	rc=$?
	set -e
	# 24 = IApplication.EXIT_RELAUNCH: start again; the program wrote the data folder to use into
	# config.ini (osgi.instance.area) and asks for -clean
	[ $rc = 24 ] || exit $rc
	DATAARGS=(-clean)
done
