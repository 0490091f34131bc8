#!/usr/bin/env python3
"""Pins the ids of the app's resources to the values R.java gives them.

Usage: public_xml.py R.java RES_DIR. Writes RES_DIR/values/public.xml (and ids declared only by
layouts as @+id/ into RES_DIR/values/ids_from_layouts.xml, since aapt will not make such an id
public). Fails when the resources hold a name R.java lacks.
"""
import os
import re
import sys

r_java, res = sys.argv[1], sys.argv[2]
ids = {}
rtype = None
for line in open(r_java, encoding="utf-8"):
    m = re.search(r"static final class (\w+)", line)
    if m:
        rtype = m.group(1)
    m = re.search(r"static final int (\w+) = (0x[0-9a-fA-F]+);", line)
    if m:
        ids[(rtype, m.group(1))] = m.group(2)

shipped, layout_ids, value_ids = set(), set(), set()
VALUE_TAG = re.compile(r'<(string|color|dimen|style|item|string-array|integer-array|array|bool|integer|declare-styleable)\b[^>]*?\bname="([^"]+)"([^>]*)>')
for folder in sorted(os.listdir(res)):
    rtype = folder.split("-")[0]
    for f in sorted(os.listdir(os.path.join(res, folder))):
        path = os.path.join(res, folder, f)
        text = open(path, encoding="utf-8", errors="replace").read() if f.endswith(".xml") else ""
        if rtype == "values":
            for tag, name, rest in VALUE_TAG.findall(text):
                if tag == "item":
                    t = re.search(r'type="(\w+)"', rest)
                    tag = t.group(1) if t else None
                    if tag == "id":
                        value_ids.add(name)
                tag = {"string-array": "array", "integer-array": "array"}.get(tag, tag)
                if tag and tag != "declare-styleable":
                    shipped.add((tag, name.replace(".", "_")))
        else:
            shipped.add((rtype, f.split(".")[0]))
        layout_ids.update(re.findall(r'@\+id/(\w+)', text))
shipped.update(("id", name) for name in layout_ids | value_ids)

missing = sorted(s for s in shipped if s not in ids)
if missing:
    sys.exit("resources not in R.java: " + ", ".join("%s/%s" % s for s in missing))
with open(os.path.join(res, "values", "public.xml"), "w", encoding="utf-8") as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for t, n in sorted(shipped):
        out.write('    <public type="%s" name="%s" id="%s" />\n' % (t, n, ids[(t, n)]))
    out.write("</resources>\n")
with open(os.path.join(res, "values", "ids_from_layouts.xml"), "w", encoding="utf-8") as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for n in sorted(layout_ids - value_ids):
        out.write('    <item type="id" name="%s" />\n' % n)
    out.write("</resources>\n")
