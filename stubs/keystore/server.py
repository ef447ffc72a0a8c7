# Stand-in for the key-store server: answers the client's JSON messages, POSTed over HTTP on
# loopback, with {"status": 0, "body": <reply>}, or a non-zero status and the message on error.
# The enclave behind it is the database stand-in's (stubs/server/enclave.py), reached through
# its encdb_enclave_call function; the key store's users are named in each message.
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

import psycopg2

DSN = dict(host="127.0.0.1", port=int(os.environ.get("ENCDB_PG_PORT", "54329")),
           dbname=os.environ.get("ENCDB_PG_DB", "encdb"), user=os.environ.get("ENCDB_PG_USER", "encdb"),
           password=os.environ.get("ENCDB_PG_PASSWORD", "encdb"))


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        msg = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            with psycopg2.connect(**DSN) as conn, conn.cursor() as cur:
                cur.execute("select encdb_enclave_call(%s)", (psycopg2.Binary(msg),))
                out = {"status": 0, "body": bytes(cur.fetchone()[0]).decode()}
        except psycopg2.Error as e:
            out = {"status": 1, "body": (e.diag.message_primary or str(e)).replace("plpy.Error: ", "")}
        data = json.dumps(out).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(os.environ.get("ENCDB_KS_PORT", "18089"))), Handler).serve_forever()
