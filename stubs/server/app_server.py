#!/usr/bin/env python3
# Stands in for the app server (the real one cannot be had): answers the app's HTTP calls
# from the files in its data folder (server.json, users.json, the page folder, the APK).
# Start:  python3 stubs/server/app_server.py [--port N] [--data DIR]
#   port 8090 by default (0 picks a free one), binds 127.0.0.1, data dir stubs/server/data/.
#   Prints one line "app_server listening on 127.0.0.1:<port>" once it is ready.
import argparse, base64, hashlib, io, json, mimetypes, os, re, socket, ssl, threading, time, uuid, zipfile
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qsl
from xml.sax.saxutils import escape

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data')
users_lock = threading.Lock()


def data_path(name):
    return os.path.join(DATA, name)


def load(name):
    with open(data_path(name), encoding='utf-8') as f:
        return json.load(f)


def b64(s):
    """Base64 text as the app sends it: '+' may have become ' ' and padding may be missing."""
    s = s.replace(' ', '+')
    return base64.b64decode(s + '=' * (-len(s) % 4)).decode('utf-8', 'replace')


def find_user(userid, password):
    for u in load('users.json'):
        if u['userid'] == userid and u['password'] == password:
            return u
    return None


# ---- /mfh/service/mobile/login (LoadMFH, LoginMFH) ----

def res_version(p):
    c = load('server.json')
    return {'code': '1', 'msg': {k: c[k] for k in ('client_version', 'client_url', 'client_desc', 'res', 'res_url')}}


def check_user(p):
    u = find_user(p.get('_userid', ''), p.get('_password', ''))
    if not u:
        return {'code': -1, 'msg': '帐号或密码错误'}
    # msg is kept as "loginparam"; pages read its "other" part
    return {'code': 1, 'msg': {'userid': u['userid'], 'name': u['name'],
        'other': {'userid': u['userid'], 'name': u['name']}}}


# ---- /mia/sysService (rice Login, Update, Load, SetPwd) ----

def mia_login(p):
    u = find_user(p.get('_userid', ''), p.get('_password', ''))
    if not u:
        return {'code': '-1', 'message': '帐号或密码错误'}
    c = load('server.json')
    update = c['client_version'] != p.get('_version') and len(c['client_url']) > 2
    res = c['res'] != p.get('_res')
    return {'code': '1', 'message': '', 'dataset': {
        'offline': c.get('offline', 'false'),
        'pushport': c.get('pushport', '-1'),
        'user': {'userid': u['userid'], 'password': u['password']},
        'other': {'userid': u['userid'], 'name': u['name']},
        'update': str(update).lower(),
        'update_url': c['client_url'],
        'update_desc': c['client_desc'],
        'update_version': c['client_version'],
        # Update downloads every res_url entry when it is not empty, so only name it when needed
        'res': str(res).lower(),
        'res_url': c['res_url'] if res else '',
        'res_version': c['res'],
        'tlate': 'false'}}


def mia_version(p):
    return {'code': '1', 'dataset': {'mbbb': load('server.json')['res']}}


def mia_update_password(p):
    userid, old, new = (b64(p.get(k, '')) for k in ('_userid', '_oldPwd', '_newPwd'))
    with users_lock:
        users = load('users.json')
        u = next((u for u in users if u['userid'] == userid), None)
        if not u or u['password'] != old:
            return {'code': '-1', 'message': '当前密码不正确'}
        u['password'] = new
        with open(data_path('users.json'), 'w', encoding='utf-8') as f:
            json.dump(users, f, ensure_ascii=False, indent=1)
    return {'code': '1', 'message': '密码修改成功'}


# ---- relative pages the shells open (SacWindow with _qString, WebPageActivity with plain params) ----

def page(path, p):
    """(status, body) of data/pages/<path>, served to a known user only."""
    top = data_path('pages')
    f = os.path.normpath(os.path.join(top, path.lstrip('/')))
    if not f.startswith(top + os.sep) or not os.path.isfile(f):
        return 404, '页面不存在'
    if not find_user(p.get('_userid', ''), p.get('_password', '')):
        return 403, '请先登录'
    with open(f, 'rb') as fh:
        return 200, fh.read()


