#!/usr/bin/env python3
# Builds src/main/resources/oe_360.pak from stage.txt and npc.txt beside this file:
#   python3 src/pak/makepak.py
# Each line of a .txt is one record: the numeric columns, then the text columns, split by spaces.
# The numbers go to /stage.dat and /npc.dat (a 2-byte record count, then fixed-width big-endian
# records, field widths as GameCanvas.dataSizesA and dataSizesB give them); the text columns go to
# /stage.das and /npc.das, every field ended by '|'. The pack holds a 2-byte entry count, then per
# entry its name (Java writeUTF), a 4-byte length and the bytes.
import os, struct

HERE = os.path.dirname(os.path.abspath(__file__))
TABLES = {'stage': [1, 2, 2, 2, 1, 1, 1, 1], 'npc': [1, 1, 1, 2, 1, 1, 1]}

def table(name, widths):
    rows = [l.split() for l in open(os.path.join(HERE, name + '.txt'), encoding='utf-8')
            if l.strip() and not l.startswith('#')]
    dat = struct.pack('>h', len(rows))
    das = ''
    for row in rows:
        for w, v in zip(widths, row):
            dat += struct.pack('>b' if w == 1 else '>h', int(v))
        das += ''.join(f + '|' for f in row[len(widths):])
    return [('/%s.dat' % name, dat), ('/%s.das' % name, das.encode('utf-8'))]

entries = table('stage', TABLES['stage']) + table('npc', TABLES['npc'])
pak = struct.pack('>h', len(entries))
for name, data in entries:
    pak += struct.pack('>H', len(name)) + name.encode('utf-8') + struct.pack('>i', len(data)) + data
open(os.path.join(HERE, '..', 'main', 'resources', 'oe_360.pak'), 'wb').write(pak)
