#!/bin/bash
# Starts the materialized PDT IDE (build it first with mvn verify). Usage: ./run-ide.sh [WORKSPACE] [extra java options]
# Without a display it runs under xvfb-run.
set -e
[ -n "$DISPLAY" ] || exec xvfb-run -a "$0" "$@"
arch=$(uname -m); [ "$arch" = "arm64" ] && arch=aarch64
P=$(cd "$(dirname "$0")" && pwd)/releng/pdt.product/target/products/com.belraria.pdt.ide/linux/gtk/$arch/pdt-ide
WS=${1:-$HOME/pdt-workspace}; shift || true
cd "$P"
exec java -Xmx1g "$@" -jar plugins/org.eclipse.equinox.launcher_*.jar -application org.eclipse.ui.ide.workbench -data "$WS" -consoleLog
