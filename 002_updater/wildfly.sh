#!/usr/bin/env bash
# Runs the web admin WAR in WildFly 26.1.3.Final on loopback.
#   002_updater/wildfly.sh start   fetches WildFly from Maven Central (org.wildfly:wildfly-dist:tar.gz)
#                                  unless already unpacked, unpacks it in 002_updater/target, deploys
#                                  target/updater-web.war and starts it (-b and -bmanagement 127.0.0.1),
#                                  returning once the WAR is deployed.
#   002_updater/wildfly.sh stop    shuts that WildFly down.
# Build the WAR first (mvn -B package, at the root or with -f 002_updater/pom.xml).
# Ports: HTTP WILDFLY_HTTP_PORT (8080), management WILDFLY_MANAGEMENT_PORT (9990). The WAR itself
# listens on 5556 (FTP repository, web.xml) and 7801 (messaging, MessagingConstants.properties).
set -euo pipefail

HERE=$(cd "$(dirname "$0")" && pwd)
WF_VERSION=26.1.3.Final
TARGET="$HERE/target"
WF_HOME="$TARGET/wildfly-$WF_VERSION"
WAR="$TARGET/updater-web.war"
HTTP_PORT=${WILDFLY_HTTP_PORT:-8080}
MGMT_PORT=${WILDFLY_MANAGEMENT_PORT:-9990}
PID_FILE="$WF_HOME/standalone/wildfly.pid"
DEPLOYMENTS="$WF_HOME/standalone/deployments"

start() {
  [ -f "$WAR" ] || { echo "No $WAR: build it first (mvn -B package)" >&2; exit 1; }
  if [ ! -d "$WF_HOME" ]; then
    # Run outside any project (an empty folder), so only this goal runs.
    local work; work=$(mktemp -d)
    (cd "$work" && mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.6.1:unpack \
      -Dartifact=org.wildfly:wildfly-dist:$WF_VERSION:tar.gz -DoutputDirectory="$TARGET")
    rm -rf "$work"
  fi
  if [ -f "$PID_FILE" ] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null; then
    echo "WildFly already running (pid $(cat "$PID_FILE"))" >&2; exit 1
  fi
  rm -f "$DEPLOYMENTS"/updater-web.war*
  cp "$WAR" "$DEPLOYMENTS/"
  mkdir -p "$WF_HOME/standalone/log"
  # The working directory is the WildFly folder: the FTP user file and the message queues go there.
  # LAUNCH_JBOSS_IN_BACKGROUND makes standalone.sh pass a TERM on to the server.
  (cd "$WF_HOME" && LAUNCH_JBOSS_IN_BACKGROUND=1 exec nohup bash bin/standalone.sh -b 127.0.0.1 -bmanagement 127.0.0.1 \
      -Djboss.http.port="$HTTP_PORT" -Djboss.management.http.port="$MGMT_PORT" \
      > standalone/log/console.log 2>&1 < /dev/null) &
  echo $! > "$PID_FILE"
  for _ in $(seq 1 180); do
    if [ -f "$DEPLOYMENTS/updater-web.war.deployed" ]; then
      echo "WildFly started: http://127.0.0.1:$HTTP_PORT/updater-web/rest"; return 0
    fi
    if [ -f "$DEPLOYMENTS/updater-web.war.failed" ] || ! kill -0 "$(cat "$PID_FILE")" 2>/dev/null; then
      break
    fi
    sleep 1
  done
  echo "Deployment failed; see $WF_HOME/standalone/log/server.log" >&2
  cat "$DEPLOYMENTS/updater-web.war.failed" >&2 2>/dev/null || true
  stop
  exit 1
}

stop() {
  [ -f "$PID_FILE" ] || { echo "WildFly not started by this script" >&2; return 0; }
  local pid; pid=$(cat "$PID_FILE")
  bash "$WF_HOME/bin/jboss-cli.sh" --connect --controller="127.0.0.1:$MGMT_PORT" --command=:shutdown \
    > /dev/null 2>&1 || true
  for _ in $(seq 1 60); do
    kill -0 "$pid" 2>/dev/null || break
    sleep 1
  done
  kill "$pid" 2>/dev/null && sleep 5 || true
  rm -f "$PID_FILE"
  echo "WildFly stopped"
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
