#!/bin/bash
# Builds the project's JNI libraries (src/main/native) for this machine with gcc into
# target/native: libSignatureLibrary.so and libppharupdf.so (the latter needs libHaru:
# Debian's libhpdf-dev). The JDK headers come from the javac on the PATH.
# Usage: native.sh [basedir [outdir]]   (defaults: the folder above this script, basedir/target/native)
set -euo pipefail
base=${1:-$(cd "$(dirname "$0")/.." && pwd)}
src=$base/src/main/native
out=${2:-$base/target/native}
jdk=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
cflags=(-shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux")
mkdir -p "$out"
gcc "${cflags[@]}" -o "$out/libSignatureLibrary.so" "$src/SignatureLibrary.c" -lm
gcc "${cflags[@]}" -o "$out/libppharupdf.so" "$src/ppharupdf.c" -lhpdf
