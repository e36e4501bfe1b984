#!/usr/bin/env bash
# Starts a launcher in the current folder with the stand-ins of stubs/ (see README), after `mvn -B verify`:
#   stubs/run.sh 001|002|003 [launcher args...]          the launcher, as `java -jar`
#   stubs/run.sh 001|002|003 service [launcher args...]  the launcher as a Windows service, through the host stand-in
# The download stand-in runs on a free loopback port until the launcher ends; the launcher's JVM reaches it
# through the proxy settings and trusts its certificate through the trust store settings.
set -e
stubs=$(cd "$(dirname "$0")" && pwd)
launcher="$stubs/../$1_launcher/target/$1_launcher.jar"
shift
log="$stubs/target/download-stand-in.log"
java -cp "$stubs/target/BubbleUPnPServer-stubs.jar" stubs.DownloadProxy \
    "$stubs/target/BubbleUPnPServer.jar" "$stubs/download.p12" changeit 0 > "$log" &
trap "kill $!" EXIT
until port=$(grep -o '[0-9]*$' "$log"); do sleep 0.2; done
settings=(-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=$port -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=$port
    -Djavax.net.ssl.trustStore="$stubs/download.p12" -Djavax.net.ssl.trustStorePassword=changeit)
if [ "$1" = service ]; then
    shift
    java "${settings[@]}" -cp "$launcher:$stubs/target/BubbleUPnPServer-stubs.jar" stubs.ServiceHost \
        com.evvera.bubbleupnpserver.launcher.Main "$@"
else
    java "${settings[@]}" -jar "$launcher" "$@"
fi
