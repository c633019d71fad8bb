#!/bin/sh
# Builds the program and starts it in MicroEmulator together with the stand-ins of stubs/:
# the HTTP server (map tiles, route and version files, net radar), the BlueCove Bluetooth
# emulator's server and, in a process of its own, the GPS receiver, and the folder that carries
# SMS and MMS. Without a display it starts Xvfb on :99. Extra arguments go to MicroEmulator.
#   HTTP_PORT, BT_PORT: ports of the HTTP stand-in and of the Bluetooth emulator (8640, 8641)
#   NUMBER: this program's phone number (5550000); give a second program another one
#   STANDINS=no: start the program alone, using stand-ins already started by another run.sh
#   STANDINS=gps: start the GPS receiver alone again (its process id is in target/gps-BT_PORT.pid)
set -e
cd "$(dirname "$0")"
HTTP_PORT=${HTTP_PORT:-8640}
BT_PORT=${BT_PORT:-8641}
mvn -q -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=runtime
CP=target/classes:$(cat target/classpath.txt)
GPS_PID=target/gps-$BT_PORT.pid
if [ "$STANDINS" = gps ]; then
    echo $$ > "$GPS_PID"
    exec java -cp "$CP" standin.GpsDevice --port "$BT_PORT"
fi
PIDS=
trap 'kill $PIDS 2>/dev/null; [ "$STANDINS" = no ] || kill $(cat "$GPS_PID") 2>/dev/null' EXIT
if [ -z "$DISPLAY" ]; then
    Xvfb :99 -screen 0 800x600x24 & PIDS="$PIDS $!"
    export DISPLAY=:99
fi
if [ "$STANDINS" != no ]; then
    java -cp "$CP" standin.TileServer "$HTTP_PORT" stubs/www & PIDS="$PIDS $!"
    java -Dbluecove.emulator.properties=stubs/standin/bluecove.emulator.properties \
        -cp "$CP" com.intel.bluetooth.rmi.Server --port "$BT_PORT" & PIDS="$PIDS $!"
    sleep 2
    java -cp "$CP" standin.GpsDevice --port "$BT_PORT" & echo $! > "$GPS_PID"
    sleep 2
fi
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$HTTP_PORT" \
    -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost -Dbluecove.emu.rmiRegistryPort="$BT_PORT" \
    -Dwireless.messaging.spool=target/spool -Dwireless.messaging.number="${NUMBER:-5550000}" \
    -cp "$CP" org.microemu.app.Main --appclassloader system app.MapMidlet "$@"
