#!/usr/bin/env bash
# Starts Dorvavio Home with the stand-ins from stubs/ (see README.md).
#   ./start.sh          this computer as the Home (data in ~/.dorvavio-home)
#   ./start.sh staff    a staff machine (data in ~/.dorvavio-staff)
# Without a display: xvfb-run -a ./start.sh
set -e
cd "$(dirname "$0")"
role=${1:-home}
if [ "$role" = staff ]; then data=${DORVAVIO_HOME_DATA:-$HOME/.dorvavio-staff}; else data=${DORVAVIO_HOME_DATA:-$HOME/.dorvavio-home}; fi
export DORVAVIO_HOME_DATA=$data DORVAVIO_STUB_STATE=${DORVAVIO_STUB_STATE:-$data/stubs}
export PATH="$PWD/stubs/bin:$PATH"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/classes:$(cat target/classpath.txt)"

# Settings that point the app at the stand-ins, on this machine.
ollama=${OLLAMA_PORT:-11434} licence=${LICENCE_PORT:-7480}
mkdir -p "$data"; touch "$data/config.properties"
sed -i '/^\(home\|ollama\|licenceServer\)=/d' "$data/config.properties"
printf 'home=%s\nollama=http\\://127.0.0.1\\:%s\nlicenceServer=http\\://127.0.0.1\\:%s\n' \
  "$([ "$role" = staff ] && echo false || echo true)" "$ollama" "$licence" >> "$data/config.properties"

# The stand-ins; a port already taken means another copy started them.
java -cp "$cp" app.dorvavio.stubs.OllamaStubKt "$ollama" "$DORVAVIO_STUB_STATE/models" & stubs=$!
java -cp "$cp" app.dorvavio.stubs.LicenceStubKt "$licence" & stubs="$stubs $!"
trap 'kill $stubs 2>/dev/null' EXIT
java -Dskiko.renderApi=SOFTWARE -Ddorvavio.commit="$(git rev-parse --short HEAD 2>/dev/null)" -cp "$cp" app.dorvavio.homeapp.MainKt
