#!/usr/bin/env python3
"""Stand-in for the SDK's loyalty server: a small working replacement that does
the real work for the calls the SDK makes (register, context, micro-app posts,
inbox, geofence points, campaign pages). Not the real server.

Usage: python3 stubs/loyalty_stub.py [--port N] [--data DIR]
"""
import argparse
import hashlib
import html
import json
import os
import re
import signal
import sys
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DEVICES = {}  # web_id -> api_key, kept in devices.json of the data folder across restarts
LOCK = threading.Lock()
DATA_DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")

MOBILE_PATH = re.compile(r"^/api/mobile/v2/([^/]+)/(register|context)$")
SESSION_PATH = re.compile(r"^/api/session/([^/]+)$")


def compact(value):
    return json.dumps(value, separators=(",", ":"), sort_keys=True)


def load(name):
    with open(os.path.join(DATA_DIR, name), encoding="utf-8") as f:
        return json.load(f)


def say(*lines):
    with LOCK:
        for line in lines:
            print(line, flush=True)


def as_text(value):
    """A field value written as text, for filter comparison."""
    if isinstance(value, bool):
        return "true" if value else "false"
    if isinstance(value, float) and value.is_integer():
        return str(int(value))
    if isinstance(value, (int, float, str)):
        return str(value)
    return compact(value)


def matches(campaign, query):
    for pair in query.get("filter") or []:
        field = pair.get("filter")
        if field not in campaign or as_text(campaign[field]) != as_text(pair.get("value")):
            return False
    expired = query.get("expired")
    if isinstance(expired, bool) and campaign.get("expired", False) != expired:
        return False
    return True


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def send(self, code, body=b"", ctype="application/json"):
        self.send_response(code)
        if body:
            self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, obj):
        self.send(200, json.dumps(obj).encode("utf-8"))

    def route(self):
        path = self.path.split("?", 1)[0].rstrip("/")
        m = MOBILE_PATH.match(path)
        if m:
            return m.group(2), m.group(1)
        m = SESSION_PATH.match(path)
        if m:
            return "session", m.group(1)
        return None, None

    def read_json(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            return json.loads(raw.decode("utf-8"))
        except ValueError:
            return None

    def authorized(self):
        """Checks the loyalty headers; answers and returns None when refused."""
        web_id = self.headers.get("loyalty-web-id", "")
        date = self.headers.get("loyalty-date", "")
        with LOCK:
            api_key = DEVICES.get(web_id)
        if api_key is None:
            status = 9
        elif self.headers.get("loyalty-signature") != hashlib.sha256(
                (api_key + date).encode("utf-8")).hexdigest():
            status = 10
        else:
            return web_id
        say("refused status=%d web_id=%s" % (status, web_id))
        self.send_json({"status": status})
        return None

    def do_GET(self):
        kind, key = self.route()
        if kind == "context":
            web_id = self.authorized()
            if web_id:
                say("context web_id=%s" % web_id)
                self.send_json({"status": 1, "context": {"application_data": load("app_data.json")}})
        elif kind == "session":
            found = [c for c in load("campaigns.json") if c.get("session_uuid") == key]
            if not found:
                say("page %s not found" % key)
                return self.send(404)
            title = html.escape(str(found[0].get("title", "")))
            message = html.escape(str(found[0].get("message", "")))
            page = ("<html><head><title>%s</title></head><body><h1>%s</h1><p>%s</p></body></html>"
                    % (title, title, message))
            say("page %s" % key)
            self.send(200, page.encode("utf-8"), "text/html; charset=utf-8")
        else:
            self.send(404)

    def do_POST(self):
        kind, _ = self.route()
        if kind == "register":
            body = self.read_json()
            if body is None:
                say("refused status=7")
                return self.send_json({"status": 7})
            web_id, api_key = uuid.uuid4().hex, uuid.uuid4().hex
            with LOCK:
                DEVICES[web_id] = api_key
                with open(os.path.join(DATA_DIR, "devices.json"), "w", encoding="utf-8") as f:
                    json.dump(DEVICES, f)
            say("register web_id=%s %s" % (web_id, compact(body)))
            self.send_json({"status": 1, "context": {"web_id": web_id, "api_key": api_key}})
        elif kind == "context":
            body = self.read_json()
            if not self.authorized():
                return
            items = body if isinstance(body, list) else [body]
            if not all(isinstance(item, dict) for item in items):
                say("refused status=7")
                return self.send_json({"status": 7})
            lines = ["batch %d" % len(items)] if isinstance(body, list) else []
            context = {}
            for item in items:
                for app, value in item.items():
                    lines.append("post %s %s" % (app, compact(value)))
                    action = value.get("action") if isinstance(value, dict) else None
                    if app == "offers" and action == "get_inbox":
                        context["MAPP_OFFER"] = [c for c in load("campaigns.json") if matches(c, value)]
                    elif app == "geofencing" and action == "get_pois":
                        context["MAPP_GEOFENCING"] = load("pois.json")
            say(*lines)
            self.send_json({"status": 1, "context": context})
        else:
            self.send(404)


def main():
    global DATA_DIR
    parser = argparse.ArgumentParser(description="Stand-in loyalty server for the SDK.")
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--data", default=DATA_DIR)
    args = parser.parse_args()
    DATA_DIR = args.data
    if os.path.exists(os.path.join(DATA_DIR, "devices.json")):
        DEVICES.update(load("devices.json"))
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    try:
        print("listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
        server.serve_forever()
    except (KeyboardInterrupt, SystemExit):
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
