#!/usr/bin/env python3
# Writes a small MP4 (one H.264 video track, 160x120, 15 frames at 15 fps) to the path given, for examples/capture.jsonl:
#   python3 examples/make-clip.py /tmp/clip.mp4
import struct, sys
def box(t, *parts): b = b''.join(parts); return struct.pack('>I', 8 + len(b)) + t + b
def full(t, vf, *parts): return box(t, struct.pack('>I', vf), *parts)
W, H, N, RATE = 160, 120, 15, 15
sps, pps = bytes.fromhex('6742c00cda142320'), bytes.fromhex('68ce3c80')
frames = [bytes.fromhex('658884') + bytes([i]) * 20 for i in range(N)]
avcc = box(b'avcC', bytes([1, 0x42, 0xc0, 0x0c, 0xff, 0xe1]), struct.pack('>H', len(sps)), sps, b'\x01', struct.pack('>H', len(pps)), pps)
avc1 = box(b'avc1', bytes(6), struct.pack('>H', 1), bytes(16), struct.pack('>HHIIIH', W, H, 0x480000, 0x480000, 0, 1), bytes(32), struct.pack('>Hh', 0x18, -1), avcc)
mdat = b''.join(struct.pack('>I', len(f)) + f for f in frames)
def moov(off):
    stbl = box(b'stbl', full(b'stsd', 0, struct.pack('>I', 1), avc1), full(b'stts', 0, struct.pack('>III', 1, N, 1)),
               full(b'stsc', 0, struct.pack('>IIII', 1, 1, N, 1)), full(b'stsz', 0, struct.pack('>II', 0, N), *[struct.pack('>I', len(f) + 4) for f in frames]),
               full(b'stco', 0, struct.pack('>II', 1, off)))
    minf = box(b'minf', full(b'vmhd', 1, bytes(8)), box(b'dinf', full(b'dref', 0, struct.pack('>I', 1), full(b'url ', 1))), stbl)
    mdia = box(b'mdia', full(b'mdhd', 0, struct.pack('>IIIIHH', 0, 0, RATE, N, 0x55c4, 0)), full(b'hdlr', 0, bytes(4), b'vide', bytes(12), b'video\0'), minf)
    tkhd = full(b'tkhd', 3, struct.pack('>IIIII', 0, 0, 1, 0, N * 1000 // RATE), bytes(8), struct.pack('>hhhh', 0, 0, 0, 0),
                struct.pack('>9i', 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000), struct.pack('>II', W << 16, H << 16))
    mvhd = full(b'mvhd', 0, struct.pack('>IIII', 0, 0, 1000, N * 1000 // RATE), struct.pack('>IH', 0x10000, 0x100), bytes(10),
                struct.pack('>9i', 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000), bytes(24), struct.pack('>I', 2))
    return box(b'moov', mvhd, box(b'trak', tkhd, mdia))
ftyp = box(b'ftyp', b'isom', struct.pack('>I', 0x200), b'isomavc1')
off = len(ftyp) + len(moov(0)) + 8
open(sys.argv[1], 'wb').write(ftyp + moov(off) + box(b'mdat', mdat))
