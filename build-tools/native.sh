#!/usr/bin/env bash
# Called by the Maven build (process-classes): builds each stubs/native/*.c into
# target/native/lib<name>.so, the JNI libraries that the tests load (java.library.path).
# A line "// LDLIBS: ..." in a C file names the libraries it links with.
set -e
target=$1
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$target/native"
for c in stubs/native/*.c; do
	[ -f "$c" ] || continue
	name=$(basename "$c" .c)
	libs=$(sed -n 's|^// LDLIBS: ||p' "$c")
	gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$target/native/lib$name.so" "$c" $libs
done
