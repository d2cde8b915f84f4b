#!/usr/bin/env python3
"""Writes the type table (src/main/resources/types.bin) and the stages 0-8 (src/main/resources/lvl/<stage>/<n>)
in the byte layouts the game parses; /work/coord/formats.md "stages" and "stage contents" describe them.
Run from anywhere: python3 tools/stages.py"""
import os, struct

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
M, SOLID, PEND = 4194304, 16777216, 8388608  # type flags: motion buffer, solid to movers, spawn kept (respawn, subtype 11)

# ---- type table: name -> (kind, subtype, sprite index in pack 13 (-1 none), width, height, flags, draw group,
# pickup counter (subtype 2) / box height (subtype 8), next anim (pickups) / box width (subtype 8)).
# Kind numbers the code names: 0 player, 2 item (sprite = global id in extra[2]), 18 decoration (global id in
# extra[0], frame = record anim), 45 chain, 58 boss, 59-63 boss props; spawned: 2, 4, 7, 8, 17, 27, 42, 46, 53, 54;
# enemies (subtype 6) only 11, 16, 41, 46, 53, 57. Kinds 14, 25, 28, 29, 31-33, 36, 38, 40, 44, 47, 49, 51, 67, 68
# have size or drawing rules of their own and are left out.
KINDS = {
    'player': (0, 0, 0, 26, 63, M, 10, 0, -1), 'goal': (1, 74, 1, 32, 64, 0, 9, 0, -1),
    'item': (2, 2, 2, 20, 20, 0, 11, 0, -1), 'hazard': (4, 2, 4, 20, 20, M, 11, 4, -1),
    'piece': (5, 2, 5, 20, 20, 0, 11, 1, -1), 'health': (6, 2, 6, 16, 16, 0, 11, 3, 1),
    'crate': (7, 2, 7, 24, 24, M | PEND, 11, 7, -1), 'coin': (8, 2, 8, 16, 16, 0, 11, 0, -1),
    'pad': (9, 9, 9, 48, 20, M, 9, 0, -1), 'zone': (10, 10, -1, 0, 0, 0, 10, 0, -1),
    'runner': (11, 6, 11, 28, 44, M, 10, 0, -1), 'chaser': (12, 12, 12, 28, 44, M, 10, 0, -1),
    'puff': (13, 3, 13, 24, 24, 0, 12, 0, -1), 'lift': (3, 8, 71, 72, 16, M, 9, 16, 72),
    'dropper': (15, 15, 15, 20, 20, M, 12, 0, -1), 'summoner': (16, 6, 16, 32, 44, M, 10, 0, -1),
    'bomb': (17, 15, 17, 20, 20, M, 12, 0, -1), 'deco': (18, 5, 18, 24, 24, 0, 1, 0, -1),
    'saw': (21, 17, 21, 24, 24, M, 12, 0, -1),
    'post': (22, 18, 22, 24, 24, M, 10, 0, -1), 'rock': (23, 54, 23, 20, 20, M, 12, 0, -1),
    'gun': (24, 70, 24, 20, 20, M, 12, 0, -1), 'stump': (26, 73, 26, 24, 24, M, 10, 0, -1),
    'debris': (27, 3, 27, 48, 24, 0, 10, 0, -1), 'flame': (30, 82, 30, 24, 24, M, 12, 0, -1),
    'dart': (34, 84, 34, 20, 12, M, 12, 0, -1), 'pillar': (35, 85, 35, 24, 48, M, 10, 0, -1),
    'box': (37, 37, 37, 32, 32, SOLID, 10, 0, -1), 'slide': (72, 38, 72, 96, 24, 0, 9, 0, -1),
    'cannon': (39, 44, 39, 40, 40, 0, 10, 0, -1), 'flier': (41, 6, 41, 32, 32, M, 10, 0, -1),
    'pebble': (42, 15, 42, 16, 16, M, 12, 0, -1), 'bush': (43, 45, 43, 48, 48, 0, 10, 0, -1),
    'chain': (45, 52, 45, 19, 19, 0, 10, 0, -1), 'brute': (46, 6, 46, 36, 44, M, 10, 0, -1),
    'crumble': (48, 46, 48, 48, 24, SOLID, 9, 0, -1), 'statue': (50, 86, 50, 24, 48, M, 10, 0, -1),
    'roller': (52, 57, 52, 24, 24, M, 10, 0, -1), 'shooter': (53, 6, 53, 32, 44, M, 10, 0, -1),
    'shot': (54, 84, 54, 16, 8, M, 12, 0, -1), 'zipline': (55, 61, 55, 24, 12, 0, 9, 0, -1),
    'bouncer': (56, 64, 56, 24, 24, M, 10, 0, -1), 'hopper': (57, 6, 57, 32, 44, M, 10, 0, -1),
    'boss': (58, 94, 58, 64, 80, M, 10, 0, -1), 'helper': (59, 95, 59, 70, 70, M, 10, 0, -1),
    'orb': (60, 96, 60, 22, 22, M, 12, 0, -1), 'blade': (61, 97, 61, 24, 12, M, 12, 0, -1),
    'ball': (62, 98, 62, 22, 22, M, 12, 0, -1), 'wave': (63, 99, 63, 40, 16, M, 12, 0, -1),
    'bird': (64, 71, 64, 32, 24, M, 12, 0, -1), 'rail': (66, 75, 66, 24, 12, 0, 9, 0, -1),
    'oneup': (69, 2, 69, 16, 16, 0, 11, 5, -1), 'block': (70, 4, 70, 24, 24, 0, 9, 0, -1),
    'shield': (65, 2, 65, 16, 16, 0, 11, 6, -1),
}
GLOBAL13 = 60  # global sprite id of (index, pack 13) = 60 + index (GameData.packBases)


