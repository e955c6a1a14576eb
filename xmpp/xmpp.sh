#!/bin/bash
# The chat's XMPP server (prosody):  bash xmpp/xmpp.sh start | stop | status | register USER PASSWORD | fg
# Data, pid and log live under target/prosody of the project root; config: prosody.cfg.lua beside this script.
set -eu
cd "$(dirname "$0")/.."                   # the project root: the config's data_path is relative to it
CFG=$PWD/xmpp/prosody.cfg.lua HOST=localhost PORT=15222 DATA=target/prosody
PIDF=$DATA/prosody.pid

port_open() { (: </dev/tcp/127.0.0.1/$PORT) 2>/dev/null; }
our_pid() {   # the pid file's pid if it is ours, else (pid file gone, e.g. mvn clean) found by its command line
  local p
  for p in $(cat "$PIDF" 2>/dev/null) $(ls /proc | grep -x '[0-9]*'); do
    if { tr '\0' ' ' </proc/$p/cmdline; } 2>/dev/null | grep -qF "prosody --config $CFG -F"; then echo $p; return 0; fi
  done
  return 1
}

case "${1:-}" in
start)
  if p=$(our_pid); then echo "prosody already running (pid $p)"; exit 0; fi
  if port_open; then echo "port $PORT is taken by another process" >&2; exit 1; fi
  mkdir -p "$DATA"; rm -f "$PIDF"
  nohup prosody --config "$CFG" -F >>"$DATA/prosody.log" 2>&1 </dev/null &
  for i in $(seq 100); do                 # 10 s at most
    if port_open; then echo "prosody up (pid $!) on 127.0.0.1:$PORT"; exit 0; fi
    kill -0 $! 2>/dev/null || break
    sleep 0.1
  done
  kill $! 2>/dev/null || true             # prosody 0.12 may hang instead of exiting on a start-up error
  echo "prosody did not come up; tail of $DATA/prosody.log:" >&2; tail -20 "$DATA/prosody.log" >&2; exit 1 ;;
stop)
  if p=$(our_pid); then
    kill -TERM "$p"
    for i in $(seq 50); do kill -0 "$p" 2>/dev/null || break; sleep 0.1; done
    kill -KILL "$p" 2>/dev/null || true
  fi
  rm -f "$PIDF"; echo "prosody stopped" ;;
status)
  if p=$(our_pid); then echo "running (pid $p)"; else echo "not running"; exit 3; fi ;;
register)                                 # idempotent: an existing account gets the password again
  mkdir -p "$DATA"; prosodyctl --config "$CFG" register "$2" "$HOST" "$3" ;;
fg)
  mkdir -p "$DATA"; exec prosody --config "$CFG" -F ;;
*) echo "usage: $0 start|stop|status|register USER PASSWORD|fg" >&2; exit 2 ;;
esac
