#!/usr/bin/env python3
"""Writes the blank placeholder images under src/main/resources/Skin/ that the code loads by name
(ImageUtil.loadImage / Image.createImage). Each is one plain colour, fully or partly transparent;
the frame pieces are transparent with a line along their outer edges. Sizes follow what the code
reads from them (see the notes beside each group). Python 3 standard library only.

    python3 tools/make_skin.py
"""
import os
import struct
import zlib

# colours, 0xRRGGBB, or None for fully transparent
ICON = 0xC8C8C8      # toolbar and grid icons, light on the dark toolbar / grid
ACCENT = 0x3C78D8    # selection marks
GREY = 0x909090
LIGHT = 0xD8D8D8

# (path under Skin/, width, height, colour, alpha, edges)
# edges: sides ("t", "b", "l", "r") painted 2 px wide in the colour, the rest transparent;
# None paints the whole image.
IMAGES = []


def add(path, w, h, colour, alpha=255, edges=None):
    IMAGES.append((path, w, h, colour, alpha, edges))


# --- toolbar (SkinCache.menuFileNames, PageMenu, MenuScreen) -------------------------------------
# function.png's height is the toolbar height (AppConfig.pageCount): 24 keeps the list area at
# 208 - (smallFont + 10) - 24 on a 176x208 screen. Five 20-24 px slots fit 176 px with padding
# (176 - 5 * 24) / 10 = 5. The other icons are 20x20, centred in the 24 px bar; checked.png (the
# focus mark, drawn behind the icon) is 24x24, so 2 px of it shows round a pressed icon;
# checkedMid.png replaces function.png while it is pressed.
add("TouchSkin/menu/function.png", 24, 24, ICON)
add("TouchSkin/menu/checked.png", 24, 24, ACCENT)
add("TouchSkin/menu/checkedMid.png", 24, 24, ACCENT)
for name in ("home", "search", "back", "refurbish", "nextchapter", "nextpage", "cancel",
             "addbookmark", "findBook", "scanBook", "sentFile", "addsort", "mystack",
             "directory", "exit",
             # PageMenu.skinFiles (touch skin), beside nextpage and directory above
             "lastpage", "enter", "nextline", "lastline", "synopsis", "addBook"):
    add("TouchSkin/menu/%s.png" % name, 20, 20, ICON)

# --- function grid (FunctionMenu): every cell takes back.png's size, icons are centred in it and
# touch.png (drawn over the selected icon) is centred on the cell. 40 px cells give 3 columns on
# 176 px and 5 on 240 px.
add("TouchSkin/otherMenu/back.png", 40, 40, None, 0)
add("TouchSkin/otherMenu/touch.png", 40, 40, 0xFFFFFF, 96)
for name in ("lastRead", "bookPacket", "bookMark", "addMark", "fullScreen_on", "changeCanvas",
             "replaceAccount", "setting", "replaceSkin", "share", "help", "exit", "downLManager",
             "JumpProgress", "localRead", "netRead", "searchWord", "addBookScore",
             "blueToothShare", "bookOperate"):
    add("TouchSkin/otherMenu/%s.png" % name, 36, 36, ICON)

# --- reading settings toggle (ReadSettingPanel): drawn at half width, centred in its row
add("TouchSkin/setting/yes.png", 40, 20, 0x44DDFF)
add("TouchSkin/setting/no.png", 40, 20, 0x777777)

# --- splash (SplashScreen): background centred on black, logo at (9,9) or (14,14);
# ggbook.jpg is written as a JPEG below.
add("g3.png", 32, 32, GREY)

