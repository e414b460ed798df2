#!/usr/bin/env bash
# Builds and runs every test. The test JVM runs in the network namespace privoria-a (10.77.0.1/24), joined by a
# veth pair to privoria-b (10.77.0.2/24), where a listener waits on 9100: scan never probes this machine's network.
set -e
cd "$(dirname "$0")"
for ns in privoria-a privoria-b; do
  ip netns del $ns 2>/dev/null || true
  ip netns add $ns
  ip -n $ns link set lo up
done
ip link add va netns privoria-a type veth peer vb netns privoria-b
ip -n privoria-a addr add 10.77.0.1/24 dev va && ip -n privoria-a link set va up
ip -n privoria-b addr add 10.77.0.2/24 dev vb && ip -n privoria-b link set vb up
ip netns exec privoria-b python3 -m http.server 9100 >/dev/null 2>&1 &
trap "kill $!; ip netns del privoria-a; ip netns del privoria-b" EXIT
jvm=$(mktemp -d)/bin/java && mkdir $(dirname $jvm)
printf '#!/bin/sh\nexec ip netns exec privoria-a java "$@"\n' > $jvm && chmod +x $jvm
mvn -B test -Djvm=$jvm "$@"
