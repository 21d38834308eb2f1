#!/usr/bin/env python3
"""Stand-in for the company's Genesis API server and the SQL Server database behind it.

It serves only what the app calls, computed from its SQLite data (seeded from seed.json when the
database file is new): sign-in, open trips, a trip's header/lines/logs/images, image bytes, document
and dispatch lines with paging totals, and the trip upload: the T-SQL batch that
TripSheetActivity.SaveToServer builds ("IF EXISTS (SELECT ...) UPDATE ... ELSE INSERT ...;"), run one
statement at a time in one transaction, and the files posted with it.

    python3 stubs/server.py [--port 8765] [--db stubs/genesis.db]
"""
import argparse
import base64
import json
import math
import os
import re
import sqlite3
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
PAGE_SIZE = 10
IMAGE_COLUMNS = "recID, CO, Branch, SheetNo, DispatchNo, TxTp, DocNo, [Group], LineNo, Notes, ImageType, Status"
SCHEMA = """
CREATE TABLE Users (UserCode TEXT PRIMARY KEY, UserName TEXT, Password TEXT, CO TEXT, Branch TEXT, Access TEXT, Lock TEXT DEFAULT '', LockMessage TEXT DEFAULT '');
CREATE TABLE DELTripSheetHead (CO TEXT, Branch TEXT, SheetNo TEXT, TranDate TEXT DEFAULT '', TranTime TEXT DEFAULT '', RegNo TEXT DEFAULT '',
  Driver TEXT DEFAULT '', Assistant1 TEXT DEFAULT '', Assistant2 TEXT DEFAULT '', StartKM TEXT DEFAULT '', EndKM TEXT DEFAULT '', Status TEXT DEFAULT '0',
  Comments TEXT DEFAULT '', DTODate TEXT DEFAULT '', DTOTime TEXT DEFAULT '', DTOUser TEXT DEFAULT '', DTOMacID TEXT DEFAULT '');
CREATE TABLE DELTripSheetDetl (CO TEXT, Branch TEXT, SheetNo TEXT, Seqno INTEGER DEFAULT 0, DispatchNo INTEGER DEFAULT 0, TxTp TEXT, TxTp_Desc TEXT DEFAULT '',
  DocNo TEXT, Status TEXT DEFAULT '0', Comment TEXT DEFAULT '', Account TEXT DEFAULT '', Name TEXT DEFAULT '', DispDate TEXT DEFAULT '',
  Address1 TEXT DEFAULT '', Address2 TEXT DEFAULT '', Address3 TEXT DEFAULT '', Address4 TEXT DEFAULT '', PostCode TEXT DEFAULT '', Notes TEXT DEFAULT '',
  WH TEXT DEFAULT '', IBTNo TEXT DEFAULT '', FromBranch TEXT DEFAULT '', ToBranch TEXT DEFAULT '', DetailLines INTEGER DEFAULT 0,
  RecipientName TEXT DEFAULT '', RecipientDate TEXT DEFAULT '', RecipientTime TEXT DEFAULT '',
  DTODate TEXT DEFAULT '', DTOTime TEXT DEFAULT '', DTOUser TEXT DEFAULT '', DTOMacID TEXT DEFAULT '');
CREATE TABLE DELTripSheetLog (CO TEXT, Branch TEXT, SheetNo TEXT, DispatchNo INTEGER DEFAULT 0, TxTp TEXT DEFAULT '', DocNo TEXT DEFAULT '',
  LogDate TEXT, LogTime TEXT, LogUser TEXT, Action TEXT, ActionValue TEXT DEFAULT '', Comment TEXT DEFAULT '', Longitude TEXT DEFAULT '',
  Latitude TEXT DEFAULT '', DTODate TEXT DEFAULT '', DTOTime TEXT DEFAULT '', DTOUser TEXT DEFAULT '', DTOMacID TEXT DEFAULT '');
CREATE TABLE DELTripSheetImages (recID INTEGER PRIMARY KEY, CO TEXT, Branch TEXT, SheetNo TEXT, DispatchNo INTEGER DEFAULT 0, TxTp TEXT DEFAULT '',
  DocNo TEXT DEFAULT '', [Group] TEXT DEFAULT '', LineNo INTEGER, Notes TEXT DEFAULT '', ImageType TEXT DEFAULT '.PNG', Status TEXT DEFAULT '0', Data BLOB);
CREATE TABLE DocDetails (CO TEXT, TxTp TEXT, DocNo TEXT, StockCode TEXT, LinkCode TEXT DEFAULT '', Description1 TEXT, Quantity REAL, Weight REAL);
CREATE TABLE DispatchDetails (CO TEXT, DispatchNo INTEGER, TxTp TEXT, DocNo TEXT, StockCode TEXT, LinkCode TEXT DEFAULT '', Description1 TEXT, Quantity REAL, Weight REAL);
"""


