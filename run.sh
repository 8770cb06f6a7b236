#!/bin/sh
# Start the game in MicroEmulator's Swing window with the 176x204 phone profile.
#   ./run.sh                      build (mvn package, no tests) and run target/game.jad
#   ./run.sh some.jad [args...]   run another descriptor without building; extra args go to org.microemu.app.Main
# Needs an X display; on a headless machine: xvfb-run -a ./run.sh
# The MIDlet (MIDlet-1 of the jad, classes from MIDlet-Jar-URL) starts at once; its app properties come from the jad.
set -e
cd "$(dirname "$0")"
if [ "${1%.jad}" != "${1:-}" ]; then
  JAD=$1; shift; GOALS=
else
  JAD=target/game.jad; GOALS="-DskipTests package"
fi
mvn -q $GOALS dependency:build-classpath -Dmdep.includeScope=provided -Dmdep.outputFile=target/emulator.classpath
JAR=$(dirname "$JAD")/$(sed -n 's/^MIDlet-Jar-URL: *//p' "$JAD" | tr -d '\r ')
CLASS=$(sed -n 's/^MIDlet-1: *[^,]*,[^,]*, *//p' "$JAD" | tr -d '\r ')
exec java -cp "$(cat target/emulator.classpath):src/main/device" org.microemu.app.Main \
  --device phone176/device.xml --appclasspath "$JAR" "$@" "$CLASS" --propertiesjad "$JAD"
