#!/usr/bin/env python3
"""Makes the four resources PoolMIDlet loads: /rditch, /r0, /text and /mig_logo.png.

Run from the project root: python3 tools/make_resources.py
It writes them to src/main/resources, where they are committed. The table cushions are read from
GameTables.cushions in src/main/java/GameTables.java; everything else is written out below.
Every image is a blank placeholder of one flat colour, padded to the byte length the code reads.
"""
import os
import re
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
OUT = os.path.join(ROOT, 'src', 'main', 'resources')
SPLIT = 9509  # offsets below this are in /rditch, the rest in /r0


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png(width, height, rgb, length=None):
    """A flat RGB image, padded with a tEXt chunk to exactly length bytes when one is given."""
    rows = b''.join(b'\0' + bytes(rgb) * width for _ in range(height))
    head = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
    body = chunk(b'IDAT', zlib.compress(rows, 9))
    end = chunk(b'IEND', b'')
    if length is None:
        return head + body + end
    pad = length - len(head + body + end) - 14
    assert pad >= 0, (width, height, length)
    return head + body + chunk(b'tEXt', b'c\0' + b' ' * pad) + end


def ints(values):
    return b''.join(struct.pack('>i', v) for v in values)


# offset: (bytes, width, height, colour)
IMAGES = {
    710: (1757, 120, 120, (200, 200, 200)),   # faces beside dialogs, 2 x 2 cells of 60
    2467: (194, 7, 5, (255, 255, 255)),       # marker above the ball being placed
    2661: (319, 102, 10, (225, 215, 139)),    # score glyph strip
    2980: (233, 60, 10, (56, 98, 109)),       # frame count digits
    3213: (273, 16, 16, (0, 0, 0)),           # score panel corners
    3486: (157, 30, 12, (56, 98, 109)),       # side panel label
    3643: (172, 18, 18, (255, 255, 255)),     # beside faces 1..3
    3815: (164, 18, 18, (255, 255, 255)),     # beside face 0
    3979: (160, 6, 6, (255, 255, 255)),       # text box corners
    4139: (159, 6, 6, (255, 255, 255)),
    4298: (159, 6, 6, (255, 255, 255)),
    4457: (160, 6, 6, (255, 255, 255)),
    4617: (3788, 96, 72, (230, 190, 60)),     # coin toss frames, 4 x 3
    8405: (1104, 56, 20, (230, 190, 60)),     # match winner banner
    9509: (450, 40, 30, (28, 49, 55)),        # spin panel
    9959: (251, 40, 30, (28, 49, 55)),        # under the spin panel
    10210: (231, 8, 8, (110, 60, 20)),        # rail, horizontal
    10441: (242, 8, 8, (110, 60, 20)),        # rail, vertical
    10683: (588, 24, 10, (200, 40, 40)),      # power meter head
    11271: (408, 20, 4, (255, 255, 255)),     # power pointer
    11679: (593, 44, 49, (110, 60, 20)),      # menu frame pieces
    12272: (194, 128, 20, (0, 60, 30)),       # menu top bar
    12466: (835, 100, 16, (0, 60, 30)),       # game title
    13301: (420, 60, 40, (0, 101, 50)),       # splash of screen 30
    13814: (3820, 128, 116, (0, 101, 50)),    # title screen
}

# Menus: (text id, target screen or -1, mode, state); state 1 selectable, 3 heading.
MENUS = {
    17634: [(0, 2, 0, 1), (1, 24, 0, 1), (2, -1, 0, 1), (3, 8, 0, 1), (11, 7, 0, 1), (12, -1, 0, 1)],
    17730: [(4, 5, 0, 1), (5, 32, 0, 1), (6, 1, 0, 1)],
    17778: [(13, -1, 0, 3), (14, -1, 0, 1), (21, -1, 0, 1), (6, 2, 0, 1)],
    17874: [(24, 9, 0, 1), (27, 33, 0, 1)],
    17906: [(28, -1, 0, 1), (29, 16, 0, 1), (6, 1, 0, 1)],
    17954: [(25, -1, 0, 0), (26, -1, 0, 0), (35, -1, 0, 1), (6, 4, 0, 1)],
    18018: [(57, -1, 0, 3), (58, -1, 0, 1), (59, -1, 0, 1), (60, -1, 0, 1), (61, -1, 0, 1), (6, 32, 0, 1)],
    18114: [(62, -1, 0, 3), (87, -1, 0, 1), (88, -1, 0, 1), (89, 22, 0, 1), (90, 23, 0, 1), (91, -1, 0, 1)],
    18210: [(92, -1, 0, 3), (93, -1, 0, 1), (94, -1, 0, 1), (95, -1, 0, 1)],
}

