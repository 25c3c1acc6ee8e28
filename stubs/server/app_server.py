#!/usr/bin/env python3
# Stands in for the app server (the real one cannot be had): answers the app's HTTP calls
# from the files in its data folder (server.json, users.json, the page folder, the APK).
# Start:  python3 stubs/server/app_server.py [--port N] [--data DIR]
#   port 8090 by default (0 picks a free one), binds 127.0.0.1, data dir stubs/server/data/.
#   Prints one line "app_server listening on 127.0.0.1:<port>" once it is ready.
import argparse, base64, io, json, mimetypes, os, threading, zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qsl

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


# ---- photos the photo viewer (Showalbum) loads by their URLs: data/photos/<name> ----

def photo(path):
    f = os.path.join(data_path('photos'), os.path.basename(path))
    if not os.path.isfile(f):
        return 404, '图片不存在', 'text/plain;charset=UTF-8'
    with open(f, 'rb') as fh:
        return 200, fh.read(), mimetypes.guess_type(f)[0]


# (path, _action / _at / at) -> handler(params) returning the JSON answer
ROUTES = {
    ('/mfh/service/mobile/login', 'resVersion'): res_version,
    ('/mfh/service/mobile/login', 'checkUser'): check_user,
    ('/mia/sysService', 'login'): mia_login,
    ('/mia/sysService', 'version'): mia_version,
    ('/mia/sysService', 'updatepassword'): mia_update_password,
}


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
        if self.headers.get('Content-Type', '').startswith('application/x-www-form-urlencoded'):
            p.update(parse_qsl(body.decode('utf-8', 'replace'), keep_blank_values=True))
        if '_qString' in p:  # Base64 of "&k=v&k=v..." (values not URL-encoded)
            for pair in b64(p.pop('_qString')).split('&'):
                if pair:
                    k, _, v = pair.partition('=')
                    p[k] = v
        route = ROUTES.get((url.path, p.get('_action') or p.get('_at') or p.get('at') or ''))
        if route:
            return self.send(200, json.dumps(route(p), ensure_ascii=False), 'application/json;charset=UTF-8')
        if url.path.startswith('/photos/'):
            return self.send(*photo(url.path))
        if url.path.endswith(('.htm', '.html')):
            return self.send(*page(url.path, p), 'text/html;charset=UTF-8')
        c = load('server.json')
        if url.path in (c['res_url'], '/moa/res/package/android_res.zip'):
            return self.send(200, res_zip(), 'application/zip')
        if url.path == c['client_url']:
            with open(data_path(c['client_file']), 'rb') as f:
                return self.send(200, f.read(), 'application/vnd.android.package-archive')
        # anything else: the app's connection probe only needs an HTTP answer
        self.send(200, 'app_server stand-in is running\n', 'text/plain;charset=UTF-8')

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