def types():
    recs = {k[0]: k for k in KINDS.values()}
    out = struct.pack('<HB', max(recs) + 1, 14)
    for n in range(max(recs) + 1):
        # kinds no stage places nor the code spawns: no sprite, subtype 30 (never drawn, no update)
        _, sub, spr, w, h, flags, group, f12, f13 = recs.get(n, (n, 30, -1, 0, 0, 0, 10, 0, -1))
        out += struct.pack('>14i', n, 0, spr, 13, 0, sub, w, h, flags, group, 0, 0, f12, f13)
    return out


# ---- tile layers: cells drawn from rectangles (char, col0, row0, col1, row1), inclusive.
# char -> (tile of /spr/tiles_1 (255 none: hazards show as gaps), collision (255 empty, 6 block, 15 fall-out, 16 kill, 17 spikes)).
CELLS = {'.': (255, 255), '#': (1, 6), '^': (255, 17), '_': (255, 15), 'x': (255, 16)}


def layer(cells, w, h):
    pairs = sorted(set(cells))
    head = struct.pack('<HHB', w, h, len(pairs)) + b''.join(bytes([p, 0]) for p in pairs)
    return [bytes(pairs.index(c) for c in cells), head, bytes(w * h)]


def tiles(w, h, rects):
    grid = [['.'] * w for _ in range(h)]
    for ch, c0, r0, c1, r1 in rects:
        for r in range(r0, r1 + 1):
            grid[r][c0:c1 + 1] = [ch] * (c1 + 1 - c0)
    cells = [CELLS[ch] for row in grid for ch in row]
    # layer 0 is a background 4 cells wide, repeated across the map
    return layer([0] * (4 * h), 4, h) + layer([v for v, _ in cells], w, h) + layer([c for _, c in cells], w, h)


def ground(w, h, pits=(), spikes=(), top=12):
    """Solid ground from row top down, with pits (fall-out cells on the last row) and spike cells on top."""
    rects = [('#', 0, top, w - 1, h - 1)]
    for c0, c1 in pits:
        rects += [('.', c0, top, c1, h - 1), ('_', c0, h - 1, c1, h - 1)]
    return rects + [('^', c0, top, c1, top) for c0, c1 in spikes]


# ---- entities
def o(name, col, row, *extra, anim=0, flags=160, id=0, px=None):
    """A record: the object's foot on the top of cell row `row`, centred in column `col` (px: x, y in pixels)."""
    x, y = px or (col * 24 + 12, row * 24)
    return (KINDS[name][0], id, x, y, 0, anim, flags) + extra


def zone(id, col, row, w, h, cond, event, delay=0):
    """A trigger zone w x h cells from the top left of cell (col, row); starts sequence `event`."""
    return (KINDS['zone'][0], id, col * 24, row * 24, 0, 0, 160, w * 24, h * 24, cond, event, delay, 0)


def rect(id, c0, r0, c1, r1):
    """A rect (2000) over cells c0..c1, r0..r1: x, y, width, height (its readers add x, y to the last two)."""
    return (2000, id, c0 * 24, r0 * 24, (c1 + 1 - c0) * 24, (r1 + 1 - r0) * 24)


