#!/bin/sh
# Called by pom.xml in `initialize`: unpacks the AAR libraries that maven-dependency-plugin copied
# into target/aar (main) and target/aar-test (test) onto the class paths, then links the app's
# resources with every library's resources through aapt (R classes of the libraries, resources.ap_).
set -e
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes" "$T/aar-x" "$T/generated-sources/r"

unpack() { # $1: folder of .aar files, $2: classes folder
  for aar in "$T/$1"/*.aar; do
    # The test folder also receives the main AARs, which are on the class path already.
    if [ "$1" = aar-test ] && [ -f "$T/aar/$(basename "$aar")" ]; then continue; fi
    d="$T/aar-x/$(basename "$aar" .aar)"
    if [ ! -d "$d" ]; then mkdir -p "$d" && unzip -qo "$aar" -d "$d"; fi
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2"; fi
    for lib in "$d"/libs/*.jar; do
      if [ -f "$lib" ]; then unzip -qo "$lib" -d "$2"; fi
    done
  done
}
unpack aar "$T/classes"
if ls "$T/aar-test"/*.aar >/dev/null 2>&1; then unpack aar-test "$T/test-classes"; fi

RES=""
PKGS=""
for aar in "$T/aar"/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  if [ -s "$d/R.txt" ] && [ -d "$d/res" ]; then
    for f in "$d"/res/values*/*.xml; do
      if [ -f "$f" ]; then
        sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' "$f"
      fi
    done
    RES="$RES -S $d/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    PKGS="${PKGS:+$PKGS:}$pkg"
  fi
done

# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I "$FW" -F "$T/resources.ap_" -J "$T/generated-sources/r" --extra-packages "$PKGS" --non-constant-id
# The first commit's R.java is the app's R class; public.xml keeps the linked ids equal to it.
rm -f "$T/generated-sources/r/com/solmetro/patient/R.java"
