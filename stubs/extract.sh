#!/bin/sh
# Stand-in for CASES_HOME/extract.sh, which extracts a study's processed object from the
# archive: extract.sh STUDY FILE. The stand-in copies the study's original object
# (REPOSITORY/data/STUDY/FILE) to its processed place (REPOSITORY/processed/STUDY/FILE).
# REPOSITORY is taken from the environment, else from the shipped settings (run from the project).
[ $# -eq 2 ] || { echo "usage: extract.sh STUDY FILE" >&2; exit 2; }
repo="${REPOSITORY:-$(sed -n 's/^REPOSITORY=//p' src/main/resources/mellevex.properties 2>/dev/null)}"
[ -f "$repo/data/$1/$2" ] || { echo "extract.sh: no object $1/$2" >&2; exit 1; }
mkdir -p "$repo/processed/$1" && cp "$repo/data/$1/$2" "$repo/processed/$1/$2"
