#!/usr/bin/env bash
# Android build steps that Maven has no plugin for (run from pom.xml).
#   resources: unpack the AARs (classes to target/aar-classes), link src/main/res with every AAR's res
#              through aapt into target/app.ap_, and write lk.dialog.ewallet.R and each library's R.
#   dex:       D8 turns the app's classes into classes.dex and adds it to target/app.ap_,
#              the package that Robolectric installs.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

case "${1:-}" in
resources)
  rm -rf "$T/aar" "$T/aar-classes" "$T/generated-sources/r"
  mkdir -p "$T/aar" "$T/aar-classes" "$T/generated-sources/r"
  res=() packages=()
  for aar in "$T"/aars/*.aar; do
    dir="$T/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$T/aar-classes" -x 'META-INF/*' || [ $? -eq 11 ]; fi
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
  extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
  assets=()
  [ -d src/main/assets ] && assets=(-A src/main/assets)
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    "${assets[@]}" -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/app.ap_" --extra-packages "$extra"
  ;;
dex)
  rm -rf "$T/dex" && mkdir -p "$T/dex"
  jar cf "$T/app-classes.jar" -C "$T/classes" .
  java -cp "$T/tools/r8.jar" com.android.tools.r8.D8 --release --min-api 21 \
    --lib "$T/tools/android-all.jar" --classpath "$T/aar-classes" --output "$T/dex" "$T/app-classes.jar" > "$T/d8.log" 2>&1 || { cat "$T/d8.log"; exit 1; }
  (cd "$T/dex" && aapt remove ../app.ap_ classes.dex >/dev/null 2>&1 || true; aapt add ../app.ap_ classes.dex >/dev/null)
  ;;
*)
  echo "usage: $0 resources|dex" >&2
  exit 2
  ;;
esac