# ---- uploads (Submit), documents (DocView), sbxs records, plain files ----

def upform(p):
    """Submit's body: a 1024-byte JSON header {other, data, files:[{name, size}]}, then other, data and each file."""
    body = p['_body']
    head = json.loads(body[:1024].rstrip(b'\0').decode('utf-8'))
    at = 1024 + head['other'] + head['data']
    if at + sum(f['size'] for f in head['files']) != len(body):
        return {'code': '-1', 'message': '上传数据长度不符'}
    folder = files_path('uploads', p.get('dir', 'upform'))
    os.makedirs(folder, exist_ok=True)
    for f in head['files']:
        with open(os.path.join(folder, os.path.basename(f['name'])), 'wb') as out:
            out.write(body[at:at + f['size']])
        at += f['size']
    return {'code': '1', 'message': '上传成功', 'other': body[1024:1024 + head['other']].decode('utf-8'),
            'data': body[1024 + head['other']:1024 + head['other'] + head['data']].decode('utf-8'), 'files': head['files']}


def files_path(*parts):
    """A path inside the data dir's files folder, or None when it would leave it."""
    top = os.path.realpath(data_path('files'))
    full = os.path.realpath(os.path.join(top, *(x.strip('/') for x in parts)))
    return full if full.startswith(top + os.sep) else None


def doc_info(p):
    """A document is a folder files/docs/<id>: each file besides the .html views is one entry, its stem the uuid."""
    folder = files_path('docs', p.get('id', ''))
    if not folder or not os.path.isdir(folder):
        return {'code': '-1', 'message': '文档不存在'}
    names = sorted(n for n in os.listdir(folder) if not n.endswith('.html'))
    return {'code': '1', 'title': p['id'], 'url': '/files/docs/%s/' % p['id'],
            'files': [{'name': n, 'uuid': os.path.splitext(n)[0], 'size': os.path.getsize(os.path.join(folder, n))}
                      for n in names]}


def doc_download(p):
    folder = files_path(p.get('url', '').replace('/files/', '', 1))
    names = [n for n in os.listdir(folder) if os.path.splitext(n)[0] == p.get('fileid') and not n.endswith('.html')] \
        if folder and os.path.isdir(folder) else []
    if not names:
        return 404, '文档不存在', 'text/plain;charset=UTF-8'
    with open(os.path.join(folder, names[0]), 'rb') as f:
        return 200, f.read(), 'application/octet-stream'


def sbxs_save(kind, rows):
    with users_lock:
        path = data_path('sbxs.json')
        saved = json.load(open(path, encoding='utf-8')) if os.path.exists(path) else {}
        saved.setdefault(kind, []).extend(rows)
        with open(path, 'w', encoding='utf-8') as f:
            json.dump(saved, f, ensure_ascii=False, indent=1)


def sbxs_coords(p):
    """Coordinate registration: jhbh, jd, wd, sj are comma lists, one entry per point."""
    cols = [p.get(k, '').split(',') for k in ('jhbh', 'jd', 'wd', 'sj')]
    try:
        rows = [{'jhbh': a, 'jd': float(b), 'wd': float(c), 'sj': d} for a, b, c, d in zip(*cols)]
    except ValueError:
        return {'code': '-1', 'message': '坐标有误'}
    if len(set(map(len, cols))) != 1:
        return {'code': '-1', 'message': '坐标数目不符'}
    sbxs_save('zbdj', rows)
    return {'code': '1', 'message': '已登记 %d 条' % len(rows)}


def sbxs_record(p):
    """A record with its files (parts named userfile), kept under files/sbxs/."""
    folder = files_path('sbxs')
    os.makedirs(folder, exist_ok=True)
    for name, data in p.get('_files', []):
        with open(os.path.join(folder, os.path.basename(name)), 'wb') as f:
            f.write(data)
    sbxs_save('xsjl', [{k: p.get(k, '') for k in ('_userid', 'jhbh', 'jd', 'wd', 'sj', 'bzsm', 'jgfldm')} |
                       {'files': [n for n, d in p.get('_files', [])]}])
    return {'code': '1', 'message': '已保存'}


# ---- GPS track collection (GPSService's postUrl), WeChat pay orders (WXPayEntryActivity) ----

