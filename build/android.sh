#!/bin/sh
# Run by exec-maven-plugin in generate-sources; $1 = ${project.build.directory}.
# Unpacks the AARs that maven-dependency-plugin copied to $1/aars: their classes go to
# $1/classes (androidx.test ones, test-only, to $1/test-classes); then aapt builds R
# (for the app and every AAR package) and the resource table, and Robolectric's
# test_config.properties is written.
set -e
B=$1
cd "$(dirname "$0")/.."
rm -rf "$B/aar" "$B/generated-sources/r"
mkdir -p "$B/aar" "$B/classes" "$B/test-classes/com/android/tools" "$B/generated-sources/r"
first= res= last= pkgs=
for a in "$B"/aars/*.aar; do
    n=$(basename "$a" .aar); d="$B/aar/$n"
    unzip -qo "$a" -d "$d"
    case $n in androidx.test.*) out=test-classes ;; *) out=classes ;; esac
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$B/$out"; fi
    done
    [ $out = classes ] || continue
    if [ -d "$d/res" ]; then
        case $n in
            *.design-*) first="$first -S $d/res" ;;
            *.appcompat-v7-*|*.support-compat-*) last="$last -S $d/res" ;;
            *) res="$res -S $d/res" ;;
        esac
    fi
    pkgs="$pkgs $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
pkgs=$(printf '%s\n' $pkgs | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors --no-crunch \
    -M src/main/AndroidManifest.xml -S src/main/res $first $res $last \
    --extra-packages "$pkgs" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$B/generated-sources/r" -F "$B/resources.ap_"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=net.syrilio.callerid
END
