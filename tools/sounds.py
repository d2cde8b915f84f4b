#!/usr/bin/env python3
"""Writes the silent sounds: one Standard MIDI File per slot of j (0 to 10), one track, no notes,
half a second long, as src/main/resources/snd/<slot>.mid."""
import os, struct

out = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "snd")
os.makedirs(out, exist_ok=True)
# Tempo 500000 us a quarter note, then the end of the track 96 ticks (one quarter note) later.
track = bytes([0x00, 0xFF, 0x51, 0x03, 0x07, 0xA1, 0x20, 0x60, 0xFF, 0x2F, 0x00])
midi = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track
for slot in range(11):
    with open(os.path.join(out, "%d.mid" % slot), "wb") as f:
        f.write(midi)