def append_rows(name, rows, key=None):
    """Adds rows to the JSON list in data/<name>; False (nothing added) when a row's key is taken."""
    with users_lock:
        saved = load(name) if os.path.exists(data_path(name)) else []
        if key and any(x[key] == r[key] for x in saved for r in rows):
            return False
        with open(data_path(name), 'w', encoding='utf-8') as f:
            json.dump(saved + rows, f, ensure_ascii=False, indent=1)
        return True


def gps_points(p):
    """at=cjzb: datas is a JSON list of fixes {userid, lat, lng, time, qyid, workid, coodtype}, kept in gps.json."""
    try:
        rows = json.loads(p.get('datas', ''))
        for r in rows:
            float(r['lat']), float(r['lng'])
    except (ValueError, KeyError, TypeError):
        return {'code': -1, 'msg': '坐标数据有误'}
    append_rows('gps.json', rows)
    return {'code': 1, 'msg': '已保存 %d 条' % len(rows)}


def wx_order(p):
    """q: Base64 JSON {subject, body, outTradeNo, price (yuan)}. Places the order (wx_orders.json) and answers the
    app's pay request in `order` (Base64 JSON), signed like WeChat's: MD5 of the sorted params and &key=, upper case."""
    try:
        q = json.loads(b64(p.get('q', '')))
        fee, trade_no = round(100 * float(q['price'])), q['outTradeNo']
    except (ValueError, KeyError, TypeError):
        return {'code': -1, 'msg': '订单数据有误'}
    if fee <= 0:
        return {'code': -1, 'msg': '金额有误'}
    wx = load('server.json')['wx']
    o = {'appid': wx['appid'], 'partnerid': wx['mch_id'], 'prepayid': 'wx' + uuid.uuid4().hex,
         'noncestr': uuid.uuid4().hex, 'package': 'Sign=WXPay', 'timestamp': str(int(time.time()))}
    sign = '&'.join('%s=%s' % kv for kv in sorted(o.items())) + '&key=' + wx['key']
    order = {'appid': o['appid'], 'mch_id': o['partnerid'], 'prepay_id': o['prepayid'], 'nonce_str': o['noncestr'],
             'timestamp': o['timestamp'], 'sign': hashlib.md5(sign.encode('utf-8')).hexdigest().upper()}
    if not append_rows('wx_orders.json', [dict(order, out_trade_no=trade_no, body=q.get('subject', ''),
                                               total_fee=fee)], 'out_trade_no'):
        return {'code': -1, 'msg': '订单号重复'}
    return {'code': 1, 'msg': '', 'order': base64.b64encode(json.dumps(order).encode('utf-8')).decode()}


# ---- /service/im/api.jsp: IM roster and rooms from data/im/ (roster.json: XMPP domain and each user's
# contact groups; rooms.json: rooms with their members' roles), jids as the XMPP server on this machine names them ----

def im_contact(userid, domain):
    u = next((u for u in load('users.json') if u['userid'] == userid), {'name': userid})
    return {'userid': userid, 'name': u['name'], 'jid': '%s@%s' % (userid, domain), 'sign': u.get('sign', '')}


def im_rooms(userid=None):
    """The rooms (all, or those userid is a member of), each with its jid."""
    domain = load('im/roster.json')['domain']
    return [dict(r, jid='%s@conference.%s' % (r['room'], domain), domain=domain)
            for r in load('im/rooms.json') if userid is None or userid in r['members']]


def im_roster(p):
    c, u = load('im/roster.json'), p.get('userId', '')
    if u not in c['groups']:
        return {'code': '-1', 'message': '用户不存在'}
    return {'code': '1', 'dataset': [{'name': g['name'], 'items': [im_contact(x, c['domain']) for x in g['users']]}
                                     for g in c['groups'][u]],
            'muclist': [{'jid': r['jid'], 'name': r['name'], 'sign': r['desc']} for r in im_rooms(u)]}


def im_muc_list(p):
    return {'code': '1', 'dataset': [{'jid': r['jid'], 'name': r['name']} for r in im_rooms(p.get('userId', ''))]}


