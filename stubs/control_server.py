#!/usr/bin/env python3
"""Stand-in for the player's control server (the control center), for people and for the start.

Not the real service: a plain Python 3 standard-library server on 127.0.0.1 that answers the two
calls the player makes. It reads the devices file (JSON: device code -> record) at every request,
so an operator activates, suspends or blocks a screen, assigns content, bumps a revision or sends
sync_now by editing that file. Tokens that it issues are written back into the file.

    python3 stubs/control_server.py --port 8765 --devices stubs/devices.json
"""
import argparse
import json
import secrets
from http.server import BaseHTTPRequestHandler, HTTPServer

CHECK = "/wp-json/lhr-player/v1/check"
SYNC_REPORT = "/wp-json/lhr-player/v1/sync-report"
NOT_FOUND = {"code": "rest_no_route", "message": "No route was found matching the URL and request method."}


def load(path):
    with open(path, encoding="utf-8") as f:
        return json.load(f)


def save(path, devices):
    with open(path, "w", encoding="utf-8") as f:
        json.dump(devices, f, indent=2)
        f.write("\n")


class Handler(BaseHTTPRequestHandler):
    devices_path = "devices.json"

    def answer(self, status, body):
        data = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=UTF-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            request = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            request = {}
        if self.path == CHECK:
            self.check(request)
        elif self.path == SYNC_REPORT:
            self.sync_report(request)
        else:
            self.answer(404, NOT_FOUND)

    def do_GET(self):
        self.answer(404, NOT_FOUND)

    def check(self, request):
        code = str(request.get("device_code") or "")
        if not code:
            self.answer(400, {"status": "invalid_request", "message": "device_code is required."})
            return
        devices = load(self.devices_path)
        record = devices.get(code)
        if record is None:
            self.answer(200, {"activated": False, "status": "pending"})
            return
        sent = str(request.get("device_token") or "")
        stored = record.get("device_token", "")
        if stored and sent and sent != stored:
            self.answer(401, {"status": "token_mismatch", "message": "The device pairing token does not match."})
            return
        body = {k: v for k, v in record.items() if k != "device_token"}
        body["activated"] = record.get("status") == "active"
        changed = False
        if body["activated"] and not sent:
            record["device_token"] = body["device_token"] = secrets.token_hex(16)
            changed = True
        # A command such as sync_now is delivered once, then taken out of the file.
        if record.pop("command", None) is not None:
            changed = True
        if changed:
            save(self.devices_path, devices)
        self.answer(200, body)

    def sync_report(self, request):
        code = str(request.get("device_code") or "")
        record = load(self.devices_path).get(code)
        if record is None or not record.get("device_token") or request.get("device_token") != record["device_token"]:
            self.answer(401, {"status": "token_mismatch", "message": "Unknown device or token."})
            return
        print(f"sync-report {code}: {request.get('state')} revision {request.get('revision')}: {request.get('message')}", flush=True)
        self.answer(200, {"ok": True})

    def log_message(self, fmt, *args):
        print(f"{self.address_string()} {fmt % args}", flush=True)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--devices", default="stubs/devices.json", help="JSON file: device code -> record")
    args = parser.parse_args()
    Handler.devices_path = args.devices
    server = HTTPServer(("127.0.0.1", args.port), Handler)
    print(f"control server stand-in on http://127.0.0.1:{args.port}, devices from {args.devices}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
