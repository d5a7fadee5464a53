#!/usr/bin/env python3
"""Writes the TXT and UMD sample books for the local library (run.sh lays them into the phone's c/
root; the tests copy them from the classpath) into src/test/resources/books/. The texts are the
stand-in's public-domain classics in stubs/data/. Python 3 standard library only.

    python3 tools/make_books.py

- 古文选读.txt      GB2312, CR LF lines, a title and author before 第一章 (one chunk)
- 古文诗词合集.txt  UTF-8 without BOM, LF lines, three books' chapters as 第一章..第十四章
                     (more than one 8192-byte chunk)
- 论语摘抄.umd      UMD text book: one zlib block of UTF-16LE text, U+2029 line breaks,
                     chapter offsets and titles
- 漫画.umd          UMD comic: three PNG pages
The 3GTXT sample (诗文合集-全本.3gtxt) is written by the app's own DownloadWriter, fed like a
whole-book download: src/test/java/testkit/SampleBooks.java (the tests build it on their phone; its
main wrote the copy in src/test/resources/books/ that run.sh lays out).

UMD layout as app/pages/PageCache reads it (little-endian): the signature 89 9B 9A DE; records
'#' u16 type, u8 flag, u8 length (5 + data), data; a record naming a block id (0x83 chapter
offsets, 0x84 chapter titles) is followed by '$' u32 id, u32 length (9 + data), data; then the
content blocks '$' u32 id, u32 length, data (text: zlib of up to 32768 bytes of UTF-16LE; comic:
one image each), and the end record 0x81.
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, "..", "stubs", "data")
OUT = os.path.join(HERE, "..", "src", "test", "resources", "books")
NUMERALS = "一二三四五六七八九十"


def numeral(n):
    if n <= 10:
        return NUMERALS[n - 1]
    return "十" + NUMERALS[n - 11]


def read_book(name):
    """(title, author, [(chapter title without its 第N章, [paragraphs])])"""
    title = author = None
    chapters = []
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        for line in f:
            line = line.rstrip("\n")
            if line.startswith("#") and not line.startswith("## "):
                continue
            if line.startswith("title="):
                title = line[6:]
            elif line.startswith("author="):
                author = line[7:]
            elif line.startswith("## "):
                chapters.append((line[3:].split("\u3000", 1)[1], []))
            elif line and chapters:
                chapters[-1][1].append(line)
    return title, author, chapters


def txt_text(title, author, chapters, newline):
    lines = ["《%s》" % title, "作者：%s" % author, ""]
    for i, (name, paragraphs) in enumerate(chapters):
        lines.append("第%s章\u3000%s" % (numeral(i + 1), name))
        lines.extend("\u3000\u3000" + p for p in paragraphs)
        lines.append("")
    return newline.join(lines) + newline


def record(kind, data, flag=0):
    return b"#" + struct.pack("<HBB", kind, flag, 5 + len(data)) + data


def block(block_id, data):
    return b"$" + struct.pack("<II", block_id, 9 + len(data)) + data


def umd_head(kind, title, author):
    out = struct.pack("<I", 0xDE9A9B89)
    out += record(1, bytes([kind]) + b"\x00\x00")
    out += record(2, title.encode("utf-16-le"))
    out += record(3, author.encode("utf-16-le"))
    return out


def umd_text(title, author, chapters):
    text = ""
    offsets = []
    names = []
    for i, (name, paragraphs) in enumerate(chapters):
        offsets.append(len(text) * 2)
        names.append("第%s章\u3000%s" % (numeral(i + 1), name))
        text += names[-1] + "\u2029" + "".join("\u3000\u3000" + p + "\u2029" for p in paragraphs)
    content = text.encode("utf-16-le")
    out = umd_head(1, title, author)
    out += record(11, struct.pack("<I", len(content)))
    out += record(0x83, struct.pack("<I", 0x3001), 1) + block(0x3001, b"".join(struct.pack("<I", o) for o in offsets))
    titles = b"".join(bytes([len(n) * 2]) + n.encode("utf-16-le") for n in names)
    out += record(0x84, struct.pack("<I", 0x3002), 1) + block(0x3002, titles)
    for k in range(0, len(content), 32768):
        out += block(0x1001 + k // 32768, zlib.compress(content[k:k + 32768]))
    out += record(0x81, struct.pack("<I", 0x3003), 1)
    return out


def png(width, height, colour, stripe):
    rows = b""
    for y in range(height):
        c = stripe if (y // 10) % 4 == 0 else colour
        rows += b"\x00" + bytes(c) * width

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def umd_comic(title, author, pages):
    out = umd_head(2, title, author)
    for i, image in enumerate(pages):
        out += block(0x2001 + i, image)
    out += record(0x81, struct.pack("<I", 0x3003), 1)
    return out


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def main():
    os.makedirs(OUT, exist_ok=True)
    title, author, chapters = read_book("book1001.txt")
    write("古文选读.txt", txt_text(title, author, chapters, "\r\n").encode("gb2312"))
    joined = []
    for name in ("book1001.txt", "book1002.txt", "book1003.txt"):
        joined.extend(read_book(name)[2])
    write("古文诗词合集.txt", txt_text("古文诗词合集", "佚名", joined, "\n").encode("utf-8"))
    title, author, chapters = read_book("book1003.txt")
    write("论语摘抄.umd", umd_text(title, author, chapters))
    pages = [png(120, 160, (250, 240, 200), (200, 60, 60)), png(120, 160, (200, 230, 250), (60, 60, 200)),
             png(120, 160, (220, 250, 210), (60, 160, 60))]
    write("漫画.umd", umd_comic("漫画", "佚名", pages))


if __name__ == "__main__":
    main()
