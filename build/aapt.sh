#!/usr/bin/env bash
# Build step (generate-sources): unpacks the androidx AARs that Maven resolved, puts their classes
# where javac and surefire see them, and compiles the app's resources with the libraries' ones
# through Debian's aapt into target/resources.ap_ (read by Robolectric) and the library R classes.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/aapt
mkdir -p "$target/aars" "$target/classes" "$target/test-classes" "$gen"

read_list() { [[ -s $1 ]] && tr ':' '\n' < "$1" | grep '\.aar$' || true; }
mapfile -t main_aars < <(read_list "$target/aars-main.txt")
mapfile -t test_aars < <(read_list "$target/aars-test.txt")

# unpack AAR $1 and copy its classes into $2
unpack() {
  local dir=$target/aars/$(basename "$1" .aar)
  if [[ ! -d $dir ]]; then
    mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"
    # aapt v1 rejects the <id name="..."/> shorthand
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} + 2>/dev/null || true
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [[ -f $jar ]] && unzip -q -o "$jar" -x 'META-INF/*' -d "$2"
  done
  echo "$dir"
}

res_args=() pkgs=()
for aar in "${main_aars[@]}"; do
  dir=$(unpack "$aar" "$target/classes")
  [[ -d $dir/res ]] && res_args+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
for aar in "${test_aars[@]}"; do
  printf '%s\n' "${main_aars[@]}" | grep -qxF "$aar" || unpack "$aar" "$target/test-classes" > /dev/null
done

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" -A "$base/src/main/assets" \
  -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"
# the committed R.java is the app's; public.xml keeps its numbers true
rm -f "$gen/kr/pridabex/radom/R.java"
