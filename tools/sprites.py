#!/usr/bin/env python3
"""Writes the placeholder sprites and fonts to src/main/resources/spr/ in Sprite's format (see Sprite.java):
each palette one flat-coloured PNG. Run from the repository root: python3 tools/sprites.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'spr')

def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = (b'\0' + bytes([rgb >> 16, rgb >> 8 & 255, rgb & 255]) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))

def sprite(colours, modules, parts, frames, anims, seqs={}, font=(0, 0, [])):
    """modules: [(w, h)], all at (0, 0) of the image; parts: {frame: [(module, dx, dy, flags)]} (other
    frames: module 0 at (0, 0)); frames: count; anims: count, seqs: {anim: [(frame, time)]} (others: frame anim % frames,
    time 4); font: (height, gap, [(char, frame, advance)])."""
    out = struct.pack('<H', len(modules)) + b''.join(struct.pack('<HHBB', 0, 0, w, h) for w, h in modules)
    out += struct.pack('<H', frames)
    for f in range(frames):
        p = parts.get(f, [(0, 0, 0, 0)])
        out += struct.pack('<B', len(p)) + b''.join(struct.pack('<BhhB', *q) for q in p)
    s = [seqs.get(a, [(a % frames, 4)]) for a in range(anims)]
    out += struct.pack('<H', anims) + bytes(len(q) for q in s)
    out += b''.join(struct.pack('<HBbbB', f, t, 0, 0, 0) for q in s for f, t in q)
    w, h = max(m[0] for m in modules), max(m[1] for m in modules)
    out += struct.pack('<B', len(colours))
    for c in colours:
        image = png(w, h, c)
        out += struct.pack('<I', len(image)) + image
    height, gap, chars = font
    out += struct.pack('<BBH', height, gap, len(chars)) + b''.join(struct.pack('<HHB', *c) for c in chars)
    return out

def box(w, h, origin='foot'):
    """One box module; origin foot = bottom centre, centre, or top-left."""
    return [(w, h)], {0: [(0, -w // 2 if origin != 'top' else 0, {'foot': -h, 'centre': -h // 2, 'top': 0}[origin], 0)]}

def font(height, gap, colours):
    # Frame 0 is the space, 1-3 narrow, normal and wide boxes; each box 2 px narrower than its advance.
    narrow, wide = set("il.,:;'!|`()[]{}"), set('mwMW@%#')
    chars = [(c, 0 if c == 32 else 1 if chr(c) in narrow else 3 if chr(c) in wide else 2,
              4 if c == 32 or chr(c) in narrow else 10 if chr(c) in wide else 7) for c in range(32, 127)]
    return sprite(colours, [(2, height), (5, height), (8, height)],
                  {0: [], 1: [(0, 0, 0, 0)], 2: [(1, 0, 0, 0)], 3: [(2, 0, 0, 0)]}, 4, 0, {}, (height, gap, chars))

TEXT = [0xFFFFFF, 0xC0C0C0, 0xFFE040, 0x40C0FF, 0xE0E0A0, 0xFF8040, 0x202020, 0xFFD000, 0x80FF80,
        0xFF60C0, 0xA0A0FF, 0x60E0E0, 0x808080]

SPRITES = {
    # menu arrows: anim 0 left, 1 right (square module 0, centred by its size)
    '12_0': sprite([0xE04040], [(12, 12)], {0: [(0, -7, 0, 0)], 1: [(0, 0, 0, 0)]}, 2, 2),
    # UI: frame 8 bottom bar, 9 lock, 24/25 scroll arrows, 42 softkey panel, 52 dialog icon (anim n shows frame n)
    '12_1': sprite([0x4060C0], [(8, 8), (240, 19), (32, 32), (210, 6), (12, 12), (12, 8)],
                   {8: [(3, 0, -6, 0)], 9: [(4, 0, 0, 0)], 24: [(5, -6, -4, 0)], 25: [(5, -6, -4, 2)],
                    42: [(1, 0, 0, 0)], 52: [(2, 0, -32, 0)]}, 53, 26),
    '12_4': sprite([0x40A040], *box(24, 24), 1, 4),
    '12_12': sprite([0xA040A0], *box(16, 16), 1, 16),
    '12_14': sprite([0xE0A020], *box(16, 16), 1, 26),
    '12_58': sprite([0x806040], *box(24, 23, 'top'), 1, 4),
    # the player (26x63), palettes 1-3 for the trail; the combo (anims 25-27) hits on aframe 2, 2, 1 and anim 27
    # opens an item box on aframe 3: 4 aframes each; a zipline or hand rail moves the player to its centre in as many
    # steps as anim 74 has aframes: 4 of 1 frame each
    '13_0': sprite([0x2080E0, 0x60A0F0, 0x90C0F0, 0xC0E0F8], *box(26, 63), 1, 95,
                   dict([(a, [(0, 2)] * 4) for a in (25, 26, 27)] + [(a, [(0, 1)] * 4) for a in (74, 75)])),
    # global 63: particles (anim 17)
    '13_3': sprite([0xF0F060], *box(4, 4, 'centre'), 1, 18),
    # global 164: dialog type 3 picture (anim 2)
    '14_4': sprite([0x60C0A0], *box(48, 48, 'centre'), 1, 3, {2: [(0, 4), (0, 6)]}),
    # global 175: menu background, frame 0 centred
    '14_15': sprite([0x304050], [(240, 160)], {0: [(0, -120, -160, 0), (0, -120, 0, 0)]}, 1, 1),
    # cinematic overlay: bars at the top and bottom of the view
    '14_83': sprite([0x101010], [(240, 24)], {0: [(0, -120, -134, 0), (0, -120, 110, 0)]}, 1, 1),
    # tilesets: frame = tile id, 24x24 from the top left
    'tiles_0': sprite([0x506070], [(24, 24)], {}, 255, 0),
    'tiles_1': sprite([0x907050], [(24, 24)], {}, 255, 0),
    # palette 6, the menus' text, is light: its rows stand on the dark panel, bars and background
    'font_0': font(12, 3, TEXT[:6] + [0xD0D0D0] + TEXT[7:]),
    'font_1': font(10, 2, TEXT[3:] + TEXT[:3]),
    'font_2': font(10, 2, TEXT[6:] + TEXT[:6]),
}

# Actor placeholders of pack 13 that tools/stages.py's type table names: index -> (colour, width, height); 48 anims,
# each one flat box of the actor's size with its origin at the foot.
ACTORS = {
    1: (0x40C040, 32, 64), 2: (0xE0C020, 20, 20), 4: (0xC06020, 20, 20), 5: (0x902020, 20, 20),
    6: (0xF0E060, 16, 16), 7: (0xF04060, 24, 24), 8: (0xA07030, 16, 16), 9: (0xFFD700, 48, 20),
    11: (0x8080A0, 28, 44), 12: (0xD03030, 28, 44), 13: (0xB02060, 24, 24), 71: (0xE0E0E0, 72, 16),
    15: (0x6060E0, 20, 20), 16: (0x602080, 32, 44), 17: (0x303030, 20, 20), 18: (0x808000, 24, 24),
    21: (0xA0A020, 24, 24), 22: (0x2060A0, 24, 24), 23: (0x806060, 20, 20),
    24: (0xC08040, 20, 20), 26: (0x40A060, 24, 24), 27: (0x606080, 48, 24), 30: (0x904090, 24, 24),
    34: (0xA06000, 20, 12), 35: (0x00A0C0, 24, 48), 37: (0x40C0A0, 32, 32), 72: (0x705020, 96, 24),
    39: (0x20C060, 40, 40), 41: (0xC0A060, 32, 32), 42: (0x6080C0, 16, 16), 43: (0x4040A0, 48, 48),
    46: (0xA04040, 36, 44), 48: (0x60A040, 48, 24), 50: (0x909090, 24, 48), 52: (0xE08080, 24, 24),
    53: (0x80E080, 32, 44), 54: (0x8080E0, 16, 8), 55: (0xC0C040, 24, 12), 56: (0x40C0C0, 24, 24),
    57: (0xC040C0, 32, 44), 58: (0xB08060, 64, 80), 59: (0x5070B0, 70, 70), 60: (0xE0A0A0, 22, 22),
    61: (0x70B070, 24, 12), 62: (0xD0D090, 22, 22), 63: (0x9070D0, 40, 16), 64: (0x50A0E0, 32, 24),
    65: (0x40FFFF, 16, 16), 66: (0xE07050, 24, 12), 69: (0x80C0D0, 16, 16), 70: (0xD080C0, 24, 24)}
for n, (rgb, w, h) in ACTORS.items():
    # the item box (37) hands out its item on each frame that shows aframe 2 of its anim: 4 aframes of 1 frame each
    SPRITES['13_%d' % n] = sprite([rgb], *box(w, h), 1, 48, {a: [(0, 1)] * 4 for a in range(48)} if n == 37 else {})
# the crate (index 7): anim 5, its burst (subtype 11: the crate leaves play once the anim has played), shows its pieces
# (frame 1) for 3 aframes of 4 frames; every other anim the crate itself (frame 0)
SPRITES['13_7'] = sprite([ACTORS[7][0]], [(24, 24), (36, 8)], {0: [(0, -12, -24, 0)], 1: [(1, -18, -8, 0)]}, 2, 48,
                         dict([(a, [(0, 4)]) for a in range(48)] + [(5, [(1, 4)] * 3)]))
# the chain (index 45): a link centred on its point, 14 anims of 20 aframes (one per swing angle)
SPRITES['13_45'] = sprite([0xC0C0C0], *box(12, 12, 'centre'), 1, 14, {a: [(0, 4)] * 20 for a in range(14)})

os.makedirs(OUT, exist_ok=True)
for name, data in SPRITES.items():
    with open(os.path.join(OUT, name + '.bin'), 'wb') as f:
        f.write(data)
