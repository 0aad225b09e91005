#!/usr/bin/env bash
# Starts the stand-ins in stubs/servers (the ERP backend on 8086; WeChat Work's and Douyin's APIs on 443)
# and then the service against them. The service's calls to qyapi.weixin.qq.com and open.douyin.com
# reach the stand-in through a hosts file (-Djdk.net.hosts.file) and a trust store holding the
# stand-in's keytool-made certificate; no product code or setting changes. Ctrl-C stops all three.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/stubs
mkdir -p "$out"
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile="$out/cp.txt"
cp="target/classes:$(cat "$out/cp.txt")"
if [ ! -f "$out/standin.p12" ]; then
    keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=qyapi.weixin.qq.com \
        -ext SAN=dns:qyapi.weixin.qq.com,dns:open.douyin.com -storetype PKCS12 -keystore "$out/standin.p12" -storepass standin
    keytool -exportcert -alias standin -keystore "$out/standin.p12" -storepass standin -file "$out/standin.cer"
    keytool -importcert -noprompt -alias standin -file "$out/standin.cer" -storetype PKCS12 -keystore "$out/trust.p12" -storepass standin
fi
echo "127.0.0.1 qyapi.weixin.qq.com open.douyin.com localhost $(hostname)" > "$out/hosts"
trap 'kill $(jobs -p) 2>/dev/null' EXIT
java -cp "$cp" stubs/servers/standin/BackendStandIn.java 8086 files &
java -cp "$cp" stubs/servers/standin/WeChatStandIn.java serve "$out/standin.p12" standin &
java -Djdk.net.hosts.file="$out/hosts" -Djavax.net.ssl.trustStore="$out/trust.p12" -Djavax.net.ssl.trustStorePassword=standin \
    -cp "$cp" com.yk.qiyeweixinmp.QiyeweixinmpApplication
