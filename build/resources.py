#!/usr/bin/env python3
"""Links the app's resources with Debian's aapt, carrying the ids of the given R.java.

Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin has listed the
AARs in target/aars-main.txt and target/aars-test.txt. It
  1. unpacks every AAR: its classes.jar and libs/*.jar into target/classes (test-only AARs into
     target/test-classes), its res/ into target/aars/<name>/res with the rewrites aapt v1 needs;
  2. pins the ids of src/main/java/com/jallatec/smartaiedu/R.java in a generated public.xml;
     aapt v1 insists that type 0x7f01 is attr, while R.java has anim there, so anim is pinned at
     0x7f03 and attr at 0x7f01 and the two type ids are swapped back in the linked output;
  3. links target/resources.ap_ and the library R classes (target/generated-sources/r);
  4. fails when a linked id differs from R.java;
  5. writes Robolectric's test_config.properties. The manifest linked into resources.ap_, which
     only Robolectric runs, is the app's own plus the host-side entries of stubs/host-manifest.xml.
"""
import os
import re
import shutil
import struct
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
RES = os.path.join(ROOT, "src", "main", "res")
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
R_JAVA = os.path.join(ROOT, "src", "main", "java", "com", "jallatec", "smartaiedu", "R.java")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.jallatec.smartaiedu"
ANIM, ATTR = 0x01, 0x03  # type ids in R.java; aapt gets them the other way round


def swap_type(type_id):
    return {ANIM: ATTR, ATTR: ANIM}.get(type_id, type_id)


def swap_id(res_id):
    if res_id >> 24 == 0x7F:
        return (res_id & 0xFF00FFFF) | (swap_type((res_id >> 16) & 0xFF) << 16)
    return res_id


# ---------------------------------------------------------------- AARs

