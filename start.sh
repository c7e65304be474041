#!/usr/bin/env bash
# Builds the provider, unpacks Keycloak 18.0.2 under target/ once, and starts it with the provider
# against the stand-in gateway from stubs/. Ctrl-C stops both.
set -e
cd "$(dirname "$0")"
KC_PORT=${KC_PORT:-8080}
GATEWAY_PORT=${GATEWAY_PORT:-18088}
KC_HOME=target/keycloak-18.0.2

mvn -B -q package -DskipTests
if [ ! -d "$KC_HOME" ]; then
  mvn -B -q dependency:unpack -Dartifact=org.keycloak:keycloak-quarkus-dist:18.0.2:zip -DoutputDirectory=target
fi
cp target/snb-keycloak-ext-1.0.0.jar "$KC_HOME/providers/"
mkdir -p "$KC_HOME/data/import"
cp data/import/*.json "$KC_HOME/data/import/"

java stubs/AuthGateway.java "$GATEWAY_PORT" stubs/gateway-data.txt &
trap 'kill $!' EXIT

export KEYCLOAK_ADMIN=${KEYCLOAK_ADMIN:-admin}
export KEYCLOAK_ADMIN_PASSWORD=${KEYCLOAK_ADMIN_PASSWORD:-admin}
export eport_realm=snb-realm
export eport_realm_url=http://127.0.0.1:$GATEWAY_PORT/ePortNew_Gateway/AuthGateway.svc
"$KC_HOME/bin/kc.sh" start-dev --http-host=127.0.0.1 --http-port="$KC_PORT" --import-realm --features=token-exchange
