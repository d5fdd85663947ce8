#!/usr/bin/env python3
"""Makes the Android libraries and resources usable by Maven; run by pom.xml in phase initialize.

Maven puts no AAR on a class path, so for each AAR in TARGET/aar this unpacks its classes.jar into
TARGET/classes and compiles its R class, which the jar lacks, from its R.txt. Each id gets a value of
its own across all libraries, since view tags are keyed by them. Then aapt builds the app's own
resource table, TARGET/svxpocptt.ap_, which Robolectric reads (see test_config.properties).
"""
import glob, io, os, re, subprocess, sys, zipfile

target = sys.argv[1]
classes, sources = os.path.join(target, "classes"), os.path.join(target, "aar-r")
os.makedirs(classes, exist_ok=True)
r_files = []
for number, aar in enumerate(sorted(glob.glob(os.path.join(target, "aar", "*.aar")))):
    with zipfile.ZipFile(aar) as archive:
        names = archive.namelist()
        with zipfile.ZipFile(io.BytesIO(archive.read("classes.jar"))) as jar:
            jar.extractall(classes)
        manifest = archive.read("AndroidManifest.xml").decode()
        r_txt = archive.read("R.txt").decode() if "R.txt" in names else ""
    package = re.search(r'package="([^"]+)"', manifest).group(1)
    kinds, attrs = {}, {}
    for line_number, line in enumerate(r_txt.splitlines()):
        java_type, kind, name, value = line.split(" ", 3)
        if java_type == "int" and kind != "styleable":
            new_value = 0x7E000000 + number * 0x10000 + line_number
            if kind == "attr":
                attrs[int(value, 16)] = new_value
            value = hex(new_value)
        elif java_type == "int[]":
            old = [int(v, 16) for v in re.findall(r"0x[0-9a-fA-F]+", value)]
            value = "{ " + ", ".join(hex(attrs.get(v, v)) for v in old) + " }"
        kinds.setdefault(kind, []).append(f"        public static {java_type} {name} = {value};")
    if not kinds:
        continue
    body = "".join(f"    public static final class {kind} {{\n" + "\n".join(fields) + "\n    }\n"
                   for kind, fields in kinds.items())
    path = os.path.join(sources, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as out:
        out.write(f"package {package};\n\npublic final class R {{\n{body}}}\n")
    r_files.append(path)
subprocess.run(["javac", "-nowarn", "-d", classes, *r_files], check=True)
subprocess.run(["aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", os.path.join(target, "svxpocptt.ap_")], check=True)
