#!/bin/sh
# Build step (run by Maven in generate-sources): unpacks the AARs, makes R with Debian's aapt,
# and makes the setting that points the code's hosts at this machine (hosts file + certificate).
set -e
T=target
rm -rf $T/aar && mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
RES="" PKGS=""
for a in $T/aars/androidx.test.*.aar; do
  # test-scope AARs that Robolectric needs (androidx.test monitor): classes only, for the tests
  unzip -qo $a classes.jar -d $T/aartest && unzip -qo $T/aartest/classes.jar -d $T/test-classes
done
for a in $T/aars/com.*.aar; do
  d=$T/aar/$(basename $a .aar)
  unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
  for j in $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $T/classes; done
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then RES="$RES -S $d/res"; fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  PKGS="$PKGS:$p"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r --extra-packages ${PKGS#:} -F $T/resources.ap_

HOSTS=$(grep -rhoE 'https://[a-z0-9.-]+' src/main/java | sed 's|https://||' | sort -u)
if [ ! -f $T/server.jks ]; then
  SAN=$(for h in $HOSTS localhost; do printf 'dns:%s,' $h; done)
  keytool -genkeypair -keystore $T/server.jks -storepass changeit -keypass changeit -alias server \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost -ext "san=${SAN}ip:127.0.0.1" >/dev/null 2>&1
  keytool -exportcert -keystore $T/server.jks -storepass changeit -alias server -file $T/server.cer >/dev/null 2>&1
  keytool -importcert -noprompt -keystore $T/trust.jks -storepass changeit -alias server -file $T/server.cer >/dev/null 2>&1
fi
for h in $HOSTS; do echo "127.0.0.1 $h"; done > $T/hosts
