#!/usr/bin/env python3
"""Writes the app's placeholder art and sounds: a solid white notification icon and three short
tones for the soundboard asset folder. Run from the project's root: python3 tools/make_placeholders.py"""
import math, struct, wave, zlib

def png(path, size, rgba):
    raw = b''.join(b'\0' + bytes(rgba) * size for _ in range(size))
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))

def tone(path, hertz, seconds=0.5, rate=8000):
    with wave.open(path, 'wb') as w:
        w.setnchannels(1)
        w.setsampwidth(1)
        w.setframerate(rate)
        w.writeframes(bytes(128 + int(100 * math.sin(2 * math.pi * hertz * i / rate)) for i in range(int(seconds * rate))))

png('src/main/res/drawable/ic_audiotrack_white_24dp.png', 24, (255, 255, 255, 255))
for name, hertz in (('bell', 880), ('drum', 110), ('whistle', 1760)):
    tone('src/main/assets/soundboard/%s.wav' % name, hertz)