def node(id, col, row, nxt, wait=0, y=None):
    return (2001, id, col * 24 + 12, row * 24 if y is None else y, nxt, 0, wait)


def item(id, kind, variant, sprite, anim=0):
    """An item definition (2002) an item box hands out: the kind it spawns, its variant, global sprite and anim."""
    return (2002, id, 0, 0, 0, kind, variant, sprite, 0, 0, anim)


def entries(objects):
    out, n = b'', 100
    for rec in objects:
        if rec[0] < 2000 and rec[1] == 0:  # objects without a given id are numbered from 100
            n += 1
            rec = (rec[0], n) + rec[2:]
        out += struct.pack('<b%dh' % len(rec), len(rec), *rec)
    return out


# ---- sequences: (id, [(track type: 0 commands, 1 camera, 2 actor; actor id, [(time, [command])])])
def c(op, fmt='', *values):
    return bytes([op]) + struct.pack('<' + fmt, *values)


def say(text, ms=0, icon=-1):
    return c(102, 'hih', icon, text, ms)


def g(*args):  # global command 37 / 38 / 39 with 1 / 2 / 3 arguments
    return c(36 + len(args), '%dh' % len(args), *args)


def sequences(seqs):
    out = bytes([len(seqs)])
    for sid, tracks in seqs:
        out += struct.pack('<HBH', sid, len(tracks), 0)
        for kind, actor, steps in tracks:
            out += bytes([kind, 0]) + (struct.pack('<H', actor) if kind == 2 else b'') + struct.pack('<H', len(steps))
            for time, cmds in steps:
                out += struct.pack('<HB', time, len(cmds)) + b''.join(cmds)
    return out


def exit_seq(goal, text):
    """Sequence 2, the stage exit: a sound and a short text; the goal, touched meanwhile, ends the stage (mode 6: after
    its anim 1); if it was not touched, the results screen comes at frame 45."""
    return (2, [(0, 0, [(0, [c(126, 'h', 6)]), (1, [say(text, 1500)]), (20, [c(34, 'hh', goal, 6)]), (45, [g(11)])])])


def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def stage(n, w, h, rects, objects, seqs=(), scripts=()):
    for i, data in enumerate(tiles(w, h, rects) + [entries(objects), sequences(list(seqs))] + list(scripts)):
        write(os.path.join(RES, 'lvl', str(n), str(i)), data)


S = 196608  # string table 3: the stages' dialog texts, 196608 + 16 * stage + n
EXIT = 196863  # S + 255, "Stage clear!" shared by every exit
DECO, ITEM = GLOBAL13 + KINDS['deco'][2], GLOBAL13 + KINDS['item'][2]


def coins(row, *cols):
    return [o('coin', col, row, 1, 0, 0) for col in cols]


def enemy(name, n, c0, c1, row, box=(64, 48, -32, -48)):
    """An enemy walking between two nodes n and n + 1 on row `row` (columns c0, c1), with its sight box."""
    return [node(n, c0, row, n + 1, 500), node(n + 1, c1, row, n, 500), o(name, c0, row, n, *box)]


def end(col, row=12):
    """The goal (id 80) in column col and the exit zone (id 81) from two cells before it to the right edge."""
    return [o('goal', col, row, id=80), zone(81, col - 2, 0, 5, row, 0, 2)]


