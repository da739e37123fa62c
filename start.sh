#!/usr/bin/env bash
# Starts Equinox with the Eclipse platform bundles (Maven Central), the plug-in com.ti.ccstudio.core,
# the stand-ins of stubs/ for the product's other bundles, and the Equinox console.
# Build first with `mvn -B verify`; then type `ss`, `start com.ti.ccstudio.core`, `getprop ccs.inTestMode`,
# `stop com.ti.ccstudio.core`, `exit`.
set -euo pipefail
cd "$(dirname "$0")"
run=$PWD/target/run
rm -rf "$run"
mvn -B -q -N -Pconsole dependency:copy-dependencies -DoutputDirectory="$run/plugins" \
    -DexcludeGroupIds=org.junit.jupiter,org.junit.platform,org.opentest4j,org.apiguardian,org.codehaus.mojo

# The base stand-in is installed as a folder: the plug-in reads its "properties" file by path.
base="$run/plugins/com.ti.ccstudio.base"
mkdir -p "$base"
(cd "$base" && jar xf "$OLDPWD"/stubs/com.ti.ccstudio.base/target/com.ti.ccstudio.base-*.jar)

bundles="reference:file:$base"
for jar in "$run"/plugins/*.jar com.ti.ccstudio.core/target/*.jar stubs/*/target/*.jar; do
    case "$jar" in
        */org.eclipse.osgi-*|*/org.eclipse.equinox.launcher-*|*/com.ti.ccstudio.base-*) continue ;;
        */org.eclipse.equinox.common-*) start=@2:start ;;
        */org.apache.felix.scr-*) start=@1:start ;;
        */org.eclipse.core.runtime-*|*/org.eclipse.equinox.console-*|*/org.apache.felix.gogo.runtime-*) start=@start ;;
        *) start= ;;
    esac
    bundles="$bundles,reference:file:$PWD/${jar#$PWD/}$start"
done
mkdir -p "$run/configuration"
printf 'osgi.bundles=%s\nosgi.bundles.defaultStartLevel=4\neclipse.ignoreApp=true\nosgi.noShutdown=true\n' \
    "$bundles" > "$run/configuration/config.ini"

exec java -jar "$run"/plugins/org.eclipse.osgi-*.jar -configuration "$run/configuration" \
    -data "$run/workspace" -clean -consoleLog -console
