#!/usr/bin/env bash
# Starts the platform built by `mvn install` (platform/target).
#   platform/start.sh headless [port]   the headless application; services and pages on http://127.0.0.1:PORT
#   platform/start.sh workbench [port]  the workbench (needs a display), Platform Manager perspective first
# Extra arguments after the port go to the framework (e.g. -console 127.0.0.1:5555).
set -e
here=$(cd "$(dirname "$0")" && pwd)
t="${PLATFORM_TARGET:-$here/target}"
mode=${1:-headless}; port=${2:-8080}; shift $(( $# > 2 ? 2 : $# )) || true
case "$mode" in
  headless) app=com.ibm.pvc.wct.application.simple.SimpleApplication; extra=();;
  workbench) app=org.eclipse.ui.ide.workbench; extra=(-pluginCustomization "$t/plugin_customization.ini");;
  *) echo "usage: $0 headless|workbench [port] [framework arguments]" >&2; exit 2;;
esac
cd "$t"
# The launcher starts the framework and ends the process when the application ends (the framework's own
# main would keep it, for it sets osgi.noShutdown).
exec java -Dorg.osgi.service.http.port="$port" -Dprovisioning.configFile="$t/configuration/install.properties" \
  -Dprovisioning.errorFile="$t/configuration/install.errors" -Djava.library.path="$t/lib" \
  -Dosgi.framework="file:$t/plugins/org.eclipse.platform.org.eclipse.osgi.jar" -jar plugins/org.eclipse.platform.org.eclipse.equinox.launcher.jar \
  -install "$t" -configuration "$t/configuration" -data "$t/workspace" \
  -application "$app" "${extra[@]}" "$@"
