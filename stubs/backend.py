"""Stands in for the app's Supabase-style backend, reached under its eight host names: sign-in
(/auth/v1), the PostgREST tables (/rest/v1), storage uploads (/storage/v1) and the realtime websocket
(/realtime/v1/websocket). A plain stand-in: users, tokens, rows and files live in memory. Billing
answers unpaid: user_subscriptions and subscription_payments hold only what a test writes through
/_stub/rows, and no payment request is ever approved."""
import base64
import hashlib
import json
import secrets
import struct
import threading
import time

from store import HttpError, filtered, insert, lock, new_id, now_iso, shaped, sockets, tables, update

TTL = 3600
users = {}    # email -> {"id", "email", "password", "meta", "created_at", "updated_at"}
access = {}   # access token -> (user id, expiry in epoch seconds)
refresh = {}  # refresh token -> user id
blobs = {}    # "<bucket>/<path>" -> (content type, bytes)
OWNED = {"user_subscriptions", "subscription_payments", "payment_methods", "payment_requests"}
APP_WRITES = {"payment_methods", "payment_requests", "reports", "ideas"}
PUBLIC = {"subscription_catalog", "app_access_flags", "app_update_notice"}


def user_of(token):
    """The user id an access token was issued to, None for an unknown or expired one."""
    with lock:
        uid, expiry = access.get(token, (None, 0))
    return uid if expiry > time.time() else None


def caller(h):
    """The user id behind the request's bearer; None for the project key (anonymous)."""
    if not h.headers.get("apikey"):
        raise HttpError(401, {"message": "No API key found in request"})
    token = h.headers.get("Authorization", "").removeprefix("Bearer ").strip()
    if token == h.headers.get("apikey"):
        return None
    uid = user_of(token)
    if uid is None:
        raise HttpError(401, {"code": "PGRST301", "message": "invalid or expired JWT"})
    return uid


def public(u):
    return {"id": u["id"], "aud": "authenticated", "role": "authenticated", "email": u["email"],
            "user_metadata": u["meta"], "created_at": u["created_at"], "updated_at": u["updated_at"]}


def issue(u):
    token, renew = secrets.token_urlsafe(24), secrets.token_urlsafe(18)
    with lock:
        access[token] = (u["id"], time.time() + TTL)
        refresh[renew] = u["id"]
    return {"access_token": token, "token_type": "bearer", "expires_in": TTL, "expires_at": int(time.time()) + TTL,
            "refresh_token": renew, "user": public(u)}


def check_password(password, old=None):
    if len(password) < 6:
        raise HttpError(422, {"code": 422, "error_code": "weak_password", "msg": "Password should be at least 6 characters."})
    if password == old:
        raise HttpError(422, {"code": 422, "error_code": "same_password",
                              "msg": "New password should be different from the old password."})


def auth(h):
    body = h.json() if h.command in ("POST", "PUT") else {}
    email = str(body.get("email") or "").strip().lower()
    if h.route == "/auth/v1/signup" and h.command == "POST":
        if "@" not in email:
            raise HttpError(400, {"code": 400, "error_code": "validation_failed",
                                  "msg": "Unable to validate email address: invalid format"})
        check_password(str(body.get("password") or ""))
        with lock:
            if email in users:
                raise HttpError(422, {"code": 422, "error_code": "user_already_exists", "msg": "User already registered"})
            u = users[email] = {"id": new_id(), "email": email, "password": body["password"],
                                "meta": dict(body.get("data") or {}), "created_at": now_iso(), "updated_at": now_iso()}
        return h.send(200, issue(u))
    if h.route == "/auth/v1/token" and h.command == "POST":
        grant = h.param("grant_type")
        with lock:
            if grant == "password":
                u = users.get(email)
                if not u or u["password"] != body.get("password"):
                    raise HttpError(400, {"error": "invalid_grant", "error_description": "Invalid login credentials"})
            elif grant == "refresh_token":
                uid = refresh.pop(str(body.get("refresh_token")), None)
                u = next((x for x in users.values() if x["id"] == uid), None)
                if not u:
                    raise HttpError(400, {"error": "invalid_grant",
                                          "error_description": "Invalid Refresh Token: Refresh Token Not Found"})
            else:
                raise HttpError(400, {"error": "unsupported_grant_type", "error_description": f"grant_type={grant}"})
        return h.send(200, issue(u))
    if h.route == "/auth/v1/user" and h.command in ("GET", "PUT"):
        uid = caller(h)
        with lock:
            u = next((x for x in users.values() if x["id"] == uid), None)
            if not u:
                raise HttpError(401, {"code": 401, "error_code": "no_authorization",
                                      "msg": "This endpoint requires a valid Bearer token"})
            if "password" in body:
                check_password(str(body["password"]), u["password"])
                u["password"] = body["password"]
            u["meta"].update(body.get("data") or {})
            if body:
                u["updated_at"] = now_iso()
            return h.send(200, public(u))
    raise HttpError(404, {"msg": f"no auth route {h.command} {h.route}"})


