#!/usr/bin/env python3
"""Stand-in for ScanPack's upload server, which can't be had here: a small working replacement
on this machine for the app's two calls (Python 3 standard library only).
  POST /api/photos     multipart, field "photo": saved under stubs/data/photos/, answers its photoUrl
  POST /api/shipments  JSON shipment: kept with the next id in stubs/data/shipments.json, answers data.id
Start: python3 stubs/server.py [port]   (port 8080 by default, the app's default address)"""
import json
import os
import sys
import threading
import uuid
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
PHOTOS = os.path.join(DATA, "photos")
SHIPMENTS = os.path.join(DATA, "shipments.json")
lock = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if self.path == "/api/photos":
            form = BytesParser(policy=HTTP).parsebytes(
                b"Content-Type: " + self.headers.get("Content-Type", "").encode() + b"\r\n\r\n" + body)
            photo = next((p for p in form.iter_parts() if p.get_param("name", header="content-disposition") == "photo"), None)
            if photo is None:
                return self.reply(400, {"success": False, "message": "no photo field"})
            name = uuid.uuid4().hex + "_" + os.path.basename(photo.get_filename() or "photo.jpg")
            with open(os.path.join(PHOTOS, name), "wb") as f:
                f.write(photo.get_payload(decode=True))
            self.reply(200, {"success": True, "data": {"photoUrl": f"http://{self.headers['Host']}/photos/{name}"}})
        elif self.path == "/api/shipments":
            shipment = json.loads(body)
            with lock:
                shipments = json.load(open(SHIPMENTS)) if os.path.exists(SHIPMENTS) else []
                shipment["id"] = len(shipments) + 1
                shipments.append(shipment)
                with open(SHIPMENTS, "w") as f:
                    json.dump(shipments, f, ensure_ascii=False, indent=1)
            self.reply(200, {"success": True, "data": {"id": shipment["id"]}})
        else:
            self.reply(404, {"success": False, "message": "not found"})


if __name__ == "__main__":
    os.makedirs(PHOTOS, exist_ok=True)
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
