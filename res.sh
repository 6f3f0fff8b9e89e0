#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, their
# resources are linked with the app's by aapt, which writes an R for each package and the
# resource apk that Robolectric reads (target/resources.apk).
set -e
cd "$(dirname "$0")"
t=target
S=(-S src/main/res)
P=()
mkdir -p $t/classes $t/generated-sources/r
for a in $t/aar/*.aar; do
    d=${a%.aar}
    rm -rf "$d"
    unzip -qo "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes; fi
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
        S+=(-S "$d/res")
        P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" \
    --extra-packages "$(IFS=:; echo "${P[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/resources.apk
