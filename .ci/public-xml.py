#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: every resource defined under res/ gets the id R.java gives it.
Run from the checkout's root after adding resources; names that R.java lacks are printed."""
import glob, os, re, xml.etree.ElementTree as ET

RJAVA = 'src/main/java/cn/velnebex/aider/ttpao/R.java'
RES = 'src/main/res'
ids, kind = {}, None
for line in open(RJAVA, encoding='utf-8'):
    m = re.match(r'\s*public static final class (\w+)', line)
    if m:
        kind = m.group(1)
        continue
    m = re.match(r'\s*public static final int (\w+)=(0x7f[0-9a-f]{6});', line)
    if m and kind != 'styleable':
        ids[(kind, m.group(1))] = m.group(2)

found = set()
VALUE_TAGS = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'integer': 'integer', 'bool': 'bool',
              'style': 'style', 'string-array': 'array', 'integer-array': 'array', 'array': 'array'}
for d in sorted(glob.glob(RES + '/*')):
    rtype = os.path.basename(d).split('-')[0]
    for f in sorted(glob.glob(d + '/*')):
        if rtype != 'values':
            found.add((rtype, os.path.basename(f).split('.')[0]))
        if f.endswith('public.xml') or not f.endswith('.xml'):
            continue
        text = open(f, encoding='utf-8').read()
        if rtype != 'values':
            found.update(('id', n) for n in re.findall(r'@\+id/(\w+)', text))
            continue
        for el in ET.fromstring(text):
            name = el.get('name')
            if el.tag in VALUE_TAGS:
                found.add((VALUE_TAGS[el.tag], name))
            elif el.tag == 'item':
                found.add((el.get('type'), name))
            elif el.tag in ('attr', 'declare-styleable'):
                attrs = [el] if el.tag == 'attr' else list(el)
                for a in attrs:
                    if ':' in a.get('name'):
                        continue
                    found.add(('attr', a.get('name')))
                    found.update(('id', v.get('name')) for v in a)

lines = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
for t, n in sorted(found, key=lambda k: ids.get(k, 'z')):
    if (t, n) in ids:
        lines.append('    <public type="%s" name="%s" id="%s"/>' % (t, n, ids[(t, n)]))
    else:
        print('not in R.java: %s/%s' % (t, n))
lines.append('</resources>')
open(RES + '/values/public.xml', 'w', encoding='utf-8').write('\n'.join(lines) + '\n')