def im_muc_info(p):
    """One room with its members (roomJid), or the user's rooms."""
    if not p.get('roomJid'):
        return im_muc_list(p)
    r = next((r for r in im_rooms() if r['jid'] == p['roomJid']), None)
    if not r:
        return {'code': '-1', 'message': '群组不存在'}
    return {'code': '1', 'dataset': {'jid': r['jid'], 'name': r['name'], 'desc': r['desc'], 'subject': r['subject'],
            'items': [dict(im_contact(u, r['domain']), role=role) for u, role in r['members'].items()]}}


# ---- IM chat: messages kept in data/im/messages.json, uploads under files/im/ (served by /files/) ----

def im_user(userid):
    return next((u for u in load('users.json') if u['userid'] == userid), None)


def im_save(p, to_key):
    """SaveMessage (toJid) / MUCSaveMessage (roomJid): one row {fromUserId, fromUserName, msg, time, toJid}."""
    u, to, msg = im_user(p.get('userId', '')), p.get(to_key, ''), p.get('msg', '')
    if not u or not to or not msg:
        return {'code': '-1', 'message': '消息不完整'}
    with users_lock:
        os.makedirs(data_path('im'), exist_ok=True)
        path = data_path('im/messages.json')
        rows = json.load(open(path, encoding='utf-8')) if os.path.exists(path) else []
        rows.append({'fromUserId': u['userid'], 'fromUserName': u['name'], 'msg': msg,
                     'time': str(int(time.time())), 'toJid': to, 'muc': to_key == 'roomJid'})
        with open(path, 'w', encoding='utf-8') as f:
            json.dump(rows, f, ensure_ascii=False, indent=1)
    return {'code': '1', 'message': '已保存'}


def im_query(p, muc):
    """QueryMessages (toJid: both ways between the two users) / MUCQueryMessages (roomJid): newest first, 10 a page."""
    me, to = p.get('userId', ''), p.get('roomJid' if muc else 'toJid', '')
    if not im_user(me):
        return {'code': '-1', 'message': '用户不存在'}
    path = data_path('im/messages.json')
    rows = json.load(open(path, encoding='utf-8')) if os.path.exists(path) else []
    peer = to.split('@')[0]
    rows = [r for r in rows if r['muc'] == muc and (r['toJid'] == to if muc else
            {r['fromUserId'], r['toJid'].split('@')[0]} == {me, peer})]
    page = int(p.get('pageIndex') or 0)
    return {'code': '1', 'dataset': [{k: r[k] for k in ('fromUserId', 'fromUserName', 'msg', 'time', 'toJid')}
                                     for r in rows[::-1][page * 10:page * 10 + 10]]}


def im_upload(p):
    """fileUpload.jsp: the part "file" is kept as files/im/<random><extension>, a name the app requests as it is (it
    sends no non-ASCII in a path); answers its address."""
    files = p.get('_files', [])
    if not files or not files[0][1]:
        return {'code': '-1', 'message': '没有文件'}
    name = uuid.uuid4().hex[:8] + re.sub(r'[^.\w]', '', os.path.splitext(files[0][0])[1], flags=re.ASCII)
    os.makedirs(files_path('im'), exist_ok=True)
    with open(os.path.join(files_path('im'), name), 'wb') as f:
        f.write(files[0][1])
    return {'code': '1', 'url': '/files/im/' + name}


# ---- /service/im/api.jsp: groups and profiles, /service/im/avatar.jsp: rooms in im/rooms.json, signatures in
# users.json, avatars in im/avatars/. Like the real server, a room's change is made on the XMPP server too, there as the
# user (its accounts mirror users.json): a new room is opened for others and kept, an invitee gets an invite headline
# (ImManager joins the room it names), a dissolved room is destroyed ----

def save(name, data):
    with open(data_path(name), 'w', encoding='utf-8') as f:
        json.dump(data, f, ensure_ascii=False, indent=1)


