#!/usr/bin/env python3
"""Run by Maven at generate-sources.

1. Copies src/main/java into target/main-src, less the files that build-exclude.txt names
   (all of them when the last argument is "true").
2. Unpacks each AAR that Maven copied to target/aar (and target/test-aar): its classes.jar and
   libs/*.jar go into target/classes (target/test-classes), its res/ is fixed for Debian's aapt v1.
3. Runs aapt once: R classes for the project and every library, and target/resources.ap_.
4. Writes com/android/tools/test_config.properties for Robolectric.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

root, target, exclude_file, compile_all = sys.argv[1], sys.argv[2], sys.argv[3], sys.argv[4] == "true"
java_src = os.path.join(root, "src/main/java")

# 1. sources
excluded = set()
if not compile_all and os.path.exists(exclude_file):
    for line in open(exclude_file, encoding="utf-8"):
        line = line.split("#", 1)[0].strip()
        if line:
            excluded.add(line)
out_src = os.path.join(target, "main-src")
shutil.rmtree(out_src, ignore_errors=True)
count = 0
for dirpath, _, files in os.walk(java_src):
    for name in files:
        rel = os.path.relpath(os.path.join(dirpath, name), java_src)
        if rel in excluded:
            continue
        dest = os.path.join(out_src, rel)
        os.makedirs(os.path.dirname(dest), exist_ok=True)
        shutil.copy2(os.path.join(dirpath, name), dest)
        count += 1
print(f"android_build: {count} source files copied, {len(excluded)} excluded")


def fix_res(src, dest):
    """aapt v1 rejects some aapt2-only forms: rewrite them on a copy."""
    shutil.rmtree(dest, ignore_errors=True)
    shutil.copytree(src, dest)
    for path in glob.glob(os.path.join(dest, "**", "*.xml"), recursive=True):
        text = open(path, encoding="utf-8").read()
        new = text
        if os.path.basename(os.path.dirname(path)).startswith("values"):
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', new)
        new = new.replace('"@id/', '"@+id/')
        if new != text:
            open(path, "w", encoding="utf-8").write(new)


# 2. AARs
def unpack(aar_dir, classes_dir):
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(aar_dir, "*.aar"))):
        name = os.path.basename(aar)[:-4]
        dest = os.path.join(target, "aar-x", name)
        shutil.rmtree(dest, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(dest)
        jars = [os.path.join(dest, "classes.jar")] + glob.glob(os.path.join(dest, "libs", "*.jar"))
        for jar in jars:
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    for member in z.namelist():
                        if not member.endswith("/") and not member.startswith("META-INF/versions/"):
                            z.extract(member, classes_dir)
        manifest = open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8").read()
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
        res = os.path.join(dest, "res")
        if os.path.isdir(res) and os.listdir(res):
            fixed = os.path.join(target, "aar-res", name)
            fix_res(res, fixed)
            res_dirs.append(fixed)
    return res_dirs, packages

classes = os.path.join(target, "classes")
test_classes = os.path.join(target, "test-classes")
os.makedirs(classes, exist_ok=True)
os.makedirs(test_classes, exist_ok=True)
res_dirs, packages = unpack(os.path.join(target, "aar"), classes)
unpack(os.path.join(target, "test-aar"), test_classes)

# 3. aapt
r_dir = os.path.join(target, "generated-sources", "r")
shutil.rmtree(r_dir, ignore_errors=True)
os.makedirs(r_dir)
manifest = os.path.join(root, "src/main/AndroidManifest.xml")
apk = os.path.join(target, "resources.ap_")
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
       "--extra-packages", ":".join(p for p in packages if p != "com.zenmevan.nudgecorev2"),
       "-M", manifest, "-S", os.path.join(root, "src/main/res")]
for d in res_dirs:
    cmd += ["-S", d]
cmd += ["-I", "/usr/share/android-framework-res/framework-res.apk", "-J", r_dir, "-F", apk]
subprocess.run(cmd, check=True)

# 4. Robolectric's view of the resources
cfg_dir = os.path.join(test_classes, "com", "android", "tools")
os.makedirs(cfg_dir, exist_ok=True)
with open(os.path.join(cfg_dir, "test_config.properties"), "w", encoding="utf-8") as f:
    f.write(f"android_resource_apk={os.path.abspath(apk)}\n")
    f.write(f"android_merged_manifest={os.path.abspath(manifest)}\n")
    f.write("android_custom_package=com.zenmevan.nudgecorev2\n")
