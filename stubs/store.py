"""Shared in-memory state of the stand-ins started by server.py: tables of JSON rows read and written
PostgREST-style (filters, order, limit, select), unique keys, realtime pushes, and the listeners of
each chat channel. Nothing is kept on disk; data.json only seeds the backend's read-only tables."""
import operator
import re
import threading
import time
import uuid
from datetime import datetime, timezone

lock = threading.RLock()
tables = {}      # table name -> list of row dicts
listeners = {}   # (platform, channel) -> set of objects with put(event)
sockets = set()  # open realtime websockets (backend.Socket)
RESERVED = {"select", "order", "limit", "offset", "on_conflict", "columns"}
OPS = {"eq": operator.eq, "neq": operator.ne, "lt": operator.lt, "lte": operator.le, "gt": operator.gt,
       "gte": operator.ge}
ISO = re.compile(r"\d{4}-\d\d-\d\dT")
# Partial unique indexes on user_id: (index name, rows it covers).
UNIQUE = {
    "payment_requests": ("idx_payment_requests_one_pending_per_user", lambda r: r.get("status") == "pending"),
    "payment_methods": ("payment_methods_user_id_key", lambda r: True),
}


class HttpError(Exception):
    def __init__(self, code, body):
        super().__init__(code)
        self.code, self.body = code, body


def now_ms():
    return int(time.time() * 1000)


def now_iso():
    return datetime.now(timezone.utc).isoformat(timespec="milliseconds").replace("+00:00", "Z")


def new_id():
    return str(uuid.uuid4())


def _value(v):
    if isinstance(v, str) and ISO.match(v):
        try:
            return datetime.fromisoformat(v.replace("Z", "+00:00"))
        except ValueError:
            pass
    return v


def matches(row, col, cond):
    """True when row[col] passes a PostgREST condition such as 'eq.abc' or 'lt.2025-01-01T00:00:00Z'."""
    op, _, text = cond.partition(".")
    v = row.get(col)
    if op == "is":
        return v is {"null": None, "true": True, "false": False}.get(text, text)
    if op == "in":
        return v is not None and str(v) in text.strip("()").split(",")
    if op not in OPS:
        raise HttpError(400, {"code": "PGRST100", "message": f"unknown operator in {col}={cond}"})
    if v is None:
        return False
    try:
        if isinstance(v, bool):
            a, b = v, text == "true"
        elif isinstance(v, (int, float)):
            a, b = v, float(text)
        else:
            a, b = _value(v), _value(text)
            if type(a) is not type(b):
                a, b = str(v), text
        return OPS[op](a, b)
    except (ValueError, TypeError):
        return False


def filtered(rows, params):
    for key, cond in params:
        if key not in RESERVED:
            rows = [r for r in rows if matches(r, key, cond)]
    return rows


def shaped(rows, params):
    """Applies order, offset, limit and select from the query string; answers copies."""
    p = dict(params)
    for term in reversed([t for t in p.get("order", "").split(",") if t]):
        col, *mods = term.split(".")
        desc = "desc" in mods
        nulls_first = "nullsfirst" in mods or (desc and "nullslast" not in mods)
        present = sorted((r for r in rows if r.get(col) is not None), key=lambda r: _value(r[col]), reverse=desc)
        missing = [r for r in rows if r.get(col) is None]
        rows = missing + present if nulls_first else present + missing
    start = int(p.get("offset", 0))
    rows = rows[start:start + int(p["limit"])] if "limit" in p else rows[start:]
    cols = [c.strip() for c in p.get("select", "*").split(",")]
    return [dict(r) if cols == ["*"] else {c: r.get(c) for c in cols} for r in rows]


def _check_unique(table, rows, new, old):
    name, covers = UNIQUE.get(table, (None, None))
    if name and covers(new) and any(r is not old and r.get("user_id") == new.get("user_id") and covers(r)
                                    for r in rows):
        raise HttpError(409, {"code": "23505", "details": f"Key (user_id)=({new.get('user_id')}) already exists.",
                              "hint": None, "message": f'duplicate key value violates unique constraint "{name}"'})


def insert(table, items, conflict=None):
    """Inserts rows (or merges into the row with the same `conflict` column) and pushes the changes."""
    changes = []
    with lock:
        rows = tables.setdefault(table, [])
        for item in items:
            old = next((r for r in rows if conflict and r.get(conflict) == item.get(conflict)), None)
            stamp = now_iso()
            new = {**old, **item, "updated_at": stamp} if old else {"id": new_id(), "created_at": stamp,
                                                                   "updated_at": stamp, **item}
            _check_unique(table, rows, new, old)
            if old:
                rows[next(i for i, r in enumerate(rows) if r is old)] = new
            else:
                rows.append(new)
            changes.append(("UPDATE" if old else "INSERT", new, old))
    for kind, new, old in changes:
        notify(table, kind, new, old)
    return [c[1] for c in changes]


def update(table, targets, patch):
    changes = []
    with lock:
        rows = tables.setdefault(table, [])
        for old in targets:
            new = {**old, **patch, "updated_at": now_iso()}
            _check_unique(table, rows, new, old)
            rows[next(i for i, r in enumerate(rows) if r is old)] = new
            changes.append((new, old))
    for new, old in changes:
        notify(table, "UPDATE", new, old)
    return [c[0] for c in changes]


def notify(table, kind, row, old=None):
    """Pushes a row change to each realtime channel whose postgres_changes subscription covers it."""
    with lock:
        targets = [(ws, sub) for ws in sockets for sub in ws.subs
                   if sub["table"] == table and sub["event"] in ("*", kind) and row.get("user_id") == ws.user
                   and all(matches(row, *f.split("=", 1)) for f in sub["filters"])]
    for ws, sub in targets:
        ws.send({"topic": sub["topic"], "event": "postgres_changes", "ref": None,
                 "payload": {"ids": [sub["id"]], "data": {
                     "schema": "public", "table": table, "type": kind, "commit_timestamp": now_iso(),
                     "record": row, "old_record": old or {}, "errors": None}}})


def publish(platform, channel, event, skip=None):
    """Hands a chat event to everyone listening on that channel (but `skip`); answers how many got it."""
    with lock:
        targets = [t for t in listeners.get((platform, channel), ()) if t is not skip]
    for target in targets:
        target.put(event)
    return len(targets)
