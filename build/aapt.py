#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): the host's part of an Android build.

Unpacks each AAR that Maven copied to target/aars (classes.jar into target/classes, or into
target/test-classes for test-only AARs; res/ for aapt), links the app's resources with the
libraries' through Debian's aapt 1 into R classes (the app's and one per library package) and
a resource APK, and writes com/android/tools/test_config.properties so that Robolectric
loads the app's manifest, resources and assets.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
MAIN = os.path.join(ROOT, "src", "main")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ID_DECL = re.compile(r'<id\s+name="([^"]+)"\s*/>')


def unpack(aar, dest, classes):
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    libs = os.path.join(dest, "libs")
    jars = [os.path.join(dest, "classes.jar")]
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as j:
                for name in j.namelist():
                    if name.endswith(".class") and not name.startswith("META-INF/"):
                        j.extract(name, classes)
    values = os.path.join(dest, "res", "values")
    if os.path.isdir(values):
        for name in os.listdir(values):
            path = os.path.join(values, name)
            with open(path, encoding="utf-8") as f:
                text = f.read()
            fixed = ID_DECL.sub(r'<item type="id" name="\1"/>', text)
            if fixed != text:
                with open(path, "w", encoding="utf-8") as f:
                    f.write(fixed)
    manifest = open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8").read()
    return re.search(r'package="([^"]+)"', manifest).group(1)


def stamp():
    parts = sorted(os.listdir(os.path.join(TARGET, "aars", "all")))
    for base in ("res", "assets", "AndroidManifest.xml"):
        for d, _, files in os.walk(os.path.join(MAIN, base)):
            parts += ["%s %d" % (os.path.join(d, f), os.stat(os.path.join(d, f)).st_mtime_ns) for f in sorted(files)]
        if base.endswith(".xml"):
            parts.append(str(os.stat(os.path.join(MAIN, base)).st_mtime_ns))
    return "\n".join(parts)


def main():
    done = os.path.join(TARGET, "aapt.stamp")
    current = stamp()
    if os.path.exists(done) and open(done).read() == current:
        return 0
    out = os.path.join(TARGET, "aars", "unpacked")
    shutil.rmtree(out, ignore_errors=True)
    main_aars = set(os.listdir(os.path.join(TARGET, "aars", "main")))
    packages, res_dirs = [], []
    for name in sorted(os.listdir(os.path.join(TARGET, "aars", "all"))):
        test_only = name not in main_aars
        classes = os.path.join(TARGET, "test-classes" if test_only else "classes")
        dest = os.path.join(out, name[:-4])
        package = unpack(os.path.join(TARGET, "aars", "all", name), dest, classes)
        if test_only:
            continue
        packages.append(package)
        if os.path.isdir(os.path.join(dest, "res")):
            res_dirs.append(os.path.join(dest, "res"))
    gen = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(TARGET, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-J", gen,
           "-M", os.path.join(MAIN, "AndroidManifest.xml"), "-I", FRAMEWORK, "-F", apk,
           "-S", os.path.join(MAIN, "res")]
    for res in res_dirs:
        cmd += ["-S", res]
    if os.path.isdir(os.path.join(MAIN, "assets")):
        cmd += ["-A", os.path.join(MAIN, "assets")]
    cmd += ["--extra-packages", ":".join(sorted(set(packages)))]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stderr)
        return result.returncode
    config = os.path.join(TARGET, "classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.join(MAIN, "AndroidManifest.xml"))
        f.write("android_merged_resources=%s\n" % os.path.join(MAIN, "res"))
        f.write("android_merged_assets=%s\n" % os.path.join(MAIN, "assets"))
        f.write("android_resource_apk=%s\n" % apk)
        f.write("android_custom_package=com.melrotia.cellinfolite\n")
    with open(done, "w") as f:
        f.write(current)
    return 0


if __name__ == "__main__":
    sys.exit(main())