def xmpp_as(userid, *stanzas):
    """Sends the stanzas as userid (non-SASL login after STARTTLS to the XMPP server of im/roster.json) and waits
    until the server has handled them."""
    pw, host = next(u['password'] for u in load('users.json') if u['userid'] == userid), load('im/roster.json')['domain']
    head = ("<stream:stream to='%s' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' "
            "version='1.0'>" % host)
    s = socket.create_connection((host, 5222), 10)

    def talk(out, until):
        s.sendall(out.encode('utf-8'))
        got = b''
        while until.encode() not in got:
            more = s.recv(65536)
            if not more:
                raise IOError('XMPP: ' + got.decode('utf-8', 'replace'))
            got += more
    talk(head, '</stream:features>')
    talk("<starttls xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>", '<proceed')
    tls = ssl.create_default_context()
    tls.check_hostname, tls.verify_mode = False, ssl.CERT_NONE
    s = tls.wrap_socket(s, server_hostname=host)
    talk(head, '</stream:features>')
    talk("<iq type='set' id='auth'><query xmlns='jabber:iq:auth'><username>%s</username><password>%s</password>"
         "<resource>app_server-%s</resource></query></iq>" % (escape(userid), escape(pw), uuid.uuid4().hex[:8]),
         "id='auth'")  # a resource of its own: calls at once as one user must not replace each other's session
    talk(''.join(stanzas) + "<iq type='get' id='done'><ping xmlns='urn:xmpp:ping'/></iq>", "id='done'")
    s.close()


def im_room(rooms, p):
    """The room of p's roomJid in rooms, or None."""
    return next((r for r in rooms if r['room'] == p.get('roomJid', '').split('@')[0]), None)


def muc_create(p):
    """roomName: a new room, its creator (userId) the owner."""
    userid, name = p.get('userId', ''), p.get('roomName', '').strip()
    if not name or not any(u['userid'] == userid for u in load('users.json')):
        return {'code': '-1', 'message': '群名称不能为空'}
    room = 'qz' + uuid.uuid4().hex[:8]
    jid = '%s@conference.%s' % (room, load('im/roster.json')['domain'])
    form = ''.join("<field var='%s'><value>%s</value></field>" % f for f in (
        ('FORM_TYPE', 'http://jabber.org/protocol/muc#roomconfig'), ('muc#roomconfig_roomname', escape(name)),
        ('muc#roomconfig_persistentroom', '1')))
    xmpp_as(userid, "<presence to='%s/%s'><x xmlns='http://jabber.org/protocol/muc'/></presence>" % (jid, userid),
            "<iq type='set' to='%s' id='cfg'><query xmlns='http://jabber.org/protocol/muc#owner'>"
            "<x xmlns='jabber:x:data' type='submit'>%s</x></query></iq>" % (jid, form))
    with users_lock:
        save('im/rooms.json', load('im/rooms.json') +
             [{'room': room, 'name': name, 'desc': '', 'subject': '', 'members': {userid: 'owner'}}])
    return {'code': '1', 'message': '群组已创建', 'jid': jid}


def muc_set_role(p):
    """A member gives userJid a role in the room (an invite); the member's own jid leaves it."""
    userid, who = p.get('userId', ''), p.get('userJid', '').split('@')[0]
    with users_lock:
        rooms = load('im/rooms.json')
        r = im_room(rooms, p)
        if not r or userid not in r['members'] or not any(u['userid'] == who for u in load('users.json')):
            return {'code': '-1', 'message': '群组或成员有误'}
        if who == userid:
            del r['members'][userid]
        else:
            r['members'][who] = p.get('role') or 'member'
        save('im/rooms.json', rooms)
    if who == userid:
        return {'code': '1', 'message': '已退出群组'}
    xmpp_as(userid, "<message to='%s@%s' type='headline'><subject>invite</subject><body>%s</body></message>"
            % (who, load('im/roster.json')['domain'], escape(p['roomJid'])))
    return {'code': '1', 'message': '已邀请'}


def muc_destroy(p):
    userid = p.get('userId', '')
    with users_lock:
        rooms = load('im/rooms.json')
        r = im_room(rooms, p)
        if not r or r['members'].get(userid) not in ('owner', 'admin'):
            return {'code': '-1', 'message': '只有群主可以解散群组'}
        rooms.remove(r)
        save('im/rooms.json', rooms)
    xmpp_as(userid, "<iq type='set' to='%s' id='destroy'><query xmlns='http://jabber.org/protocol/muc#owner'>"
            "<destroy/></query></iq>" % escape(p['roomJid']))
    return {'code': '1', 'message': '群组已解散'}


