#!/bin/bash
# Build steps that Maven has no plugin for, run at generate-sources:
# the AARs' classes, the bundled dictionary, R and the resource package (aapt),
# the native Hunspell glue (gcc) and Robolectric's test_config.properties.
# Arguments: the build directory and the JDK (for jni.h).
set -e
cd "$(dirname "$0")"
target=$1
jdk=$2

mkdir -p "$target/classes" "$target/assets" "$target/native" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

for aar in "$target"/aar/*.aar; do
	dir=${aar%.aar}
	if [ "$aar" -nt "$dir" ]; then
		rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
		# monitor's classes go on the test class path only (surefire's additionalClasspathElements)
		[ "$(basename "$dir")" = monitor ] || unzip -q -o "$dir/classes.jar" -d "$target/classes"
	fi
done

# The bundled dictionary, main_en_US.jet: the .aff's length on the first line, then the .aff, then the .dic
cp -r src/main/assets/. "$target/assets/"
dict=/usr/share/hunspell/en_US
{ wc -c < $dict.aff; cat $dict.aff $dict.dic; } > "$target/assets/main_en_US.jet"

aapt package -f -m --auto-add-overlay --extra-packages android.support.v7.appcompat \
	-M src/main/AndroidManifest.xml -S src/main/res -S "$target/aar/appcompat-v7/res" -A "$target/assets" \
	-I /usr/share/android-framework-res/framework-res.apk \
	-J "$target/generated-sources/r" -F "$target/resources.ap_"

gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" src/main/jni/hunspell.c -lhunspell-1.7 \
	-o "$target/native/libhunspell.so"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
PROPS
