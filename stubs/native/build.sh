#!/usr/bin/env bash
# Builds the C stand-ins of the native libraries the code loads with System.loadLibrary:
#   stubs/native/JNIReqOpt/*.c -> libJNIReqOpt.so   (read-request optimiser)
#   stubs/native/XwayJava/*.c  -> libXwayJava.so    (X-Way SDK)
# A library whose folder holds no .c file yet is skipped.
# Usage: stubs/native/build.sh [outdir]   (default: target/native under the repo root)
# Runs and tests then pass -Djava.library.path=<outdir>.
set -euo pipefail

here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
root="$(cd "$here/../.." && pwd)"
out="${1:-$root/target/native}"
mkdir -p "$out"
out="$(cd "$out" && pwd)"

if [ -z "${JAVA_HOME:-}" ]; then
    JAVA_HOME="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
fi
inc="$JAVA_HOME/include"
if [ ! -f "$inc/jni.h" ]; then
    echo "build.sh: no jni.h under $inc (set JAVA_HOME to a JDK)" >&2
    exit 1
fi
os="$(uname -s | tr '[:upper:]' '[:lower:]')"

shopt -s nullglob
for lib in JNIReqOpt XwayJava; do
    srcs=("$here/$lib"/*.c)
    if [ ${#srcs[@]} -eq 0 ]; then
        echo "build.sh: no sources in stubs/native/$lib, lib$lib.so skipped"
        continue
    fi
    gcc -shared -fPIC -O2 -Wall -I"$inc" -I"$inc/$os" -o "$out/lib$lib.so" "${srcs[@]}"
    echo "build.sh: built $out/lib$lib.so"
done