def im_user_info(p):
    u = next((u for u in load('users.json') if u['userid'] == p.get('userIdQuery')), None)
    if not u:
        return {'code': '-1', 'message': '用户不存在'}
    return {'code': '1', 'dataset': {'userid': u['userid'], 'label': u['name'], 'sign': u.get('sign', '')}}


def im_sign_change(p):
    with users_lock:
        users = load('users.json')
        u = next((u for u in users if u['userid'] == p.get('userId')), None)
        if not u:
            return {'code': '-1', 'message': '用户不存在'}
        u['sign'] = p.get('sign', '')
        save('users.json', users)
    return {'code': '1', 'message': '签名已修改'}


def avatar_update(p):
    """The posted file (part "file") becomes userId's avatar."""
    if not p.get('_files') or not any(u['userid'] == p.get('userId') for u in load('users.json')):
        return {'code': '-1', 'message': '头像上传失败'}
    os.makedirs(data_path('im/avatars'), exist_ok=True)
    with open(data_path('im/avatars/' + p['userId']), 'wb') as f:
        f.write(p['_files'][0][1])
    return {'code': '1', 'message': '头像已更新'}


def avatar_download(p):
    f = data_path('im/avatars/' + p.get('userId', ''))
    if not any(u['userid'] == p.get('userId') for u in load('users.json')) or not os.path.isfile(f):
        return 404, '头像不存在', 'text/plain;charset=UTF-8'
    with open(f, 'rb') as fh:
        return 200, fh.read(), 'application/octet-stream'


# (path, _action / _at / at) -> handler(params) returning the JSON answer
ROUTES = {
    ('/mfh/service/mobile/login', 'resVersion'): res_version,
    ('/mfh/service/mobile/login', 'checkUser'): check_user,
    ('/mia/sysService', 'login'): mia_login,
    ('/mia/sysService', 'version'): mia_version,
    ('/mia/sysService', 'updatepassword'): mia_update_password,
    # uploads, documents, sbxs
    ('/moa/bin/upform.jsp', ''): upform,
    ('/docs/docsService', 'info'): doc_info,
    ('/docs/docsService', 'download'): doc_download,
    ('/moa/xygdj/sbxs.jsp', 'djzb'): sbxs_coords,
    ('/moa/xygdj/sbxs.jsp', 'bcxsjl'): sbxs_record,
    # GPS track collection, WeChat pay
    ('/api/gps.jsp', 'cjzb'): gps_points,
    ('/api/wxOrder.jsp', ''): wx_order,
    # IM: roster and rooms
    ('/service/im/api.jsp', 'roster'): im_roster,
    ('/service/im/api.jsp', 'MUCList'): im_muc_list,
    ('/service/im/api.jsp', 'MUCInfo'): im_muc_info,
    # IM chat
    ('/service/im/api.jsp', 'SaveMessage'): lambda p: im_save(p, 'toJid'),
    ('/service/im/api.jsp', 'MUCSaveMessage'): lambda p: im_save(p, 'roomJid'),
    ('/service/im/api.jsp', 'QueryMessages'): lambda p: im_query(p, False),
    ('/service/im/api.jsp', 'MUCQueryMessages'): lambda p: im_query(p, True),
    ('/service/im/fileUpload.jsp', ''): im_upload,
    # IM: groups and profiles
    ('/service/im/api.jsp', 'MUCCreate'): muc_create,
    ('/service/im/api.jsp', 'MUCSetRole'): muc_set_role,
    ('/service/im/api.jsp', 'MUCDestroy'): muc_destroy,
    ('/service/im/api.jsp', 'SingleUserInfoQuery'): im_user_info,
    ('/service/im/api.jsp', 'SingleSignChange'): im_sign_change,
    ('/service/im/avatar.jsp', 'updateAvatar'): avatar_update,
    ('/service/im/avatar.jsp', 'downloadAvatar'): avatar_download,
}
RAW_BODY = {'/moa/bin/upform.jsp'}


