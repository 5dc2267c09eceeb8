#!/usr/bin/env bash
# Prepares Android libraries and resources for a plain Maven build. Usage: prepare-android.sh <basedir>
#  1. explodes each runtime AAR (copied by maven-dependency-plugin to target/aar-files) into target/aars/<artifactId>-<version>/
#     and its classes.jar + libs/*.jar into target/classes; test-only AARs' classes go to target/test-classes
#  2. compiles app + library resources with Debian's aapt (v1) into target/resources.ap_ and R.java (target/generated-sources/r)
set -euo pipefail
base="$1"; tgt="$base/target"
app_pkg=com.bravolin.app
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw missing: apt-get install -y android-framework-res" >&2; exit 1; }

# aapt v1 compatibility of AAR/app values XML: <id name=x/> -> <item type="id" name=x/>; no format= on redeclared android: attrs
fixres() { [ -d "$1" ] || return 0; find "$1" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
  # aapt v1 rejects forward @id/ references (aapt2 accepts them): turn them into @+id/ outside values
  find "$1" -name '*.xml' -not -path '*/values*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'; }
xtract() { if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi; }
mkdir -p "$tgt/aars" "$tgt/classes" "$tgt/test-classes"
for f in "$tgt"/aar-files/*.aar; do
  n=$(basename "$f" .aar); d="$tgt/aars/$n"
  [ "$d/.done" -nt "$f" ] && continue
  rm -rf "$d"; mkdir -p "$d"; xtract "$f" "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do if [ -f "$j" ]; then xtract "$j" "$tgt/classes"; fi; done
  fixres "$d/res"
  touch "$d/.done"
done
for f in "$tgt"/aar-files-test/*.aar; do
  n=$(basename "$f" .aar); [ -e "$tgt/aar-files/$n.aar" ] && continue
  d="$tgt/aars-test/$n"; [ "$d/.done" -nt "$f" ] && continue
  rm -rf "$d"; mkdir -p "$d"; xtract "$f" "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do if [ -f "$j" ]; then xtract "$j" "$tgt/test-classes"; fi; done
  touch "$d/.done"
done

# Library order for overlays: dependents before dependencies (first -S wins in aapt v1)
declare -A seen=(); dirs=()
while read -r d; do if [ -n "$d" ] && [ -d "$tgt/aars/$d" ]; then dirs+=("$tgt/aars/$d"); seen[$d]=1; fi; done < "$base/build-tools/aar-order.txt"
for d in "$tgt"/aars/*/; do n=$(basename "$d"); if [ -z "${seen[$n]:-}" ]; then echo "WARN: $n not in aar-order.txt, appended last" >&2; dirs+=("${d%/}"); fi; done
sargs=(); pkgs=()
for d in "${dirs[@]}"; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then sargs+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ] && [ "$p" != "$app_pkg" ]; then pkgs+=("$p"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | awk '!s[$0]++' | paste -sd: -)
echo "$extra" | tr ':' '\n' > "$tgt/extra-packages.txt"

# aapt v1 has no res/navigation type: stage app res, move navigation/*.xml to xml/, rewrite @navigation/ -> @xml/
appres="$tgt/res-app"; rm -rf "$appres"; cp -r "$base/src/main/res" "$appres"
fixres "$appres"
navs=()
if [ -d "$appres/navigation" ]; then
  mkdir -p "$appres/xml"
  for f in "$appres"/navigation/*.xml; do n=$(basename "$f" .xml)
    if [ -e "$appres/xml/$n.xml" ]; then echo "res/xml/$n.xml clashes with navigation/$n.xml" >&2; exit 1; fi
    mv "$f" "$appres/xml/"; navs+=("$n"); done
  rmdir "$appres/navigation"
  { grep -rl '@navigation/' "$appres" || true; } | xargs -r sed -i 's#@navigation/#@xml/#g'
fi

rm -rf "$tgt/generated-sources/r"; mkdir -p "$tgt/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$appres" "${sargs[@]}" \
  -I "$fw" -F "$tgt/resources.ap_" -J "$tgt/generated-sources/r" \
  --custom-package "$app_pkg" --extra-packages "$extra"

# R.navigation.<name> aliases for the moved graphs
if [ ${#navs[@]} -gt 0 ]; then
  r="$tgt/generated-sources/r/${app_pkg//.//}/R.java"
  cls="    public static final class navigation {"; for n in "${navs[@]}"; do cls="$cls public static final int $n = xml.$n;"; done; cls="$cls }"
  [ "$(tail -n 1 "$r")" = "}" ] || { echo "unexpected end of $r" >&2; exit 1; }
  sed -i '$ d' "$r"; printf '%s\n}\n' "$cls" >> "$r"
fi