def unpack_aars():
    def listed(name):
        path = os.path.join(TARGET, name)
        with open(path) as f:
            return [p for p in f.read().strip().split(os.pathsep) if p]

    main = listed("aars-main.txt")
    libraries = []
    for aar in listed("aars-test.txt"):
        name = os.path.basename(aar)[:-len(".aar")]
        out = os.path.join(TARGET, "aars", name)
        classes = os.path.join(TARGET, "classes" if aar in main else "test-classes")
        stamp = os.path.join(out, ".unpacked")
        if not os.path.exists(stamp) or not os.path.isdir(classes):
            shutil.rmtree(out, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            libs = os.path.join(out, "libs")
            jars = [os.path.join(out, "classes.jar")] + (
                [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
                if os.path.isdir(libs) else [])
            for jar in jars:
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/")])
            fix_library_res(os.path.join(out, "res"))
            open(stamp, "w").close()
        if aar in main and os.path.isdir(os.path.join(out, "res")):
            with open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8") as f:
                package = re.search(r'package="([^"]+)"', f.read()).group(1)
            r_txt = os.path.join(out, "R.txt")
            if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
                libraries.append((package, os.path.join(out, "res")))
    return libraries


def fix_library_res(res):
    """The three rewrites aapt v1 needs in library resources."""
    if not os.path.isdir(res):
        return
    for folder in os.listdir(res):
        for file in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, file)
            if not file.endswith(".xml"):
                continue
            with open(path, encoding="utf-8") as f:
                text = f.read()
            fixed = text
            if folder.startswith("values"):
                fixed = re.sub(r"<id name=", '<item type="id" name=', fixed)
                fixed = re.sub(r'<attr\s+(?=[^>]*name="android:)([^>]*?)\s*format="[^"]*"',
                               r"<attr \1", fixed)
            elif folder.startswith("layout"):
                fixed = fixed.replace('"@id/', '"@+id/')
            if fixed != text:
                with open(path, "w", encoding="utf-8") as f:
                    f.write(fixed)


# ---------------------------------------------------------------- ids

def read_r_java(path):
    """{(type, name): id} of an R.java; style names come back with dots."""
    ids = {}
    kind = None
    with open(path, encoding="utf-8") as f:
        for line in f:
            m = re.search(r"class (\w+) \{", line)
            if m:
                kind = m.group(1)
                continue
            m = re.search(r"int (\w+) = (0x[0-9a-fA-F]+|\d+);", line)
            if m and kind not in (None, "styleable"):
                name = m.group(1).replace("_", ".") if kind == "style" else m.group(1)
                ids[(kind, name)] = int(m.group(2), 0)
    return ids


def defined_resources():
    """(type, name) of every resource written in src/main/res."""
    found = set()
    for folder in os.listdir(RES):
        kind = folder.split("-")[0]
        for file in os.listdir(os.path.join(RES, folder)):
            path = os.path.join(RES, folder, file)
            if kind != "values":
                found.add((kind, file.split(".")[0]))
                continue
            with open(path, encoding="utf-8") as f:
                text = f.read()
            for tag, name in re.findall(r"<(\w+)\s[^>]*?name=\"([^\"]+)\"", text):
                if tag == "item":
                    m = re.search(r'<item\s[^>]*type="(\w+)"[^>]*name="%s"|<item\s[^>]*name="%s"[^>]*type="(\w+)"'
                                  % (re.escape(name), re.escape(name)), text)
                    if m:
                        found.add((m.group(1) or m.group(2), name))
                elif tag in ("declare-styleable", "enum", "flag", "public"):
                    continue
                elif tag == "string-array" or tag == "integer-array":
                    found.add(("array", name))
                elif not name.startswith("android:"):
                    found.add((tag, name))
    return found


def write_pinned_res(given):
    values = os.path.join(TARGET, "res-pinned", "values")
    shutil.rmtree(os.path.dirname(values), ignore_errors=True)
    os.makedirs(values)
    defined = defined_resources()
    public = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
    ids = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
    for (kind, name), res_id in sorted(given.items(), key=lambda item: item[1]):
        if kind == "id":
            ids.append('    <item type="id" name="%s"/>' % name)
        elif (kind, name) not in defined:
            continue
        public.append('    <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, swap_id(res_id)))
    for lines, file in ((public, "public.xml"), (ids, "ids.xml")):
        with open(os.path.join(values, file), "w", encoding="utf-8") as f:
            f.write("\n".join(lines + ["</resources>", ""]))
    return os.path.dirname(values)


# ---------------------------------------------------------------- binary swap

def u16(data, offset):
    return struct.unpack_from("<H", data, offset)[0]


def u32(data, offset):
    return struct.unpack_from("<I", data, offset)[0]


def swap_word(data, offset):
    struct.pack_into("<I", data, offset, swap_id(u32(data, offset)))


def swap_value(data, offset):
    """A Res_value at offset: size, res0, dataType, data."""
    if data[offset + 3] in (0x01, 0x02, 0x07, 0x08):  # reference, attribute, dynamic ones
        swap_word(data, offset + 4)


def swap_arsc(data):
    data = bytearray(data)
    header = u16(data, 2)
    offset = header
    while offset < len(data):
        kind, size = u16(data, offset), u32(data, offset + 4)
        if kind == 0x0200:  # package
            swap_package(data, offset)
        offset += size
    return bytes(data)


def swap_package(data, start):
    header, size = u16(data, start + 2), u32(data, start + 4)
    type_strings = start + u32(data, start + 8 + 4 + 256)
    # Type name i belongs to type id i + 1: exchange the string offsets of anim and attr.
    pool_header = u16(data, type_strings + 2)
    a = type_strings + pool_header + 4 * (ANIM - 1)
    b = type_strings + pool_header + 4 * (ATTR - 1)
    data[a:a + 4], data[b:b + 4] = data[b:b + 4], data[a:a + 4]
    offset = start + header
    while offset < start + size:
        kind, chunk_header, chunk = u16(data, offset), u16(data, offset + 2), u32(data, offset + 4)
        if kind in (0x0201, 0x0202):  # type, type spec
            data[offset + 8] = swap_type(data[offset + 8])
        if kind == 0x0201:
            count, entries = u32(data, offset + 12), offset + u32(data, offset + 16)
            for i in range(count):
                entry_offset = u32(data, offset + chunk_header + 4 * i)
                if entry_offset == 0xFFFFFFFF:
                    continue
                entry = entries + entry_offset
                entry_size, flags = u16(data, entry), u16(data, entry + 2)
                if flags & 0x0001:  # complex: parent, count, then name + value pairs
                    swap_word(data, entry + 8)
                    maps = u32(data, entry + 12)
                    item = entry + entry_size
                    for _ in range(maps):
                        swap_word(data, item)
                        swap_value(data, item + 4)
                        item += 12
                else:
                    swap_value(data, entry + entry_size)
        offset += chunk
    return data


def swap_xml(data):
    data = bytearray(data)
    offset = u16(data, 2)
    while offset < len(data):
        kind, header, size = u16(data, offset), u16(data, offset + 2), u32(data, offset + 4)
        if kind == 0x0180:  # resource map
            for word in range(offset + header, offset + size, 4):
                swap_word(data, word)
        elif kind == 0x0102:  # start element
            ext = offset + header
            attr_start, attr_size, attr_count = u16(data, ext + 8), u16(data, ext + 10), u16(data, ext + 12)
            for i in range(attr_count):
                swap_value(data, ext + attr_start + i * attr_size + 12)
        elif kind == 0x0104:  # CDATA
            swap_value(data, offset + header + 4)
        offset += size
    return bytes(data)


def swap_apk(path):
    swapped = path + ".swapped"
    with zipfile.ZipFile(path) as src, zipfile.ZipFile(swapped, "w") as dst:
        for info in src.infolist():
            data = src.read(info.filename)
            if info.filename == "resources.arsc":
                data = swap_arsc(data)
            elif info.filename.endswith(".xml") and data[:2] == b"\x03\x00":
                data = swap_xml(data)
            dst.writestr(info, data)
    os.replace(swapped, path)


def swap_r_sources(folder):
    pattern = re.compile(r"0x7f0([13])([0-9a-f]{4})")
    for top, _, files in os.walk(folder):
        for file in files:
            path = os.path.join(top, file)
            with open(path, encoding="utf-8") as f:
                text = f.read()
            text = pattern.sub(lambda m: "0x7f0%s%s" % ("3" if m.group(1) == "1" else "1", m.group(2)), text)
            with open(path, "w", encoding="utf-8") as f:
                f.write(text)


# ---------------------------------------------------------------- main

def main():
    libraries = unpack_aars()
    given = read_r_java(R_JAVA)
    pinned = write_pinned_res(given)
    apk = os.path.join(TARGET, "resources.ap_")
    generated = os.path.join(TARGET, "r-gen")
    shutil.rmtree(generated, ignore_errors=True)
    os.makedirs(generated)
    # Robolectric reads the components from the linked manifest, so the host's entries go in there.
    manifest = write_robolectric_manifest()
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
               "-M", manifest, "-I", FRAMEWORK, "-F", apk, "-J", generated, "-S", pinned, "-S", RES]
    for _, res in libraries:
        command += ["-S", res]
    command += ["--extra-packages", ":".join(sorted({package for package, _ in libraries}))]
    result = subprocess.run(command, capture_output=True, text=True)
    if result.returncode != 0:
        sys.exit("aapt failed:\n" + result.stderr)
    swap_apk(apk)
    swap_r_sources(generated)

    app_r = os.path.join(generated, *APP_PACKAGE.split("."), "R.java")
    linked = read_r_java(app_r)
    wrong = ["%s/%s: R.java 0x%08x, linked 0x%08x" % (kind, name, res_id, linked[(kind, name)])
             for (kind, name), res_id in sorted(given.items())
             if (kind, name) in linked and linked[(kind, name)] != res_id]
    if wrong:
        sys.exit("linked ids differ from R.java:\n" + "\n".join(wrong))
    os.remove(app_r)
    sources = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(sources, ignore_errors=True)
    shutil.copytree(generated, sources)

    write_robolectric_config(manifest, apk)


def write_robolectric_manifest():
    with open(MANIFEST, encoding="utf-8") as f:
        manifest = f.read()
    host = os.path.join(ROOT, "stubs", "host-manifest.xml")
    if os.path.exists(host):
        with open(host, encoding="utf-8") as f:
            entries = re.search(r"<application>(.*)</application>", f.read(), re.S).group(1)
        manifest = manifest.replace("</application>", entries + "</application>")
    robolectric_manifest = os.path.join(TARGET, "host", "AndroidManifest.xml")  # aapt wants this name
    os.makedirs(os.path.dirname(robolectric_manifest), exist_ok=True)
    with open(robolectric_manifest, "w", encoding="utf-8") as f:
        f.write(manifest)
    return robolectric_manifest


def write_robolectric_config(robolectric_manifest, apk):
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (robolectric_manifest, apk, APP_PACKAGE))


if __name__ == "__main__":
    main()
