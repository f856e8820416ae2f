"""Stands in for the chat services the app's stream readers use: the Twitch auth broker
(auth.example/twitch/start), Twitch's token check (id.twitch.tv/oauth2/validate), Twitch chat's IRC
server over TLS (irc.chat.twitch.tv:6697), the Kick relay (relay.example: /kick/start and the
/kick/events/stream SSE stream) and the TikTok relay (chat-relay.example: /tiktok/events/stream).
Tokens and sessions are issued here and live in memory; what is said in a channel comes from
POST /_stub/say (stubs/say) or from another IRC client."""
import json
import queue
import secrets
import socketserver
import threading
import time
import zlib
from urllib.parse import urlencode

from store import HttpError, listeners, lock, new_id, now_ms, publish

TTL = 14400
SCOPES = ["chat:read", "user:read:chat"]
CLIENT_ID = secrets.token_hex(15)
twitch_tokens = {}  # access token -> {"login", "user_id", "expires"}
kick_sessions = {}  # session id -> channel slug


def number(name):
    return str(zlib.crc32(name.encode()))


def redirect(h, target, **query):
    h.send(302, None, headers={"Location": f"{target}?{urlencode(query)}"})


def twitch_start(h):
    state = h.param("state")
    if not state:
        return redirect(h, "noti://twitch-auth", error="invalid_request", error_description="state is required")
    login = (h.param("login") or "viewer" + secrets.token_hex(3)).strip().lower()
    token = secrets.token_hex(15)
    with lock:
        twitch_tokens[token] = {"login": login, "user_id": number(login), "expires": time.time() + TTL}
    redirect(h, "noti://twitch-auth", state=state, access_token=token, refresh_token=secrets.token_hex(25), login=login,
             user_id=number(login), client_id=CLIENT_ID, expires_in=TTL, scopes=",".join(SCOPES))


def twitch_user(token):
    with lock:
        found = twitch_tokens.get(token)
    return found if found and found["expires"] > time.time() else None


def twitch_validate(h):
    header = h.headers.get("Authorization", "")
    found = twitch_user(header.removeprefix("OAuth ").strip()) if header.startswith("OAuth ") else None
    if not found:
        return h.send(401, {"status": 401, "message": "invalid access token"})
    h.send(200, {"client_id": CLIENT_ID, "login": found["login"], "scopes": SCOPES, "user_id": found["user_id"],
                 "expires_in": int(found["expires"] - time.time())})


def escape(value):
    return str(value).replace("\\", "\\\\").replace(";", "\\:").replace(" ", "\\s").replace("\r", "\\r").replace("\n", "\\n")


class Irc(socketserver.StreamRequestHandler):
    """One IRC client: CAP, PASS/NICK against issued tokens, JOIN/PART, PING, PRIVMSG."""

    def setup(self):
        self.request = self.server.context.wrap_socket(self.request, server_side=True)
        super().setup()
        self.caps, self.token, self.nick, self.channels, self.out = set(), "", None, set(), threading.Lock()

    def line(self, text):
        with self.out:
            self.wfile.write(text.encode() + b"\r\n")

    def source(self, login):
        return f":{login}!{login}@{login}.tmi.twitch.tv"

    def put(self, ev):
        try:
            if ev["kind"] == "join":
                if "twitch.tv/membership" in self.caps:
                    self.line(f"{self.source(ev['user'])} JOIN #{ev['channel']}")
                return
            tags = {"bits": ev.get("bits") or None, "color": ev["color"], "display-name": ev["display"], "id": ev["id"],
                    "tmi-sent-ts": ev["at"], "user-id": number(ev["user"])}
            head = "@" + ";".join(f"{k}={escape(v)}" for k, v in tags.items() if v is not None) + " "
            self.line(f"{head if 'twitch.tv/tags' in self.caps else ''}{self.source(ev['user'])} PRIVMSG #{ev['channel']} :{ev['text']}")
        except OSError:
            pass

    def handle(self):
        try:
            for raw in self.rfile:
                command, _, rest = raw.decode("utf-8", "replace").rstrip("\r\n").partition(" ")
                command = command.upper()
                if command == "CAP" and rest.startswith("REQ"):
                    wanted = rest.partition(":")[2].split()
                    self.caps.update(wanted)
                    self.line(f":tmi.twitch.tv CAP * ACK :{' '.join(wanted)}")
                elif command == "PASS":
                    self.token = rest.strip().removeprefix("oauth:")
                elif command == "NICK":
                    found = twitch_user(self.token)
                    if not found:
                        self.line(":tmi.twitch.tv NOTICE * :Login authentication failed")
                        self.request.settimeout(1)
                        self.rfile.read()  # reads what the client already sent, so that closing loses no reply
                        break
                    self.nick = found["login"]
                    self.line(f":tmi.twitch.tv 001 {self.nick} :Welcome, GLHF!")
                elif command == "PING":
                    self.line(f":tmi.twitch.tv PONG tmi.twitch.tv {rest}")
                elif command == "QUIT":
                    break
                elif self.nick and command in ("JOIN", "PART"):
                    for channel in rest.strip().lower().split(","):
                        channel = channel.strip().lstrip("#")
                        with lock:
                            members = listeners.setdefault(("twitch", channel), set())
                            members.add(self) if command == "JOIN" else members.discard(self)
                        (self.channels.add if command == "JOIN" else self.channels.discard)(channel)
                        self.line(f"{self.source(self.nick)} {command} #{channel}")
                elif self.nick and command == "PRIVMSG":
                    channel, _, text = rest.partition(" :")
                    try:
                        say({"platform": "twitch", "channel": channel, "user": self.nick, "text": text}, skip=self)
                    except HttpError:
                        pass
        except OSError:
            pass
        finally:
            with lock:
                for channel in self.channels:
                    listeners.get(("twitch", channel), set()).discard(self)

    def finish(self):
        super().finish()
        self.request.close()


