#!/usr/bin/env bash
# Builds the no-op stand-in of the renderer's native libraries (stubs/jni/egl_natives.c) for this
# machine into $1/natives (libgl2jni.so, libplanejni.so); surefire puts that folder on java.library.path.
set -euo pipefail
cd "$(dirname "$0")/.."
out=${1:-target}/natives
jdk=${2:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out"
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$out/libgl2jni.so" stubs/jni/egl_natives.c
cp "$out/libgl2jni.so" "$out/libplanejni.so"
