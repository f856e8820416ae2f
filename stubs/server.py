"""Starts the stand-ins (backend.py, chats.py) on one address: HTTPS and wss on 443 for every host
name the app uses, IRC over TLS on 6697. Also the control API under /_stub/ on any host (say in a
chat, write and list table rows) and the webhook recorder (anything sent to https://webhook.example).
Run through stubs/run, which makes the certificate. Usage: server.py <address> <dir with cert.pem, key.pem>"""
import json
import os
import ssl
import sys
import threading
import traceback
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

import backend
import chats
from store import HttpError, filtered, insert, lock, shaped, tables, update


def control(h):
    what = h.route.removeprefix("/_stub/")
    if what == "say" and h.command == "POST":
        return h.send(200, {"delivered": chats.say(h.json())})
    table = "webhook" if what == "webhook" else what[5:] if what.startswith("rows/") else ""
    if not table:
        raise HttpError(404, {"message": "control API: POST /_stub/say, GET|POST|PATCH /_stub/rows/<table>, GET /_stub/webhook"})
    if h.command == "GET":
        with lock:
            rows = filtered(tables.get(table, []), h.params)
        return h.send(200, shaped(rows, h.params))
    body = h.json()
    if h.command == "POST":
        return h.send(201, insert(table, body if isinstance(body, list) else [body]))
    if h.command == "PATCH":
        with lock:
            rows = filtered(tables.get(table, []), h.params)
        return h.send(200, update(table, rows, body))
    raise HttpError(405, {"message": f"{h.command} not allowed"})


def webhook(h):
    try:
        body = json.loads(h.body)
    except ValueError:
        body = h.body.decode("utf-8", "replace")
    insert("webhook", [{"method": h.command, "path": h.path, "headers": dict(h.headers), "body": body}])
    h.send(204)


ROUTES = [("/_stub/", control), ("/auth/v1/", backend.auth), ("/rest/v1/", backend.rest),
          ("/storage/v1/object/", backend.storage), ("/realtime/v1/websocket", backend.realtime),
          ("/twitch/start", chats.twitch_start), ("/oauth2/validate", chats.twitch_validate),
          ("/kick/", chats.kick), ("/tiktok/events/stream", chats.tiktok)]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def handle_any(self):
        url = urlsplit(self.path)
        self.route, self.params = url.path, parse_qsl(url.query, keep_blank_values=True)
        self.body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        try:
            if host == "webhook.example" and not self.route.startswith("/_stub/"):
                return webhook(self)
            for prefix, route in ROUTES:
                if self.route.startswith(prefix):
                    return route(self)
            raise HttpError(404, {"message": f"no stand-in for {host}{self.route}"})
        except HttpError as e:
            self.send(e.code, e.body)
        except Exception as e:  # answered as a server error, logged with its trace
            traceback.print_exc()
            self.send(500, {"message": f"stand-in failed: {e!r}"})

    do_GET = do_POST = do_PUT = do_PATCH = do_DELETE = handle_any

    def param(self, name):
        return dict(self.params).get(name, "")

    def json(self):
        try:
            return json.loads(self.body or b"null")
        except ValueError:
            raise HttpError(400, {"message": "body is not JSON"})

    def send(self, code, body=None, ctype="application/json", headers=None):
        data = body if isinstance(body, bytes) else b"" if body is None else json.dumps(body).encode()
        self.send_response(code)
        for name, value in {**({"Content-Type": ctype} if data else {}), **(headers or {})}.items():
            self.send_header(name, value)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main(address, folder):
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(folder, "cert.pem"), os.path.join(folder, "key.pem"))
    with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"), encoding="utf-8") as f:
        tables.update((k, v) for k, v in json.load(f).items() if not k.startswith("_"))
    https = ThreadingHTTPServer((address, 443), Handler)
    https.socket = context.wrap_socket(https.socket, server_side=True, do_handshake_on_connect=False)
    irc = chats.IrcServer((address, 6697), context)
    open(os.path.join(folder, "ready"), "w").close()
    print(f"stand-ins listening on {address}:443 and {address}:6697", flush=True)
    threading.Thread(target=irc.serve_forever, daemon=True).start()
    https.serve_forever()


if __name__ == "__main__":
    main(*sys.argv[1:3])
