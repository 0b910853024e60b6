#!/usr/bin/env bash
# Run by Maven before compiling. Maven resolves AARs but puts none on a class path: this unpacks
# them, puts their classes into target/classes (test-scope ones into target/test-classes), makes
# the R classes and the resource APK (with the assets) with Debian's aapt, and tells Robolectric
# where the app is.
set -euo pipefail
t=target
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() packages=()
for scope in main test; do
    out=$t/classes; [ $scope = test ] && out=$t/test-classes
    for aar in $t/aar-$scope/*.aar; do
        [ -f "$aar" ] || continue
        dir=$t/aar/$(basename "$aar" .aar)
        rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d $out
        done
        if [ -d "$dir/res" ]; then
            # aapt 1 rejects <id name="x"/>; it takes the same id as an item.
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
            res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -A src/main/assets -J $t/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.example.voximessanger
PROPERTIES
