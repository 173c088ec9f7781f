# Stand-in licence server (refuses every code) and broker (numbers each order) on 127.0.0.1:PORT.
import itertools, json, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

numbers = itertools.count(1)


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        self.rfile.read(int(self.headers["Content-Length"]))
        answer = {"ok": False, "error": "code refused"}
        if self.path == "/orders":
            answer = {"ok": True, "id": next(numbers)}
        self.send_response(200)
        self.end_headers()
        self.wfile.write(json.dumps(answer).encode())


ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
