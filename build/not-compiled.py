#!/usr/bin/env python3
"""Finds the files that don't compile yet and writes them into pom.xml's not-compiled list.

Compiles every source (src/main/java, stubs/java, generated R) with javac, drops each file that
javac reports an error in, and repeats until what is left compiles. Needs target/cp.txt
(mvn dependency:build-classpath -Dmdep.outputFile=target/cp.txt) and a generate-sources run.
Usage: build/not-compiled.py [--errors FILE]   (FILE gets javac's output for every source)
       build/not-compiled.py --check FILE      (only that: javac's output for every source, pom untouched)
"""
import os, re, subprocess, sys, tempfile

ROOTS = ["src/main/java", "stubs/java", "target/generated-sources/r"]


def sources():
    out = []
    for root in ROOTS:
        for d, _, files in os.walk(root):
            out += [os.path.join(d, f) for f in files if f.endswith(".java")]
    return sorted(out)


def javac(files):
    cp = open("target/cp.txt").read().strip() + ":target/aar-classes"
    with tempfile.TemporaryDirectory() as out, tempfile.NamedTemporaryFile("w", suffix=".txt") as args:
        args.write("\n".join(files))
        args.flush()
        r = subprocess.run(["javac", "-nowarn", "-encoding", "UTF-8", "--release", "17", "-proc:none",
                            "-Xmaxerrs", "100000", "-cp", cp, "-d", out, "@" + args.name],
                           capture_output=True, text=True)
    return r.returncode, r.stderr


def main():
    files = sources()
    rc, err = javac(files)
    for flag in ("--errors", "--check"):
        if flag in sys.argv:
            open(sys.argv[sys.argv.index(flag) + 1], "w").write(err)
    if "--check" in sys.argv:
        return
    left_out = set()
    while rc != 0:
        bad = {m for m in re.findall(r"^(\S+\.java):\d+: error", err, re.M)}
        if not bad:
            sys.exit("javac failed without a file to blame:\n" + err[-3000:])
        left_out |= bad
        rc, err = javac([f for f in files if f not in left_out])
    main_files = sorted(f[len("src/main/java/"):] if f.startswith("src/main/java/") else f[len("stubs/java/"):]
                        for f in left_out if not f.startswith("target/"))
    pom = open("pom.xml").read()
    begin, end = "<!-- NOT-COMPILED-BEGIN -->", "<!-- NOT-COMPILED-END -->"
    head, rest = pom.split(begin)
    _, tail = rest.split(end)
    indent = "\n            "
    body = "".join(f"{indent}<exclude>{f}</exclude>" for f in main_files)
    open("pom.xml", "w").write(head + begin + body + indent + end + tail)
    print(f"{len(main_files)} files left out of {len(files)}")


if __name__ == "__main__":
    main()
