#!/usr/bin/env python3
"""Stand-in for the app's own backend, which can't be had here: a small working replacement.

It takes the app's form posts and keeps them in memory for this run: api/addfriend and
api/deletefriend keep each user's friends (by the poster's userID, keyed by the friend's email;
an edit's "origin" replaces the old entry), api/updateuser keeps each user's details by email and
api/response keeps every response. categorylist.php lists the alert categories, the folders under
stubs/backend/categories: type=list answers their names; type=files with category=names joined
by ";;" answers their sound files' paths and, per category, the files' base names joined by ";;".
It serves those files too. GET state answers what it keeps, for tests; POST outage with body
"on" makes it drop the app's calls unanswered, as when the network is down, until POST outage
with body "off".
Usage: backend_server.py [port]; the app's address for it is the string resource backend_url.
"""
import json, os, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
CATEGORIES = os.path.join(HERE, "backend", "categories")
state = {"friends": {}, "users": {}, "responses": []}
outage = False
lock = threading.Lock()


def category_files(category):
    folder = os.path.join(CATEGORIES, category)
    if category in ("", ".", "..") or "/" in category or not os.path.isdir(folder):
        return None
    return sorted(f for f in os.listdir(folder) if f.endswith(".mp3"))


def handle_post(path, form):
    if path == "api/addfriend":
        friends = state["friends"].setdefault(form.get("userID", "0"), {})
        if form.get("origin") and form["origin"] != form.get("email"):
            friends.pop(form["origin"], None)
        friends[form.get("email", "")] = {k: form.get(k, "") for k in ("firstName", "lastName", "eCode", "mCode")}
        return {"status": "success"}
    if path == "api/deletefriend":
        state["friends"].setdefault(form.get("userID", "0"), {}).pop(form.get("email", ""), None)
        return {"status": "success"}
    if path == "api/updateuser":
        state["users"][form.get("email", "")] = {k: form.get(k, "") for k in ("firstName", "lastName", "eCode", "mCode")}
        return {"status": "success"}
    if path == "api/response":
        state["responses"].append(form)
        return {"status": "success"}
    if path == "categorylist.php":
        if form.get("type") == "list":
            return {"status": "success", "response": sorted(os.listdir(CATEGORIES))}
        if form.get("type") == "files":
            paths, names = [], []
            for category in form.get("category", "").split(";;"):
                files = category_files(category)
                if not files:
                    return {"status": "fail", "response": "Unknown category: " + category}
                paths += ["categories/%s/%s" % (category, f) for f in files]
                names.append(";;".join(f[:-len(".mp3")] for f in files))
            return {"status": "success", "response": paths, "names": names}
        return {"status": "fail", "response": "Unknown type"}
    return None


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stderr.write("backend: " + fmt % args + "\n")

    def reply(self, status, data, content_type="application/json"):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        global outage
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length).decode()
        if urlparse(self.path).path.strip("/") == "outage":
            outage = raw == "on"
            return self.reply(200, b"{}")
        if outage:
            self.close_connection = True
            return
        form = {k: v[0] for k, v in parse_qs(raw, keep_blank_values=True).items()}
        with lock:
            answer = handle_post(urlparse(self.path).path.strip("/"), form)
        if answer is None:
            self.reply(404, b'{"status":"fail","response":"Unknown call"}')
        else:
            self.reply(200, json.dumps(answer).encode())

    def do_GET(self):
        path = unquote(urlparse(self.path).path).strip("/")
        if outage and path != "state":
            self.close_connection = True
            return
        if path == "state":
            with lock:
                self.reply(200, json.dumps(state).encode())
            return
        parts = path.split("/")
        if len(parts) == 3 and parts[0] == "categories" and parts[2] in (category_files(parts[1]) or []):
            with open(os.path.join(CATEGORIES, parts[1], parts[2]), "rb") as f:
                self.reply(200, f.read(), "audio/mpeg")
            return
        self.reply(404, b'{"status":"fail","response":"Not found"}')


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8938
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