def res_zip():
    """Zips the page folder so that its contents unpack straight into the app's web/res/."""
    top = data_path(load('server.json').get('res_dir', 'res'))
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, 'w', zipfile.ZIP_DEFLATED) as z:
        for root, dirs, files in os.walk(top):
            for name in sorted(files):
                full = os.path.join(root, name)
                z.write(full, os.path.relpath(full, top).replace(os.sep, '/'))
    return buf.getvalue()


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.handle_request(b'')

    def do_POST(self):
        # the app's Http class always POSTs, with a chunked (often empty) body
        self.handle_request(self.read_body())

    def read_body(self):
        if self.headers.get('Transfer-Encoding', '').lower() != 'chunked':
            return self.rfile.read(int(self.headers.get('Content-Length') or 0))
        body = b''
        while True:
            size = int(self.rfile.readline().split(b';')[0], 16)
            if size == 0:
                while self.rfile.readline() not in (b'\r\n', b'\n', b''):
                    pass
                return body
            body += self.rfile.read(size)
            self.rfile.readline()

    def handle_request(self, body):
        url = urlsplit(self.path)
        p = dict(parse_qsl(url.query, keep_blank_values=True))
        ctype = self.headers.get('Content-Type', '')
        if url.path in RAW_BODY:  # a body of the app's own format, whatever its Content-Type says
            p['_body'] = body
        elif ctype.startswith('application/x-www-form-urlencoded'):
            p.update(parse_qsl(body.decode('utf-8', 'replace'), keep_blank_values=True))
        elif ctype.startswith('multipart/form-data'):  # fields into p, files into p['_files']
            ctype = re.sub(r'boundary=([^";]+)', r'boundary="\1"', ctype)  # the parser takes one like ***** only quoted
            form = BytesParser(policy=HTTP).parsebytes(b'Content-Type: ' + ctype.encode() + b'\r\n\r\n' + body)
            for part in form.iter_parts():
                if part.get_filename():
                    p.setdefault('_files', []).append((part.get_filename(), part.get_payload(decode=True)))
                else:
                    p[part.get_param('name', header='content-disposition')] = part.get_payload(decode=True).decode('utf-8')
        if '_qString' in p:  # Base64 of "&k=v&k=v..." (values not URL-encoded)
            for pair in b64(p.pop('_qString')).split('&'):
                if pair:
                    k, _, v = pair.partition('=')
                    p[k] = v
        route = ROUTES.get((url.path, p.get('_action') or p.get('_at') or p.get('at') or ''))
        if route:
            r = route(p)  # a JSON answer, or (status, body, type)
            return self.send(*r) if isinstance(r, tuple) else \
                self.send(200, json.dumps(r, ensure_ascii=False), 'application/json;charset=UTF-8')
        if url.path.endswith(('.htm', '.html')):
            return self.send(*page(url.path, p), 'text/html;charset=UTF-8')
        c = load('server.json')
        if url.path in (c['res_url'], '/moa/res/package/android_res.zip'):
            return self.send(200, res_zip(), 'application/zip')
        if url.path == c['client_url']:
            with open(data_path(c['client_file']), 'rb') as f:
                return self.send(200, f.read(), 'application/vnd.android.package-archive')
        if url.path.startswith('/files/'):  # plain files of the data dir's files folder
            f = files_path(url.path[len('/files/'):])
            if not f or not os.path.isfile(f):
                return self.send(404, '文件不存在', 'text/plain;charset=UTF-8')
            with open(f, 'rb') as fh:
                return self.send(200, fh.read(), mimetypes.guess_type(f)[0] or 'application/octet-stream')
        if url.path == '/':  # the app's connection probe (NetWork) only needs an HTTP answer
            return self.send(200, 'app_server stand-in is running\n', 'text/plain;charset=UTF-8')
        self.send(404, 'not found\n', 'text/plain;charset=UTF-8')

    def send(self, status, body, ctype):
        if isinstance(body, str):
            body = body.encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    global DATA
    ap = argparse.ArgumentParser(description='stand-in for the app server')
    ap.add_argument('--port', type=int, default=8090)
    ap.add_argument('--data', default=DATA)
    a = ap.parse_args()
    DATA = os.path.abspath(a.data)
    server = ThreadingHTTPServer(('127.0.0.1', a.port), Handler)
    print('app_server listening on 127.0.0.1:%d' % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
