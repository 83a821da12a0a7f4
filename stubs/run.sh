#!/bin/sh
# Stand-in for the app's backend (test/run support only): compiles stubs/src and serves HTTPS on
# 127.0.0.1, port $1 (default 8443). JAVA_OPTS may add e.g. -Dstandin.tlsDir=... -Dstandin.seed=...
set -e
cd "$(dirname "$0")/.."
OUT=${STANDIN_OUT:-target/standin-classes}
ZXING=${ZXING_JAR:-$HOME/.m2/repository/com/google/zxing/core/3.5.4/core-3.5.4.jar}
mkdir -p "$OUT"
javac -nowarn -encoding UTF-8 -d "$OUT" -cp "$ZXING" stubs/src/standin/*.java
exec java -Djava.awt.headless=true $JAVA_OPTS -cp "$OUT:$ZXING" standin.StandInServer "$@"
