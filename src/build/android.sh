#!/bin/bash
# Android build steps Maven lacks: unpacks the AARs copied by maven-dependency-plugin onto the
# class paths, builds the resources with aapt, compiles the app's and every library's R class,
# and points Robolectric at the manifest and resources.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
for scope in main test; do
    classes=$T/classes
    [ $scope = test ] && classes=$T/test-classes
    mkdir -p "$classes"
    for aar in "$T"/aar/$scope/*.aar; do
        name=$(basename "$aar" .aar)
        [ -e "$aar" ] && { [ $scope = main ] || [ ! -e "$T/aar/main/$name.aar" ]; } || continue
        dir=$T/aar-x/$scope/$name
        [ "$dir" -nt "$aar" ] && continue
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
    done
done

# aapt 1 and its API 29 framework: drop android:lStar (API 31) and rewrite AAPT2's <id name=""/>.
rm -rf "$T/aar-res" "$T/gen"
mkdir -p "$T/aar-res" "$T/gen"
res=(-S src/main/res)
for aar in "$T"/aar/main/*.aar; do
    dir=$T/aar-x/main/$(basename "$aar" .aar)
    [ -d "$dir/res" ] || continue
    copy=$T/aar-res/$(basename "$dir")
    cp -r "$dir/res" "$copy"
    find "$copy" -name '*.xml' -exec sed -i -E -e '/name="android:lStar"/d' -e 's/ android:lStar="[^"]*"//' \
        -e 's/<id name="([^"]*)" *\/>/<item name="\1" type="id"\/>/g' {} +
    res+=(-S "$copy")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -J "$T/gen" -F "$T/resources.ap_" --output-text-symbols "$T" "${res[@]}"

# One R class per library package with the app's ids; a symbol the app lacks keeps the library's.
for aar in "$T"/aar/main/*.aar; do
    dir=$T/aar-x/main/$(basename "$aar" .aar)
    [ -s "$dir/R.txt" ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ "$pkg" != com.example ] || continue
    out=$T/gen/${pkg//.//}
    mkdir -p "$out"
    awk -v pkg="$pkg" '
        NR == FNR { key = $2 " " $3; $1 = $2 = $3 = ""; app[key] = substr($0, 4); next }
        {
            kind = $1; type = $2; name = $3; key = type " " name; $1 = $2 = $3 = ""
            if (!(type in body)) types[++n] = type
            body[type] = body[type] "    public static final " kind " " name " = " \
                ((key in app) ? app[key] : substr($0, 4)) ";\n"
        }
        END {
            print "package " pkg ";\npublic final class R {"
            for (i = 1; i <= n; i++) print "  public static final class " types[i] " {\n" body[types[i]] "  }"
            print "}"
        }' "$T/R.txt" "$dir/R.txt" > "$out/R.java"
done
find "$T/gen" -name R.java > "$T/r-sources"
javac -nowarn -encoding UTF-8 -d "$T/classes" @"$T/r-sources"

mkdir -p "$T/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
    "$PWD/$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