def open_db(path):
    new = not os.path.exists(path)
    db = sqlite3.connect(path, check_same_thread=False, isolation_level=None)
    db.row_factory = sqlite3.Row
    if new:
        with open(os.path.join(HERE, "seed.json")) as f:
            seed = json.load(f)
        db.executescript(SCHEMA)
        for table, data in seed["tables"].items():
            marks = ", ".join("?" * len(data["columns"]))
            columns = ", ".join("[%s]" % c for c in data["columns"])
            for row in data["rows"]:
                values = [base64.b64decode(v[4:]) if isinstance(v, str) and v.startswith("b64:") else v for v in row]
                db.execute("INSERT INTO %s (%s) VALUES (%s)" % (table, columns, marks), values)
    return db


def mask(sql):
    """The batch with the text inside each quoted literal blanked, so keywords are found outside them."""
    return re.sub(r"'(?:[^']|'')*'", lambda m: "'" + "_" * (len(m.group()) - 2) + "'", sql)


STATEMENT = re.compile(r"\s*IF\s+EXISTS\s*\((.*)\)\s*(UPDATE\b.*?)\s+ELSE\s+(INSERT\b.*)", re.I | re.S)


def run_batch(db, sql):
    """Runs each statement of the batch: an IF EXISTS one runs its query, then its UPDATE or its INSERT."""
    masked, start = mask(sql), 0
    for end in [i for i, c in enumerate(masked) if c == ";"] + [len(sql)]:
        statement, shape = sql[start:end], masked[start:end]
        start = end + 1
        if not shape.strip():
            continue
        m = STATEMENT.fullmatch(shape)
        if not m:
            db.execute(statement)
            continue
        query, update, insert = (statement[m.start(g):m.end(g)] for g in (1, 2, 3))
        exists = db.execute("SELECT EXISTS (%s)" % query).fetchone()[0]
        db.execute(update if exists else insert)