def rest(h):
    table = h.route.removeprefix("/rest/v1/")
    if table not in OWNED | APP_WRITES | PUBLIC:
        raise HttpError(404, {"code": "PGRST205", "message": f"Could not find the table 'public.{table}' in the schema cache"})
    uid = caller(h)
    with lock:
        visible = [r for r in tables.get(table, [])
                   if table in PUBLIC or (table in OWNED and uid is not None and r.get("user_id") == uid)]
    if h.command == "GET":
        return h.send(200, shaped(filtered(visible, h.params), h.params))
    if table not in APP_WRITES:
        raise HttpError(403, {"code": "42501", "message": f"permission denied for table {table}"})
    prefer = h.headers.get("Prefer", "")
    body = h.json()
    if h.command == "POST":
        items = body if isinstance(body, list) else [body]
        if table in OWNED and any(uid is None or it.get("user_id") != uid for it in items):
            raise HttpError(403, {"code": "42501",
                                  "message": f'new row violates row-level security policy for table "{table}"'})
        conflict = h.param("on_conflict") if "merge-duplicates" in prefer else None
        rows, code = insert(table, items, conflict), 201
    elif h.command == "PATCH":
        rows, code = update(table, filtered(visible, h.params), body), 200
    else:
        raise HttpError(405, {"message": f"{h.command} not allowed"})
    if "return=representation" in prefer:
        return h.send(code, shaped(rows, [p for p in h.params if p[0] == "select"]))
    h.send(201 if code == 201 else 204)


def storage(h):
    key = h.route.removeprefix("/storage/v1/object/")
    if h.command == "GET" and key.startswith("public/"):
        found = blobs.get(key.removeprefix("public/"))
        if not found:
            raise HttpError(404, {"statusCode": "404", "error": "not_found", "message": "Object not found"})
        return h.send(200, found[1], found[0])
    if h.command not in ("POST", "PUT") or "/" not in key:
        raise HttpError(400, {"statusCode": "400", "error": "invalid_request", "message": "bucket and path expected"})
    uid = caller(h)
    ctype = h.headers.get("Content-Type", "application/octet-stream")
    bucket, name = key.split("/", 1)
    with lock:
        if key in blobs and h.command == "POST" and h.headers.get("x-upsert", "false") != "true":
            raise HttpError(400, {"statusCode": "409", "error": "Duplicate", "message": "The resource already exists"})
        blobs[key] = (ctype, h.body)
    row = insert("objects", [{"bucket_id": bucket, "name": name, "owner": uid, "content_type": ctype,
                              "size": len(h.body)}])[0]
    h.send(200, {"Key": key, "Id": row["id"]})


class Socket:
    """One realtime websocket: RFC 6455 text frames carrying Phoenix messages."""

    def __init__(self, h):
        self.h, self.subs, self.user, self.out = h, [], None, threading.Lock()

    def frame(self, opcode, data):
        n = len(data)
        head = bytes([0x80 | opcode]) + (bytes([n]) if n < 126 else
                                         b"\x7e" + struct.pack(">H", n) if n < 65536 else b"\x7f" + struct.pack(">Q", n))
        with self.out:
            self.h.wfile.write(head + data)

    def send(self, message):
        try:
            self.frame(1, json.dumps(message).encode())
        except OSError:
            pass

    def read(self):
        head = self.h.rfile.read(2)
        if len(head) < 2:
            raise EOFError
        n = head[1] & 127
        if n > 125:
            n = struct.unpack(">H" if n == 126 else ">Q", self.h.rfile.read(2 if n == 126 else 8))[0]
        mask = self.h.rfile.read(4) if head[1] & 128 else b"\0\0\0\0"
        return head[0] & 15, bytes(c ^ mask[i % 4] for i, c in enumerate(self.h.rfile.read(n)))

    def reply(self, msg, status, response):
        self.send({"topic": msg.get("topic"), "event": "phx_reply", "ref": msg.get("ref"),
                   "join_ref": msg.get("join_ref"), "payload": {"status": status, "response": response}})

    def handle(self, msg):
        event, payload, topic = msg.get("event"), msg.get("payload") or {}, msg.get("topic")
        if event == "phx_join":
            uid = user_of(str(payload.get("access_token")))
            if uid is None:
                return self.reply(msg, "error", {"reason": "invalid or expired access_token"})
            changes = (payload.get("config") or {}).get("postgres_changes") or []
            subs = [{"topic": topic, "id": i + 1, "table": c.get("table"), "event": c.get("event", "*"),
                     "filters": [c["filter"]] if c.get("filter") else []} for i, c in enumerate(changes)]
            with lock:
                self.user = uid
                self.subs = [s for s in self.subs if s["topic"] != topic] + subs
            self.reply(msg, "ok", {"postgres_changes": [{**c, "id": i + 1} for i, c in enumerate(changes)]})
        elif event == "phx_leave":
            with lock:
                self.subs = [s for s in self.subs if s["topic"] != topic]
            self.reply(msg, "ok", {})
        elif event == "heartbeat":
            self.reply(msg, "ok", {})


def realtime(h):
    key = h.headers.get("Sec-WebSocket-Key")
    if not key or h.headers.get("Upgrade", "").lower() != "websocket":
        raise HttpError(400, {"message": "websocket upgrade expected"})
    accept = base64.b64encode(hashlib.sha1((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").encode()).digest())
    h.send_response(101)
    for name, value in (("Upgrade", "websocket"), ("Connection", "Upgrade"), ("Sec-WebSocket-Accept", accept.decode())):
        h.send_header(name, value)
    h.end_headers()
    h.close_connection = True
    ws = Socket(h)
    with lock:
        sockets.add(ws)
    try:
        while True:
            opcode, data = ws.read()
            if opcode == 8:
                ws.frame(8, data[:2])
                break
            if opcode == 9:
                ws.frame(10, data)
            elif opcode == 1:
                ws.handle(json.loads(data))
    except (EOFError, OSError, ValueError):
        pass
    finally:
        with lock:
            sockets.discard(ws)