# --- SkinCache.loadImages
# warn.png: PopupMenuForm indents its text by its width + 4 and is at least its height + 28 high.
add("warn.png", 20, 20, 0xE8A000)
# arrow1 (selected) / arrow2: list markers centred on a text line; text starts 6 px after them.
add("arrow1.png", 8, 8, ACCENT)
add("arrow2.png", 8, 8, GREY)
# selection frame (TextPainter.drawFrame): corners and edges are tiled in 16 px steps.
add("local/LU.png", 16, 16, ACCENT, 255, "lt")
add("local/RU.png", 16, 16, ACCENT, 255, "rt")
add("local/LD.png", 16, 16, ACCENT, 255, "lb")
add("local/RD.png", 16, 16, ACCENT, 255, "rb")
add("local/U.png", 16, 16, ACCENT, 255, "t")
add("local/D.png", 16, 16, ACCENT, 255, "b")
add("local/L.png", 16, 16, ACCENT, 255, "l")
add("local/R.png", 16, 16, ACCENT, 255, "r")
# pager bar (PagerBar, 22 px high): bottom.png is tiled into SkinCache.tileImage, whose height is
# this image's height; the selected button is backed by left + n x center + right, each one
# center.png width apart. Text over them is black.
add("ku1/bottom.png", 8, 22, LIGHT)
add("local/function/center.png", 8, 22, 0xA8C4E0)
add("local/function/left.png", 8, 22, 0xA8C4E0)
add("local/function/right.png", 8, 22, 0xA8C4E0)
# input box (TextPainter): top and bottom rows are as high as the corner (2 px), middle rows as
# high as center_2 (4 px), every column as wide as cent_up_2 (4 px); text sits 5 px in, in black.
for name in ("left_up_2", "right_up_2", "left_down_2", "right_down_2", "cent_up_2", "cent_down_2"):
    add("local/write/input_2/%s.png" % name, 4, 2, GREY)
add("local/write/input_2/left_cent_2.png", 4, 4, GREY)
add("local/write/input_2/right_cent_2.png", 4, 4, GREY)
add("local/write/input_2/center_2.png", 4, 4, 0xFFFFFF)

# --- SkinCache.loadThemeImages: kk/kk2 is the tick drawn for a "Y" footer (right - 17);
# titleS.png is loaded but not drawn.
add("kk.png", 12, 12, 0x40A040)
add("kk2.png", 12, 12, 0x40A040)
add("local/write/titleS.png", 16, 16, None, 0)

# --- SkinCache.getTitleBar: tiled from y 1 over the bar's fill colour, so left transparent
add("local/black/mainBar.png", 8, 20, None, 0)
add("local/write/mainBar.png", 8, 20, None, 0)

# --- SkinCache.loadLinkImages: list and menu icons
add("local/local.png", 16, 16, ICON)
add("local/net.png", 16, 16, ICON)
add("local/link/ggbook.png", 16, 16, 0x7AB86A)
add("local/link/umd.png", 16, 16, 0xD49A6A)
add("local/link/txt.png", 16, 16, 0x6A9FD4)
add("local/link/dir.png", 16, 16, 0xD4C46A)
add("local/link/chapter.png", 16, 16, 0xA0A0A0)
add("local/link/back.png", 16, 16, 0xA0A0A0)
# check boxes in select mode
add("local/selLabel.png", 12, 12, ACCENT)
add("local/label.png", 12, 12, 0xC0C0C0)
# status bar page arrows (drawn as is and turned 180 degrees), centred in the title strip
add("rightS1.png", 6, 10, 0xDDDDDD)

# --- TimeProgressBar clock icon; DownloadScreen row icons (text starts 15 px in)
add("local/timeImg.png", 12, 12, 0xA0A0A0)
add("down/wait.png", 12, 12, 0xA0A0A0)
add("down/over.png", 12, 12, 0x40A040)
add("down/down.png", 12, 12, ACCENT)

# --- page images "local://face/N" (PageStreamLoader, MenuFactory): cached in
# SkinCache.menuIcons[N], which has 23 slots, so N is 0..22.
for n in range(23):
    add("face/face%d.png" % n, 16, 16, 0xB0B0B0)

# (path, width, height, grey level) for the JPEG
JPEGS = [("ggbook.jpg", 120, 90, 0x30)]


def png_bytes(w, h, colour, alpha, edges):
    if colour is None:
        r = g = b = 0
    else:
        r, g, b = (colour >> 16) & 0xFF, (colour >> 8) & 0xFF, colour & 0xFF
    on = bytes((r, g, b, alpha))
    off = bytes((0, 0, 0, 0))
    rows = []
    for y in range(h):
        row = bytearray(b"\x00")  # filter type 0
        for x in range(w):
            if edges is None:
                px = on
            else:
                px = on if (("t" in edges and y < 2) or ("b" in edges and y >= h - 2)
                            or ("l" in edges and x < 2) or ("r" in edges and x >= w - 2)) else off
            row += px
        rows.append(bytes(row))
    raw = b"".join(rows)

    def chunk(kind, data):
        return (struct.pack(">I", len(data)) + kind + data
                + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF))

    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9))
            + chunk(b"IEND", b""))


def jpeg_bytes(w, h, grey):
    """Baseline greyscale JPEG of one flat grey: every 8x8 block has only a DC term."""
    def seg(marker, data):
        return struct.pack(">BBH", 0xFF, marker, len(data) + 2) + data

    dc_bits = [0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0]   # ITU T.81 Annex K.3
    dc_vals = list(range(12))
    ac_bits = [1] + [0] * 15                                     # one code: EOB = "0"
    ac_vals = [0]

    def codes(bits, vals):
        table, code, k = {}, 0, 0
        for length in range(1, 17):
            for _ in range(bits[length - 1]):
                table[vals[k]] = (code, length)
                code += 1
                k += 1
            code <<= 1
        return table

    dc, ac = codes(dc_bits, dc_vals), codes(ac_bits, ac_vals)
    out = bytearray()
    acc, nbits = 0, 0

    def put(value, length):
        nonlocal acc, nbits
        acc = (acc << length) | (value & ((1 << length) - 1))
        nbits += length
        while nbits >= 8:
            nbits -= 8
            byte = (acc >> nbits) & 0xFF
            out.append(byte)
            if byte == 0xFF:
                out.append(0)
        acc &= (1 << nbits) - 1

    blocks = ((w + 7) // 8) * ((h + 7) // 8)
    prev = 0
    for i in range(blocks):
        value = 8 * (grey - 128)          # DC of a flat block with quantiser 1
        diff, prev = value - prev, value
        size = abs(diff).bit_length()
        put(*dc[size])
        if size:
            put(diff if diff > 0 else diff + (1 << size) - 1, size)
        put(*ac[0])                       # end of block
    if nbits:
        put((1 << (8 - nbits)) - 1, 8 - nbits)

    return (b"\xFF\xD8"
            + seg(0xE0, b"JFIF\x00\x01\x01\x00\x00\x01\x00\x01\x00\x00")
            + seg(0xDB, b"\x00" + b"\x01" * 64)
            + seg(0xC0, struct.pack(">BHHB", 8, h, w, 1) + b"\x01\x11\x00")
            + seg(0xC4, b"\x00" + bytes(dc_bits) + bytes(dc_vals))
            + seg(0xC4, b"\x10" + bytes(ac_bits) + bytes(ac_vals))
            + seg(0xDA, b"\x01\x01\x00\x00\x3F\x00")
            + bytes(out)
            + b"\xFF\xD9")


def main():
    root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
    skin = os.path.join(root, "src", "main", "resources", "Skin")
    for path, w, h, colour, alpha, edges in IMAGES:
        write(os.path.join(skin, path), png_bytes(w, h, colour, alpha, edges))
    for path, w, h, grey in JPEGS:
        write(os.path.join(skin, path), jpeg_bytes(w, h, grey))
    print("%d images under %s" % (len(IMAGES) + len(JPEGS), skin))


def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


if __name__ == "__main__":
    main()
