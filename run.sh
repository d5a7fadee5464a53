#!/usr/bin/env bash
# Starts the content-server stand-in and the app in MicroEmulator's phone window.
set -euo pipefail
cd "$(dirname "$0")"
PORT=${PORT:-8765}
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP=target/classes:$(cat target/cp.txt)
mkdir -p run-home
# The sample books (src/test/resources/books, see tools/make_books.py) on the phone's memory c/;
# books the user deleted come back at the next start.
mkdir -p run-home/.microemulator/filesystem/c
cp -n src/test/resources/books/* run-home/.microemulator/filesystem/c/ || true
# The stand-in reads its data from stubs/data (edits there count at the next run) and keeps the
# accounts it registers in run-home, beside the phone that keeps them.
java -cp target/test-classes:$CP stub.ContentServer "$PORT" stubs/data run-home/stand-in-accounts.txt &
STUB=$!
trap 'kill $STUB' EXIT
java -Duser.home=run-home -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "target/test-classes:$CP" \
  -Dfileconn.dir.photos=file:///c/ -Dfileconn.dir.memorycard=file:///e/ \
  org.microemu.app.Main --rms file --appclassloader system --impl stub.SpecFileSystem \
  --device org/microemu/device/resizable/device.xml --resizableDevice 240 320 midlet.MkBookApp "$@"
