#!/usr/bin/env python3
"""Stand-in for the Parse server (sign-in, data and push service), which is not rebuilt here.

It answers the REST calls that the Parse Android SDK makes for this app's jobs, from what it has
been sent in this run (kept in memory): sign up, log in, log out, save users and installations,
find objects by a "where" clause (equality, $in, $inQuery), accept pushes and keep each one, with
the installations that its "where" or "channels" target, as an object of class "_Push", and accept
analytics events. A call with a session token that is unknown or logged out is refused, as the
real server does. Usage: parse_server.py [port]; the app's address for it is the string resource
parse_server.
"""
import json, secrets, sys, threading
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

classes = {}      # class name -> {objectId: object}
passwords = {}    # user objectId -> password
sessions = {}     # session token -> user objectId
lock = threading.Lock()


def now():
    return datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.%f")[:-3] + "Z"


def new_id():
    return secrets.token_hex(5)


def table(name):
    return classes.setdefault(name, {})


def apply_changes(obj, changes):
    for key, value in changes.items():
        if key in ("objectId", "createdAt", "updatedAt", "password", "_method"):
            continue
        op = value.get("__op") if isinstance(value, dict) else None
        if op == "Delete":
            obj.pop(key, None)
        elif op in ("Add", "AddUnique"):
            items = list(obj.get(key) or [])
            for item in value["objects"]:
                if op == "Add" or item not in items:
                    items.append(item)
            obj[key] = items
        elif op == "Remove":
            obj[key] = [item for item in obj.get(key) or [] if item not in value["objects"]]
        elif op == "Increment":
            obj[key] = obj.get(key, 0) + value["amount"]
        else:
            obj[key] = value


def same(a, b):
    if isinstance(a, dict) and isinstance(b, dict) and "objectId" in b:
        return a.get("objectId") == b.get("objectId")
    return a == b


def matches(obj, where):
    for key, cond in where.items():
        value = obj.get(key)
        if isinstance(cond, dict) and any(k.startswith("$") for k in cond):
            for op, arg in cond.items():
                if op == "$in" and not any(same(value, a) for a in arg):
                    return False
                if op == "$nin" and any(same(value, a) for a in arg):
                    return False
                if op == "$ne" and same(value, arg):
                    return False
                if op == "$exists" and (key in obj) != arg:
                    return False
                if op == "$inQuery":
                    ids = [o["objectId"] for o in find(arg["className"], arg.get("where", {}))]
                    if not (isinstance(value, dict) and value.get("objectId") in ids):
                        return False
        elif isinstance(value, list) and not isinstance(cond, list):
            if not any(same(v, cond) for v in value):
                return False
        elif not same(value, cond):
            return False
    return True


def find(name, where):
    return [o for o in table(name).values() if matches(o, where)]


