#!/usr/bin/env python3
"""The Android part of the Maven build (phase generate-sources).

Unpacks the AAR libraries that maven-dependency-plugin copied into target/aar-files: their classes
go into target/classes, their resources are rewritten so that Debian's aapt 1 reads them (AAR
resources are written for aapt 2). Then one aapt call makes R for the app and for every package
that the code reads an R from, and target/resources.ap_, which Robolectric loads through
com/android/tools/test_config.properties.

Usage: android_resources.py <project dir> <framework-res.apk>
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

APP_PACKAGE = "com.welrovio.touchmacro.pro"
# packages whose code reads R under their own name (shared/DESIGN.md)
OWN_R_PACKAGES = ["com.welrovio.touchmacro", "app.touch.macro", "app.touch.macro.pro",
                  "macro.playback", "app.dialog", "com.welrovio.alarm"]


def unpack(aar_files, aar_dir, classes_dir):
    for name in sorted(os.listdir(aar_files)):
        if not name.endswith(".aar"):
            continue
        dest = os.path.join(aar_dir, name[:-4])
        if os.path.isdir(dest):
            continue
        with zipfile.ZipFile(os.path.join(aar_files, name)) as aar:
            aar.extractall(dest)
        jars = [os.path.join(dest, "classes.jar")]
        libs = os.path.join(dest, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
        for jar in jars:
            if not os.path.isfile(jar):
                continue
            with zipfile.ZipFile(jar) as classes:
                for entry in classes.namelist():
                    if entry.startswith("META-INF/") or entry.endswith("/"):
                        continue
                    classes.extract(entry, classes_dir)


API_QUALIFIER = re.compile(r"-v(\d+)$")


def fix_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)

    def fix_styleable(match):
        body = match.group(2)
        seen = set()
        out = []
        for line in body.split("\n"):
            attr = re.search(r'<attr\b[^>]*?\bname="([^"]+)"', line)
            if attr:
                if attr.group(1) in seen and "/>" in line:
                    continue
                seen.add(attr.group(1))
                if attr.group(1).startswith("android:"):
                    line = re.sub(r'\s+format="[^"]*"', "", line)
            out.append(line)
        return match.group(1) + "\n".join(out) + match.group(3)

    return re.sub(r'(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)', fix_styleable, text,
                  flags=re.S)


def copy_res(src, dest):
    for sub in sorted(os.listdir(src)):
        api = API_QUALIFIER.search(sub)
        if api and int(api.group(1)) > 29:
            continue
        os.makedirs(os.path.join(dest, sub), exist_ok=True)
        for f in os.listdir(os.path.join(src, sub)):
            path = os.path.join(src, sub, f)
            target = os.path.join(dest, sub, f)
            if sub.startswith("values") and f.endswith(".xml"):
                with open(path, encoding="utf-8") as fh:
                    text = fix_values(fh.read())
                with open(target, "w", encoding="utf-8") as fh:
                    fh.write(text)
            else:
                shutil.copyfile(path, target)


def referenced_ids(res_dirs):
    """Ids that some file names as @id/x: aapt 1 wants them declared before a layout reads them."""
    used = set()
    for res in res_dirs:
        for root, _, files in os.walk(res):
            for f in files:
                if not f.endswith(".xml"):
                    continue
                with open(os.path.join(root, f), encoding="utf-8", errors="replace") as fh:
                    text = fh.read()
                used.update(re.findall(r'"@id/([A-Za-z0-9_]+)"', text))
    return sorted(used)


def main():
    project, framework = sys.argv[1], sys.argv[2]
    target = os.path.join(project, "target")
    aar_files = os.path.join(target, "aar-files")
    aar_dir = os.path.join(target, "aar")
    classes_dir = os.path.join(target, "classes")
    os.makedirs(aar_dir, exist_ok=True)
    os.makedirs(classes_dir, exist_ok=True)
    if os.path.isdir(aar_files):
        unpack(aar_files, aar_dir, classes_dir)

    lib_res_root = os.path.join(target, "aar-res")
    shutil.rmtree(lib_res_root, ignore_errors=True)
    lib_res, packages = [], []
    for name in sorted(os.listdir(aar_dir)):
        manifest = os.path.join(aar_dir, name, "AndroidManifest.xml")
        if os.path.isfile(manifest):
            with open(manifest, encoding="utf-8") as fh:
                pkg = re.search(r'package="([^"]+)"', fh.read())
            if pkg and pkg.group(1) not in packages:
                packages.append(pkg.group(1))
        res = os.path.join(aar_dir, name, "res")
        if os.path.isdir(res) and os.listdir(res):
            dest = os.path.join(lib_res_root, name)
            copy_res(res, dest)
            lib_res.append(dest)

    app_res = os.path.join(project, "src", "main", "res")
    missing = referenced_ids(lib_res)
    if missing:
        extra = os.path.join(lib_res_root, "zz-ids", "values")
        os.makedirs(extra)
        with open(os.path.join(extra, "ids.xml"), "w", encoding="utf-8") as fh:
            fh.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
            for i in missing:
                fh.write('    <item type="id" name="%s"/>\n' % i)
            fh.write("</resources>\n")
        lib_res.append(os.path.dirname(extra))

    r_dir = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    manifest = os.path.join(project, "src", "main", "AndroidManifest.xml")
    apk = os.path.join(target, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-S", app_res]
    for res in lib_res:
        cmd += ["-S", res]
    assets = os.path.join(project, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    extra_packages = [p for p in packages + OWN_R_PACKAGES if p != APP_PACKAGE]
    cmd += ["-I", framework, "-J", r_dir, "-F", apk, "--extra-packages", ":".join(extra_packages)]
    subprocess.run(cmd, check=True)

    config_dir = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, "test_config.properties"), "w", encoding="utf-8") as fh:
        fh.write("android_resource_apk=%s\n" % os.path.abspath(apk))
        fh.write("android_merged_manifest=%s\n" % os.path.abspath(manifest))
        fh.write("android_custom_package=%s\n" % APP_PACKAGE)
        if os.path.isdir(assets):
            fh.write("android_merged_assets=%s\n" % os.path.abspath(assets))


if __name__ == "__main__":
    main()
