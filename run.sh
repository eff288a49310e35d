#!/usr/bin/env bash
# Builds the suite and opens it in MicroEmulator, whose launcher lists the suite's MIDlets.
# The stand-ins (stubs/) go before MicroEmulator on the class path. Extra arguments go to
# MicroEmulator (e.g. --rms file). With no display, it runs under Xvfb. The music client's store
# stand-in (store.StoreServer) runs beside it on 127.0.0.1, port $STORE_PORT (default 8642).
# The phone's home (its settings, record stores and JSR-75 file system, whose one root is Music/)
# is suite/target/phone-home.
set -e
cd "$(dirname "$0")"
mvn -q package -Dmaven.test.skip=true
phone=suite/target/phone
port=${STORE_PORT:-8642}
jad=suite/target/suite.jad
home=$PWD/suite/target/phone-home
mkdir -p "$home/.microemulator/filesystem/Music"
if [ "$port" != 8642 ]; then
  jad=suite/target/suite-$port.jad
  sed "s#127.0.0.1:8642/#127.0.0.1:$port/#" suite/target/suite.jad > "$jad"
fi
java -Djava.awt.headless=true -cp "$phone/stubs.jar" store.StoreServer "$port" > suite/target/store-server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
cmd=(java -Duser.home="$home" -Dmicroedition.pim.version=1.0 -cp "$phone/stubs.jar:$phone/microemulator.jar:$phone/microemu-jsr-75.jar"
     phone.Launch --appclassloader delegating --impl phone.FileSystem "$@"
     "file://$PWD/$jad")
if [ -z "$DISPLAY" ]; then xvfb-run -a "${cmd[@]}"; else "${cmd[@]}"; fi