def public(obj):
    return dict(obj)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stderr.write("parse: " + fmt % args + "\n")

    def reply(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        return json.loads(raw) if raw.strip() else {}

    def do_GET(self):
        self.handle_call("GET")

    def do_POST(self):
        self.handle_call("POST")

    def do_PUT(self):
        self.handle_call("PUT")

    def do_DELETE(self):
        self.handle_call("DELETE")

    def handle_call(self, method):
        url = urlparse(self.path)
        parts = [p for p in url.path.split("/") if p]
        if parts and parts[0] == "parse":
            parts = parts[1:]
        token = self.headers.get("X-Parse-Session-Token")
        try:
            body = self.body()
            if method == "GET":
                body = {k: v[0] for k, v in parse_qs(url.query).items()}
            method = body.pop("_method", method) if method == "POST" else method
            if method == "GET" and isinstance(body.get("where"), str):
                body["where"] = json.loads(body["where"])
            with lock:
                if token and token not in sessions and parts != ["logout"]:
                    status, answer = 400, {"code": 209, "error": "Invalid session token"}
                else:
                    status, answer = self.route(method, parts, body)
        except Exception as e:  # a malformed call gets a Parse error, never a retry
            status, answer = 400, {"code": 107, "error": "bad request: %s" % e}
        self.reply(status, answer)

    def route(self, method, parts, body):
        if parts == ["login"]:
            for user in table("_User").values():
                if user.get("username") == body.get("username") and passwords.get(user["objectId"]) == body.get("password"):
                    token = "r:" + secrets.token_hex(16)
                    sessions[token] = user["objectId"]
                    return 200, dict(public(user), sessionToken=token)
            return 404, {"code": 101, "error": "Invalid username/password."}
        if parts == ["logout"]:
            sessions.pop(self.headers.get("X-Parse-Session-Token"), None)
            return 200, {}
        if parts == ["users", "me"]:
            user_id = sessions.get(self.headers.get("X-Parse-Session-Token"))
            if user_id is None:
                return 400, {"code": 209, "error": "Invalid session token"}
            return 200, dict(public(table("_User")[user_id]), sessionToken=self.headers.get("X-Parse-Session-Token"))
        if parts and parts[0] == "events":
            table("_Event")[new_id()] = {"event": parts[1] if len(parts) > 1 else "", "at": body.get("at")}
            return 200, {}
        if parts == ["push"]:
            where = body.get("where") or {}
            if "channels" in body:
                where = dict(where, channels={"$in": body["channels"]})
            targets = [i["objectId"] for i in find("_Installation", where)]
            push = {"objectId": new_id(), "createdAt": now(), "where": where, "data": body.get("data", {}), "targets": targets}
            table("_Push")[push["objectId"]] = push
            return 200, {"result": True}
        if parts and parts[0] == "users":
            parts = ["classes", "_User"] + parts[1:]
        if len(parts) >= 2 and parts[0] == "classes":
            name = parts[1]
            if len(parts) == 2 and method == "GET":
                results = [public(o) for o in find(name, body.get("where") or {})]
                if "limit" in body:
                    results = results[:int(body["limit"])]
                if body.get("count"):
                    return 200, {"results": results, "count": len(results)}
                return 200, {"results": results}
            if len(parts) == 2 and method == "POST":
                return self.create(name, body)
            obj = table(name).get(parts[2])
            if obj is None:
                return 404, {"code": 101, "error": "Object not found."}
            if method == "GET":
                return 200, public(obj)
            if method == "PUT":
                apply_changes(obj, body)
                obj["updatedAt"] = now()
                if name == "_User" and "password" in body:
                    passwords[obj["objectId"]] = body["password"]
                return 200, {"updatedAt": obj["updatedAt"]}
            if method == "DELETE":
                del table(name)[parts[2]]
                return 200, {}
        return 404, {"code": 100, "error": "unknown call %s %s" % (method, "/".join(parts))}

    def create(self, name, body):
        if name == "_Installation" and body.get("installationId"):
            for obj in table(name).values():
                if obj.get("installationId") == body["installationId"]:
                    apply_changes(obj, body)
                    obj["updatedAt"] = now()
                    return 200, {"objectId": obj["objectId"], "createdAt": obj["createdAt"], "updatedAt": obj["updatedAt"]}
        if name == "_User":
            if not body.get("username") or not body.get("password"):
                return 400, {"code": 200, "error": "username and password are required"}
            if find("_User", {"username": body["username"]}):
                return 400, {"code": 202, "error": "Account already exists for this username."}
        obj = {"objectId": new_id(), "createdAt": now()}
        obj["updatedAt"] = obj["createdAt"]
        apply_changes(obj, body)
        table(name)[obj["objectId"]] = obj
        answer = {"objectId": obj["objectId"], "createdAt": obj["createdAt"]}
        if name == "_User":
            passwords[obj["objectId"]] = body["password"]
            answer["sessionToken"] = "r:" + secrets.token_hex(16)
            sessions[answer["sessionToken"]] = obj["objectId"]
        return 201, answer


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8937
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
