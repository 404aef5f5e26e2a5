#!/bin/sh
# Stand-in for the updater that the plug-in starts: it updates nothing, and only records
# in target/rpu.log that it ran, and in which folder.
echo "$(date) rpu.sh ran in $(pwd)" >> "$(dirname "$0")/../../target/rpu.log"
