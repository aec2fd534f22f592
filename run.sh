#!/usr/bin/env bash
# Starts the program from the parts that `mvn install` built; arguments go to Main
# (e.g. `./run.sh myrepo new`). Exit code 23 (Main.EXIT_RESTART) starts it again.
# A relative repository file is meant from the caller's folder; Main runs in this script's folder.
case $1 in /*|*:*) ;; *jcmr) set -- "$PWD/$1" "${@:2}" ;; esac
cd "$(dirname "$0")" || exit 1
while true; do
	mp=$(ls -d */target/classes | tr '\n' ':')$(for f in */target/classpath.txt; do cat "$f"; echo; done | tr ':' '\n' | grep -v -e '/target/' -e '/de/evbenia/' | grep . | sort -u | tr '\n' ':')
	java --module-path "$mp" --add-modules ALL-MODULE-PATH -m de.evbenia.runtime/de.evbenia.runtime.Main "$@"
	rc=$?
	[ $rc -eq 23 ] || exit $rc
done
