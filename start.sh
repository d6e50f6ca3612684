#!/usr/bin/env bash
# Starts the app: the club server stand-in, then the launcher activity under Robolectric; prints the screen's texts.
#   bash start.sh                    the launcher screen, nobody signed in
#   bash start.sh EMAIL PASSWORD     that member signs in on the sign-in page; the app goes on to the main screen
# Where Robolectric can draw (x86_64), it also writes target/screen.png.
cd "$(dirname "$0")"
mode=LEGACY
case "$(uname -m)" in x86_64|amd64) mode=NATIVE ;; esac
exec mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Drobolectric.graphicsMode=$mode \
  -Dstart.member="${1:-}" -Dstart.password="${2:-}"
