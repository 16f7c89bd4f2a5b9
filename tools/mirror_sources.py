#!/usr/bin/env python3
"""Mirrors src/main/java into BUILD_DIR/src-main, less the files listed in build/out-of-build.txt.

usage: mirror_sources.py PROJECT_DIR BUILD_DIR
kotlin-maven-plugin compiles whole folders and has no per-file excludes: the first commit's files that do
not compile yet stay out through that list (one path a line, relative to src/main/java; '#' starts a note).
"""
import os, shutil, sys

base, build = os.path.abspath(sys.argv[1]), os.path.abspath(sys.argv[2])
src, dest = os.path.join(base, 'src', 'main', 'java'), os.path.join(build, 'src-main')
listed = os.path.join(base, 'build', 'out-of-build.txt')
out = set()
if os.path.exists(listed):
    for line in open(listed, encoding='utf-8'):
        line = line.split('#', 1)[0].strip()
        if line:
            out.add(line)
shutil.rmtree(dest, ignore_errors=True)
kept = 0
for root, _, files in os.walk(src):
    for f in files:
        rel = os.path.relpath(os.path.join(root, f), src)
        if rel in out:
            continue
        os.makedirs(os.path.join(dest, os.path.dirname(rel)), exist_ok=True)
        shutil.copy2(os.path.join(root, f), os.path.join(dest, rel))
        kept += 1
print(f'[mirror_sources] {kept} files into {dest}, {len(out)} left out (build/out-of-build.txt)', flush=True)
