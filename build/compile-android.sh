#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here (no Gradle, no Android SDK):
# unpack the AARs, link the resources with Debian's aapt into R classes and a resource package,
# write Robolectric's test_config.properties, and compile the app's Kotlin (with the synthetic-view
# plugin) into target/classes together with the AARs' classes.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$(pwd)
T=$ROOT/target
PKG=com.dorbemex.jobflare.jobflare
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
STAMP=$T/.android-build-stamp

# Nothing to do when no input changed since the last complete run.
if [ -f "$STAMP" ] && [ -z "$(find src/main stubs/libs build pom.xml -newer "$STAMP" -print -quit)" ]; then exit 0; fi

rm -rf "$T/classes" "$T/aar-unpacked" "$T/aar-jars" "$T/test-aar-classes" "$T/generated-r" "$T/r-classes" "$T/kotlin-out" "$T/test-config"
mkdir -p "$T/aar-unpacked" "$T/aar-jars" "$T/test-aar-classes" "$T/generated-r" "$T/r-classes" "$T/kotlin-out" "$T/classes" \
         "$T/test-config/com/android/tools"

# 1. Unpack each AAR; Robolectric's own test AARs (androidx.test) go to the test class path only.
res_args=()
packages=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-unpacked/$name
  unzip -q -o "$aar" -d "$dir"
  case "$name" in
    monitor-*|espresso-*|core-1.*|runner-*|ext-junit-*)
      if unzip -l "$aar" classes.jar >/dev/null 2>&1 && [[ "$name" == monitor-* || "$name" == espresso-* ]]; then
        unzip -q -o "$dir/classes.jar" -d "$T/test-aar-classes" -x 'META-INF/*' || true
        continue
      fi ;;
  esac
  [ -f "$dir/classes.jar" ] && cp "$dir/classes.jar" "$T/aar-jars/$name.jar"
  for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && cp "$lib" "$T/aar-jars/$name-$(basename "$lib")"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 cannot read some newer resource forms: rewrite them in the unpacked copy.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<declare-styleable/,/<\/declare-styleable>/ s#(<attr name="android:[^"]+") format="[^"]*"#\1#g' \
      -e '/<declare-styleable/,/<\/declare-styleable>/ s#<attr format="[^"]*" (name="android:[^"]+")#<attr \1#g' {} +
    find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dir/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$PKG" ] && packages+=("$p")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

# 2. Link the resources: R for the app and every library package, and the resource package Robolectric loads.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I "$FRAMEWORK" -J "$T/generated-r" --extra-packages "$extra" -F "$T/resources.ap_"
find "$T/generated-r" -name '*.java' > "$T/r-sources.txt"
javac -nowarn -d "$T/r-classes" @"$T/r-sources.txt"

cat > "$T/test-config/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
EOF

# 3. Compile the Kotlin (app and stand-ins in stubs/libs) with the kotlin-android-extensions plugin, forked.
K=$T/kotlinc
kcp=$(ls "$K"/kotlin-compiler-embeddable-*.jar "$K"/kotlin-stdlib-[0-9]*.jar "$K"/kotlin-script-runtime-*.jar \
        "$K"/kotlin-reflect-*.jar "$K"/kotlin-daemon-embeddable-*.jar "$K"/trove4j-*.jar "$K"/annotations-*.jar | paste -sd: -)
plugin=$(ls "$K"/kotlin-android-extensions-*.jar)
cp=$(cat "$T/compile-classpath.txt"):$(ls "$T"/aar-jars/*.jar | paste -sd: -):$T/r-classes
sources=(src/main/java)
[ -d stubs/libs ] && sources+=(stubs/libs)
java -Xmx3g -cp "$kcp" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
  -no-stdlib -no-reflect -jvm-target 11 -nowarn \
  -Xskip-metadata-version-check -Xnullability-annotations=@android.annotation:warn \
  -Xnullability-annotations=@androidx.annotation:warn \
  -Xplugin="$plugin" \
  -P "plugin:org.jetbrains.kotlin.android:package=$PKG" \
  -P "plugin:org.jetbrains.kotlin.android:variant=main;$ROOT/src/main/res" \
  -classpath "$cp" -d "$T/kotlin-out" "${sources[@]}"

javac -nowarn -cp "$cp:$T/kotlin-out" -d "$T/kotlin-out" $(find stubs/libs -name '*.java')

# 4. One class folder for the tests: the app, its R classes and the AARs' classes.
cp -r "$T/kotlin-out/." "$T/r-classes/." "$T/classes/"
for jar in "$T"/aar-jars/*.jar; do unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/*' 2>/dev/null || true; done
touch "$STAMP"
