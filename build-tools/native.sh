#!/usr/bin/env bash
# Called by the Maven build (process-classes): builds each stubs/native/*.c into
# target/native/lib<name>.so, the JNI libraries that the tests load (java.library.path).
# A line "// LDLIBS: ..." in a C file names the libraries it links with.
# It also puts OpenCV's Java native library for this machine (taken from the org.openpnp:opencv
# jar of the pom, in the local Maven repository: $2, or ~/.m2/repository) at
# target/native/libopencv_java4.so, the name core/OpenCVHelper loads.
set -e
target=$1
repo=${2:-$HOME/.m2/repository}
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$target/native"
for c in stubs/native/*.c; do
	[ -f "$c" ] || continue
	name=$(basename "$c" .c)
	libs=$(sed -n 's|^// LDLIBS: ||p' "$c")
	gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$target/native/lib$name.so" "$c" $libs
done

opencv=$(grep -A2 '<groupId>org.openpnp</groupId>' pom.xml | sed -n 's|.*<version>\(.*\)</version>.*|\1|p')
if [ -n "$opencv" ]; then
	jar="$repo/org/openpnp/opencv/$opencv/opencv-$opencv.jar"
	case $(uname -m) in
		x86_64) arch=x86_64 ;;
		aarch64|arm64) arch=ARMv8 ;;
		armv7l) arch=ARMv7 ;;
		*) arch= ;;
	esac
	so=$(unzip -Z1 "$jar" "nu/pattern/opencv/linux/$arch/*.so" 2>/dev/null | head -n 1)
	if [ -z "$arch" ] || [ -z "$so" ]; then
		echo "native.sh: no OpenCV library for $(uname -m) in $jar" >&2
		exit 1
	fi
	if [ ! -f "$target/native/libopencv_java4.so" ] || [ "$jar" -nt "$target/native/libopencv_java4.so" ]; then
		unzip -p "$jar" "$so" > "$target/native/libopencv_java4.so.tmp"
		mv "$target/native/libopencv_java4.so.tmp" "$target/native/libopencv_java4.so"
	fi
fi
