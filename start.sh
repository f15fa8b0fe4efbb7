#!/bin/bash
# Starts the player here: builds it when needed, then runs the stand-in server and the launcher (Android's part,
# launcher/src/launcher/Launcher.java) in a network namespace of their own, so nothing the app sends leaves this
# machine. Standard input gives the user's commands, one a line (tap ID, touch [X Y], type ID TEXT, screen,
# wait SECONDS, quit...).
# DEVICE=dir keeps the device's storage and state elsewhere (default target/device).
cd "$(dirname "$0")"
DEVICE=${DEVICE:-target/device}

if [ "$1" != --inside ]; then
    if ! command -v aapt >/dev/null || ! dpkg -s android-framework-res >/dev/null 2>&1; then
        apt-get update -qq && apt-get install -y -qq aapt android-framework-res >&2 || exit 1
    fi
    if [ ! -f target/classpath.txt ] || [ -n "$(find pom.xml src stubs launcher -newer target/classpath.txt -print -quit)" ]; then
        echo "building (log in target/build.log)..." >&2
        mkdir -p target && mvn -B -q process-test-classes >target/build.log 2>&1 || { cat target/build.log >&2; exit 1; }
    fi
    [ -d target/server-data ] || cp -r stubs/data target/server-data
    # root gets a network namespace directly; anyone else through a user namespace of their own
    exec unshare $([ "$(id -u)" = 0 ] || echo -r) -n bash "$0" --inside
fi

ip link set lo up
ip link add lan0 type veth peer name lan1
ip addr add 10.77.0.2/24 dev lan0
ip link set lan0 up
ip link set lan1 up

CP="$(cat target/classpath.txt):target/classes:target/test-classes:target/monitor/classes.jar"
java -cp "$CP" standin.StandInServer 8080 target/server-data </dev/null >>target/server.log 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
trap 'exit 130' INT TERM
until (exec 3<>/dev/tcp/127.0.0.1/8080) 2>/dev/null; do
    kill -0 $SERVER 2>/dev/null || { echo "the stand-in server did not start: see target/server.log" >&2; exit 1; }
    sleep 0.5
done

mkdir -p "$DEVICE"
rm -f "$DEVICE/quit"
until [ -f "$DEVICE/quit" ]; do # the app ends its own process: start it again, as Android does
    java -cp "$CP" --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false \
        -Ddevice="$DEVICE" -DusersServer=http://127.0.0.1:8080 org.junit.runner.JUnitCore launcher.Launcher \
        2>>target/launcher.log | sed -u '/^JUnit version/d; s/^\.//; /^$/d'
    if [ "${PIPESTATUS[0]}" = 1 ]; then echo "the launcher failed: see target/launcher.log" >&2; exit 1; fi
done
