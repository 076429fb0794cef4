#!/bin/bash
# Stand-in for the dynaTrace launcher (stubs/): runs the stand-in workload BENCHMARK (server or
# collector) with the given JVM and its arguments for SECONDS, or for half of TIMEOUT when that
# is shorter.
# Usage: run.sh BENCHMARK SECONDS TIMEOUT JAVA JVMARGS...
benchmark=$1 seconds=$2 timeout=$3 java=$4
shift 4
if (( timeout / 2 < seconds )); then
    seconds=$(( timeout / 2 ))
fi
exec "$java" "$@" -cp "$(dirname "$0")/workload.jar" dynatrace.Workload "$benchmark" "$seconds"
