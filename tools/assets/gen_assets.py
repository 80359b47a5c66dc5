#!/usr/bin/python3
"""Writes every placeholder asset under src/main/assets and the stage tables in Levels.java.

Run from anywhere:  /usr/bin/python3 tools/assets/gen_assets.py
Needs Pillow (Debian: python3-pil). Labels and font.bin glyphs use WenQuanYi Zen Hei
(Debian: fonts-wqy-zenhei) when present, else DejaVu/PIL's default (CJK glyphs then become boxes).
Byte layouts: shared ASSETS.md and CONTRACT.md (u.bin container, Sprite record, frame word bits).
"""
import os, re, struct, sys, io

try:
    from PIL import Image, ImageDraw, ImageFont
except ImportError:  # pyenv python without Debian's python3-pil
    sys.path.append('/usr/lib/python3/dist-packages')
    from PIL import Image, ImageDraw, ImageFont

ROOT = os.path.abspath(os.path.join(os.path.dirname(__file__), '..', '..'))
OUT = os.path.join(ROOT, 'src', 'main', 'assets')
SRC = os.path.join(ROOT, 'src', 'main', 'java')
WQY = '/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc'
DEJAVU = '/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf'


def be(fmt, *v):
    return struct.pack('>' + fmt, *v)


def write(rel, data):
    path = os.path.join(OUT, rel)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def png_bytes(img):
    buf = io.BytesIO()
    img.save(buf, 'PNG', optimize=True)
    return buf.getvalue()


_fonts = {}


def font(size):
    if size not in _fonts:
        try:
            _fonts[size] = ImageFont.truetype(WQY, size, index=0)
        except OSError:
            try:
                _fonts[size] = ImageFont.truetype(DEJAVU, size)
            except OSError:
                _fonts[size] = ImageFont.load_default()
    return _fonts[size]


def rgb(c, a=255):
    return ((c >> 16) & 255, (c >> 8) & 255, c & 255, a)


def text_c(d, box, s, size=16, color=0xFFFFFF):
    """draws s centred in box (x0,y0,x1,y1)"""
    if not s:
        return
    f = font(size)
    l, t, r, b = d.textbbox((0, 0), s, font=f)
    x = (box[0] + box[2] - (r - l)) // 2 - l
    y = (box[1] + box[3] - (b - t)) // 2 - t
    d.text((x, y), s, font=f, fill=rgb(color))


def panel(w, h, fill, border=0xE0C060, label=None, size=16, color=0xFFFFFF, alpha=255, bw=2):
    img = Image.new('RGBA', (w, h), (0, 0, 0, 0))
    d = ImageDraw.Draw(img)
    d.rectangle([0, 0, w - 1, h - 1], fill=rgb(fill, alpha), outline=rgb(border), width=bw)
    if label:
        text_c(d, (0, 0, w, h), label, min(size, max(8, h - 6)), color)
    return img


def outline(w, h, color=0xFFFF40, bw=3):
    img = Image.new('RGBA', (w, h), (0, 0, 0, 0))
    ImageDraw.Draw(img).rectangle([0, 0, w - 1, h - 1], outline=rgb(color), width=bw)
    return img


# ---------------------------------------------------------------- animation records
class Anim:
    """One SpriteAnimation record (SpriteAnimation.readFrom), single part slot = one sprite."""

    def __init__(self, sprite_id):
        self.sid = sprite_id
        self.entries, self.slices, self.slice_keys = [], [], {}
        self.boxA, self.boxB = [(0, 0, 0, 0)], [(0, 0, 0, 0)]  # index 0 = no box
        self.rows = [(0, 0)]
        self.actions = []

    def _entry(self, module):
        e = (self.sid << 16) | module
        if e not in self.entries:
            self.entries.append(e)
        return self.entries.index(e)

    @staticmethod
    def _box(lst, b):
        if b is None:
            return 0
        b = tuple(b)
        if b not in lst:
            lst.append(b)
        return lst.index(b)

    def slice(self, mods, body=None, hit=None):
        """mods: [(module, x, y, transform)], x/y = top-left relative to the actor position"""
        key = (tuple(tuple(m) for m in mods), tuple(body or ()), tuple(hit or ()))
        if key not in self.slice_keys:
            words = []
            for m in mods:
                module, x, y = m[0], m[1], m[2]
                tr = m[3] if len(m) > 3 else 0
                assert -256 <= x <= 255 and -256 <= y <= 255, (x, y)
                words.append((tr << 28) | (self._entry(module) << 18) | ((x & 0x1FF) << 9) | (y & 0x1FF))
            self.slices.append((self._box(self.boxA, body), self._box(self.boxB, hit), words))
            self.slice_keys[key] = len(self.slices) - 1
        return self.slice_keys[key]

    def action(self, frames, step=0, dy=0):
        """frames: [(slice, duration, word1)]; step/dy -> sequenceParams bytes 0/1 (move step, per-tick dy)"""
        if (step, dy) not in self.rows:
            self.rows.append((step, dy))
        self.actions.append((self.rows.index((step, dy)), frames))
        return len(self.actions) - 1

    def bytes(self):
        o = be('h', 1) + be('h', self.sid) + be('h', 0) + be('b', 0)
        o += be('h', len(self.entries)) + b''.join(be('i', e) for e in self.entries)
        F = len(self.slices)
        o += be('h', F)
        o += bytes(b for s in self.slices for b in (s[0], s[1]))
        o += bytes(len(s[2]) for s in self.slices)
        starts, n = [], 0
        for s in self.slices:
            starts.append(n)
            n += len(s[2])
        starts.append(n)
        o += b''.join(be('h', v) for v in starts)
        o += be('h', n) + b''.join(be('i', w) for s in self.slices for w in s[2])
        A = len(self.actions)
        o += be('h', A)
        o += bytes(r for r, _ in self.actions)
        o += bytes(len(fr) for _, fr in self.actions)
        off, offs = 0, []
        for _, fr in self.actions:
            offs.append(off)
            off += 2 * len(fr)
        offs.append(off)
        o += b''.join(be('h', v) for v in offs)
        cells = [(sl | (dur << 10), w1) for _, fr in self.actions for (sl, dur, w1) in fr]
        o += be('h', len(cells)) + b''.join(be('HH', a & 0xFFFF, b & 0xFFFF) for a, b in cells)
        o += be('hh', len(self.boxA), len(self.boxB))  # first count sizes bodyBoxes
        o += b''.join(be('hhhh', *b) for b in self.boxA) + b''.join(be('hhhh', *b) for b in self.boxB)
        o += be('h', len(self.rows)) + b''.join(bytes([s & 255, d & 255, 0, 0, 0]) for s, d in self.rows)
        return o


def sprite_record(rects, img):
    data = png_bytes(img)
    return be('h', len(rects)) + b''.join(be('hhhh', *r) for r in rects) + be('i', len(data)) + data


def table(records):
    """int[n+1] offsets relative to the end of the table, then the records"""
    offs, n = [], 0
    for r in records:
        offs.append(n)
        n += len(r)
    offs.append(n)
    return b''.join(be('i', v) for v in offs) + b''.join(records)


def pack(images):
    """shelf-packs a list of images into one sheet; returns (sheet, rects)"""
    order = sorted(range(len(images)), key=lambda i: -images[i].size[1])
    W = max(max(im.size[0] for im in images), min(1024, sum(im.size[0] for im in images)))
    rects = [None] * len(images)
    x = y = shelf = 0
    for i in order:
        w, h = images[i].size
        if x + w > W:
            x, y, shelf = 0, y + shelf, 0
        rects[i] = (x, y, w, h)
        x += w
        shelf = max(shelf, h)
    sheet = Image.new('RGBA', (W, max(1, y + shelf)), (0, 0, 0, 0))
    for im, r in zip(images, rects):
        sheet.paste(im, (r[0], r[1]))
    return sheet, rects


# ---------------------------------------------------------------- sprite ids (global, < AnimationData.spriteSheets.length)
SPR_UI, SPR_TILES, SPR_HERO, SPR_ENEMY, SPR_SHOOTER, SPR_CHASER, SPR_BARREL, SPR_TURRET, SPR_ITEM, \
    SPR_EFFECT, SPR_BULLET, SPR_RIPPLE, SPR_AURA, SPR_GENERAL, SPR_WALKER, SPR_PROP, SPR_LAYER = range(17)
SPR_PORTRAIT = 20
SPRITE_COUNT = 21      # sprite ids used (u.bin's sprite table covers 0..20)
MAP_SPRITE_TABLE = 100  # = Game.spriteCount: m.bin's sprite table spans the whole id space (AnimationData.spriteSheets)

# animation ids (CONTRACT.md)
A_UI, A_HERO, A_ENEMY, A_SHOOTER, A_CHASER, A_BARREL, A_TURRET, A_ITEM, A_EFFECT, A_BULLET, A_RIPPLE = range(11)
A_GENERAL, A_WALKER, A_PROP, A_LAYER = range(11, 15)   # Enemy2, WalkerMonster, PropEntity, FrameEffect layers
A_PORTRAIT = 60   # Game.portraitAnims[Game.portraitAnim]: action = boss-bar id (attrs[49])
A_AURA = 70
ANIM_COUNT = 71

# frame attribute words (CONTRACT.md): blend=event/power (12-15), anchor (8-11), group=push (4-7), priority=hit type (0-3)
# the blend nibble is both the event and the power: 1..7 = attack frame, but 2 also replays sound
# Game.player.attrs[6] (Actor.triggerEvent) and >3 shakes the screen, so only 1 and 3 are used
HIT = 0x1001        # attack frame: event 1, power 1, hit type 1
HIT_HEAVY = 0x3009  # hero's 3rd combo hit: power 3, hit type 9 (the only type ShooterMonster.takeHit accepts)
HIT_SKILL = 0x3001  # skills: power 3
HIT_GENERAL = 0x3001  # Enemy2's blows: power 3 = (3-1)*20 damage (Enemy2.attackPlayer) and a screen shake


