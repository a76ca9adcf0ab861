#!/bin/sh
# Prints the lines of the operation log (oper.log beside this script, as mellevex.util.Syslog writes
# them: "YYYY Mon DD HH:MM:SS machine program: type level action fields...") whose time lies
# between the -s and -e times ("YYYY-MM-DD HH:MM:SS", or "YYYY-MM-DD" for the whole day; taken in
# either order, a missing one leaves that side open), whose action is one of -a a,b and whose level
# is one of -l L1,L2. -f reads another log file. Lines are printed as they stand in the log.
usage() { echo "usage: $0 [-s time] [-e time] [-a actions] [-l levels] [-f logfile]" >&2; exit 2; }
LOG="$(dirname "$0")/oper.log"
S= E= A= L=
while getopts s:e:a:l:f: opt; do
	case $opt in
		s) S=$OPTARG ;;
		e) E=$OPTARG ;;
		a) A=$OPTARG ;;
		l) L=$OPTARG ;;
		f) LOG=$OPTARG ;;
		*) usage ;;
	esac
done
shift $((OPTIND - 1))
[ $# -eq 0 ] || usage
for t in "$S" "$E"; do
	echo "$t" | grep -Eq '^([0-9]{4}-[0-9]{2}-[0-9]{2}( [0-9]{2}:[0-9]{2}:[0-9]{2})?)?$' || { echo "$0: malformed time: $t" >&2; exit 2; }
done
[ -f "$LOG" ] || exit 0
exec awk -v s="$S" -v e="$E" -v acts="$A" -v lvls="$L" '
function lo(t) { gsub(/[-: ]/, "", t); return length(t) == 8 ? t "000000" : t }
function hi(t) { gsub(/[-: ]/, "", t); return length(t) == 8 ? t "235959" : t }
BEGIN {
	split("Jan Feb Mar Apr May Jun Jul Aug Sep Oct Nov Dec", m, " ")
	for (i = 1; i <= 12; i++) mon[m[i]] = sprintf("%02d", i)
	from = ""; to = ""
	if (s != "" && e != "") {
		from = lo(s) < lo(e) ? lo(s) : lo(e); to = hi(s) > hi(e) ? hi(s) : hi(e)
	} else if (s != "") from = lo(s)
	else if (e != "") to = hi(e)
	na = split(acts, a, ","); for (i = 1; i <= na; i++) act[a[i]] = 1
	nl = split(lvls, l, ","); for (i = 1; i <= nl; i++) lvl[l[i]] = 1
}
NF >= 9 && ($2 in mon) {
	t = $4; gsub(/:/, "", t)
	key = $1 mon[$2] sprintf("%02d", $3) t
	if (from != "" && key < from) next
	if (to != "" && key > to) next
	if (na > 0 && !($9 in act)) next
	if (nl > 0 && !($8 in lvl)) next
	print
}' "$LOG"
