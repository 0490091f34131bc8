#!/usr/bin/env bash
# The app's start: builds, starts the stand-ins (stubs/), then launches SplashActivity under
# Robolectric (src/test/java/com/caldalor/zbj/AppStart.java), which writes a PNG of each screen it
# reaches to target/screens/. Options such as -Dtry.account=… -Dtry.password=… go to the driver.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=target/stubs.p12 \
  -Djavax.net.ssl.trustStorePassword=changeit -cp "target/classes:$(cat target/classpath.txt)" stubs.Stubs &
stubs=$!
trap 'kill $stubs 2>/dev/null' EXIT
for _ in $(seq 100); do (echo > /dev/tcp/127.0.0.1/80) 2>/dev/null && break; sleep 0.2; done
rm -rf target/screens
mvn -q -B surefire:test -Dtest=AppStart "$@"
ls target/screens
