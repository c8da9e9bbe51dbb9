#!/usr/bin/env bash
# Unpacks each AAR under $1/aar: its classes.jar into $1/classes, its res/ into $1/res/<name>.
set -eu
t=$1
mkdir -p "$t/classes" "$t/res" "$t/unpacked"
for aar in "$t"/aar/*.aar; do
  n=$(basename "$aar" .aar)
  u="$t/unpacked/$n"
  if [ ! -d "$u" ] || [ "$aar" -nt "$u" ]; then
    rm -rf "$u"; mkdir -p "$u"
    (cd "$u" && unzip -qo "$aar")
    if [ -f "$u/classes.jar" ]; then (cd "$t/classes" && unzip -qo "$u/classes.jar" -x 'META-INF/*'); fi
    if [ "${n#androidx.}" = "$n" ] && [ -d "$u/res" ] && [ -n "$(ls -A "$u/res")" ]; then rm -rf "$t/res/$n"; cp -r "$u/res" "$t/res/$n"; fi
  fi
done
