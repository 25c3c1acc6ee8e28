#!/usr/bin/env python3
# Stands in for the speech service that Stt posts its recording to (the real one is gone).
# The app reaches it through the HTTP proxy setting (http.proxyHost / http.proxyPort), so Stt's
# URL stays as it is: POST <any host>/speech-api/v1/recognize with a WAV body is answered
# {"status": 0, "id": ..., "hypotheses": [{"utterance": ..., "confidence": ...}]}, or status 5
# when nothing is recognized, or HTTP 400 when the body is not 16 kHz 16-bit PCM WAV.
# It hears a phrase when one of the clips in its data folder (phrases.json: WAV file -> text)
# occurs in the posted audio, read as the WAV header describes it (its first channel).
# Start:  python3 stubs/speech/speech_server.py [--port N] [--data DIR]
#   port 8091 by default (0 picks a free one), binds 127.0.0.1, data dir stubs/speech/data/.
#   Prints one line "speech_server listening on 127.0.0.1:<port>" once it is ready.
import argparse, array, io, json, os, uuid, wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data')


def samples(wav):
    """The 16-bit samples of a WAV's first channel (wav: a file name or the file's bytes)."""
    with wave.open(wav if isinstance(wav, str) else io.BytesIO(wav)) as w:
        if w.getsampwidth() != 2 or w.getframerate() != 16000:
            raise ValueError('not 16 kHz 16-bit PCM')
        a = array.array('h', w.readframes(w.getnframes()))
        return a[::w.getnchannels()].tobytes()


def recognize(body):
    heard = samples(body)
    with open(os.path.join(DATA, 'phrases.json'), encoding='utf-8') as f:
        phrases = json.load(f)
    hyp = [{'utterance': text, 'confidence': 0.9} for name, text in sorted(phrases.items())
           if samples(os.path.join(DATA, name)) in heard]
    return {'status': 0 if hyp else 5, 'id': uuid.uuid4().hex, 'hypotheses': hyp[:1]}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        if not urlsplit(self.path).path.endswith('/speech-api/v1/recognize'):
            return self.send(404, '{}')
        try:
            answer = recognize(body)
        except (ValueError, EOFError, wave.Error):
            return self.send(400, '{"error": "not a 16 kHz 16-bit PCM WAV"}')
        self.send(200, json.dumps(answer, ensure_ascii=False))

    def send(self, status, body):
        body = body.encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', 'application/json;charset=UTF-8')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    global DATA
    ap = argparse.ArgumentParser(description='stand-in for the speech service')
    ap.add_argument('--port', type=int, default=8091)
    ap.add_argument('--data', default=DATA)
    a = ap.parse_args()
    DATA = os.path.abspath(a.data)
    server = ThreadingHTTPServer(('127.0.0.1', a.port), Handler)
    print('speech_server listening on 127.0.0.1:%d' % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
