#!/usr/bin/env bash
# The start: builds the app, starts the stand-in server (stubs/server) on this machine and runs the
# app under Robolectric, playing the lines of a file (default example.lines).
set -eu
cd "$(dirname "$0")"
lines=$(realpath "${1:-example.lines}")
java stubs/server/ServiceHost.java 18089 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
mvn -q -B test -Dtest=EngineHost -Dlines="$lines" -Dsurefire.failIfNoSpecifiedTests=false