class IrcServer(socketserver.ThreadingTCPServer):
    daemon_threads = allow_reuse_address = True

    def __init__(self, address, context):
        self.context = context
        super().__init__(address, Irc)


def stream(h, key, render, first=None, ping=b": ping\n\n"):
    """Holds an SSE response open and writes each event said on the channel `key`."""
    events = queue.Queue()
    h.send_response(200)
    for name, value in (("Content-Type", "text/event-stream"), ("Cache-Control", "no-cache"), ("Connection", "close")):
        h.send_header(name, value)
    h.end_headers()
    h.close_connection = True
    with lock:
        listeners.setdefault(key, set()).add(events)
    try:
        if first:
            h.wfile.write(f"event: {first[0]}\ndata: {json.dumps(first[1])}\n\n".encode())
        while True:
            try:
                name, data = render(events.get(timeout=15))
                h.wfile.write(f"event: {name}\ndata: {json.dumps(data)}\n\n".encode())
            except queue.Empty:
                h.wfile.write(ping)
    except OSError:
        pass
    finally:
        with lock:
            listeners[key].discard(events)


def kick(h):
    if h.route == "/kick/start":
        state = h.param("state")
        if not state:
            return redirect(h, "noti://kick-auth", error="invalid_request", error_description="state is required")
        slug, session = (h.param("channel") or "streamer" + secrets.token_hex(3)).strip().lower(), secrets.token_hex(16)
        with lock:
            kick_sessions[session] = slug
        return redirect(h, "noti://kick-auth", state=state, access_token=secrets.token_hex(20),
                        refresh_token=secrets.token_hex(20), channel_slug=slug, broadcaster_user_id=number(slug),
                        session_id=session, expires_in=TTL, scopes="user:read,events:subscribe")
    if h.route == "/kick/events/stream":
        with lock:
            slug = kick_sessions.get(h.param("session_id"))
        if not slug:
            raise HttpError(404, {"message": "unknown Kick relay session"})
        return stream(h, ("kick", slug), lambda ev: ("chat-message", {
            "id": ev["id"], "channel_slug": ev["channel"], "sender_channel_slug": ev["user"],
            "sender_display_name": ev["display"], "content": ev["text"], "created_at": ev["at"], "sender_avatar_url": ""}))
    raise HttpError(404, {"message": f"no Kick relay route {h.route}"})


def tiktok(h):
    unique_id = h.param("unique_id").strip().lstrip("@").lower()
    if not unique_id:
        raise HttpError(400, {"message": "unique_id is required"})
    stream(h, ("tiktok", unique_id), lambda ev: (ev["kind"], {
        "id": ev["id"], "streamer_unique_id": ev["channel"], "sender_unique_id": ev["user"],
        "sender_display_name": ev["display"], "text": ev["text"], "at_millis": ev["at"], "sender_avatar_url": "",
        "gift_name": ev["gift"], "gift_picture_url": "", "gift_repeat_count": ev["count"], "kind": ev["kind"]}),
        first=("connected", {"room_id": number(unique_id)}), ping=b"event: ping\ndata: {}\n\n")


KINDS = {"twitch": ("chat", "gift", "join"), "kick": ("chat",), "tiktok": ("chat", "gift", "join")}


def say(body, skip=None):
    """Says something in a channel: {platform, channel, user, text, kind?, bits?, gift?, count?, color?, display?}."""
    platform, kind = body.get("platform"), body.get("kind") or ("gift" if body.get("bits") or body.get("gift") else "chat")
    channel = str(body.get("channel") or "").strip().lstrip("#@").lower()
    shown = str(body.get("user") or "").strip().lstrip("@")
    user = shown.lower()
    if kind not in KINDS.get(platform, ()) or not channel or not user:
        raise HttpError(400, {"message": f"expected platform in {list(KINDS)}, its kinds {KINDS.get(platform)}, channel and user"})
    bits, text = int(body.get("bits") or 0), str(body.get("text") or "")
    if platform == "twitch" and kind == "gift":
        text = text or f"Cheer{bits}"
        if bits <= 0:
            raise HttpError(400, {"message": "a Twitch gift needs bits > 0"})
    if platform == "tiktok" and kind == "gift" and not body.get("gift"):
        raise HttpError(400, {"message": "a TikTok gift needs a gift name"})
    if kind == "chat" and not text:
        raise HttpError(400, {"message": "text is required"})
    event = {"id": new_id(), "channel": channel, "user": user, "display": body.get("display") or shown, "text": text,
             "kind": "member" if platform == "tiktok" and kind == "join" else kind, "at": now_ms(), "bits": bits,
             "gift": body.get("gift") or "", "count": int(body.get("count") or 1),
             "color": body.get("color") or "#%06X" % (zlib.crc32(user.encode()) & 0xFFFFFF)}
    return publish(platform, channel, event, skip)
