#!/bin/sh
# Stand-in for the delivered packages: KuroRuntime is a separate program that the update server
# delivers, and a loader update is a later build of this app. This script builds small signed
# APKs with Debian's aapt and the JDK's jarsigner, with placeholder contents and no code.
#   stubs/build-apk.sh runtime <versionCode> <versionName> <out.apk> <keystore>
#   stubs/build-apk.sh loader  <versionCode> <versionName> <out.apk> <keystore>
# The keystore (alias kuro, password kurostub) is made with keytool when it is missing.
set -e
kind=$1 code=$2 name=$3 out=$4 keystore=$5
root=$(cd "$(dirname "$0")/.." && pwd)
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
res=/usr/share/android-framework-res/framework-res.apk
if [ "$kind" = runtime ]; then
    cat > "$work/AndroidManifest.xml" <<XML
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.norvovex.runtime">
    <uses-sdk android:minSdkVersion="28" android:targetSdkVersion="34" />
    <uses-permission android:name="android.permission.INTERNET" />
    <application android:name="com.norvovex.runtime.launcher.LauncherApplication">
        <activity android:name="com.norvovex.runtime.launcher.MainActivity" android:exported="false" />
    </application>
</manifest>
XML
    aapt package -f --version-code "$code" --version-name "$name" -M "$work/AndroidManifest.xml" -I "$res" -F "$out"
    mkdir -p "$work/lib/arm64-v8a"
    printf '\177ELF placeholder for libkuro.so\n' > "$work/lib/arm64-v8a/libkuro.so"
    (cd "$work" && aapt add "$out" lib/arm64-v8a/libkuro.so >/dev/null)
else
    aapt package -f --replace-version --version-code "$code" --version-name "$name" -M "$root/src/main/AndroidManifest.xml" \
        -S "$root/src/main/res" -I "$res" -F "$out"
fi
if [ ! -f "$keystore" ]; then
    keytool -genkeypair -keystore "$keystore" -storepass kurostub -keypass kurostub -alias kuro \
        -keyalg EC -groupname secp256r1 -validity 3650 -dname CN=KuroStub >/dev/null 2>&1
fi
jarsigner -keystore "$keystore" -storepass kurostub "$out" kuro >/dev/null
echo "$out"
