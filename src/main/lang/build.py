#!/usr/bin/env python3
"""Builds src/main/resources/language.<code> from each <code>.txt beside this script.

Binary layout, as GameScreen reads it: an int byte count, then that many bytes. The data starts
with one 4-byte int per word id from 12 to the highest id; the int for word w sits at 4*(w-12)
and gives the distance from the end of that int to the word's entry. An entry is 2 bytes (the
word id, skipped by readWord) and then the text as DataOutputStream.writeUTF writes it.
Ids missing from the list get an empty string. All ints and shorts are big-endian.
"""
import os
import struct
import sys

FIRST = 12
HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "resources")
CODES = ["en-GB", "fr-FR", "de-DE", "it-IT", "es-ES"]


def read_words(path):
    words = {}
    with open(path, encoding="utf-8") as f:
        for number, line in enumerate(f, 1):
            line = line.rstrip("\r\n")
            if not line.strip() or line.startswith("#"):
                continue
            id_text, _, text = line.partition(" ")
            word = int(id_text)
            if word < FIRST or word > 0xffff:
                sys.exit("%s:%d: id %d is out of range" % (path, number, word))
            if word in words:
                sys.exit("%s:%d: id %d appears twice" % (path, number, word))
            words[word] = text.replace("\\n", "\n")
    return words


def utf(text):
    # Java's modified UTF-8: NUL as two bytes, characters beyond the BMP as surrogate pairs.
    data = bytearray()
    for unit in struct.unpack(">%dH" % (len(text.encode("utf-16-be")) // 2), text.encode("utf-16-be")):
        if 0 < unit < 0x80:
            data.append(unit)
        elif unit < 0x800:
            data += bytes([0xc0 | unit >> 6, 0x80 | unit & 0x3f])
        else:
            data += bytes([0xe0 | unit >> 12, 0x80 | unit >> 6 & 0x3f, 0x80 | unit & 0x3f])
    if len(data) > 0xffff:
        sys.exit("text too long for writeUTF: %r" % text[:40])
    return struct.pack(">H", len(data)) + bytes(data)


def build(words):
    last = max(words)
    table_size = 4 * (last - FIRST + 1)
    table = bytearray()
    entries = bytearray()
    for word in range(FIRST, last + 1):
        table += struct.pack(">i", table_size + len(entries) - (len(table) + 4))
        entries += struct.pack(">H", word) + utf(words.get(word, ""))
    data = bytes(table) + bytes(entries)
    return struct.pack(">i", len(data)) + data


def main():
    for code in CODES:
        words = read_words(os.path.join(HERE, code + ".txt"))
        target = os.path.join(OUT, "language." + code)
        with open(target, "wb") as f:
            f.write(build(words))
        print("%s: %d words, ids %d-%d" % (os.path.normpath(target), len(words), min(words), max(words)))


if __name__ == "__main__":
    main()
