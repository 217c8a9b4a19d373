#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources from the readable sources beside
this script: strings.txt (the texts), scenes.txt (the tables of /db), levels.txt (the
maps). Fonts, art and sounds are blank placeholders described below.

    python3 data/make.py
"""
import os, re, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "src", "main", "resources")


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def u8(v):
    return struct.pack(">B", v & 0xFF)


def u16(v):
    return struct.pack(">H", v & 0xFFFF)


def s32(v):
    return struct.pack(">i", v)


def cell(v, width):
    return (v & ((1 << 8 * width) - 1)).to_bytes(width, "big")


def lines(name):
    for line in open(os.path.join(HERE, name), encoding="utf-8"):
        line = line.rstrip("\n")
        if name != "levels.txt":
            line = re.sub(r"\(.*", "", line).rstrip()
        if line.strip() and not line.startswith("//" if name == "levels.txt" else "#"):
            yield line


# /fnt: five system fonts {mode 0, style, RGB, letter spacing, y offset}.
# Style = face | style | size: 0x40 proportional, 1 bold, 0 medium / 8 small.
FONTS = [(0x41, 0xFFFFFF), (0x40, 0xFFFFFF), (0x41, 0xFFE080), (0x40, 0xFFFFFF), (0x48, 0xFFFFFF)]


def fonts():
    out = bytes(4) + u8(len(FONTS))
    for style, rgb in FONTS:
        record = bytes([0, style]) + rgb.to_bytes(3, "big") + bytes([0, 0])
        out += bytes(2) + u16(len(record)) + record
    return out


# Art: one plain colour per image. (width, height, RGB, cell width, cell height, outfits, anchor)
# A list of colours makes one image per colour: an outfit with more than one image draws its
# frame i as image i % K, so each unit type (the frame of outfit 44) gets its own colour.
UNITS = [0x40A0FF, 0xE03030, 0xA0A0A0, 0x808000, 0xFFD700, 0xFF80FF, 0x806040, 0xC08040, 0x40E040, 0x8080FF,
         0x004080, 0x408000, 0x800040, 0x008080, 0x804000, 0x400080, 0x606060, 0x80C0C0, 0xC0C0C0]
IMAGES = [
    (32, 32, 0x505050, 0, 0, [4], 20),
    (32, 32, 0x8B5A2B, 0, 0, [6, 7, 8, 9, 10, 11], 20),
    (8, 8, 0xFFD700, 0, 0, [17, 59] + list(range(62, 72)), 20),
    (8, 8, [0xFFD700, 0x705838], 0, 0, [60, 61], 20),
    (4, 4, 0x303030, 0, 0, [5, 72], 20),
    (16, 16, 0xFFFFFF, 0, 0, [16, 18, 12, 13, 14, 15, 19, 20, 26, 27, 28, 29, 30] + list(range(45, 56))
     + [58, 73, 74, 75, 76, 77], 3),
    (16, 16, UNITS, 0, 0, [44], 3),
    (16, 16, 0xFF8000, 0, 0, [56], 3),
    (16, 16, 0xFFF0C0, 0, 0, [57], 3),
    (8, 23, 0x2060C0, 8, 23, [1], 20),
    (8, 13, 0x20C040, 8, 13, [2], 20),
    (8, 13, 0x204020, 8, 13, [3], 20),
    (7, 7, 0xC0C0C0, 0, 0, [0, 35, 41], 20),
    (4, 4, 0xFFFF80, 0, 0, [31, 43], 3),
    (202, 123, 0x305080, 0, 0, [32], 20),
    (60, 40, 0x203040, 60, 40, [33], 36),
    (60, 90, 0x102030, 60, 90, [34], 36),
    (90, 180, 0x806080, 0, 0, [37, 38, 39, 40, 42], 33),
    (47, 9, 0x404060, 0, 0, [21], 20),
    (12, 16, 0xE0C040, 0, 0, [23, 24], 20),
    (30, 30, 0xC04040, 0, 0, [22, 25], 33),
    (15, 17, 0x40C040, 0, 0, [36], 20),
    (120, 40, 0xE0E0E0, 0, 0, [78], 3),
]
# Loot that has been taken keeps its tile with another frame: outfits 60 (items in objects, frames
# 16-24 once emptied) and 61 (floor items, frame 0 once emptied) draw each frame in order with
# their first (full) or second (emptied) colour.
EMPTIED = {60: 16 * [0] + 9 * [1], 61: [1] + 12 * [0]}


def colours(image):
    return image[2] if isinstance(image[2], list) else [image[2]]


def art():
    """(IMAGES index, pixel value) of every image, in the order of /images."""
    return [(index, value) for index, image in enumerate(IMAGES) for value in range(len(colours(image)))]


def outfits():
    owner = {}
    for index, image in enumerate(IMAGES):
        for outfit in image[5]:
            owner[outfit] = index
    assert sorted(owner) == list(range(79))
    out = bytes(3) + u16(len(art()))
    for number in range(len(art())):
        out += u8(0) + u16(number)
    out += u16(79) + u8(0)
    for outfit in range(79):
        index = owner[outfit]
        w, h, rgb, cw, ch, _, anchor = IMAGES[index]
        for value in (index, anchor, 1, 0, 0, cw, ch):
            out += u16(value)
        numbers = [number for number, (owner_index, _) in enumerate(art()) if owner_index == index]
        if outfit in EMPTIED:
            numbers = [numbers[emptied] for emptied in EMPTIED[outfit]]
        out += u16(0) + u16(len(numbers)) + b"".join(u16(number) for number in numbers)
    out += u16(len(IMAGES))
    for image in IMAGES:
        out += u16(len(colours(image))) + b"".join(rgb.to_bytes(3, "big") for rgb in colours(image)) + u16(0)
    return out


def images():
    out = bytes(5)
    for index, value in art():
        w, h = IMAGES[index][:2]
        out += u16(w) + u16(h) + bytes([value]) * (w * h)
    return out


def png(width, height, rgb):
    def chunk(kind, data):
        return u16(0)[:0] + struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    raw = b"".join(b"\0" + rgb.to_bytes(3, "big") * width for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def wav(samples=800):
    data = b"\x80" * samples
    fmt = struct.pack("<HHIIHH", 1, 1, 8000, 8000, 1, 8)
    return (b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVE" + b"fmt " + struct.pack("<I", 16) + fmt
            + b"data" + struct.pack("<I", len(data)) + data)


# Sounds by id: (group, priority, format 0 = wav, looping, resumable). Ids 0, 2 and 3 are the
# loot cues that the game plays; the others are absent.
SOUNDS = {0: (0, 1, 0, False, False), 2: (0, 2, 0, False, False), 3: (0, 1, 0, False, False)}


def audio():
    out = bytes(3) + u8(34)
    for sound in range(34):
        if sound not in SOUNDS:
            out += u8(0)
            continue
        group, priority, kind, loop, resumable = SOUNDS[sound]
        blob = wav()
        out += bytes([1, loop, group, priority, kind, resumable]) + struct.pack(">b", -1) + s32(len(blob)) + blob
    return out


def strings():
    texts = {}
    for line in lines("strings.txt"):
        key, text = line.split("\t", 1)
        texts[int(key)] = text
    out = bytes(3) + u16(len(texts))
    for key in sorted(texts):
        utf = texts[key].encode("utf-8")
        record = u16(len(utf)) + utf
        out += u16(key) + u16(len(record)) + record
    return out


def tables():
    """The tables of /db from scenes.txt, as {index: (widths, rows)}."""
    t = {i: {} for i in range(15)}
    widths = {0: [4, 4, 4], 1: [1], 2: [1], 3: [4], 4: [4, 4], 5: [1], 6: [1], 7: [1], 8: [5], 9: [1],
              10: [2, 1], 11: [2, 2], 12: [1, 2], 13: [4], 14: [2]}
    size = {0: 114, 1: 64, 5: 337, 6: 79, 7: 34, 8: 48, 9: 8}
    chains = []
    keys = []
    for line in lines("scenes.txt"):
        word = line.split()
        kind, v = word[0], [int(x, 0) for x in word[1:] if x != "|"]
        if kind == "scene":
            frame, exit_, entry, once, redraw, jingle, duration, typ, b1, b2 = v[1:]
            t[0][v[0]] = [frame | exit_ << 8 | entry << 16 | once << 24, redraw | jingle << 8 | duration << 16,
                          typ | b1 << 8 | b2 << 16]
        elif kind == "key":
            scene, key, cond, cmd, action = v
            keys.append([scene | (key & 0xFFFF) << 16, cond | cmd << 8 | action << 16])
        elif kind == "chain":
            chains.append([int(x, 0) for x in line.split(None, 2)[2].replace("|", " ").split()])
        elif kind == "slot":
            t[1][v[0]] = [v[1]]
        elif kind == "set":
            t[8][v[0]] = [int.from_bytes(bytes(v[1:]), "big")]
        elif kind == "row":
            t[v[0]][v[1]] = v[2:]
        elif kind == "fill":
            for row in range(v[1], v[2] + 1):
                t[v[0]][row] = v[3:]
    rows3 = []
    for first in chains:
        t[2][len(t[2])] = [len(rows3)]
        for i in range(0, len(first), 3):
            cond, cmd, action = first[i:i + 3]
            rows3.append(cond | cmd << 8 | action << 16)
    t[3] = dict(enumerate([r] for r in rows3))
    t[4] = dict(enumerate(keys))
    result = {}
    for i in range(15):
        count = max(size.get(i, 0), max(t[i]) + 1 if t[i] else 1)
        rows = [t[i].get(r, [0xFF00 if i == 0 and c == 1 else 0 for c in range(len(widths[i]))])
                for r in range(count)]
        result[i] = (widths[i], rows)
    return result


def db():
    meta = bytes(3) + u8(15) + u8(0)
    body = bytes(4)
    for i, (widths, rows) in sorted(tables().items()):
        meta += u8(len(widths)) + bytes(widths) + u16(len(rows))
        data = b"".join(cell(row[c], w) for c, w in enumerate(widths) for row in rows)
        body += u16(len(data)) + data
    meta += bytes(15)
    assert len(body) <= 28558
    return meta, body


# Level tiles: char -> (wall, floor, info, event).
TILES = {
    " ": (0, 0, 0, 0), "#": (17, 0, 0, 0), ".": (1, 0, 0, 0), "L": (17, 66, 0, 0),
    "$": (1, 85, 0, 0), "o": (1, 36, 94, 0), "S": (1, 60, 0, 0), "m": (17, 110, 0, 0),
    "P": (1, 0, 0, 1), "T": (1, 0, 114, 0), "G": (1, 0, 0, 3), "g": (1, 0, 0, 4), "c": (1, 0, 0, 2),
    "|": (32, 0, 0, 0), "!": (33, 0, 0, 0), "-": (34, 0, 0, 0), "_": (35, 0, 0, 0),
    ">": (1, 0, 0, 32 | 8), "<": (1, 0, 0, 32 | 10),
}


def levels():
    files = {}
    name, rows = None, []
    for line in list(lines("levels.txt")) + ["end"]:
        if line.startswith("level ") or line == "end":
            if name:
                width = max(len(r) for r in rows)
                entry = u8(width) + u8(len(rows))
                for y, r in enumerate(rows):
                    for x, ch in enumerate(r.ljust(width)):
                        wall, floor, info, event = TILES[ch]
                        if wall >= 32 and (x in (0, width - 1) or y in (0, len(rows) - 1)):
                            floor = 115  # an exit: the game reads a door's floor 115-117 as its exit level
                        entry += bytes([wall, floor, info, event])
                assert width * len(rows) + width + 1 <= 1600
                files.setdefault(name, []).append(entry)
            name, rows = (line.split()[1] if line != "end" else None), []
        else:
            rows.append(line.rstrip())
    for name, entries in files.items():
        write("levels" + name, b"".join(u16(len(e)) + e for e in entries) + u16(0))


# /$check: string ids and the text boxes they are shown in: (id, [(type, box, font1, font2)]).
CHECK = [(135, [(1, 90, 1, 0)]), (137, [(1, 90, 1, 0)]), (138, [(0, 41, 1, 1)]), (8, [(0, 5, 1, 1)]),
         (10, [(0, 5, 1, 1)]), (122, [(1, 87, 1, 0)])]


def check():
    out = b""
    for key, boxes in CHECK:
        out += struct.pack(">hb", key, len(boxes))
        for typ, box, font1, font2 in boxes:
            out += struct.pack(">bBb", typ, box, font1) + (struct.pack(">b", font2) if typ else b"")
    return out + struct.pack(">h", -1)


def main():
    os.makedirs(OUT, exist_ok=True)
    write("fnt", fonts())
    write("outfits", outfits())
    write("images", images())
    write("audio", audio())
    write("looten", strings())
    meta, body = db()
    write("dbmeta", meta)
    write("db", body)
    write("$check", check())
    for name, rgb in (("thq", 0x204080), ("uc", 0x802020), ("uni", 0x208020), ("game", 0x806020)):
        write("splash-%s.png" % name, png(64, 32, rgb))
    levels()


if __name__ == "__main__":
    main()
