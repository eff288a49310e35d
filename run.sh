#!/usr/bin/env bash
# Builds the suite and opens it in MicroEmulator, whose launcher lists the suite's MIDlets.
# The stand-ins (stubs/) go before MicroEmulator on the class path. Extra arguments go to
# MicroEmulator (e.g. --rms file). With no display, it runs under Xvfb.
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests
phone=suite/target/phone
cmd=(java -Dmicroedition.pim.version=1.0 -cp "$phone/stubs.jar:$phone/microemulator.jar:$phone/microemu-jsr-75.jar"
     org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem "$@"
     "file://$PWD/suite/target/suite.jad")
if [ -z "$DISPLAY" ]; then exec xvfb-run -a "${cmd[@]}"; else exec "${cmd[@]}"; fi