# ---------------------------------------------------------------- actor sheets
def actor_sheet(w, h, color, weapon=0xE8E8E8, wlen=44, mark=0x202020):
    """modules: 0 body, 1 body step, 2 hurt body, 3 lying, 4 dead, 5 weapon, 6 wind-up body (feet at bottom centre)"""
    ims = []
    body = panel(w, h, color, border=0x101010, bw=1)
    d = ImageDraw.Draw(body)
    d.rectangle([2, 6, 8, 14], fill=rgb(mark))            # face on the left: the art faces left (attrs[16]==1 mirrors)
    d.rectangle([0, h - 6, w - 1, h - 1], fill=rgb(0x303030))
    ims.append(body)
    step = body.copy()
    ImageDraw.Draw(step).rectangle([w // 2 - 2, h - 6, w // 2 + 1, h - 1], fill=rgb(color))
    ims.append(step)
    ims.append(panel(w, h, 0xFFFFFF, border=color, bw=3))
    ims.append(panel(h, max(12, w // 2), color, border=0x101010, bw=1))
    ims.append(panel(h, max(12, w // 2), 0x505050, border=color, bw=2))
    ims.append(panel(wlen, 8, weapon, border=0x404040, bw=1))
    wind = body.copy()
    ImageDraw.Draw(wind).rectangle([w - 8, 4, w - 1, h // 2], fill=rgb(weapon))
    ims.append(wind)
    return ims


def actor_anim(sid, sheet_rects, w, h, body, hit, wlen=44, reach_y=-40):
    """common slices of a humanoid: returns (anim, dict of slices)"""
    a = Anim(sid)
    lw, lh = sheet_rects[3][2], sheet_rects[3][3]
    S = {}
    S['idle'] = a.slice([(0, -w // 2, -h)], body)
    S['step'] = a.slice([(1, -w // 2, -h - 2)], body)
    S['wind'] = a.slice([(6, -w // 2 + 2, -h)], body)
    S['strike'] = a.slice([(0, -w // 2 - 4, -h), (5, -w // 2 - 4 - wlen, reach_y)], body, hit)
    S['spin'] = a.slice([(0, -w // 2, -h), (5, -w // 2 - wlen, reach_y), (5, w // 2, reach_y, 4)],
                        body, (hit[0], hit[1], -hit[0], hit[3]))
    S['hurt'] = a.slice([(2, -w // 2 + 3, -h)], body)
    S['down'] = a.slice([(3, -lw // 2, -lh)])
    S['dead'] = a.slice([(4, -lw // 2, -lh)])
    S['none'] = a.slice([])
    return a, S


def hero_anim(rects):
    w, h = 32, 64
    a, S = actor_anim(SPR_HERO, rects, w, h, (-16, -64, 16, 0), (-64, -56, -4, -16))
    i, st, wd, sk, sp, hu, dn, de = (S[k] for k in ('idle', 'step', 'wind', 'strike', 'spin', 'hurt', 'down', 'dead'))
    generic = [(i, 3, 0)]
    attack = lambda w1: [(wd, 2, 0), (sk, 3, w1)]   # the striking frame is the last one
    spec = {
        0: ([(i, 5, 0)], 0), 1: ([(i, 2, 0), (st, 2, 0)], 6), 2: ([(i, 1, 0), (st, 1, 0)], 12),
        5: (attack(HIT), 0), 6: (attack(HIT), 0), 7: (attack(HIT_HEAVY), 0),
        8: ([(hu, 2, 0), (dn, 6, 0), (de, 6, 0)], 0),
        9: ([(wd, 1, 0), (sk, 3, HIT)], 6),
        11: ([(wd, 2, 0), (sp, 2, 0), (sk, 3, HIT_SKILL)], 0),
        12: ([(wd, 1, 0), (sk, 2, HIT), (sp, 2, HIT_SKILL)], 0),
        13: ([(wd, 1, 0), (sk, 2, HIT), (sp, 2, HIT_SKILL)], 0),
        18: ([(wd, 2, 0), (sk, 3, HIT)], 0), 19: ([(wd, 2, 0), (i, 2, 0)], 0),
        20: ([(wd, 2, 0), (sp, 3, HIT)], 0), 21: ([(i, 4, 0), (st, 4, 0)], 0),
        22: ([(dn, 2, 0), (wd, 2, 0), (sp, 2, HIT)], 0),
        23: ([(hu, 2, 0), (hu, 2, 0)], 3), 24: ([(hu, 2, 0), (hu, 2, 0)], 3),
        27: ([(hu, 2, 0), (dn, 4, 0), (dn, 2, 0)], 4), 31: ([(hu, 2, 0), (dn, 4, 0), (dn, 2, 0)], 4),
        34: ([(hu, 2, 0), (dn, 6, 0), (de, 8, 0)], 0),
        36: ([(wd, 1, 0), (sk, 3, HIT)], 0), 37: ([(i, 3, 0), (sp, 3, HIT)], 0),
        49: ([(sp, 2, HIT), (sp, 2, HIT)], 0),
        64: ([(wd, 2, 0), (sk, 2, HIT), (sp, 3, HIT_SKILL)], 0),
        65: ([(wd, 3, 0), (i, 3, 0), (wd, 3, 0), (i, 3, 0)], 0),
    }
    for n in range(66):
        fr, step = spec.get(n, (generic, 0))
        a.action(fr, step)
    return a


def enemy_anim(rects, sid=SPR_ENEMY, w=32, h=60, hit=(-60, -52, -4, -14), wlen=44, reach_y=-38, blow=HIT):
    """Enemy's and Enemy2's 35 actions (Enemy.animationTable = Enemy2.actionFrames: state -> action)"""
    a, S = actor_anim(sid, rects, w, h, (-w // 2, -h, w // 2, 0), hit, wlen, reach_y)
    i, st, wd, sk, hu, dn, de = (S[k] for k in ('idle', 'step', 'wind', 'strike', 'hurt', 'down', 'dead'))
    attack = [(wd, 5, 0), (sk, 3, blow)]
    die = [(hu, 2, 0), (dn, 4, 0), (de, 8, 0)]
    spec = {
        0: ([(i, 5, 0)], 0), 1: ([(i, 2, 0), (st, 2, 0)], 4), 2: ([(i, 1, 0), (st, 1, 0)], 8),
        3: (attack, 0), 4: (attack, 0), 5: (attack, 0), 6: ([(wd, 4, 0), (sk, 3, blow)], 3),
        7: ([(wd, 4, 0), (sk, 3, blow)], 3), 8: ([(wd, 4, 0)], 0), 9: ([(hu, 3, 0)], 0),
        11: (die, 0), 12: ([(hu, 2, 0), (hu, 2, 0)], 2), 13: ([(hu, 3, 0), (hu, 2, 0)], 3),
        14: ([(hu, 3, 0), (hu, 3, 0)], 2), 15: ([(hu, 2, 0), (dn, 4, 0)], 5), 16: ([(dn, 4, 0), (dn, 4, 0)], 3),
        17: ([(hu, 2, 0), (dn, 4, 0)], 3), 18: ([(dn, 3, 0), (dn, 3, 0)], 6),
        20: ([(dn, 3, 0), (wd, 2, 0), (i, 2, 0)], 0), 21: ([(i, 3, 0), (st, 3, 0)], 0),
        22: ([(wd, 6, 0), (sk, 3, blow)], 0), 24: (die, 0),
    }
    for n in range(35):
        fr, step = spec.get(n, ([(i, 3, 0)], 0))
        a.action(fr, step)
    return a


def shooter_anim(rects):
    # floats above its feet position: body 36x36 drawn from y -64, shadow at the feet
    a = Anim(SPR_SHOOTER)
    body = (-18, -64, 18, -28)
    fly = a.slice([(7, -12, -4), (0, -18, -64)], body)
    fly2 = a.slice([(7, -12, -4), (1, -18, -67)], body)
    strike = a.slice([(7, -12, -4), (0, -18, -64), (5, -62, -50), (5, 18, -50, 4)], body, (-62, -60, 62, -10))
    hurt = a.slice([(7, -12, -4), (2, -18, -64)], body)
    dead = a.slice([(4, -18, -18)])
    spec = {2: ([(fly, 5, 0), (fly2, 5, 0), (strike, 2, HIT_SKILL)], 0), 3: ([(fly, 3, 0), (fly2, 3, 0)], 0),
            5: ([(fly, 4, 0)], 0), 10: ([(hurt, 2, 0), (hurt, 2, 0)], 0), 11: ([(hurt, 2, 0), (dead, 6, 0)], 0)}
    for n in range(12):
        fr, step = spec.get(n, ([(fly, 4, 0), (fly2, 4, 0)], 0))
        a.action(fr, step)
    return a


def chaser_anim(rects):
    w, h = 64, 56
    a, S = actor_anim(SPR_CHASER, rects, w, h, (-32, -56, 32, 0), (-76, -52, -24, -10), wlen=44, reach_y=-36)
    i, st, wd, sk, hu = (S[k] for k in ('idle', 'step', 'wind', 'strike', 'hurt'))
    spec = {0: ([(i, 5, 0)], 0), 1: ([(hu, 3, 0), (i, 3, 0)], 0), 2: ([(i, 2, 0), (st, 2, 0)], 10),
            3: ([(wd, 2, 0), (sk, 3, HIT)], 8), 4: ([(hu, 2, 0), (hu, 2, 0)], 2), 5: ([(hu, 2, 0), (hu, 2, 0)], 2),
            6: ([(st, 2, 0), (i, 2, 0)], 12), 7: ([(i, 3, 0)], 0)}
    for n in range(8):
        fr, step = spec[n]
        a.action(fr, step)
    return a


def barrel_sheet():
    return [panel(32, 36, 0xB06020, border=0x402000), panel(48, 48, 0xFFFFE0, border=0xFFA000),
            panel(96, 64, 0xFFC020, border=0xFF4000, bw=4)]


def barrel_anim():
    a = Anim(SPR_BARREL)
    body = (-16, -36, 16, 0)
    idle = a.slice([(0, -16, -36)], body)
    left = a.slice([(0, -18, -36)], body)
    right = a.slice([(0, -14, -36)], body)
    flash = a.slice([(1, -24, -48)])
    boom = a.slice([(2, -48, -64)], None, (-56, -64, 56, 10))
    a.action([(idle, 8, 0)])
    a.action([(left, 1, 0), (right, 1, 0), (left, 1, 0), (idle, 1, 0)])
    a.action([(flash, 2, 0), (boom, 3, HIT)])
    return a


def simple_anim(sid, mods, frames_per_action, n_actions, box=None, hit=None, dur=3, steps=None):
    """every action cycles the given module placements"""
    a = Anim(sid)
    sl = [a.slice([m], box, hit) for m in mods]
    for n in range(n_actions):
        step = (steps or {}).get(n, 0)
        a.action([(sl[k % len(sl)], dur, 0) for k in range(frames_per_action)], step)
    return a


def item_anim():
    a = Anim(SPR_ITEM)
    box = (-10, -16, 10, 0)
    lie = a.slice([(0, -8, -16)], box, box)
    lie2 = a.slice([(1, -8, -16)], box, box)
    up = a.slice([(0, -8, -24)], box, box)
    none = a.slice([], box, box)
    a.action([(lie, 4, 0), (lie2, 4, 0)])
    a.action([(up, 2, 0), (lie, 2, 0)])
    a.action([(lie, 2, 0), (none, 2, 0)])
    for n in range(3, 58):
        a.action([(lie, 4, 0)])
    return a


def walker_anim():
    """WalkerMonster: the action is the row's attrs[7] (walkFrames names actions 0..15); 0 stands, 1 walks"""
    a = Anim(SPR_WALKER)
    body = (-14, -56, 14, 0)
    stand, bob = a.slice([(0, -14, -56)], body), a.slice([(0, -14, -58)], body)
    step = a.slice([(1, -14, -57)], body)
    for n in range(16):
        a.action([(stand, 6, 0), (bob, 6, 0)] if n != 1 else [(stand, 2, 0), (step, 2, 0)], 3 if n == 1 else 0)
    return a


def turret_img(color):
    """a cannon on a carriage, its barrel to the left (the side the art faces)"""
    img = Image.new('RGBA', (40, 32), (0, 0, 0, 0))
    img.paste(panel(28, 18, color, border=0x202020), (10, 8))
    img.paste(panel(18, 8, 0x404040, border=0x202020, bw=1), (0, 10))
    d = ImageDraw.Draw(img)
    for x in (12, 28):
        d.ellipse([x, 22, x + 9, 31], fill=rgb(0x5A4030), outline=rgb(0x202020))
    return img


def layer_sheet():
    """FrameEffect layers: module 0 a cloud, module 1 a far banner on its pole"""
    cloud = Image.new('RGBA', (150, 34), (0, 0, 0, 0))
    d = ImageDraw.Draw(cloud)
    for x, y, w, h in ((0, 12, 70, 22), (30, 0, 70, 30), (80, 10, 70, 24)):
        d.ellipse([x, y, x + w - 1, y + h - 1], fill=rgb(0xF4F6FA, 230))
    banner = Image.new('RGBA', (40, 60), (0, 0, 0, 0))
    d = ImageDraw.Draw(banner)
    d.rectangle([2, 0, 5, 59], fill=rgb(0x5A4030))
    banner.paste(panel(30, 22, 0xB03030, border=0xE0C060, bw=1), (6, 2))
    return [cloud, banner]


def layer_anim():
    """action 0: a cloud, 1: a banner; each drawn with its left edge at the layer's x and its bottom at its y"""
    a = Anim(SPR_LAYER)
    a.action([(a.slice([(0, 0, -34)]), 8, 0)])
    a.action([(a.slice([(1, 0, -60)]), 8, 0)])
    return a


def build_actor_sprites():
    """returns {sprite id: (rects, image)} and the actor animations"""
    sprites, anims = {}, {}

    def sheet(sid, ims):
        img, rects = pack(ims)
        sprites[sid] = (rects, img)
        return rects

    r = sheet(SPR_HERO, actor_sheet(32, 64, 0x2F5FD0, weapon=0xF0F0FF))
    anims[A_HERO] = hero_anim(r)
    r = sheet(SPR_ENEMY, actor_sheet(32, 60, 0xC02020, weapon=0xD0D0D0, wlen=40))
    anims[A_ENEMY] = enemy_anim(r)
    ims = actor_sheet(36, 36, 0x8030C0, weapon=0xE0A0FF, wlen=44)
    ims.append(panel(24, 6, 0x202020, border=0x202020, bw=1, alpha=160))  # module 7: shadow
    r = sheet(SPR_SHOOTER, ims)
    anims[A_SHOOTER] = shooter_anim(r)
    r = sheet(SPR_CHASER, actor_sheet(64, 56, 0x8B5A2B, weapon=0xFFFFFF, wlen=44))
    anims[A_CHASER] = chaser_anim(r)
    sheet(SPR_BARREL, barrel_sheet())
    anims[A_BARREL] = barrel_anim()
    # Turret: Turret.STATE_ACTIONS uses actions 0 and 1; it moves by the step of the action it shows (0: its
    # setState does not change the action), 16 px a tick, faster than the hero runs
    sheet(SPR_TURRET, [turret_img(0x808080), turret_img(0xA0A0A0)])
    anims[A_TURRET] = simple_anim(SPR_TURRET, [(0, -20, -32), (1, -20, -32)], 2, 2, (-20, -32, 20, 0),
                                  steps={0: 16, 1: 16})
    sheet(SPR_ITEM, [panel(16, 16, 0xFFD700, border=0x805000, label='$', size=12, color=0x805000),
                     panel(16, 16, 0xFFF080, border=0x805000, label='$', size=12, color=0x805000)])
    anims[A_ITEM] = item_anim()
    # EffectEntity: a ring at the hero's feet, three actions (EffectEntity.effectFrames)
    sheet(SPR_EFFECT, [panel(72, 16, 0x40E0E0, border=0xFFFFFF, alpha=170), panel(64, 14, 0x80FFFF, border=0x008080, alpha=200)])
    anims[A_EFFECT] = simple_anim(SPR_EFFECT, [(0, -36, -8), (1, -32, -7)], 2, 3)
    sheet(SPR_BULLET, [panel(10, 24, 0xF0F0F0, border=0x606060, bw=1)])
    anims[A_BULLET] = simple_anim(SPR_BULLET, [(0, -5, -24)], 2, 36, (-8, -24, 8, 0), (-8, -24, 8, 0), dur=2)
    sheet(SPR_RIPPLE, [panel(36, 8, 0x80C0FF, border=0x2060C0, alpha=180), panel(28, 6, 0xB0E0FF, border=0x2060C0, alpha=180),
                       panel(20, 24, 0xFFD040, border=0x804000, label='!', size=18, color=0x402000)])
    a = anims[A_RIPPLE] = simple_anim(SPR_RIPPLE, [(0, -18, -6), (1, -14, -5)], 2, 8, dur=2)
    # action 0: the start icon over a new actor (Game.drawIcon, drawn 50 px above its feet), bobs three times
    icon, icon_up = a.slice([(2, -10, -40)]), a.slice([(2, -10, -44)])
    a.actions[0] = (0, [(icon, 3, 0), (icon_up, 3, 0)] * 3)
    sheet(SPR_PORTRAIT, [panel(50, 50, c, border=0xE0C060, label=t, size=24) for c, t in
                         ((0x903020, '将'), (0x602080, '帅'), (0x206030, '兵'), (0x806020, '骑'))])
    anims[A_PORTRAIT] = simple_anim(SPR_PORTRAIT, [(0, -25, -25)], 1, 1)
    for k in range(1, 4):
        anims[A_PORTRAIT].action([(anims[A_PORTRAIT].slice([(k, -25, -25)]), 3, 0)])
    r = sheet(SPR_GENERAL, actor_sheet(36, 66, 0x7A3AA0, weapon=0xE8C040, wlen=52, mark=0xE8C040))
    anims[A_GENERAL] = enemy_anim(r, SPR_GENERAL, 36, 66, (-74, -58, -4, -16), 52, -42, HIT_GENERAL)
    sheet(SPR_WALKER, [panel(28, 56, 0xA08870, border=0x403020, label='民', size=16, color=0x302010),
                       panel(28, 56, 0xB09880, border=0x403020, label='民', size=16, color=0x302010)])
    anims[A_WALKER] = walker_anim()
    sheet(SPR_PROP, [panel(72, 44, 0x8A6A3A, border=0x3A2A10, label='粮', size=20, color=0xFFF0C0),
                     panel(72, 44, 0x8A6A3A, border=0xE0C060, label='粮', size=20, color=0xFFF0C0)])
    anims[A_PROP] = simple_anim(SPR_PROP, [(0, -36, -44), (1, -36, -44)], 2, 1, (-36, -44, 36, 0), dur=8)
    sheet(SPR_LAYER, layer_sheet())
    anims[A_LAYER] = layer_anim()
    sheet(SPR_AURA, [outline(64, 80, 0xFFE040, 3), outline(70, 86, 0xFFA020, 2)])
    anims[A_AURA] = simple_anim(SPR_AURA, [(0, -32, -76), (1, -35, -79)], 2, 4, dur=2)
    return sprites, anims


# ---------------------------------------------------------------- UI (f.bin records + UI animation 0)
GROUP_SIZES = [15, 1, 5, 6, 8, 19, 1, 25, 7, 72]
C_PANEL, C_ITEM, C_HI, C_BTN, C_BTN_DOWN = 0x3A2A1A, 0x6A4A2A, 0xD8A020, 0x705030, 0xD8A020


class UI:
    def __init__(self):
        self.recs = [[None] * n for n in GROUP_SIZES]
        self.mod_imgs, self.mod_keys = [], {}
        self.action_keys, self.actions = {}, []
        self.empty = self._action((None,) * 6)

    def _mod(self, key, maker):
        if key not in self.mod_keys:
            self.mod_imgs.append(maker())
            self.mod_keys[key] = len(self.mod_imgs) - 1
        return self.mod_keys[key]

    def _action(self, mods):
        if mods not in self.action_keys:
            self.actions.append(mods)
            self.action_keys[mods] = len(self.actions) - 1
        return self.action_keys[mods]

    def put(self, g, i, rect, frames=None):
        """frames: 6 module ids (None = draws nothing); the record draws them centred in rect"""
        assert self.recs[g][i] is None, (g, i)
        self.recs[g][i] = (rect, self._action(tuple(frames) if frames else (None,) * 6))

    def box(self, g, i, rect, label=None, fill=C_ITEM, size=16, color=0xFFFFFF, border=0xE0C060):
        w, h = rect[2], rect[3]
        m = self._mod(('box', w, h, label, fill, size, color, border),
                      lambda: panel(w, h, fill, border, label, size, color))
        self.put(g, i, rect, [m] * 6)

    def button(self, g, i, rect, label, fill=C_BTN, down=C_BTN_DOWN, size=16):
        """frame 1 = pressed/selected"""
        w, h = rect[2], rect[3]
        m0 = self._mod(('box', w, h, label, fill, size, 0xFFFFFF, 0xE0C060),
                       lambda: panel(w, h, fill, 0xE0C060, label, size))
        m1 = self._mod(('box', w, h, label, down, size, 0x202020, 0xFFFFFF),
                       lambda: panel(w, h, down, 0xFFFFFF, label, size, 0x202020))
        self.put(g, i, rect, [m0, m1, m0, m0, m0, m0])

    def labels(self, g, i, rect, labels, fill=C_ITEM, size=16):
        """frame k shows labels[k] (shop icons, dialog messages)"""
        w, h = rect[2], rect[3]
        ms = [self._mod(('box', w, h, s, fill, size, 0xFFFFFF, 0xE0C060),
                        lambda s=s: panel(w, h, fill, 0xE0C060, s, size)) for s in labels]
        self.put(g, i, rect, [ms[k % len(ms)] for k in range(6)])

    def outline(self, g, i, rect, color=0xFFFF40):
        w, h = rect[2], rect[3]
        m = self._mod(('outline', w, h, color), lambda: outline(w, h, color))
        self.put(g, i, rect, [m] * 6)

    def image(self, g, i, rect, key, maker):
        m = self._mod(key, maker)
        self.put(g, i, rect, [m] * 6)

    def fbin(self):
        o = be('ii', 0, 0) + be('h', 0) + be('h', len(self.recs))
        for grp in self.recs:
            o += be('h', len(grp))
            for rec in grp:
                rect, act = rec if rec else ((0, 0, 0, 0), self.empty)
                r = [0] * 18
                r[2], r[3], r[4] = A_UI, act, -1
                r[9:13] = rect
                o += b''.join(be('h', v) for v in r)
        return o

    def anim_and_sprite(self):
        sheet, rects = pack(self.mod_imgs)
        a = Anim(SPR_UI)
        sl = {None: a.slice([])}
        for m, (_, _, w, h) in enumerate(rects):
            sl[m] = a.slice([(m, -(w // 2), -(h // 2))])
        for mods in self.actions:
            a.action([(sl[m], 1, 0) for m in mods])  # 6 frames of 1 tick: getLastTick() = 5
        return a, (rects, sheet)


MAIN_ITEMS = ['开始游戏', '挑战模式', '声音', '帮助', '关于', '退出游戏']
PAUSE_ITEMS = ['继续游戏', '帮助', '声音', '返回主菜单']   # SceneController: 1 help, 2 sound
SHOP_ITEMS = ['元气上限', '生命上限', '回血加快', '回气加快', '金创药', '回元丹']   # what each card's buy button buys


def layout_ui():
    u = UI()
    # group 0: main menu. 1..3 = the menu (3 variants share one): the item column plus the achievements
    # and shop buttons (touched by Game at (0,12)/(0,13)); 4..9 = highlight of item mainMenuIndex (drawn
    # alone); 6/10 = sound item highlight with music on/off
    px, py, pw, ph = 45, 14, 510, 332
    items = [(210, 64 + k * 46, 180, 38) for k in range(6)]
    ach_btn, shop_btn = (60, 290, 100, 40), (440, 290, 100, 40)

    def main_panel():
        img = Image.new('RGBA', (pw, ph), (0, 0, 0, 0))
        img.paste(panel(220, ph, C_PANEL, 0xE0C060, bw=3), (190 - px, 0))
        text_c(ImageDraw.Draw(img), (190 - px, 8, 410 - px, 46), '赵云 · 长坂坡', 20, 0xFFE080)
        for k, (x, y, w, h) in enumerate(items):
            img.paste(panel(w, h, C_ITEM, 0xE0C060, MAIN_ITEMS[k]), (x - px, y - py))
        for (x, y, w, h), lab in ((ach_btn, '成就'), (shop_btn, '商店')):
            img.paste(panel(w, h, C_BTN, 0xE0C060, lab, 18), (x - px, y - py))
        return img
    for k in (1, 2, 3):
        u.image(0, k, (px, py, pw, ph), 'mainpanel', main_panel)
    for k in range(6):
        lab = '声音 开' if k == 2 else MAIN_ITEMS[k]
        u.box(0, 4 + k, items[k], lab, C_HI, color=0x202020, border=0xFFFFFF)
    u.box(0, 10, items[2], '声音 关', C_HI, color=0x202020, border=0xFFFFFF)
    for k in (0, 11):
        u.put(0, k, (0, 0, 0, 0))
    u.box(0, 12, ach_btn, '成就', C_BTN, 18)   # drawn always; touch area of the achievements button
    # SceneController draws 13/14 while Game.pressedMenuButton is 1/2: the pressed achievements and shop buttons;
    # 14 is the shop's touch area
    u.box(0, 13, ach_btn, '成就', C_BTN_DOWN, 18, 0x202020, 0xFFFFFF)
    u.box(0, 14, shop_btn, '商店', C_BTN_DOWN, 18, 0x202020, 0xFFFFFF)
    u.put(1, 0, (0, 0, 0, 0))
    # group 2: dialog. 1 box, 4 message (frame 0 exit game, 1 back to menu), 2 yes, 3 no (frame 1 = touched)
    u.put(2, 0, (0, 0, 0, 0))
    u.box(2, 1, (150, 110, 300, 140), None, C_PANEL)
    u.labels(2, 4, (170, 126, 260, 40), ['退出游戏？', '返回主菜单？'], C_PANEL, 18)
    u.button(2, 2, (180, 196, 100, 36), '确定')
    u.button(2, 3, (320, 196, 100, 36), '取消')
    # group 3: about box (2 panel, drawn first, 1 title, 3 divider, 4 text box, 5 close button shared with help.png)
    u.put(3, 0, (0, 0, 0, 0))
    u.box(3, 2, (80, 35, 440, 290), None, C_PANEL)
    u.box(3, 1, (250, 42, 100, 28), '关于', C_PANEL, 18, 0xFFE080, C_PANEL)
    u.box(3, 3, (100, 76, 400, 4), None, 0xE0C060, border=0xE0C060)
    u.put(3, 4, (100, 84, 400, 200))
    u.button(3, 5, (472, 40, 44, 28), 'X')
    # group 4: pause menu. 2 = panel (sound on), 3 = panel (sound off), 4..7 = highlight of item pauseMenuIndex
    qx, qy, qw, qh = 200, 56, 200, 248
    pitems = [(215, 96 + k * 50, 170, 40) for k in range(4)]

    def pause_panel(on):
        img = panel(qw, qh, C_PANEL, 0xE0C060, bw=3)
        d = ImageDraw.Draw(img)
        text_c(d, (0, 6, qw, 36), '暂停', 20, 0xFFE080)
        for k, (x, y, w, h) in enumerate(pitems):
            lab = ('声音 开' if on else '声音 关') if k == 2 else PAUSE_ITEMS[k]
            img.paste(panel(w, h, C_ITEM, 0xE0C060, lab), (x - qx, y - qy))
        return img
    u.put(4, 0, (0, 0, 0, 0))
    u.put(4, 1, (0, 0, 0, 0))
    u.image(4, 2, (qx, qy, qw, qh), 'pause_on', lambda: pause_panel(True))
    u.image(4, 3, (qx, qy, qw, qh), 'pause_off', lambda: pause_panel(False))
    for k in range(4):
        u.box(4, 4 + k, pitems[k], PAUSE_ITEMS[k], C_HI, color=0x202020, border=0xFFFFFF)
    # group 5: in-stage HUD and touch controls
    for k in (0, 1, 3, 15):
        u.put(5, k, (0, 0, 0, 0))
    dpad = (10, 230, 120, 120)
    arrows = {4: ((50, 230, 40, 40), 'up'), 5: ((50, 310, 40, 40), 'down'),
              6: ((10, 270, 40, 40), 'left'), 7: ((90, 270, 40, 40), 'right')}

    def tri(d, x, y, s, way, col):
        c, q = s // 2, s // 4
        pts = {'up': [(x + c, y + q), (x + s - q, y + s - q), (x + q, y + s - q)],
               'down': [(x + q, y + q), (x + s - q, y + q), (x + c, y + s - q)],
               'left': [(x + q, y + c), (x + s - q, y + q), (x + s - q, y + s - q)],
               'right': [(x + q, y + q), (x + s - q, y + c), (x + q, y + s - q)]}[way]
        d.polygon(pts, fill=rgb(col))

    def dpad_img():
        img = Image.new('RGBA', (120, 120), (0, 0, 0, 0))
        d = ImageDraw.Draw(img)
        d.ellipse([0, 0, 119, 119], fill=(40, 40, 40, 110), outline=rgb(0xC0C0C0), width=2)
        for rect, way in arrows.values():
            x, y = rect[0] - dpad[0], rect[1] - dpad[1]
            d.rectangle([x, y, x + 39, y + 39], fill=(90, 90, 90, 170), outline=rgb(0xE0E0E0))
            tri(d, x, y, 40, way, 0xFFFFFF)
        return img
    u.image(5, 16, dpad, 'dpad', dpad_img)   # drawn before the pressed arrow 4..7
    for k, (rect, way) in arrows.items():
        def arrow_img(way=way):
            img = panel(40, 40, C_HI, 0xFFFFFF)
            tri(ImageDraw.Draw(img), 0, 0, 40, way, 0x202020)
            return img
        u.image(5, k, rect, 'arrow_' + way, arrow_img)
    # 2 attack (and pick up); 8 run, its pressed look while Game.pressedDirButton is 5
    u.button(5, 2, (512, 272, 80, 80), '攻击', 0x903020, size=20)
    u.button(5, 8, (144, 300, 52, 52), '跑', 0x307040, size=20)
    for k in range(4):
        u.button(5, 9 + k, (272 + k * 56, 300, 52, 52), '技能%d' % (k + 1), 0x305090, size=13)
    u.button(5, 13, (548, 6, 46, 30), '暂停', size=14)
    u.put(5, 14, (0, 0, 0, 0))
    # potion / elixir: Game draws their counts at (rect x, rect y + 6), so the icon sits in the right half
    for k, x, lab, col in ((17, 200, '药', 0xC03030), (18, 262, '丹', 0x3050C0)):
        def item_img(lab=lab, col=col):
            img = Image.new('RGBA', (56, 28), (0, 0, 0, 0))
            img.paste(panel(28, 28, col, 0xE0C060, lab, 16), (28, 0))
            return img
        u.image(5, k, (x, 6, 56, 28), 'hud_item' + lab, item_img)
    u.put(6, 0, (0, 0, 0, 0))
    # group 7: achievements
    u.put(7, 0, (0, 0, 0, 0))
    u.box(7, 1, (60, 20, 480, 320), None, C_PANEL)
    u.box(7, 2, (250, 26, 100, 30), '成就', C_PANEL, 20, 0xFFE080, C_PANEL)
    u.button(7, 13, (470, 28, 60, 28), '返回', size=14)
    u.button(7, 20, (70, 110, 30, 70), '<')
    u.button(7, 21, (500, 110, 30, 70), '>')
    slots = [(105 + k * 80, 105, 70, 70) for k in range(5)]
    got, locked, sel = (12, 9, 6, 10, 3), (14, 8, 7, 5, 4), (15, 19, 18, 17, 16)
    for k in range(5):
        u.box(7, got[k], slots[k], '已达成', 0xC09020, 14, 0x202020)
        u.box(7, locked[k], slots[k], '未达成', 0x505050, 14, 0xC0C0C0)
        x, y, w, h = slots[k]
        u.outline(7, sel[k], (x - 4, y - 4, w + 8, h + 8))
    u.put(7, 11, (150, 196, 300, 30))
    u.outline(7, 22, (150, 194, 300, 34), 0xE0C060)
    u.put(7, 23, (100, 262, 400, 50))
    u.outline(7, 24, (100, 236, 400, 84), 0xE0C060)
    # group 8: loading screen (3 = progress marker drawn at (progress*6, 310))
    u.put(8, 0, (0, 0, 0, 0))
    u.box(8, 1, (50, 303, 500, 14), None, 0x303030, border=0xE0C060)
    u.box(8, 2, (250, 272, 100, 24), '载入中…', C_PANEL, 16, 0xFFFFFF, C_PANEL)
    u.box(8, 3, (0, 296, 16, 28), None, 0xFFD040, border=0x804000)
    for k in (4, 5, 6):
        u.put(8, k, (0, 0, 0, 0))
    # group 9: shop, six item cards (item i: card, name, icon button = frame i, price/owned tags, buy button)
    u.put(9, 0, (0, 0, 0, 0))
    u.box(9, 15, (50, 4, 500, 44), None, C_PANEL)
    u.box(9, 1, (250, 10, 100, 32), '商店', C_PANEL, 20, 0xFFE080, C_PANEL)
    u.box(9, 2, (400, 12, 28, 28), '金', 0xE0B020, 16, 0x402000)
    u.put(9, 18, (432, 16, 100, 19))
    u.button(9, 19, (552, 8, 40, 36), 'X')
    u.button(9, 54, (8, 8, 60, 36), '返回', size=14)
    for k in (16, 17, 38, 39, 40, 41, 55, 56, 57, 58, 59, 60, 61):
        u.put(9, k, (0, 0, 0, 0))
    card_rec, name_rec, icon_rec = (20, 22, 24, 21, 23, 25), (26, 30, 28, 27, 31, 29), (32, 36, 34, 33, 37, 35)
    sel_rec, price_rec = (13, 11, 9, 14, 12, 10), (8, 7, 6, 5, 4, 3)
    tag_rec, owned_rec, buy_rec = (48, 50, 52, 49, 51, 53), (42, 44, 46, 43, 45, 47), (66, 70, 67, 71, 68, 69)
    stamp_rec = {1: 64, 2: 65, 4: 63, 5: 62}
    icon_cols = [0xC03030, 0x3050C0, 0xC06020, 0xD04040, 0x4060D0, 0x209060]

    def card():
        img = panel(180, 144, C_PANEL, 0xE0C060)
        img.paste(panel(160, 28, C_BTN, 0xE0C060, '购买'), (10, 108))
        return img
    icon_mods = []
    for i in range(6):
        x0, y0 = 25 + (i % 3) * 190, 56 + (i // 3) * 150
        u.image(9, card_rec[i], (x0, y0, 180, 144), 'card', card)
        u.labels(9, name_rec[i], (x0 + 10, y0 + 6, 160, 22), SHOP_ITEMS, C_PANEL, 16)
        icon_mods.append(u._mod(('icon', i), lambda i=i: panel(64, 64, icon_cols[i], 0xFFFFFF, str(i + 1), 28)))
        u.put(9, icon_rec[i], (x0 + 10, y0 + 34, 64, 64), icon_mods if len(icon_mods) == 6 else None)
        u.outline(9, sel_rec[i], (x0 - 3, y0 - 3, 186, 150))
        u.box(9, tag_rec[i], (x0 + 84, y0 + 38, 86, 22), '价格', C_ITEM, 14)
        u.put(9, price_rec[i], (x0 + 90, y0 + 66, 80, 19))
        u.box(9, owned_rec[i], (x0 + 84, y0 + 38, 86, 22), '已拥有', 0x307040, 14)
        u.box(9, buy_rec[i], (x0 + 10, y0 + 108, 160, 28), '购买', C_HI, 16, 0x202020, 0xFFFFFF)
        if i in stamp_rec:
            u.box(9, stamp_rec[i], (x0 + 54, y0 + 34, 20, 20), None, 0x30C030, border=0xFFFFFF)
    # the icon records were put before all six icon modules existed: give them the full 6-frame strip
    for i in range(6):
        g = u.recs[9][icon_rec[i]]
        u.recs[9][icon_rec[i]] = (g[0], u._action(tuple(icon_mods)))
    for g, grp in enumerate(u.recs):
        for i, rec in enumerate(grp):
            assert rec is not None, ('UI record not laid out', g, i)
    return u


# ---------------------------------------------------------------- maps (m.bin)
STAGE_W = [30, 45, 45, 45, 45, 45, 45, 45, 45]
MAP_H, TILE = 9, 40
STAGE_COLORS = [(0x8A7A5A, 0x7E6E50, 0x4A3A2A), (0x5A8A3A, 0x508030, 0x2A4A1A), (0x9A8A6A, 0x8E7E5E, 0x5A4A3A),
                (0xC8B070, 0xBCA464, 0x806A40), (0xB09060, 0xA48454, 0x604830), (0x6A5A4A, 0x5E4E3E, 0x3A2A2A),
                (0x8A8A8A, 0x7E7E7E, 0x4A4A4A), (0x6A8A4A, 0x607E40, 0x3A4A2A), (0x7A6A6A, 0x6E5E5E, 0x4A3A3A)]


def tile_sprite():
    img = Image.new('RGBA', (TILE * 9, TILE * 3))
    d = ImageDraw.Draw(img)
    rects = []
    for kind in range(3):
        for s in range(9):
            x, y = s * TILE, kind * TILE
            d.rectangle([x, y, x + TILE - 1, y + TILE - 1], fill=rgb(STAGE_COLORS[s][kind]),
                        outline=rgb(STAGE_COLORS[s][2] if kind < 2 else 0x202020))
            rects.append((x, y, TILE, TILE))
    # module m = kind*9 + stage
    return rects, img


def map_record(stage):
    w, h = STAGE_W[stage], MAP_H
    l0, l1, l2 = bytearray(), bytearray(), bytearray()
    for row in range(h):
        for col in range(w):
            wall = row < 4 or col == 0 or col == w - 1
            tile = (2 * 9 + stage) if wall else ((row + col) % 2) * 9 + stage
            l0.append(tile)
            l1.append(255)
            l2.append(1 if wall else 0)
    return be('hh', w, h) + bytes([TILE, TILE, 0, 0]) + bytes(l0) + bytes(l1) + bytes(l2)


def mbin(tile_rects, tile_img):
    maps = [map_record(s) for s in range(9)]
    o = be('ii', 0, 0) + be('b', 0) + be('i', 0)          # header table: none
    o += be('b', len(maps)) + table(maps)
    n = len(tile_rects)                                       # ground set 0: sprite SPR_TILES, tile t = module t
    ground = be('b', 1) + be('h', SPR_TILES) + be('h', 0)
    ground += bytes([n]) + bytes(b for t in range(n) for b in (SPR_TILES, t))
    ground += bytes([n]) + bytes(b for t in range(n) for b in (t, 0))
    o += bytes([1]) + table([ground])
    overlay = be('b', 0) + be('b', 0) + be('b', 0)            # overlay set 0: nothing
    o += be('b', 1) + table([overlay])
    sprites = [b''] * MAP_SPRITE_TABLE
    sprites[SPR_TILES] = sprite_record(tile_rects, tile_img)
    offs, k = [], 0
    for r in sprites:
        offs.append(k)
        k += len(r)
    offs.append(k)
    o += b''.join(be('i', v) for v in offs) + b''.join(sprites)   # int[spriteCount+1], no count prefix
    return o


# ---------------------------------------------------------------- font.bin
def font_chars():
    chars = set(chr(c) for c in range(32, 127))
    for root, _, files in os.walk(SRC):
        for fn in files:
            if not fn.endswith('.java'):
                continue
            s = open(os.path.join(root, fn), encoding='utf-8').read()
            s = re.sub(r'/\*.*?\*/', '', s, flags=re.S)
            s = re.sub(r'(?m)//.*$', '', s)
            for m in re.finditer(r'"((?:[^"\\\n]|\\.)*)"', s):
                t = re.sub(r'\\u([0-9a-fA-F]{4})', lambda x: chr(int(x.group(1), 16)), m.group(1))
                chars.update(c for c in t if ord(c) > 126 and c != '\ufffd')
    chars.update('０１２３４５６７８９…·')
    return sorted(chars, key=lambda c: struct.unpack('>h', struct.pack('>H', ord(c)))[0])


def fontbin():
    chars = font_chars()
    try:
        cjk = ImageFont.truetype(WQY, 12, index=2)      # WenQuanYi Zen Hei Sharp: 12 px bitmap strike
        asc = ImageFont.truetype(WQY, 12, index=1)
    except OSError:
        cjk = asc = None
    glyphs = b''
    for c in chars:
        half = ord(c) < 127
        img = Image.new('1', (12, 12), 0)
        d = ImageDraw.Draw(img)
        if cjk is not None:
            d.fontmode = '1'
            d.text((0, -2), c, font=asc if half else cjk, fill=1)
        elif c != ' ':
            d.rectangle([0, 1, 4 if half else 10, 10], outline=1)
        for y in range(12):
            bits = 0
            for x in range(6 if half else 12):
                if img.getpixel((x, y)):
                    bits |= 0x8000 >> x
            glyphs += be('H', bits)
    return be('b', 12) + be('h', len(chars)) + b''.join(be('H', ord(c)) for c in chars) + glyphs, len(chars)


# ---------------------------------------------------------------- pictures under pic/
def strip(chars, cw, ch, size, fg=0xFFFFFF, bg=None, outline_col=0x000000):
    img = Image.new('RGBA', (cw * len(chars), ch), rgb(bg) if bg is not None else (0, 0, 0, 0))
    d = ImageDraw.Draw(img)
    f = ImageFont.truetype(DEJAVU, size) if os.path.exists(DEJAVU) else font(size)
    for k, c in enumerate(chars):
        l, t, r, b = d.textbbox((0, 0), c, font=f)
        x = k * cw + (cw - (r - l)) // 2 - l
        y = (ch - (b - t)) // 2 - t
        for ox, oy in ((-1, 0), (1, 0), (0, -1), (0, 1)):
            d.text((x + ox, y + oy), c, font=f, fill=rgb(outline_col))
        d.text((x, y), c, font=f, fill=rgb(fg))
    return img


def screen(color, title, lines=(), w=600, h=360, border=0xE0C060):
    img = panel(w, h, color, border, bw=4)
    d = ImageDraw.Draw(img)
    text_c(d, (0, 16, w, 60), title, 26, 0xFFE080)
    for k, s in enumerate(lines):
        text_c(d, (0, 70 + k * 28, w, 98 + k * 28), s, 16)
    return img


MAP_PICS = {  # name: (height = the Y it is drawn at (bottom edge), colour, is ground picture)
    'y_shachang': (144, 0x90B0D0, False), 'y_senlin': (112, 0x80A8C8, False), 'y_cunzhuang': (144, 0x98B8D8, False),
    'y_shaqiu': (160, 0xD0C8A0, False), 'y_zhanchuan': (160, 0x7090B0, False), 'y_chengqiang': (64, 0xA0A0B0, False),
    'y_chenglou': (144, 0x8898B8, False),
    'z_senlin': (126, 0x2E5E2E, True), 'z_cunzhuang': (144, 0x6A5030, True), 'z_shaqiu': (96, 0xB09050, True),
    'z_zhanchuan': (160, 0x4A3A2A, True), 'z_chenglou': (144, 0x5A5A6A, True)}


def pictures():
    pics = {}
    pics['pic/digits.png'] = strip('0123456789', 6, 9, 8)
    pics['pic/numbers.png'] = strip('0123456789-', 8, 10, 10, 0xFF4040)
    pics['pic/numbersbold.png'] = strip('0123456789-', 12, 15, 14, 0x60FF60)
    pics['pic/jiesuan.png'] = strip('1234567890', 12, 19, 16, 0xFFE040)
    pics['pic/bar0.png'] = panel(116, 10, 0xE03030, 0x801010, bw=1)
    pics['pic/bar1.png'] = panel(116, 10, 0x3060E0, 0x102080, bw=1)
    pics['pic/bar2.png'] = panel(116, 10, 0x303030, 0x101010, bw=1)
    for k, c in enumerate((0xE03030, 0x303030, 0xE09020, 0xA030C0)):
        pics['pic/boss%d.png' % k] = panel(73, 10, c, 0x101010, bw=1)
    pics['pic/bubblea.png'] = panel(8, 8, 0xFF8080, 0xFFFFFF, bw=1)
    pics['pic/bubbleb.png'] = panel(8, 8, 0x80A0FF, 0xFFFFFF, bw=1)
    hud = Image.new('RGBA', (190, 56), (0, 0, 0, 0))
    d = ImageDraw.Draw(hud)
    d.rectangle([0, 0, 56, 55], fill=rgb(0x2F5FD0), outline=rgb(0xE0C060), width=2)
    text_c(d, (0, 0, 56, 56), '赵云', 16)
    for y in (21, 36):
        d.rectangle([64, y - 1, 183, y + 11], fill=(0, 0, 0, 160), outline=rgb(0xE0C060))
    pics['pic/hud.png'] = hud
    pics['pic/hudbottom.png'] = panel(180, 20, 0x000000, 0x000000, '占位素材 v0.1', 12, 0xC0C0C0, alpha=120, bw=0)
    pics['pic/cooldown.png'] = panel(52, 52, 0x000000, 0x000000, alpha=140, bw=0)
    pics['pic/dialog.png'] = panel(480, 150, C_PANEL, 0xE0C060)
    pics['pic/loading.png'] = screen(0x1A1410, '长坂坡')
    pics['pic/bg.png'] = screen(0x2A2018, '')
    pics['pic/help.png'] = screen(C_PANEL, '帮助', ['方向键：移动，连按两次：跑动', '攻击键：攻击，连续按下：连击',
                                                  '技能图标：释放技能（消耗元气）', '站立不动时恢复血和元气',
                                                  '跑动中攻击：跑攻击'], 500, 300)
    badge = panel(200, 50, 0x503010, 0xFFD040, bw=3)
    text_c(ImageDraw.Draw(badge), (0, 2, 40, 48), '成', 22, 0xFFD040)
    pics['pic/chengjiu.png'] = badge
    for name, (h, col, ground) in MAP_PICS.items():
        img = Image.new('RGBA', (600, h), (0, 0, 0, 0) if ground else rgb(col))
        d = ImageDraw.Draw(img)
        if ground:    # hills silhouette on the lower part, transparent above
            for k in range(7):
                x = k * 100 - 20
                d.ellipse([x, h // 3, x + 140, h + h // 2], fill=rgb(col))
        else:
            d.rectangle([0, h - 12, 599, h - 1], fill=rgb(col - 0x202020))
        text_c(d, (0, 0, 600, 24), name, 12, 0xFFFFFF)
        pics['pic/map/%s.png' % name] = img
    return pics


# ---------------------------------------------------------------- sounds under Sound/
def wav(ms=100, rate=8000):
    n = rate * ms // 1000
    data = b'\x80' * n                       # 8-bit unsigned PCM silence
    fmt = struct.pack('<HHIIHH', 1, 1, rate, rate, 1, 8)
    return (b'RIFF' + struct.pack('<I', 4 + 8 + len(fmt) + 8 + n) + b'WAVE' + b'fmt ' + struct.pack('<I', len(fmt)) + fmt
            + b'data' + struct.pack('<I', n) + data)


def midi():
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x00\xc0\x00' + b'\x00\x90\x3c\x00' + b'\x83\x60\x80\x3c\x00' + b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 480) + b'MTrk' + struct.pack('>I', len(track)) + track


def mp3(frames=12):
    # MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, mono, no CRC: 417-byte frames; all-zero side info = silence
    header = bytes([0xFF, 0xFB, 0x90, 0xC4])
    return (header + bytes(413)) * frames


SOUNDS = {'menu.wav': wav(500), 'sence.mid': midi(), 'skill_lianci.wav': wav(), 'skill_zhuan.WAV': wav(),
          'skill_yu.wav': wav(), 'skill_other.WAV': wav(), 'select.wav': wav(), 'queding.wav': wav(),
          'attack_frame.mp3': mp3(), 'hurt.wav': wav(), 'enemy_defence.wav': wav(), 'chengjiu_tanchu.wav': wav(),
          'error.wav': wav(), 'get_coin.mp3': mp3()}


# ---------------------------------------------------------------- stages (Levels.actorTables)
def player(x=100, y=280):
    a = [0] * 25
    a[0], a[1], a[2], a[5], a[6], a[8], a[9], a[15], a[16] = 0, 0, 24, -1, A_HERO, x, y, 1, 1
    return a


def enemy(i, x, y, hp=300, atk=0, drop=-1, gold=0, attack=40, block=10):
    a = [0] * 50
    a[0], a[1], a[2], a[5], a[6], a[8], a[9] = 1, i, 8 | 16 | 512, -1, A_ENEMY, x, y
    a[21], a[22], a[23], a[24], a[25], a[26], a[27], a[28] = drop, gold, -1, -1, hp, atk, block, 100
    a[31:41] = [200, 60, 130, 30, 100, 30, 300, 40, 140, 30]   # decision boxes w,h (Enemy.think)
    a[41:48] = [60, 5, 10, 20, attack, 5, 30]                  # decision chances %
    a[48], a[49] = 1, -1
    return a


def shooter(i, x, y, hp=150, speed=2):
    a = [0] * 35
    a[0], a[1], a[2], a[5], a[6], a[8], a[9] = 2, i, 8 | 16 | 512, -1, A_SHOOTER, x, y
    a[21], a[22] = hp, speed
    a[27:35] = [-1, 0] * 4
    return a


def chaser(i, x, y, hp=400, atk=30, dodge=20):
    a = [0] * 25
    a[0], a[1], a[2], a[5], a[6], a[8], a[9] = 3, i, 8 | 16 | 512, -1, A_CHASER, x, y
    a[21], a[22], a[23], a[24] = hp, atk, dodge, 0
    return a


def gold(i, x, y, hidden=False):
    a = [0] * 37
    a[0], a[1], a[2], a[5], a[6], a[8], a[9] = 4, i, 0 if hidden else 24, -1, A_ITEM, x, y
    a[10:14] = [x - 24, y - 24, x + 24, y + 12]   # pickup area (Hero.collidesWith -> getBounds)
    a[22], a[23], a[33] = -1, -1, 5                 # no timer, unlimited, effectKinds[5] = 19 gold
    return a


def barrel(i, x, y, hp=100, drop=-1, chance=0):
    a = [0] * 24
    a[0], a[1], a[2], a[5], a[6], a[8], a[9] = 5, i, 8 | 16 | 512, -1, A_BARREL, x, y
    a[21], a[22], a[23] = drop, chance, hp
    return a


def trigger(i, x=300, y=280):
    a = [0] * 35
    a[0], a[1], a[2], a[5], a[6], a[8], a[9] = 8, i, 24, -1, -1, x, y
    a[19], a[21], a[22] = -1, 0, 0                  # win: list A has 0..0 alive
    a[23] = a[25] = a[27] = a[29] = a[31] = a[33] = -1   # lose only when the player dies
    return a


def wave(i, x1, x2):
    # starts when the hero walks into x1..x2, locks the camera there until its soldiers are down
    a = [0] * 27
    a[0], a[1], a[2], a[5], a[6], a[8], a[9] = 9, i, 0, -1, -1, x1, 280
    a[10:14] = [x1, 0, x2, MAP_H * TILE]
    a[15], a[16], a[21], a[22], a[23], a[24] = 0, 1, 1, 4, 1, 1
    return a


def wave_soldier(i, w, x, y):
    a = enemy(i, x, y)
    a[2], a[14], a[17] = 512, w, 0   # hidden until wave w starts
    return a


def director(i, x=100, y=280):
    a = [0] * 25
    a[0], a[1], a[2], a[5], a[6], a[8], a[9] = 10, i, 8, -1, -1, x, y
    return a


def claim(i, x1, x2):
    # a scene's claim: the scene (Levels.sceneTracks) plays when the hero walks into x1..x2
    a = director(i, (x1 + x2) // 2)
    a[10:14] = [x1, 0, x2, MAP_H * TILE]
    return a


# scene keys (Actor.stepAnimation): (time in 3-tick units, action, pending dir, x, y, flags)
# flags 1 face right, 2 hide, 4 hide and stop, 8 end of track; the claim's own track directs
# (action 5/6 fade from/to black, 7/8 from/to white, 3/4 music on/off, 1/2 vibration on/off)
FACE_RIGHT, END = 1, 8


def track(scene, actor, *keys):
    return [scene, actor] + [v for k in keys for v in (k[0], k[1], -1, k[2], k[3], k[4])]


def general(i, x, y, hp=800):
    # Enemy2 (class 12): a general with a boss bar (attrs[49] = bar 0) and harder blows. It strikes when the
    # hero is in its jump, dash or spin box; its think never sets `attackDirection`, so it does not walk up to him
    a = enemy(i, x, y, hp)
    a[0], a[6], a[49] = 12, A_GENERAL, 0
    a[41:48] = [0, 10, 0, 0, 40, 10, 30]   # chances a tick: no idle boxes, jump 40 %, dash 10 %, spin 10 %
    return a


def walker(i, x, y, face=0):
    # WalkerMonster (class 6): a villager; it stands (action attrs[7]) until a scene moves it, and cannot be struck
    a = [0] * 25
    a[0], a[1], a[2], a[5], a[6], a[8], a[9], a[15] = 6, i, 24, -1, A_WALKER, x, y, face
    return a


def turret(i, x, y, x1):
    # Turret (class 7): when the hero walks into x1..x it rolls away from him and is gone once out of view
    a = [0] * 25
    a[0], a[1], a[2], a[5], a[6], a[8], a[9] = 7, i, 24, -1, A_TURRET, x, y
    a[10:14] = [x1, 160, x, MAP_H * TILE]
    return a


def prop(i, x, y, scene=-1):
    # PropEntity (class 11): a grain cart; attrs[5] = the claim whose scene its activate() starts
    a = [0] * 25
    a[0], a[1], a[2], a[5], a[6], a[8], a[9] = 11, i, 24, scene, A_PROP, x, y
    return a


def effect(i):
    # EffectEntity (class 13, Game.newActor's default): drawn at the hero's feet for 40 ticks; it is sorted by
    # its own y, the bottom row, so it is drawn over the hero
    a = [0] * 25
    a[0], a[1], a[2], a[5], a[6], a[8], a[9] = 13, i, 24, -1, A_EFFECT, 100, MAP_H * TILE - 1
    return a


LAYER = 14   # Game.LAYER_CLASS: the row goes to FrameEffect.insertSorted, no actor


def layer(i, action, y, mode, interval, spacing, group=1, priority=0, source=0):
    # a repeated background layer: [6] anim, [7] action, [9] y of its bottom, [15] priority (lower drawn first),
    # [16] mode (1 drifts interval px a frame; 2 follows actor `source`, 0 = the hero, 1 px per interval px),
    # [17] group (Game.drawScene: 0 under the map, 1 over it), [18] interval, [19] spacing, [21] source
    a = [0] * 22
    a[0], a[1], a[5], a[6], a[7], a[9] = LAYER, i, -1, A_LAYER, action, y
    a[15:22] = [priority, mode, group, interval, spacing, 0, source]
    return a


def stages():
    S = []
    S.append([player(), enemy(1, 420, 280, 100, attack=20), enemy(2, 700, 240, 100, attack=20),
              gold(3, 300, 320), trigger(4)])
    # stage 1 (also challenge 1) shows the rarer kinds: an effect at the hero, a grain cart, a villager, a turret,
    # a general with a boss bar, drifting clouds and banners that scroll at half the hero's pace
    S.append([player(), enemy(1, 600, 260), enemy(2, 820, 310), barrel(3, 450, 320), gold(4, 350, 230),
              trigger(5), effect(6), prop(7, 240, 190), walker(8, 300, 330), turret(9, 560, 200, 400),
              general(10, 960, 250, 500), layer(11, 0, 70, 1, 1, 260), layer(12, 1, 142, 2, 2, 150, priority=1)])
    S.append([player(), enemy(1, 520, 240, drop=5, gold=100), enemy(2, 760, 300), chaser(3, 1500, 280),
              trigger(4), gold(5, 520, 240, hidden=True), wave(6, 1000, 1600), wave_soldier(7, 6, 1400, 260),
              wave_soldier(8, 6, 1500, 310)])
    S.append([player(), enemy(1, 500, 250), enemy(2, 700, 310), enemy(3, 950, 270), shooter(4, 800, 260),
              trigger(5)])
    S.append([player(), enemy(1, 560, 260), enemy(2, 900, 300), barrel(3, 420, 240), barrel(4, 980, 330),
              chaser(5, 1600, 270), trigger(6)])
    S.append([player(), enemy(1, 500, 250), enemy(2, 720, 300, 500, 10), enemy(3, 1000, 260), shooter(4, 900, 280),
              gold(5, 640, 330), trigger(6)])
    S.append([player(), chaser(1, 1200, 250), chaser(2, 1650, 320), enemy(3, 600, 280), enemy(4, 850, 250),
              trigger(5)])
    S.append([player(), enemy(1, 520, 250), enemy(2, 760, 320), enemy(3, 1050, 270), barrel(4, 640, 230),
              shooter(5, 1100, 260), trigger(6)])
    S.append([player(), enemy(1, 900, 280, 1500, 20, attack=60, block=30), enemy(2, 560, 240), enemy(3, 620, 330),
              chaser(4, 1700, 280), trigger(5)])
    for lst in S:
        # the first soldier of each stage drops gold worth 100 coins; the director holds Game.focus
        e = next(a for a in lst if a[0] == 1)
        if e[21] < 0:
            e[21], e[22] = len(lst), 100
            lst.append(gold(len(lst), e[8], e[9], hidden=True))
        lst.append(director(len(lst)))
    # tutorial: at x 200 the screen fades, a soldier walks in while it comes back, then the fight goes on
    c = len(S[0])
    S[0].append(claim(c, 200, 260))
    scenes = [[] for _ in S]
    scenes[0] = [track(c, c, (0, 6, 230, 280, 0), (5, 5, 230, 280, 0), (14, 0, 230, 280, END)),
                 track(c, 0, (0, 0, 230, 280, FACE_RIGHT), (14, 0, 230, 280, FACE_RIGHT | END)),
                 track(c, 1, (0, 0, 420, 280, 0), (14, 0, 420, 280, END)),
                 track(c, 2, (5, 1, 660, 270, 0), (9, 1, 580, 270, 0), (13, 0, 520, 270, 0), (14, 0, 520, 270, END))]
    # stage 1 opens with the grain cart's scene (its activate() claims the claim): the villager walks up to it
    c = len(S[1])
    S[1].append(director(c))
    S[1][7][5] = c
    scenes[1] = [track(c, 8, (0, 1, 300, 330, 0), (10, 1, 260, 220, 0), (11, 0, 260, 220, 0), (12, 0, 260, 220, END))]
    S[0][2][49] = 2    # the soldier who walks in shows a bar with portrait 2 when struck
    S[8][1][49] = 1
    for s, lst in enumerate(S):
        for k, a in enumerate(lst):
            assert a[1] == k, (s, k)
            assert a[0] == LAYER or 40 <= a[8] < (STAGE_W[s] - 1) * TILE and 160 <= a[9] < MAP_H * TILE, (s, k)
    return S, scenes


def write_levels(S, scenes):
    path = os.path.join(SRC, 'app', 'anim', 'Levels.java')
    src = open(path, encoding='utf-8').read()
    ind = '        '
    body = ',\n'.join(ind + '{ // stage %d\n' % s + ',\n'.join(ind + '    {' + ','.join(map(str, a)) + '}' for a in lst)
                      + '\n' + ind + '}' for s, lst in enumerate(S))
    tracks = ',\n'.join(ind + '{' + ', '.join('{' + ','.join(map(str, t)) + '}' for t in lst) + '}' for lst in scenes)
    inits = {'actorTables': '{\n' + body + '\n    }', 'patrolRoutes': '{}', 'sceneTracks': '{\n' + tracks + '\n    }',
             'patrolMoves': '{}', 'mapLayer4': '{}'}
    for name, init in inits.items():
        pat = re.compile(r'(static\s+short(?:\[\])+\s+' + name + r')\s*(=\s*(?:\{\}|\{.*?\n    \}))?\s*;', re.S)
        assert pat.search(src), name
        src = pat.sub(lambda m: m.group(1) + ' = ' + init + ';', src, count=1)
    open(path, 'w', encoding='utf-8').write(src)


# ---------------------------------------------------------------- uf / ur (story intro and two-choice selector)
def ui_frames():
    """uf: image bank size, spriteTable {imageId,sx,sy,w,h} (-1 = invisible layout box) and
    frameTable[state][group][frame] = parts (sprite, dx, dy) from the frame's centre (SceneController.loadFrameInfo);
    ur: the pictures of the image bank (SceneController.loadPicInfo)."""
    images = [panel(600, 360, 0x282846, 0x282846),                       # 0 scene A: night desert
              panel(600, 720, 0x463228, 0x463228),                       # 1 scene B: pans upward
              panel(60, 100, 0xAA2828, 0x501010, '\u8ffd', 20),          # 2 pursuer
              panel(60, 100, 0xE6E6E6, 0x404040, '\u8d75', 20, 0x202020),  # 3 hero
              panel(300, 90, 0xC8A028, 0x5A3C0A, '\u957f\u5742\u5761', 40),  # 4 title card
              panel(220, 160, 0x287840, 0x143C1E, '\u666e\u901a', 32),    # 5 left choice: normal
              panel(220, 160, 0x8C2828, 0x461414, '\u56f0\u96be', 32),    # 6 right choice: hard
              panel(240, 180, 0xF0DC50, 0xF0DC50)]                       # 7 highlight behind the choice
    sprites = [(-1, 0, 0, 600, 360), (-1, 0, 0, 500, 80), (-1, 0, 0, 100, 100),
               (0, 0, 0, 600, 360), (1, 0, 0, 600, 720), (2, 0, 0, 60, 100), (3, 0, 0, 60, 100),
               (4, 0, 0, 300, 90), (5, 0, 0, 220, 160), (6, 0, 0, 220, 160), (7, 0, 0, 240, 180),
               (-1, 0, 0, 600, 60), (-1, 0, 0, 600, 60)]
    L, R, H = (8, -150, 0), (9, 150, 0), lambda dx: (10, dx, 0)
    states = [
        [[[(3, 0, 0), (5, -200, 80), (5, -120, 70), (6, 160, 60)]],   # 0/0 scene A: the chase
         [[(4, 0, 180), (6, -60, 60), (5, 80, 60)]],                  # 0/1 scene B
         [[(5, 0, 0)], [(5, 4, 0)]],                                  # 0/2 shake
         [[(6, 0, 0)], [(6, 0, -4)]],                                 # 0/3 flash
         [[(6, -40, 0), (5, 40, 0)], [(6, -30, 0), (5, 30, 0)]],      # 0/4 fade
         [[(0, 0, 0)]],                                               # 0/5 black
         [[(7, 0, 0)], [(7, 0, -2)], [(7, 0, -4)]]],                  # 0/6 end card
        [[[(0, 0, 0), (1, 0, 120), (2, 0, 0)]],                       # 1/0..4 layouts in the screen rect
         [[(0, 0, 0), (1, 0, 120), (2, 0, 0), (2, 0, 0)]],
         [[(0, 0, 0), (2, -100, 0), (2, 100, 0)]],
         [[(0, 0, 0), (2, 0, 0), (12, 0, 150), (11, 0, -150)]],
         [[(2, 0, 0), (1, 0, 120), (12, 0, 150)]]],
        [], [], [], [], [],
        [[[L, R]],                                                    # 7/0 selector base
         [[H(-150), L, R], [L, R]],                                   # 7/1 left chosen
         [[H(-150), L, R], [H(0), L, R], [H(150), L, R]],             # 7/2 slide right
         [[H(150), L, R], [L, R]],                                    # 7/3 right chosen
         [[H(150), L, R], [H(0), L, R], [H(-150), L, R]]]]            # 7/4 slide left
    uf = be('h', len(images)) + be('h', len(sprites))
    for sp in sprites:
        uf += be('b', len(sp)) + b''.join(be('h', v) for v in sp)
    uf += be('h', len(states))
    for groups in states:
        uf += be('h', len(groups))
        for frames in groups:
            uf += be('h', len(frames))
            for parts in frames:
                uf += be('h', len(parts)) + b''.join(be('hhh', *pt) for pt in parts)
    ur = be('hh', 0, len(images))
    for i, img in enumerate(images):
        data = png_bytes(img)
        ur += be('hi', i, len(data)) + data
    return uf, ur


# ---------------------------------------------------------------- main
def main():
    sprites, anims = build_actor_sprites()
    ui = layout_ui()
    anims[A_UI], sprites[SPR_UI] = ui.anim_and_sprite()
    write('f.bin', ui.fbin())
    recs = [anims[i].bytes() if i in anims else b'' for i in range(ANIM_COUNT)]
    spr = [sprite_record(*sprites[i]) if i in sprites else b'' for i in range(SPRITE_COUNT)]
    write('u.bin', be('ii', 0, 0) + be('h', ANIM_COUNT) + table(recs) + be('h', SPRITE_COUNT) + table(spr))
    write('m.bin', mbin(*tile_sprite()))
    fb, n = fontbin()
    write('font.bin', fb)
    uf, ur = ui_frames()
    write('uf', uf)
    write('ur', ur)
    for rel, img in pictures().items():
        write(rel, png_bytes(img))
    for name, data in SOUNDS.items():
        write('Sound/' + name, data)
    write_levels(*stages())
    print('glyphs', n, 'ui actions', len(ui.actions), 'ui modules', len(ui.mod_imgs), 'Game.spriteCount', MAP_SPRITE_TABLE)


if __name__ == '__main__':
    main()