# A backtick starts a new line; %N is a player's or a group's name, %n a number. Menu items are
# at most 96 px wide, dialogs 80 px; the rules and About pages are five lines of 112 px.
TEXT = {
    0: 'Play', 1: 'Trick shots', 2: 'Practice', 3: 'Options', 4: 'Two players', 5: 'Vs computer',
    6: 'Back', 7: 'Warm up', 8: 'Cushions', 9: 'Spin', 10: 'Masters', 11: 'Help', 12: 'Exit',
    13: 'Frames', 14: 'One frame', 21: 'Best of three', 24: 'Rules', 27: 'Tutorial',
    28: 'Table colour', 29: 'About', 35: 'Start',
    15: 'Pot a red, then`a colour, then`a red again.`Go on while you`pot a ball.',
    16: 'A red scores 1.`Colours score 2`to 7: yellow,`green, brown,`blue, pink, black.',
    17: 'A potted colour`goes back on its`spot while any`reds are left on`the table.',
    18: 'When the reds`are gone, pot`the colours in`order, yellow`to black.',
    19: 'A foul gives the`other player 4,`or the value of`the ball if more.`A miss is a foul.',
    20: 'The frame ends`when the black`goes in last.`Most points`win the frame.',
    22: 'Left, right:`pick a ball.`Fire, move,`fire to drop.',
    23: 'Your rating', 25: 'Rating', 26: 'A win: -%n',
    30: 'New layout', 31: 'Slot 1', 32: 'Slot 2', 33: 'Slot 3', 34: 'Slot 4',
    36: 'Shot 1', 37: 'Shot 2', 38: 'Shot 3', 39: 'Shot 1 done', 40: 'Shot 2 done', 41: 'Shot 3 done',
    42: 'You beat`the ghost!`Rating 1.',
    43: 'Pot the`red.', 44: 'Pot the`black.', 45: 'Pot the red`off a`cushion.',
    46: 'Pot the`blue.', 47: 'Pot the red`in the far`pocket.', 48: 'Pot both`reds.',
    49: 'Hit the red`off two`cushions.', 50: 'Pot the`black, stay`in the D.',
    51: 'Go round`the blocker`and pot.', 52: 'Pot three`reds in one`shot.',
    53: 'Double the`pink in.', 54: 'Clear the`table in one`shot.',
    55: 'Watch how`it is done.', 56: 'Solved!',
    57: 'Opponent', 58: 'Beginner', 59: 'Club player', 60: 'Pro', 61: 'Ghost', 62: 'Practice',
    63: '%N,`call the`toss.', 64: 'Heads', 65: 'Tails', 66: 'It is`heads.', 67: 'It is`tails.',
    68: '%N`wins the`toss.', 69: 'Break', 70: 'Pass', 71: '%N`to break.',
    72: 'Foul!`The white`went in.', 73: 'Foul:`in-off.', 74: 'Foul!`White`potted.',
    75: 'Foul:`missed.', 76: 'Foul!`No ball hit.', 77: 'Miss!`Foul.', 78: 'Foul:`nothing hit.',
    79: 'Foul: wrong`ball hit first.', 80: 'Foul! Wrong`ball first.', 81: 'Foul: hit the`wrong ball.',
    82: 'Foul: wrong`ball potted.', 83: 'Foul! Wrong`ball in.', 84: 'Foul: that`ball was`not on.',
    85: 'Player 1`break', 86: 'Player 2`break',
    87: 'Set up balls', 88: 'Play', 89: 'Load layout', 90: 'Save layout', 91: 'Main menu',
    92: 'Paused', 93: 'Resume', 94: 'Save and quit', 95: 'Quit',
    98: 'Free ball!', 99: 'A free`ball.', 100: 'Frame to`Player 1.', 101: 'Frame to`Player 2.',
    102: 'Pick a`colour: left,`right, fire.', 103: 'Scores tied:`black is`re-spotted.',
    105: 'plays %N',
    123: 'Snooker for`phones, for one`or two players.`Press a key`to go on.',
    125: 'Continue',
    126: 'Left and right`aim the cue.`Fire for spin.',
    127: 'Arrows set`the spin. Fire`for power.',
    128: 'Fire again`when the`power is right.',
    129: 'Press # to`pause. Have`fun!',
    131: 'Call the`toss.', 133: '%N:`heads or tails?', 134: '%N:`free ball?',
    135: '%N:`break or pass?', 160: 'Reds', 161: 'Colours', 170: 'Trick shots',
    172: 'Player 1`wins the`match!', 173: 'Player 2`wins the`match!',
    176: 'Player 1', 177: 'Player 2',
    178: 'You won`the match.`Rating -%n', 179: 'You lost`the match.`Rating +%n',
    180: 'You won`the match.`Rating kept.',
}


def blob(size, start, parts):
    data = bytearray(size)
    for offset, part in parts:
        data[offset - start:offset - start + len(part)] = part
    return bytes(data)


def main():
    source = open(os.path.join(ROOT, 'src', 'main', 'java', 'GameTables.java')).read()
    body = re.search(r'cushions = new int\[\]\s*\{([^}]*)\}', source).group(1)
    walls = [int(v) for v in body.replace('\n', ' ').split(',') if v.strip()]
    pockets = [30, 30, 30, 884, 30, 30, 30, 1646, 30, 884, 1646, 30, 15, 838, 25, 899, 838, 25]
    shape = []
    for b in range(22, 30):
        shape += [int(round((900 - b * b) ** 0.5)), b]
    shape += [21, 21]
    colours = [0xFFFFFF, 0xC81E1E, 0xF0DC28, 0x1E8C3C, 0x7A4A1E, 0x2846C8, 0xF08CB4, 0x101010]

    parts = [(0, ints(walls)), (576, ints(pockets)), (648, struct.pack('18b', *shape)), (678, ints(colours))]
    for offset, (length, width, height, rgb) in IMAGES.items():
        parts.append((offset, png(width, height, rgb, length)))
    for offset, items in MENUS.items():
        parts.append((offset, ints([v for item in items for v in item])))
    low = [p for p in parts if p[0] < SPLIT]
    high = [p for p in parts if p[0] >= SPLIT]

    text = b''
    for i in range(181):
        data = TEXT.get(i, '').encode('utf-8')
        text += struct.pack('>H', len(data)) + data
    assert sum(len(v) for v in TEXT.values()) <= 4500

    os.makedirs(OUT, exist_ok=True)
    for name, data in (('rditch', blob(9509, 0, low)), ('r0', blob(8765, SPLIT, high)), ('text', text),
                       ('mig_logo.png', png(60, 30, (255, 255, 255)))):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
