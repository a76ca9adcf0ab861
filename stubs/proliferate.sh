#!/bin/sh
# Stand-in for the site's proliferate.sh, which pushes a file (-f FILE, optionally -r ROLE and
# -a ARG...) to the other machines of the site. This machine is the site's only device, so there
# is nowhere to push to: the request is appended to $HOME/proliferate.log and nothing else is done.
file=
while [ $# -gt 0 ]; do
	case "$1" in
		-f) file="$2"; shift 2 ;;
		-r|-a) shift 2 ;;
		*) echo "proliferate.sh: unknown option $1" >&2; exit 2 ;;
	esac
done
[ -n "$file" ] || { echo "usage: proliferate.sh -f FILE [-r ROLE [-a ARG]...]" >&2; exit 2; }
mkdir -p "${HOME:-.}" && echo "$(date '+%Y-%m-%d %H:%M:%S') $file" >> "${HOME:-.}/proliferate.log"
