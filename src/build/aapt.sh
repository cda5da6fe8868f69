#!/usr/bin/env bash
# Unpacks the support library AARs (classes onto the class path, res/ to aapt) and makes R and
# the resource package that Robolectric loads. Called by Maven in generate-sources.
set -euo pipefail
out=$1; frameworkRes=$2
mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/r"
resDirs=()
for aar in "$out"/aar-files/*.aar; do
	name=$(basename "$aar" .aar)
	dir="$out/aar/$name"
	if [ ! -d "$dir" ]; then
		mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
		if [ -f "$dir/classes.jar" ]; then
			# exit 11: the jar holds nothing but META-INF (support-v4).
			unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$out/classes" || [ $? -eq 11 ]
		fi
	fi
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		resDirs+=(-S "$dir/res")
	fi
done
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay -0 wav -0 mp3 -0 ogg \
	-M src/main/AndroidManifest.xml -S src/main/res "${resDirs[@]}" "${assets[@]}" \
	-I "$frameworkRes" -J "$out/generated-sources/r" -F "$out/resources.ap_" \
	--extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat
