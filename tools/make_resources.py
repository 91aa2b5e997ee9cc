#!/usr/bin/env python3
"""Writes the game's binary resources into src/main/resources: placeholder images (plain coloured
shapes), the packed sprite and tile sheets, the item table, the label rows, the maps and levels,
the music. Run from the project's root:  python3 tools/make_resources.py
The scripts (*.XSE) are text and are edited by hand."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


# ---------------------------------------------------------------- images

class Img:
    def __init__(self, w, h, rgba=(0, 0, 0, 0)):
        self.w, self.h = w, h
        self.px = [list(rgba) for _ in range(w * h)]

    def rect(self, x, y, w, h, rgba):
        for j in range(max(0, y), min(self.h, y + h)):
            for i in range(max(0, x), min(self.w, x + w)):
                self.px[j * self.w + i] = list(rgba)

    def frame(self, x, y, w, h, rgba, t=1):
        self.rect(x, y, w, t, rgba)
        self.rect(x, y + h - t, w, t, rgba)
        self.rect(x, y, t, h, rgba)
        self.rect(x + w - t, y, t, h, rgba)

    def png(self):
        raw = b''.join(b'\x00' + bytes(c for p in self.px[j * self.w:(j + 1) * self.w] for c in p) for j in range(self.h))

        def chunk(kind, data):
            return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
        return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

    # the PNG without its fixed header and trailer, as GameCanvas.readImage rebuilds it (RGBA kind)
    def packed(self):
        data = self.png()
        return struct.pack('>IhhB', len(data) - 35, self.w, self.h, 0) + data[28:-12]


def rgb(c, a=255):
    return ((c >> 16) & 255, (c >> 8) & 255, c & 255, a)


def save(path, data):
    full = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- encoders

def compact_unsigned(v):
    return bytes([v]) if v < 0x80 else bytes([0x80 | (v >> 8), v & 255])


def compact_signed(v):
    if -64 <= v <= 63:
        return bytes([v & 0x7f])
    return bytes([0x80 | ((v >> 8) & 0x7f), v & 255])


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


# ---------------------------------------------------------------- sprites (an.hy, gf.hy, ad.hy)

class Sprite:
    """parts: rectangles of the image; frames: ([(part, dx, dy)], box0, box1); anims: [[(frame, duration)]]"""

    def __init__(self, img):
        self.img, self.parts, self.frames, self.anims = img, [], [], []

    def part(self, x, y, w, h):
        self.parts.append((x, y, w, h))
        return len(self.parts) - 1

    def add_frame(self, refs, box0=(0, 0, 0, 0), box1=(0, 0, 0, 0)):
        self.frames.append((refs, box0, box1))
        return len(self.frames) - 1

    def frames_bytes(self):
        out = bytes([0]) + compact_unsigned(len(self.frames))
        for refs, b0, b1 in self.frames:
            out += bytes([len(refs)])
            for p, dx, dy in refs:
                out += struct.pack('>BbBbb', p, -1, 0, dx, dy)
            out += b''.join(compact_signed(v) for v in b0 + b1)
        out += compact_unsigned(len(self.anims))
        for line in self.anims:
            out += bytes([len(line)]) + b''.join(struct.pack('>H', f | (max(1, d // 2) << 10)) for f, d in line)
        return out

    def parts_bytes(self, slot):
        out = bytes([0, 0, slot, 1, 0]) + compact_unsigned(len(self.parts))
        for x, y, w, h in self.parts:
            out += compact_unsigned(x) + compact_unsigned(y) + bytes([w, h])
        return out


def empty_sprite():
    s = Sprite(Img(1, 1))
    s.part(0, 0, 1, 1)
    s.add_frame([])
    s.anims = [[(0, 8)]]
    return s


BOXES = {0: (-8, -34, 8, -12), 1: (-8, -4, 8, 16), 2: (-26, -18, -4, 0), 3: (4, -18, 26, 0)}


def humanoid(body, trim, reach=None):
    """a figure 16x24 for each direction: walking 0-3, standing 4-7, attacking 8-11, hurt 12-15, death 16,
    appearing 17, whirl 18, level-up 19, a small effect 20; body box (-6, -10, 6, 0), reach box for talk"""
    img = Img(160, 48)
    s = Sprite(img)
    stand, walk, swing = [], [], []
    for d in range(4):
        x = d * 16
        img.rect(x, 0, 16, 24, rgb(body))
        img.rect(x + 2, 0, 12, 8, rgb(0xf0c8a0))
        eye = {0: (0, 0), 1: (6, 3), 2: (2, 3), 3: (10, 3)}[d]
        if d != 0:
            img.rect(x + eye[0], eye[1], 4, 3, rgb(0x202020))
        img.rect(x, 20, 16, 4, rgb(trim))
        stand.append(s.part(x, 0, 16, 24))
        img.rect(x + 64, 0, 16, 24, rgb(body))
        img.rect(x + 66, 0, 12, 8, rgb(0xf0c8a0))
        img.rect(x + 64, 20, 6, 4, rgb(trim))
        img.rect(x + 74, 20, 6, 4, rgb(trim))
        walk.append(s.part(x + 64, 0, 16, 24))
    img.rect(128, 0, 20, 5, rgb(0xe0e0e0))
    sword_h = s.part(128, 0, 20, 5)
    img.rect(148, 0, 5, 20, rgb(0xe0e0e0))
    sword_v = s.part(148, 0, 5, 20)
    img.rect(0, 24, 16, 24, rgb(0xff4040))
    hurt = s.part(0, 24, 16, 24)
    img.rect(16, 36, 24, 12, rgb(body))
    lying = s.part(16, 36, 24, 12)
    img.frame(40, 24, 48, 24, rgb(0xffe060), 3)
    whirl = s.part(40, 24, 48, 24)
    img.rect(88, 24, 16, 24, rgb(0xffd700))
    glow = s.part(88, 24, 16, 24)
    img.rect(104, 24, 8, 8, rgb(0xffa000))
    spark = s.part(104, 24, 8, 8)
    body_box = (-6, -10, 6, 0)
    talk = reach or (0, 0, 0, 0)
    f_stand = [s.add_frame([(stand[d], -8, -24)], talk, body_box) for d in range(4)]
    f_walk = [s.add_frame([(walk[d], -8, -24)], talk, body_box) for d in range(4)]
    sword_at = {0: (sword_v, -2, -44), 1: (sword_v, -2, -4), 2: (sword_h, -28, -14), 3: (sword_h, 8, -14)}
    f_swing = [s.add_frame([(stand[d], -8, -24), sword_at[d]], BOXES[d], body_box) for d in range(4)]
    f_hurt = s.add_frame([(hurt, -8, -24)], (0, 0, 0, 0), body_box)
    f_lie = s.add_frame([(lying, -12, -12)], (0, 0, 0, 0), body_box)
    f_whirl = s.add_frame([(whirl, -24, -24)], (-40, -40, 40, 16), body_box)
    f_glow = s.add_frame([(glow, -8, -24)], (0, 0, 0, 0), body_box)
    f_spark = s.add_frame([(spark, -4, -4)], (-6, -6, 6, 6), (-6, -6, 6, 6))
    s.anims = ([[(f_stand[d], 6), (f_walk[d], 6)] for d in range(4)]
               + [[(f_stand[d], 8)] for d in range(4)]
               + [[(f_stand[d], 2), (f_swing[d], 6), (f_stand[d], 2)] for d in range(4)]
               + [[(f_hurt, 4), (f_stand[d], 4)] for d in range(4)]
               + [[(f_hurt, 4), (f_lie, 6), (f_lie, 10)], [(f_glow, 4), (f_stand[1], 4)],
                  [(f_whirl, 2), (f_whirl, 2)], [(f_glow, 4), (f_stand[1], 4), (f_glow, 4)], [(f_spark, 2), (f_spark, 2)]])
    return s


def thing(colour, w, h, states):
    """an object of the map: each state (animation) a list of shades of its colour (None: nothing shown)"""
    img = Img(w * 4, h)
    s = Sprite(img)
    box = (-w // 2, -h, w // 2, 0)
    nothing = s.add_frame([], (0, 0, 0, 0), box)
    shades = {}
    for line in states:
        for shade in line:
            if shade is not None and shade not in shades:
                i = len(shades)
                img.rect(i * w, 0, w, h, rgb(colour))
                img.frame(i * w, 0, w, h, rgb(0x000000))
                if shade:
                    img.rect(i * w + 2, 2, w - 4, h // 3, rgb(0xffffff))
                shades[shade] = s.add_frame([(s.part(i * w, 0, w, h), -w // 2, -h)], (0, 0, 0, 0), box)
    s.anims = [[(shades[x] if x is not None else nothing, 8) for x in line] for line in states]
    return s


def interface():
    """sprite 4: line 0 tab icons, line 1 the loading mark and HUD frames, line 2 status pieces, line 3 markers"""
    img = Img(200, 100)
    s = Sprite(img)
    tabs = []
    for i, c in enumerate([0xc04040, 0x4060c0, 0x40a040, 0xc0a020, 0xa040c0, 0x40c0c0]):
        img.rect(i * 16, 0, 16, 14, rgb(c))
        img.frame(i * 16, 0, 16, 14, rgb(0x000000))
        tabs.append(s.add_frame([(s.part(i * 16, 0, 16, 14), 0, 0)]))
    img.rect(100, 0, 24, 24, rgb(0xffd700))
    loading = s.add_frame([(s.part(100, 0, 24, 24), -12, -12)])
    img.frame(0, 30, 136, 40, rgb(0x5a3a1a), 2)
    top = s.add_frame([(s.part(0, 30, 136, 40), 0, 0)])
    img.frame(136, 30, 64, 32, rgb(0x5a3a1a), 2)
    bottom = s.add_frame([(s.part(136, 30, 64, 32), -4, -34)])
    img.frame(0, 70, 90, 28, rgb(0x202020), 1)
    bars = s.add_frame([(s.part(0, 70, 90, 28), 0, 0)])
    pieces = []
    for i, c in enumerate([0x808080, 0x4060c0, 0x4060c0, 0xd00000, 0xa0a0a0, 0xa0a0a0, 0xc04040, 0x4060c0, 0x40a040, 0xc0a020,
                           0xffd700]):
        img.rect(90 + i * 10, 70, 10, 10, rgb(c))
        pieces.append(s.add_frame([(s.part(90 + i * 10, 70, 10, 10), 0, 0)]))
    img.rect(90, 84, 7, 4, rgb(0xd00000))
    mark = s.add_frame([(s.part(90, 84, 7, 4), -3, 0)])
    s.anims = [[(f, 8) for f in tabs], [(loading, 8), (top, 8), (bars, 8), (bottom, 8)],
               [(bars, 8)] + [(f, 8) for f in pieces], [(mark, 8), (mark, 8)]]
    return s


def title_pieces():
    """sprite 41: line 0 the title's banner, 1 the title words coming in (played once), 3 the menu's bar;
    sprite 42: line 0 a flag waving"""
    img = Img(300, 120)
    s = Sprite(img)
    img.rect(0, 0, 240, 30, rgb(0x8b0000, 200))
    banner = s.add_frame([(s.part(0, 0, 240, 30), -120, -100)])
    words = []
    for i in range(4):
        img.rect(0, 30 + i * 20, 60 + i * 40, 20, rgb(0xffd700))
        words.append(s.add_frame([(s.part(0, 30 + i * 20, 60 + i * 40, 20), -(60 + i * 40) // 2, -40)]))
    img.rect(240, 0, 60, 18, rgb(0x202020, 160))
    bar_off = s.add_frame([(s.part(240, 0, 60, 18), 0, 0)])
    img.rect(240, 18, 60, 18, rgb(0xc04000, 220))
    bar_on = s.add_frame([(s.part(240, 18, 60, 18), 0, 0)])
    s.anims = [[(banner, 8)], [(f, 6) for f in words], [(banner, 8)], [(bar_on, 8), (bar_off, 8)]]
    flag_img = Img(40, 40)
    flag = Sprite(flag_img)
    flag_img.rect(0, 0, 3, 40, rgb(0x603010))
    flag_img.rect(3, 0, 30, 18, rgb(0xd00000))
    flag_img.rect(3, 20, 34, 16, rgb(0xd00000))
    a = flag.add_frame([(flag.part(0, 0, 33, 18), 100, -40)])
    b = flag.add_frame([(flag.part(0, 20, 37, 18), 100, -40)])
    flag.anims = [[(a, 8), (b, 8)]]
    return s, flag


SPRITES = {}


def sprites():
    hero = humanoid(0x3050c0, 0x203070)
    SPRITES[3] = hero
    SPRITES[4] = interface()
    SPRITES[41], SPRITES[42] = title_pieces()
    SPRITES[10] = humanoid(0x30a050, 0x205030, reach=(-24, -36, 24, 16))
    SPRITES[11] = humanoid(0xc03030, 0x601010)
    SPRITES[12] = humanoid(0x602080, 0x301040)
    SPRITES[13] = thing(0x8b5a2b, 20, 16, [[False]] * 11 + [[True]])
    SPRITES[14] = thing(0x40c0ff, 12, 12, [[False, True]])
    SPRITES[15] = thing(0x6b4423, 32, 24, [[None], [False]])
    SPRITES[16] = thing(0x9040ff, 24, 24, [[False, True]])
    SPRITES[17] = humanoid(0xc0a020, 0x806010, reach=(-24, -36, 24, 16))
    an = struct.pack('>bi', 0, 54)
    bodies = [(SPRITES.get(i) or empty_sprite()) for i in range(54)]
    frames = [b.frames_bytes() for b in bodies]
    offset = 0
    for f in [b''] + frames:
        offset += len(f)
        an += struct.pack('>i', offset)
    an += b''.join(frames)
    parts = [b.parts_bytes(i) for i, b in enumerate(bodies)]
    names = [utf('s%d' % i) + b'\x00' for i in range(54)]

    def table(records):
        out = compact_unsigned(len(records))
        offset = 0
        for r in [b''] + records:
            offset += len(r)
            out += struct.pack('>H', offset)
        return out + b''.join(records)
    save('an.hy', an)
    save('gf.hy', table(parts) + table(names))
    save('ad.hy', b''.join(b.img.packed() for b in bodies))


# ---------------------------------------------------------------- tiles and maps

TILES = [0x58a040, 0xc8a868, 0x808080, 0x3060c0, 0x206020, 0x9a6a3a, 0x6b4423, 0xe0d060]
GRASS, PATH, WALL, WATER, TREE, FLOOR, FENCE, SAND = range(8)


def tiles():
    sheet = Img(128, 16)
    for i, c in enumerate(TILES):
        sheet.rect(i * 16, 0, 16, 16, rgb(c))
        if i in (WALL, TREE, FENCE):
            sheet.frame(i * 16, 0, 16, 16, rgb(0x303030))
        if i == GRASS:
            sheet.rect(i * 16 + 4, 5, 2, 2, rgb(0x80c060))
            sheet.rect(i * 16 + 11, 10, 2, 2, rgb(0x80c060))
    blank = Img(16, 16)
    save('ti.hy', sheet.packed() + b''.join(blank.packed() for _ in range(17)))


def map_file(n, rows):
    """rows of characters: . grass, = path, # wall, ~ water, T tree, f floor, | fence, s sand"""
    keys = {'.': GRASS, '=': PATH, '#': WALL, '~': WATER, 'T': TREE, 'f': FLOOR, '|': FENCE, 's': SAND}
    w, h = len(rows[0]), len(rows)
    cells = b''
    attr = b''
    for row in rows:
        for ch in row:
            t = keys[ch]
            cells += bytes([t, 0xff])
            attr += bytes([1 if t in (WALL, WATER, TREE, FENCE) else 2])
    save('m/map%d.hy' % n, struct.pack('>bbb', 2, 0, 0) + struct.pack('>hh', w, h) + cells + attr)


def grid(w, h, marks):
    """a w x h map of grass in a wall, then each mark: (character, column, row, width, height)"""
    rows = [['#'] * w] + [['#'] + ['.'] * (w - 2) + ['#'] for _ in range(h - 2)] + [['#'] * w]
    for ch, x, y, mw, mh in marks:
        for j in range(y, y + mh):
            for i in range(x, x + mw):
                rows[j][i] = ch
    return [''.join(r) for r in rows]


# the camp: a walled room on the east side opens at a door on rows 9-10, where the barricade stands
CAMP = grid(30, 20, [('=', 12, 1, 2, 18), ('=', 1, 9, 23, 2), ('f', 3, 3, 4, 3), ('~', 21, 3, 3, 2),
                     ('T', 5, 1, 1, 1), ('T', 2, 7, 1, 1), ('T', 6, 13, 1, 1), ('T', 3, 16, 1, 1), ('T', 20, 14, 1, 1),
                     ('#', 23, 7, 7, 1), ('#', 23, 8, 1, 1), ('#', 23, 11, 1, 1), ('#', 23, 12, 7, 1),
                     ('s', 24, 15, 4, 2)])

FIELD = [
    '##############################',
    '#ssssssssssssssssssssssssssss#',
    '#s...........T..............s#',
    '#s..........................s#',
    '#s......T.............T.....s#',
    '#s..........................s#',
    '#s..........................s#',
    '#s....~~~...................s#',
    '#s....~~~..........T........s#',
    '#s..........................s#',
    '#s..........................s#',
    '#s...T......................s#',
    '#s.................~~~~.....s#',
    '#s.................~~~~.....s#',
    '#s..........................s#',
    '#s........T.................s#',
    '#s..........................s#',
    '#s..........................s#',
    '#ssssssssssssssssssssssssssss#',
    '##############################',
]


def level(n, battle, units):
    """units: (x, y, sprite, action, flags, box, type id, params); flags 1 hidden, 2 solid, 4 blocking,
    8 a creature, 16 a warp that enters the battle"""
    out = struct.pack('>BBBB', n, 1, battle, len(units))
    for x, y, sprite, action, flags, box, type_id, params in units:
        out += struct.pack('>hhbBB', x, y, sprite, action, flags) + struct.pack('>bbbb', *box) + bytes([type_id, len(params)])
        out += b''.join(struct.pack('>h', p) for p in params)
    save('m/lv%d.hy' % n, out)


BODY = (-8, -22, 8, 0)


def maps():
    map_file(0, CAMP)
    map_file(1, FIELD)
    level(0, 0, [
        (200, 64, 3, 5, 2, BODY, 0, []),                                    # 0 the hero
        (104, 88, 10, 5, 2, BODY, 0, [1, 2]),                               # 1 赵云: talk event 2
        (296, 72, 14, 0, 0, (-8, -10, 8, 2), 0, [0, -1, 0, 1001]),         # 2 a pick-up: 钢刀
        (328, 104, 14, 0, 0, (-8, -10, 8, 2), 0, [0, -1, 0, 1001]),        # 3 the same pick-up again
        (120, 232, 14, 0, 0, (-8, -10, 8, 2), 53, [40, 0, 0]),             # 4 a gift: 铁钥匙 (Item.EVENT_GIFTS[0])
        (168, 296, 13, 10, 2, (-14, -20, 14, 6), 31, [2, -1, 0, 5000]),     # 5 a chest: 小强化石
        (376, 172, 15, 1, 2, (-24, -26, 24, 4), 0, [4, 4]),                # 6 a barricade at the door, opened by 铁钥匙
        (424, 160, 16, 0, 16, (-10, -14, 10, 2), 0, [6, 1, 56, 200, 3, 1]),# 7 the way to the battlefield
        (440, 264, 17, 5, 2, BODY, 53, [40, 0, 1]),                         # 8 a merchant: the shop
        (392, 264, 17, 5, 2, BODY, 31, [40, 0, 3]),                         # 9 a pedlar: 中强化石 for the weapon (Item.EVENT_GIFTS[3])
    ])
    level(1, 1, [
        (56, 200, 3, 7, 2, BODY, 0, []),                                                       # 0 the hero
        (24, 200, 16, 0, 0, (-10, -14, 10, 2), 0, [6, 0, 330, 152, 2, 1]),                     # 1 back to the camp
        (460, 40, 16, 0, 0, (-10, -14, 10, 2), 0, [3]),                                        # 2 the chapter gate
        (200, 120, 11, 5, 10, BODY, 5, [10, 1, -1, 1, -1, -1, -1]),                             # 3 a soldier
        (280, 200, 11, 5, 10, BODY, 5, [10, 1, -1, 1, -1, -1, -1]),                             # 4 a soldier
        (360, 120, 12, 5, 10, (-9, -24, 9, 0), 6, [10, -1, 5, 2, -1, -1, -1]),                 # 5 an elite: event 5
    ])


# ---------------------------------------------------------------- data

def items():
    """six categories; per item: name, level, price, attributes ((id, value)), skill (-1 none)"""
    cats = [
        [('三折卡', '所有物品三折', 1, 0, [], 0), ('烤肉', '恢复三成生命', 1, 50, [], -1), ('金疮药', '疗伤良药', 1, 80, [], -1),
         ('战神之石', '召唤战神之力', 1, 500, [], 2), ('铁钥匙', '打开营寨的路障', 1, 0, [], -1)],
        [(n, '', lv, p, [(1, a)], -1) for n, lv, p, a in
         [('铁剑', 1, 200, 10), ('钢刀', 3, 600, 18), ('长枪', 5, 1200, 26), ('青釭剑', 8, 3000, 40), ('方天戟', 12, 6000, 55),
          ('倚天剑', 16, 9000, 70), ('龙胆枪', 20, 12000, 85), ('青龙刀', 25, 16000, 100)]],
        [(n, '', lv, p, [(2, a)], -1) for n, lv, p, a in
         [('布衣', 1, 150, 6), ('皮甲', 3, 500, 12), ('铁甲', 6, 1500, 20), ('金甲', 10, 4000, 32)]],
        [(n, '', lv, p, [(2, a), (6, a * 5)], -1) for n, lv, p, a in
         [('头巾', 1, 100, 3), ('皮盔', 3, 400, 6), ('铁盔', 6, 1200, 10), ('金盔', 10, 3500, 16)]],
        [(n, '附加属性', lv, p, [attr], 3) for n, lv, p, attr in
         [('玉佩', 1, 800, (4, 5)), ('护符', 1, 800, (5, 5)), ('宝珠', 3, 1500, (6, 50)), ('令牌', 3, 1500, (30, 2)),
          ('兵书', 5, 2500, (4, 10)), ('战鼓', 5, 2500, (5, 10)), ('玉玺', 8, 5000, (6, 120)), ('虎符', 8, 5000, (8, 5))]],
        [('小强化石', '强化装备的材料', 1, 300, [(0, 30)], 1), ('中强化石', '强化装备的材料', 1, 800, [(0, 60)], 1),
         ('大强化石', '强化装备的材料', 1, 2000, [(0, 100)], 1)],
    ]
    out = b''
    for c, entries in enumerate(cats):
        out += struct.pack('>h', len(entries))
        for name, desc, lv, price, attrs, skill in entries:
            out += utf(name) + (b'\x01' + utf(desc) if desc else b'\x00')
            out += struct.pack('>hhhi', lv, price, c, 0)
            out += (b'\x01' + struct.pack('>h', skill)) if skill >= 0 else b'\x00'
            out += b'\x00' + struct.pack('>b', len(attrs)) + b''.join(struct.pack('>bh', a, v) for a, v in attrs)
    save('ed.hy', out)
    icons = [Img(max(16, len(e) * 16), 16) for e in cats]
    shades = [0xd08040, 0xc0c0d0, 0x8080a0, 0xa0a060, 0xd0a0d0, 0x60c0ff]
    for c, img in enumerate(icons):
        for i in range(len(cats[c])):
            img.rect(i * 16 + 2, 2, 12, 12, rgb(shades[c]))
            img.frame(i * 16 + 2, 2, 12, 12, rgb(0x202020))
            img.rect(i * 16 + 4, 4, 2 + i, 2, rgb(0xffffff))
        save('itemicon_%d.png' % c, img.png())


LABELS = {
    0: '等级', 1: '经验', 2: '攻击', 3: '防御', 4: '力量', 5: '敏捷', 6: '体力', 7: '怒气', 8: '称号', 18: '暴击', 19: '银两',
    20: '强化加成', 21: '连击数', 22: '+', 23: '偏将', 24: '将军', 25: '大将军', 33: '空', 34: '进入游戏', 35: '删除存档',
    36: '确认删除存档?', 37: '选择宝物位置', 40: '装备', 41: '卸下', 42: '副本', 43: '查看', 44: '确定', 45: '取消', 46: '强化',
    50: '保存游戏', 51: '任务提示', 52: '游戏帮助', 53: '音乐设置', 89: '小地图',
    82: '人物', 83: '武器', 84: '防具', 85: '宝物', 86: '商店',
    100: '开始游戏', 101: '游戏设置', 102: '游戏帮助', 103: '游戏关于', 104: '退出游戏', 106: '更多精彩', 107: '继续游戏',
    109: '退出游戏', 110: '更多精彩',
}
for _i, _n in enumerate(['刀', '剑', '枪', '戟', '斧', '锤', '弓', '鞭']):
    LABELS[66 + _i] = _n
for _i, _n in enumerate(['衣', '甲', '袍', '铠', '巾', '盔', '冠', '帽']):
    LABELS[74 + _i] = _n


def labels():
    count = 111
    out = struct.pack('>h', count) + b'\x00' * (count * 2)
    for i in range(count):
        b = LABELS.get(i, '').encode('utf-8')
        out += compact_unsigned(len(b)) + b''.join(compact_unsigned(x) for x in b)
    save('fo.hy', out)


def midi(notes):
    track = b''
    for n in notes:
        track += b'\x00\x90' + bytes([n, 80]) + b'\x60\x80' + bytes([n, 0])
    track += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def animation_tables():
    save('ai.hy', struct.pack('>h', 0))


def music():
    tracks = [midi([60, 64, 67, 72, 67, 64]), midi([57, 60, 64, 62, 60, 57])]
    out = compact_unsigned(len(tracks))
    offset = 0
    for t in [b''] + tracks:
        offset += len(t)
        out += struct.pack('>H', offset)
    save('sd.hy', out + b''.join(tracks))


def images():
    logo = Img(160, 80, rgb(0xffffff))
    logo.rect(20, 10, 120, 60, rgb(0xc00000))
    logo.rect(40, 25, 80, 30, rgb(0xffffff))
    save('logo/hytx.png', logo.png())
    last = Img(200, 120, rgb(0x301010))
    last.frame(0, 0, 200, 120, rgb(0xc0a060), 3)
    save('logo/last.png', last.png())
    title = Img(320, 240, rgb(0x402010))
    title.rect(0, 0, 320, 120, rgb(0x6080c0))
    title.rect(0, 150, 320, 90, rgb(0x506030))
    for i in range(8):
        title.rect(i * 40 + 5, 120 - (i % 3) * 12 - 20, 30, 50 + (i % 3) * 12, rgb(0x404850))
    save('title_logo.png', title.png())
    command = Img(38, 19)
    command.rect(0, 0, 19, 19, rgb(0x40a040))
    command.rect(19, 0, 19, 19, rgb(0xc04040))
    command.frame(0, 0, 19, 19, rgb(0x000000))
    command.frame(19, 0, 19, 19, rgb(0x000000))
    save('command.png', command.png())
    for name in ['small', 'large', 'mid', 'big', 'level']:
        save('num_%s.png' % name, Img(100, 10, rgb(0xffffff, 0)).png())
    save('zhan.png', Img(80, 24, rgb(0x8b0000, 200)).png())
    save('c1.png', Img(40, 30, rgb(0x5a3a1a, 200)).png())
    save('c2.png', Img(40, 30, rgb(0x5a3a1a, 200)).png())
    save('status_icon.png', Img(45, 18, rgb(0xa0a0a0)).png())
    blood = Img(85, 9)
    blood.rect(0, 0, 85, 3, rgb(0xe02020))
    blood.rect(0, 3, 85, 3, rgb(0x2060e0))
    blood.rect(0, 6, 85, 3, rgb(0xe0c020))
    save('blood.png', blood.png())
    for i, c in enumerate([0x40a040, 0x3050c0, 0xc03030]):
        icon = Img(12, 12, rgb(c))
        icon.frame(0, 0, 12, 12, rgb(0x000000))
        save('mp%d.png' % i, icon.png())
    save('bord.png', Img(174, 204, rgb(0xe8d8a8)).png())
    save('zhe.png', Img(24, 16, rgb(0xd00000)).png())
    sky = Img(640, 240, rgb(0x7090d0))
    for i in range(16):
        sky.rect(i * 40, 140 - (i * 7) % 40, 40, 100 + (i * 7) % 40, rgb(0x506070))
    save('move_0.png', sky.png())
    ground = Img(640, 240)
    for i in range(10):
        ground.rect(i * 64, 190, 40, 50, rgb(0x604020))
        ground.rect(i * 64 + 10, 170, 6, 20, rgb(0xc0c0c0))
    save('move_1.png', ground.png())


if __name__ == '__main__':
    images()
    sprites()
    tiles()
    maps()
    items()
    labels()
    music()
    animation_tables()