def walker(name, col, row, w=20, h=20, anim=0, flags=160, id=0):
    return o(name, col, row, w, h, -w // 2, -h, 0, anim=anim, flags=flags, id=id)


HIDDEN = 128  # record flags without 32: the object stays out of the active list (not updated, not drawn)


def trigger(zid, col, event, *targets):
    """A one-shot object (placed HIDDEN) set off when the player comes near: a zone 2 cells wide from column col (rows
    6-11) starts sequence `event`, which gives the targets flag 32 (they join the active list and start) and switches
    the zone off. Placed with flag 32 such an object starts 480 px before the view and is gone before it is seen."""
    return zone(zid, col, 6, 2, 6, 5, event), (event, [(0, 0, [(0, [c(101, 'hh', t, 32) for t in targets]
                                                                  + [c(104, 'hh', zid, 32)])])])


# Stage 0: the intro (sequence 1 with two dialogs and a camera pan), coins, an item, health, pieces 0 and 1, a pit,
# spikes, the fast enemy (kind 11). Subtypes 3 (plays its anim and goes) and 15 (falls at once) are one-shot effects
# and projectiles that start as soon as they are within 480 px of the view: the code spawns them (3: the crumbling
# block's debris, stage 4; 15: the bombs and pebbles of the flier, the summoner and the bird, stages 1, 2, 4); placed
# they would be gone before they are seen. Subtype 11 is a crate's burst (stage 4).
stage(0, 48, 14, ground(48, 14, pits=[(18, 19)], spikes=[(27, 27)]) + [('#', 10, 11, 12, 11)],
      [rect(1, 0, 0, 47, 13), o('player', 2, 12, id=1), zone(90, 0, 6, 6, 6, 5, 1), o('deco', 4, 12, DECO)]
      + coins(12, 5, 6, 7) + coins(11, 10, 11, 12) + coins(12, 24, 25, 26)
      + [o('item', 14, 12, 1, 0, ITEM), o('health', 16, 12, 1, 0, 0),
         o('piece', 22, 12, 1, 0, 0, anim=0), o('piece', 43, 12, 1, 0, 0, anim=1)]
      + enemy('runner', 1, 30, 36, 12) + end(45),
      [(1, [(0, 0, [(0, [g(1), g(4)]), (1, [say(S, 0, 0)]), (2, [c(116, 'hh', 0, 0)]), (3, [say(S + 1, 0, 1)]),
                    (66, [c(104, 'hh', 90, 32), c(118, 'h', 0), g(2), g(0)])]),
            (1, 0, [(4, []), (35, [c(11, 'hh', 480, -1)]), (65, [c(11, 'hh', 0, -1)])])]),
       exit_seq(80, EXIT)],
      # zone 0's condition: state variable 1 (the stage) is 0
      [bytes([4]) + struct.pack('>i', 1) + bytes([2]) + struct.pack('>i', 0) + bytes([14])])

# Stage 1: a moving platform over a pit (subtype 8), a cart (9), a switch block that a piece opens (4), a standing
# post (18) past the pit (the pad throws the player over col 12), a rock (54) that falls when the player rides the
# platform, the summoner (16), a saw on a loop (17), pieces 2 and 3.
ROCK = trigger(93, 20, 3, 71)
stage(1, 52, 14, ground(52, 14, pits=[(20, 21)]),
      [rect(1, 0, 0, 51, 13), o('player', 2, 12, id=1), o('item', 4, 12, 1, 0, ITEM), o('pad', 8, 12, 1, 0, 222)]
      + coins(12, 5, 6, 11, 13, 15) + [o('post', 24, 12, 24, 24, -12, -24, 0), o('piece', 17, 12, 1, 0, 0, anim=2),
         node(1, 19, 0, 2, 500, 304), node(2, 22, 0, 1, 500, 304), o('lift', 19, 0, 2, 1, 0, px=(468, 304)),
         o('rock', 26, 4, 20, 20, -10, -20, 0, flags=HIDDEN, id=71), ROCK[0], o('block', 30, 12, 1, 1, 0, 1, 1)]
      + enemy('summoner', 3, 34, 40, 12) + coins(12, 32, 33, 42)
      + [node(5, 44, 8, 6, 0), node(6, 44, 11, 5, 0), o('saw', 44, 8, 5, -1, 2, 1), o('piece', 46, 12, 1, 0, 0, anim=3)]
      + end(49), [ROCK[1], exit_seq(80, EXIT)])

# Stage 2: a stump (73), an item box (37), the bomb-dropping flier (41), a bush to harvest (45), a shot (70) that flies
# left at the player once he is past the bush, a slide down a step (38), a chain (52) to swing over the pit, pieces 4, 5.
SHOT = trigger(92, 17, 3, 72)
stage(2, 56, 14, ground(56, 14, pits=[(47, 48)]) + [('#', 30, 11, 35, 11)],
      [rect(1, 0, 0, 55, 13), o('player', 2, 12, id=1), o('item', 5, 12, 1, 0, ITEM), o('stump', 10, 12, 24, 24, -12, -24, 0),
       item(1, 2, 0, ITEM), o('box', 14, 12, 1, 48, 48, -24, -48), o('piece', 17, 12, 1, 0, 0, anim=4),
       o('bush', 20, 12, 3000, 5, 1, 64, 64, -32, -64), node(1, 16, 7, 2, 0), node(2, 26, 7, 1, 0),
       o('flier', 16, 7, 1, 96, 160, -48, 0), walker('gun', 29, 12, anim=9, flags=HIDDEN, id=72), SHOT[0], o('slide', 0, 0, px=(900, 211)),
       o('chain', 46, 5, 5, 1, 0), o('piece', 50, 12, 1, 0, 0, anim=5)]
      + coins(12, 7, 8, 23, 24, 38) + coins(11, 31, 32, 33) + end(53), [SHOT[1], exit_seq(80, EXIT)])

# Stage 3: a flame (82), the hopper (57), a roller (57) that rolls left into a stone (col 20), a dart (84) that flies
# left at the player past the stone (the three set off as he comes near), a cannon (44) on a pedestal (cols 31-33: its
# shot flies to the zipline), a zipline (61), a bouncer in rect 2 (64), piece 6.
FLAME, ROLL, DART = trigger(94, 9, 3, 72), trigger(95, 18, 4, 73), trigger(96, 22, 5, 74)
stage(3, 56, 14, ground(56, 14, spikes=[(35, 36)]) + [('#', 20, 11, 20, 11), ('#', 31, 11, 33, 11)],
      [rect(1, 0, 0, 55, 13), rect(2, 44, 6, 50, 11), o('player', 2, 12, id=1), o('item', 5, 12, 1, 0, ITEM),
       walker('flame', 12, 12, 24, 24, flags=HIDDEN, id=72), FLAME[0], o('roller', 25, 12, anim=19, flags=HIDDEN, id=73), ROLL[0],
       walker('dart', 34, 11, 20, 12, flags=HIDDEN, id=74), DART[0],
       o('cannon', 32, 11, 45, 60, 75, -1, 0, 0, 0, 0, 0), o('zipline', 0, 0, 6, px=(912, 190)),
       o('bouncer', 47, 10, 2, 2), o('piece', 48, 12, 1, 0, 0, anim=6)]
      + enemy('hopper', 1, 14, 18, 12) + coins(12, 8, 9, 10, 21, 40, 41) + end(53), [FLAME[1], ROLL[1], DART[1], exit_seq(80, EXIT)])

# Stage 4: a pillar (85), a statue (86), a crate to carry (counter 7), a crumbling block over a pit (46), a crate that
# drops and bursts (subtype 11), a hand rail (75), the brute (46), a bird (71), an extra life on a ledge, piece 7.
# The second crate (id 71) hangs out of reach at col 28 until the player reaches the pit: the zone's sequence sets it
# to mode 27 (it falls); a crate that lands bursts (Collision.explode: subtype 11, its anim 5), then leaves play and
# comes back at its spawn point once that is out of view (type flag 8388608 keeps the spawn and its subtype).
DROP = (zone(97, 21, 6, 2, 6, 5, 3), (3, [(0, 0, [(0, [c(34, 'hh', 71, 27), c(104, 'hh', 97, 32)])])]))
stage(4, 56, 14, ground(56, 14, pits=[(22, 23)]) + [('#', 43, 11, 45, 11)],
      [rect(1, 0, 0, 55, 13), o('player', 2, 12, id=1), o('item', 5, 12, 1, 0, ITEM), walker('pillar', 8, 12, 24, 48),
       o('crate', 12, 12, 1, 0, 0), walker('statue', 16, 12, 24, 48), o('crumble', 0, 0, 48, 8, -24, -30, 15, 60, px=(552, 312)),
       o('crate', 28, 7, 1, 0, 0, id=71), DROP[0],
       o('rail', 0, 0, 5, 0, px=(720, 180)), o('bird', 52, 4), o('oneup', 44, 11, 2, 0, 0), o('piece', 47, 12, 1, 0, 0, anim=7)]
      + enemy('brute', 1, 36, 41, 12, (240, 48, -120, -48)) + coins(12, 18, 19, 26, 27, 28) + end(53), [DROP[1], exit_seq(80, EXIT)])

# Stage 5: the chaser (12) set off by a zone's sequence 3, the shooter (53), pits and spikes, piece 8.
stage(5, 60, 14, ground(60, 14, pits=[(16, 17), (33, 34)], spikes=[(40, 41)]),
      [rect(1, 0, 0, 59, 13), o('player', 3, 12, id=1), o('item', 6, 12, 1, 0, ITEM), o('chaser', 0, 12, 768, 512, -1, 0, -1, id=70),
       zone(92, 9, 6, 2, 6, 5, 3), o('piece', 45, 12, 1, 0, 0, anim=8), o('health', 30, 12, 1, 0, 0)]
      + enemy('shooter', 1, 22, 28, 12, (160, 48, -80, -48)) + coins(12, 13, 14, 36, 37, 38, 48, 49, 50) + end(57),
      [(3, [(0, 0, [(0, [say(S + 80, 1500)]), (1, [c(34, 'hh', 70, 31), c(104, 'hh', 92, 32)])])]), exit_seq(80, EXIT)])

# Stage 6: the boss arena. The boss code fixes the view it fights in: x 375-615 (its walls at x 327-351 and 615-639
# from y 257 fill cols 14 and 26; its summons stand at x 400 / 600, y 380, on path nodes 22 / 23), so sequence 1 sets
# the view to rect 2 (command 111) and keeps the boss (id 95) in it (flag 2, command 101). The boss's record point is
# its home, the view's top centre: it dives from there to the side away from the player (on its first tick, before the
# view is set, to the left: the player starts right) and the view's edge stops it, so that it finds home again. It hurts a player in front of it whenever it stands, so the shields (counter 6, the
# record's extra[0] frames of Actor.hasShield) let a dash (state 16) into it land: 9 hits (Actor.bossHealth) end the
# fight (sequence 3: results). Piece 9.
stage(6, 28, 24, [('#', 0, 0, 14, 23), ('#', 26, 0, 27, 23), ('#', 15, 16, 25, 23)],
      [rect(1, 0, 0, 27, 23), (2000, 2, 375, 152, 240, 268), o('player', 23, 16, id=1), zone(90, 21, 10, 5, 6, 5, 1),
       o('health', 15, 16, 1, 0, 0), o('item', 16, 16, 1, 0, ITEM), o('shield', 17, 16, 600, 0, 0),
       o('piece', 19, 16, 1, 0, 0, anim=9), o('shield', 21, 16, 600, 0, 0), o('shield', 25, 16, 600, 0, 0),
       (2001, 22, 600, 384, 23, 0, 0), (2001, 23, 400, 384, 22, 0, 0), o('boss', 0, 0, 0, 0, 0, 0, 0, 3, anim=11, id=95, px=(495, 300))],
      [(1, [(0, 0, [(0, [g(1), g(4), c(108, 'h', 4), c(111, 'h', 2), c(101, 'hh', 95, 2)]), (1, [say(S + 96, 0, 0)]), (2, [c(104, 'hh', 90, 32), g(5), g(2), g(0)])])]),
       (3, [(0, 0, [(0, [g(4)]), (1, [say(S + 97, 2000)]), (40, [g(11)])])])])

# Stage 7: the bonus stage (all ten pieces open it): coins on ledges, extra lives.
stage(7, 48, 14, ground(48, 14) + [('#', 8, 11, 20, 11), ('#', 10, 10, 18, 10), ('#', 12, 9, 16, 9), ('#', 26, 11, 38, 11),
                                   ('#', 28, 10, 36, 10), ('#', 30, 9, 34, 9)],
      [rect(1, 0, 0, 47, 13), o('player', 2, 12, id=1), zone(90, 0, 6, 5, 6, 5, 1), o('item', 6, 12, 1, 0, ITEM),
       o('oneup', 14, 9, 2, 0, 0), o('oneup', 32, 9, 2, 0, 0)]
      + coins(12, 4, 5, 6, 22, 23, 24, 40, 41, 42) + coins(11, 8, 9, 19, 20, 26, 27, 37, 38) + coins(10, 10, 11, 17, 18, 28, 29, 35, 36)
      + coins(9, 12, 13, 15, 16, 30, 31, 33, 34) + end(45),
      [(1, [(0, 0, [(0, [say(S + 112, 2000), c(104, 'hh', 90, 32)])])]), exit_seq(80, EXIT)])

# Stage 8: the ending: the full-screen text (115, type 3), then the results and the menus.
stage(8, 12, 14, ground(12, 14),
      [rect(1, 0, 0, 11, 13), o('player', 3, 12, id=1), zone(90, 0, 0, 12, 12, 0, 1)],
      [(1, [(0, 0, [(0, [g(4), c(115, 'hihh', -1, S + 128, 0, 3)]), (1, [c(116, 'hh', 0, 0)]), (2, [g(11)])])])])

write(os.path.join(RES, 'types.bin'), types())