def save_files(db, files):
    for f in files:
        keys = (f["CO"], f["Branch"], f["Param5"], int(f["Code"]))
        db.execute("DELETE FROM DELTripSheetImages WHERE CO = ? AND Branch = ? AND SheetNo = ? AND LineNo = ?", keys)
        db.execute("INSERT INTO DELTripSheetImages (CO, Branch, SheetNo, LineNo, [Group], TxTp, DocNo, DispatchNo, Notes, ImageType, Data)"
                   " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                   keys + (f["Param1"], f["Param2"], f["Param3"], f["Param4"], f["Title"], f["FileType"], base64.b64decode(f["Data"])))


class Handler(BaseHTTPRequestHandler):
    db = None
    client = ""
    logo = b""
    lock = threading.Lock()

    def answer(self, body, status=200, kind="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def rows(self, sql, args=(), page=0):
        result = {"Status": "0", "Message": "", "PAGE_NUM": 0, "TOTAL_PAGES": 0}
        if page:
            count = self.db.execute("SELECT COUNT(*) FROM (%s)" % sql, args).fetchone()[0]
            result.update(PAGE_NUM=page, TOTAL_PAGES=math.ceil(count / PAGE_SIZE))
            sql, args = sql + " LIMIT ? OFFSET ?", tuple(args) + (PAGE_SIZE, (page - 1) * PAGE_SIZE)
        result["ROWS"] = [dict(r) for r in self.db.execute(sql, args)]
        return result

    def do_GET(self):
        self.handle_request("GET")

    def do_POST(self):
        self.handle_request("POST")

    def handle_request(self, method):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}") if method == "POST" else {}
        with self.lock:
            try:
                if q.get("client") != self.client:
                    return self.answer({"Status": "E-0002", "Message": "Unknown Client " + q.get("client", "")}, 403)
                self.route(method, url.path.strip("/"), q, q.get("co", ""), q.get("branch", ""), body)
            except Exception as e:
                self.answer({"Status": "E-9999", "Message": str(e)}, 500)

    def route(self, method, path, q, co, branch, body):
        args = []

        def at(verb, pattern):
            m = re.fullmatch("V1/" + pattern, path) if verb == method else None
            args[:] = [unquote(g) for g in m.groups()] if m else []
            return m

        if at("GET", "PING"):
            self.answer({"Status": "0", "Message": "OK"})
        elif at("GET", "LOGO"):
            self.answer(self.logo, kind="image/png")
        elif at("POST", "SIGN-IN"):
            user = self.db.execute("SELECT * FROM Users WHERE UserCode = ?", (body.get("USERCODE"),)).fetchone()
            if user is None or user["Password"] != body.get("PASSWORD"):
                return self.answer({"Status": "E-0001", "Message": "Invalid User Code Or Password"})
            self.answer({"Status": "0", "Message": "Welcome", "USER": {
                "USERCODE": user["UserCode"], "USERNAME": user["UserName"], "CO": user["CO"], "BRANCH": user["Branch"],
                "ACCESS": json.loads(user["Access"]), "LOCK": user["Lock"], "LOCK_MESSAGE": user["LockMessage"]}})
        elif at("POST", "SIGN-OUT"):
            self.answer({"Status": "0", "Message": "Signed Out"})
        elif at("GET", "TRIPS"):
            self.answer(self.rows("SELECT *, TranDate AS TRANSDATE, TranTime AS TRANSTIME, 'N' AS NEEDS_UPLOAD FROM DELTripSheetHead"
                                  " WHERE CO = ? AND Branch = ? AND Status <> '5' ORDER BY SheetNo", (co, branch)))
        elif at("GET", "TRIP/([^/]+)"):
            self.answer(self.rows("SELECT *, TranDate AS TRANSDATE, TranTime AS TRANSTIME, 'N' AS NEEDS_UPLOAD FROM DELTripSheetHead"
                                  " WHERE CO = ? AND Branch = ? AND SheetNo = ?", (co, branch, args[0])))
        elif at("GET", "TRIP/([^/]+)/LINES"):
            self.answer(self.rows("SELECT * FROM DELTripSheetDetl WHERE CO = ? AND Branch = ? AND SheetNo = ? ORDER BY Seqno, rowid", (co, branch, args[0])))
        elif at("GET", "TRIP/([^/]+)/LOGS"):
            self.answer(self.rows("SELECT * FROM DELTripSheetLog WHERE CO = ? AND Branch = ? AND SheetNo = ? ORDER BY rowid", (co, branch, args[0])))
        elif at("GET", "TRIP/([^/]+)/IMAGES"):
            self.answer(self.rows("SELECT %s FROM DELTripSheetImages WHERE CO = ? AND Branch = ? AND SheetNo = ? ORDER BY LineNo" % IMAGE_COLUMNS, (co, branch, args[0])))
        elif at("GET", "LOCAL-IMAGE/[^/]+/TRIP/([0-9]+)"):
            image = self.db.execute("SELECT Data FROM DELTripSheetImages WHERE CO = ? AND Branch = ? AND recID = ?", (co, branch, args[0])).fetchone()
            self.answer(image[0], kind="image/png") if image else self.answer({"Status": "E-0004", "Message": "No Such Image"}, 404)
        elif at("GET", "DOCUMENT/([^/]+)/([^/]+)/LINES"):
            self.answer(self.rows("SELECT * FROM DocDetails WHERE CO = ? AND TxTp = ? AND DocNo = ? ORDER BY rowid",
                                  [co] + args, int(q.get("page", 1))))
        elif at("GET", "DISPATCH/([^/]+)/LINES"):
            self.answer(self.rows("SELECT * FROM DispatchDetails WHERE CO = ? AND DispatchNo = ? AND TxTp = ? AND DocNo = ? ORDER BY rowid",
                                  [co] + args + [q.get("txtp", ""), q.get("docno", "")], int(q.get("page", 1))))
        elif at("POST", "TRIP-SAVE"):
            self.db.execute("BEGIN")
            try:
                run_batch(self.db, body["SQL"])
                save_files(self.db, body.get("FILES", []))
                self.db.execute("COMMIT")
            except Exception as e:
                self.db.execute("ROLLBACK")
                return self.answer({"Status": "E-0005", "Message": "Trip Not Saved: %s" % e})
            self.answer({"Status": "0", "Message": "Trip Saved"})
        elif at("POST", "TRIP-DISPATCH"):
            b = body
            line = (co, branch, b["SHEETNO"], b["DISPATCHNO"], b["TXTP"], b["DOCNO"])
            self.db.execute("INSERT INTO DELTripSheetDetl (CO, Branch, SheetNo, DispatchNo, TxTp, DocNo, Comment, Account, Name, Notes,"
                            " Address1, Address2, Address3, Address4, PostCode) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                            line + (b["COMMENT"], b["ACCOUNT"], b["NAME"], b["NOTES"], b["ADDRESS1"], b["ADDRESS2"], b["ADDRESS3"],
                                    b["ADDRESS4"], b["POSTCODE"]))
            self.db.execute("INSERT INTO DELTripSheetLog (CO, Branch, SheetNo, DispatchNo, TxTp, DocNo, LogDate, LogTime, LogUser, Action, Comment)"
                            " VALUES (?, ?, ?, ?, ?, ?, date('now'), time('now'), '', ?, ?)", line + (b["ACTION"], b["COMMENT"]))
            self.answer({"Status": "0", "Message": "Document Added To The Trip"})
        else:
            self.answer({"Status": "E-0003", "Message": "Not Found: " + self.path}, 404)

    def log_message(self, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=int(os.environ.get("GENESIS_STUB_PORT", 8765)))
    parser.add_argument("--db", default=os.path.join(HERE, "genesis.db"))
    args = parser.parse_args()
    with open(os.path.join(HERE, "seed.json")) as f:
        seed = json.load(f)
    Handler.db, Handler.client, Handler.logo = open_db(args.db), seed["client"], base64.b64decode(seed["logo"])
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("Genesis stand-in listening on http://127.0.0.1:%d/" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
