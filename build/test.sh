#!/usr/bin/env bash
# Builds with the network, then runs the tests (or, with "start", the launcher) offline inside a
# network namespace of their own: the media server and the control points send SSDP to
# 239.255.255.250, which must stay on this machine's loopback.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B clean test -DskipTests
mvn -B -q dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.5.2 >/dev/null
mvn -B -q dependency:get -Dartifact=org.apache.maven.surefire:common-junit4:3.5.2 >/dev/null
run='mvn -B -o surefire:test'
if [ "${1:-}" = start ]; then
  run="$run -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false"
fi
exec unshare -n bash -c "ip link set lo up && ip link set lo multicast on && ip route add 239.0.0.0/8 dev lo src 127.0.0.1 && $run"
