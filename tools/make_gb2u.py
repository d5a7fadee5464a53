#!/usr/bin/env python3
"""Writes src/main/resources/gb2u.dat, the GB2312 -> Unicode table that
app.core.Gb2312Decoder reads.

Layout: GB2312 rows 0-8 and 15-86 (row = first byte - 0xA1), 94 cells a row
(cell = second byte - 0xA1), each cell one big-endian UTF-16 char; unmapped
cells hold 0. 81 rows x 94 cells x 2 bytes = 15228 bytes.
"""
import os
import struct

ROWS = list(range(0, 9)) + list(range(15, 87))


def build():
    out = bytearray()
    for row in ROWS:
        for cell in range(94):
            try:
                ch = bytes([0xA1 + row, 0xA1 + cell]).decode('gb2312')
                code = ord(ch) if len(ch) == 1 else 0
            except UnicodeDecodeError:
                code = 0
            out += struct.pack('>H', code)
    assert len(out) == 15228
    return bytes(out)


def main():
    root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
    path = os.path.join(root, 'src', 'main', 'resources', 'gb2u.dat')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(build())
    print(path)


if __name__ == '__main__':
    main()
