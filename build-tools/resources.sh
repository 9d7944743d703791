#!/usr/bin/env bash
# Called by the Maven build (generate-sources): unpacks the AARs' classes onto the class paths,
# then makes R.java and the resource package with Debian's aapt.
# Arguments: target dir, generated R dir, framework-res.apk
set -e
target=$1 gen=$2 framework=$3

unpack() {
	for a in "$1"/*.aar; do
		n=${a%.aar}
		rm -rf "$n"; mkdir -p "$n"; unzip -qo "$a" -d "$n"
		if [ -f "$n/classes.jar" ]; then unzip -qo "$n/classes.jar" -x 'META-INF/*' -d "$2"; fi
	done
}
unpack "$target/aars" "$target/classes"
# the tests' temporary directory (surefire's java.io.tmpdir), new with each clean build, as on a new machine
mkdir -p "$target/tmp"
mkdir -p "$target/test-aar-classes"
unpack "$target/test-aars" "$target/test-aar-classes"

res=() pkgs=''
for d in "$target"/aars/*/; do
	if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
		res+=(-S "$d/res")
		pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
	fi
done
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" -J "$gen" \
	-M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
	-I "$framework" -F "$target/resources.ap_"
