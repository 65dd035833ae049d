#!/usr/bin/env bash
# Stand-in for the missing offline engine: builds the eight libraries Translator loads
# (stubs/native/PromtTranslator.c as libPromtTranslator.so, the other seven from
# stubs/native/empty.c) with gcc for this machine into target/native/ (or the folder given).
# Usage: scripts/build-native.sh [out-dir]     (CC and JAVA_HOME are honoured when set)
set -euo pipefail
cd "$(dirname "$0")/.."
OUT=${1:-target/native}
CC=${CC:-gcc}
SRC=stubs/native

if [ -n "${JAVA_HOME:-}" ] && [ -f "$JAVA_HOME/include/jni.h" ]; then
  INC=$JAVA_HOME/include
else
  INC=$(dirname "$(readlink -f "$(command -v javac)")")/../include
fi
[ -f "$INC/jni.h" ] || { echo "build-native: jni.h not found (set JAVA_HOME)" >&2; exit 1; }
MD=$(dirname "$(find "$INC" -name jni_md.h | head -1)")

mkdir -p "$OUT"
CFLAGS=(-shared -fPIC -O2 -Wall -I"$INC" -I"$MD")
"$CC" "${CFLAGS[@]}" -o "$OUT/libPromtTranslator.so" "$SRC/PromtTranslator.c" -lpthread
for name in crystax gnustl_shared langs promtrange promtldb sqlite3 translator; do
  "$CC" "${CFLAGS[@]}" -o "$OUT/lib$name.so" "$SRC/empty.c"
done
echo "build-native: $(ls "$OUT" | tr '\n' ' ')"
