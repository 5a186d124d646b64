# Stand-in for the app's API server (/api/), the maker's update server (/updates/), the mail
# service (OTP codes go to stdout and the outbox file), the AI tutor (answers from the question
# bank) and the payment gateway (/pay/, never grants access). Standard library only.
#
#   python3 server.py [--port N] [--data DIR] [--outbox FILE] [--updates FILE]
import argparse
import base64
import hashlib
import io
import json
import os
import re
import secrets
import sqlite3
import struct
import sys
import tempfile
import threading
import time
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

APP_PACKAGE = "com.jallatec.smartaiedu"
LETTERS = ("a", "b", "c", "d")
LABELS = dict(zip(LETTERS, "কখগঘ"))
CODE_TTL = 10 * 60        # OTP codes, delete and signup tokens live ten minutes
LOCK = threading.Lock()   # one request at a time touches the database


class ApiError(Exception):
    def __init__(self, message, status=400, data=None):
        super().__init__(message)
        self.message, self.status, self.data = message, status, data


# ---------- seed content ----------

def load_seed(path):
    with open(path, encoding="utf-8") as f:
        seed = json.load(f)
    by_id = {k: {row["id"]: row for row in seed[k]}
             for k in ("levels", "subjects", "chapters", "contents", "questions", "exams", "sources")}
    by_id["notices"] = seed["notices"]
    return by_id


def make_pdf(pages):
    """A small real PDF: one Helvetica text page per seed page (ASCII text)."""
    def esc(s):
        return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
    n = len(pages)
    objs = ["<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [%s] /Count %d >>" % (" ".join("%d 0 R" % (4 + 2 * i) for i in range(n)), n),
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"]
    for i, text in enumerate(pages):
        lines = text.split("\n") + ["", "Page %d of %d" % (i + 1, n)]
        stream = "BT /F1 20 Tf 24 TL 60 790 Td " + " ".join("(%s) '" % esc(l) for l in lines) + " ET"
        objs.append("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] "
                    "/Resources << /Font << /F1 3 0 R >> >> /Contents %d 0 R >>" % (5 + 2 * i))
        objs.append("<< /Length %d >>\nstream\n%s\nendstream" % (len(stream), stream))
    out = bytearray(b"%PDF-1.4\n")
    offsets = []
    for num, body in enumerate(objs, 1):
        offsets.append(len(out))
        out += ("%d 0 obj\n%s\nendobj\n" % (num, body)).encode("latin-1")
    xref = len(out)
    out += ("xref\n0 %d\n0000000000 65535 f \n" % (len(objs) + 1)).encode()
    out += "".join("%010d 00000 n \n" % o for o in offsets).encode()
    out += ("trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objs) + 1, xref)).encode()
    return bytes(out)


def make_video(content):
    """A few bytes of MP4: an ftyp box plus a free box naming the content."""
    note = ("content %d: %s" % (content["id"], content["title"])).encode("utf-8")
    return (struct.pack(">I4s4sI4s4s", 24, b"ftyp", b"isom", 512, b"isom", b"mp41")
            + struct.pack(">I4s", 8 + len(note), b"free") + note)


def make_apk(package, version):
    """A small zip standing in for an APK of the given app and version."""
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w") as z:
        z.writestr("META-INF/stand-in.txt", "package=%s\nversion=%s\n" % (package, version))
    return buf.getvalue()


# ---------- database ----------

SCHEMA = """
CREATE TABLE IF NOT EXISTS users (id INTEGER PRIMARY KEY, name TEXT, email TEXT, phone TEXT,
  salt TEXT, pw_hash TEXT, level_id INTEGER, email_verified INTEGER DEFAULT 0,
  points INTEGER DEFAULT 0, photo_ver INTEGER DEFAULT 0);
CREATE TABLE IF NOT EXISTS tokens (token TEXT PRIMARY KEY, user_id INTEGER);
CREATE TABLE IF NOT EXISTS otps (user_id INTEGER, purpose TEXT, code TEXT, expires REAL,
  PRIMARY KEY (user_id, purpose));
CREATE TABLE IF NOT EXISTS delete_tokens (token TEXT PRIMARY KEY, user_id INTEGER, expires REAL);
CREATE TABLE IF NOT EXISTS signups (token TEXT PRIMARY KEY, provider TEXT, sub TEXT, name TEXT,
  email TEXT, expires REAL);
CREATE TABLE IF NOT EXISTS identities (provider TEXT, sub TEXT, user_id INTEGER,
  PRIMARY KEY (provider, sub));
CREATE TABLE IF NOT EXISTS bookmarks (user_id INTEGER, question_id INTEGER,
  PRIMARY KEY (user_id, question_id));
CREATE TABLE IF NOT EXISTS attempts (id INTEGER PRIMARY KEY, user_id INTEGER, exam_id INTEGER,
  score REAL, total INTEGER, correct INTEGER, wrong INTEGER, passed INTEGER, created_at TEXT);
CREATE TABLE IF NOT EXISTS payments (id TEXT PRIMARY KEY, user_id INTEGER, plan TEXT,
  amount REAL, created_at TEXT);
"""


def hash_password(password, salt):
    return hashlib.pbkdf2_hmac("sha256", password.encode("utf-8"), bytes.fromhex(salt), 100_000).hex()


def now_text():
    return time.strftime("%Y-%m-%d %H:%M:%S")


# ---------- helpers used by the handlers ----------

FIELD_NAMES = {"name": "নাম", "email": "ইমেইল", "phone": "ফোন নম্বর", "password": "পাসওয়ার্ড",
               "level_id": "শ্রেণি/লেভেল", "code": "কোড", "purpose": "উদ্দেশ্য", "token": "টোকেন",
               "provider": "প্রোভাইডার", "signup_token": "সাইনআপ টোকেন", "plan": "প্যাকেজ",
               "image": "ছবি", "delete_token": "ডিলিট টোকেন", "question_id": "প্রশ্ন",
               "exam_id": "পরীক্ষা", "id": "আইডি", "subject_id": "বিষয়", "chapter_id": "অধ্যায়"}


def text_field(src, name):
    value = src.get(name)
    if value is None or not str(value).strip():
        raise ApiError("%s দিন" % FIELD_NAMES.get(name, name))
    return str(value).strip()


def int_field(src, name):
    text_field(src, name)
    try:
        return int(str(src.get(name)).strip())
    except ValueError:
        raise ApiError("%s সঠিক নয়" % FIELD_NAMES.get(name, name))


def email_field(src):
    email = text_field(src, "email").lower()
    if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email):
        raise ApiError("সঠিক ইমেইল ঠিকানা লিখুন")
    return email


STOPWORDS = {"কোনটি", "কোন", "কত", "কী", "কি", "কেমন", "হলে", "হয়", "নিচের", "এর", "what", "is", "the"}


def words(text):
    return {w for w in re.split(r"[\s.,;:!?()\[\]{}\"'।॥=+\-—/×÷]+", (text or "").lower())
            if len(w) > 1 and w not in STOPWORDS}


def access_of(user):
    # The payment stand-in answers unpaid and the app has no trial rule, so nobody is premium.
    paid = trial = False
    return {"paid": paid, "trial": trial, "premium": paid or trial, "days_left": 0}


class Ctx:
    """One API request: query, body, signed-in user, and the server it runs on."""

    def __init__(self, srv, query, body, user, token):
        self.srv, self.db, self.seed = srv, srv.db, srv.seed
        self.q, self.body, self.user, self.token = query, body, user, token
        self.message = "সফল হয়েছে"

    def user_json(self, user=None):
        u = user or self.user
        level = self.seed["levels"].get(u["level_id"])
        photo = ""
        if u["photo_ver"]:
            photo = "%s/media/photo/%d.jpg?v=%d" % (self.srv.base, u["id"], u["photo_ver"])
        return {"name": u["name"], "phone": u["phone"], "email": u["email"],
                "email_verified": bool(u["email_verified"]), "level_id": u["level_id"],
                "level_name": level["name"] if level else "", "points": u["points"], "photo_url": photo}

    def reload(self, user_id):
        return self.db.execute("SELECT * FROM users WHERE id=?", (user_id,)).fetchone()

    def new_session(self, user_id):
        token = secrets.token_hex(24)
        self.db.execute("INSERT INTO tokens VALUES (?,?)", (token, user_id))
        return {"token": token, "user": self.user_json(self.reload(user_id))}

    def access(self):
        return access_of(self.user)

    def locked(self, item):
        return bool(item.get("premium")) and not self.access()["premium"]

    def level(self, level_id):
        level = self.seed["levels"].get(level_id)
        if not level:
            raise ApiError("শ্রেণি/লেভেল সঠিক নয়")
        return level

    def find(self, kind, key, what):
        item = self.seed[kind].get(int_field(self.q if key in self.q else self.body, key))
        if not item:
            raise ApiError("%s পাওয়া যায়নি" % what, 404)
        return item

    def send_code(self, user, purpose):
        code = "%06d" % secrets.randbelow(10 ** 6)
        self.db.execute("INSERT OR REPLACE INTO otps VALUES (?,?,?,?)",
                        (user["id"], purpose, code, time.time() + CODE_TTL))
        self.srv.mail(user["email"], purpose, code)
        return "%s ঠিকানায় কোড পাঠানো হয়েছে" % user["email"]


def question_json(q, with_answer=True):
    out = {"id": q["id"], "question": q["question"]}
    out.update({"option_" + x: q["option_" + x] for x in LETTERS})
    if with_answer:
        out["correct"], out["explanation"] = q["correct"], q["explanation"]
    return out


# ---------- API actions ----------

ROUTES = {}  # (method, action) -> (function, auth: None | "session" | "verified")


def route(method, action, auth="verified"):
    def register(fn):
        ROUTES[(method, action)] = (fn, auth)
        return fn
    return register


@route("GET", "levels.php", auth=None)
def levels(ctx):
    return [{"id": l["id"], "name": l["name"]} for l in ctx.seed["levels"].values()]


@route("POST", "login.php", auth=None)
def login(ctx):
    email, password = email_field(ctx.body), ctx.body.get("password") or ""
    if not isinstance(password, str) or not password:
        raise ApiError("পাসওয়ার্ড দিন")
    user = ctx.db.execute("SELECT * FROM users WHERE email=?", (email,)).fetchone()
    if not user or not user["pw_hash"] or hash_password(password, user["salt"]) != user["pw_hash"]:
        raise ApiError("ইমেইল বা পাসওয়ার্ড সঠিক নয়")
    ctx.message = "লগইন সফল হয়েছে"
    return ctx.new_session(user["id"])


@route("POST", "logout.php", auth="session")
def logout(ctx):
    ctx.db.execute("DELETE FROM tokens WHERE token=?", (ctx.token,))
    ctx.message = "লগআউট হয়েছে"


@route("POST", "register.php", auth=None)
def register(ctx):
    name, phone = text_field(ctx.body, "name"), text_field(ctx.body, "phone")
    email, password = email_field(ctx.body), ctx.body.get("password") or ""
    if not isinstance(password, str) or len(password) < 6:
        raise ApiError("পাসওয়ার্ড কমপক্ষে ৬ অক্ষরের হতে হবে")
    level_id = int_field(ctx.body, "level_id")
    ctx.level(level_id)
    if ctx.db.execute("SELECT 1 FROM users WHERE email=?", (email,)).fetchone():
        raise ApiError("এই ইমেইলে আগেই একটি অ্যাকাউন্ট আছে")
    salt = secrets.token_hex(16)
    cur = ctx.db.execute("INSERT INTO users (name, email, phone, salt, pw_hash, level_id) VALUES (?,?,?,?,?,?)",
                         (name, email, phone, salt, hash_password(password, salt), level_id))
    ctx.message = "নিবন্ধন সম্পন্ন। " + ctx.send_code(ctx.reload(cur.lastrowid), "verify")
    return ctx.new_session(cur.lastrowid)


@route("POST", "email_set.php", auth="session")
def email_set(ctx):
    email = email_field(ctx.body)
    if ctx.db.execute("SELECT 1 FROM users WHERE email=? AND id<>?", (email, ctx.user["id"])).fetchone():
        raise ApiError("এই ইমেইলে আগেই একটি অ্যাকাউন্ট আছে")
    ctx.db.execute("UPDATE users SET email=?, email_verified=0 WHERE id=?", (email, ctx.user["id"]))
    user = ctx.reload(ctx.user["id"])
    ctx.message = ctx.send_code(user, "verify")
    return {"user": ctx.user_json(user)}


def purpose_field(ctx):
    purpose = text_field(ctx.body, "purpose")
    if purpose not in ("verify", "delete"):
        raise ApiError("উদ্দেশ্য সঠিক নয়")
    return purpose


@route("POST", "otp_send.php", auth="session")
def otp_send(ctx):
    purpose = purpose_field(ctx)
    if not ctx.user["email"]:
        raise ApiError("আগে একটি ইমেইল ঠিকানা দিন")
    ctx.message = ctx.send_code(ctx.user, purpose)


@route("POST", "otp_verify.php", auth="session")
def otp_verify(ctx):
    purpose, code, uid = purpose_field(ctx), text_field(ctx.body, "code"), ctx.user["id"]
    row = ctx.db.execute("SELECT * FROM otps WHERE user_id=? AND purpose=?", (uid, purpose)).fetchone()
    if not row or row["code"] != code or row["expires"] < time.time():
        raise ApiError("কোডটি ভুল অথবা মেয়াদ শেষ হয়ে গেছে")
    ctx.db.execute("DELETE FROM otps WHERE user_id=? AND purpose=?", (uid, purpose))
    if purpose == "delete":
        token = secrets.token_hex(24)
        ctx.db.execute("INSERT INTO delete_tokens VALUES (?,?,?)", (token, uid, time.time() + CODE_TTL))
        ctx.message = "কোড সঠিক। অ্যাকাউন্ট ডিলিট নিশ্চিত করুন"
        return {"delete_token": token}
    ctx.db.execute("UPDATE users SET email_verified=1 WHERE id=?", (uid,))
    ctx.message = "ইমেইল যাচাই সম্পন্ন হয়েছে"
    return {"user": ctx.user_json(ctx.reload(uid))}


@route("POST", "account_delete.php", auth="session")
def account_delete(ctx):
    token, uid = text_field(ctx.body, "delete_token"), ctx.user["id"]
    row = ctx.db.execute("SELECT * FROM delete_tokens WHERE token=? AND user_id=?", (token, uid)).fetchone()
    if not row or row["expires"] < time.time():
        raise ApiError("ডিলিট অনুরোধের মেয়াদ শেষ, আবার কোড নিয়ে চেষ্টা করুন")
    for table in ("tokens", "otps", "delete_tokens", "identities", "bookmarks", "attempts", "payments"):
        ctx.db.execute("DELETE FROM %s WHERE user_id=?" % table, (uid,))
    ctx.db.execute("DELETE FROM users WHERE id=?", (uid,))
    photo = ctx.srv.photo_path(uid)
    if os.path.exists(photo):
        os.remove(photo)
    ctx.message = "আপনার অ্যাকাউন্ট স্থায়ীভাবে মুছে ফেলা হয়েছে"


@route("GET", "social_config.php", auth=None)
def social_config(ctx):
    return {"google_client_id": "100000000001-standin.apps.googleusercontent.com", "facebook": True}


def social_identity(token):
    """Reads {sub, name, email} from the payload part of a header.payload.signature token."""
    parts = token.split(".")
    try:
        if len(parts) != 3 or not all(parts):
            raise ValueError
        payload = json.loads(base64.urlsafe_b64decode(parts[1] + "=" * (-len(parts[1]) % 4)))
        sub = str(payload["sub"]).strip()
        if not sub:
            raise ValueError
        return sub, str(payload.get("name") or "").strip(), str(payload.get("email") or "").strip().lower()
    except (ValueError, KeyError, TypeError, AttributeError):
        raise ApiError("সোশ্যাল লগইনের টোকেন সঠিক নয়")


@route("POST", "social_login.php", auth=None)
def social_login(ctx):
    provider = text_field(ctx.body, "provider")
    if provider not in ("google", "facebook"):
        raise ApiError("এই প্রোভাইডার সমর্থিত নয়")
    sub, name, email = social_identity(text_field(ctx.body, "token"))
    linked = ctx.db.execute("SELECT user_id FROM identities WHERE provider=? AND sub=?", (provider, sub)).fetchone()
    user = ctx.reload(linked["user_id"]) if linked else None
    if not user and email:
        user = ctx.db.execute("SELECT * FROM users WHERE email=?", (email,)).fetchone()
        if user:
            ctx.db.execute("INSERT OR REPLACE INTO identities VALUES (?,?,?)", (provider, sub, user["id"]))
            ctx.db.execute("UPDATE users SET email_verified=1 WHERE id=?", (user["id"],))
    if user:
        ctx.message = "লগইন সফল হয়েছে"
        return ctx.new_session(user["id"])
    token = secrets.token_hex(24)
    ctx.db.execute("INSERT INTO signups VALUES (?,?,?,?,?,?)",
                   (token, provider, sub, name, email, time.time() + CODE_TTL))
    ctx.message = "প্রোফাইল সম্পূর্ণ করুন"
    return {"needs_profile": True, "signup_token": token, "name": name, "email": email}


@route("POST", "social_register.php", auth=None)
def social_register(ctx):
    token = text_field(ctx.body, "signup_token")
    row = ctx.db.execute("SELECT * FROM signups WHERE token=?", (token,)).fetchone()
    if not row or row["expires"] < time.time():
        raise ApiError("সাইনআপের মেয়াদ শেষ, আবার সোশ্যাল লগইন করুন")
    phone, level_id = text_field(ctx.body, "phone"), int_field(ctx.body, "level_id")
    ctx.level(level_id)
    if row["email"] and ctx.db.execute("SELECT 1 FROM users WHERE email=?", (row["email"],)).fetchone():
        raise ApiError("এই ইমেইলে আগেই একটি অ্যাকাউন্ট আছে")
    cur = ctx.db.execute("INSERT INTO users (name, email, phone, level_id, email_verified) VALUES (?,?,?,?,?)",
                         (row["name"] or row["email"] or "শিক্ষার্থী", row["email"], phone, level_id,
                          1 if row["email"] else 0))
    ctx.db.execute("INSERT OR REPLACE INTO identities VALUES (?,?,?)", (row["provider"], row["sub"], cur.lastrowid))
    ctx.db.execute("DELETE FROM signups WHERE token=?", (token,))
    ctx.message = "অ্যাকাউন্ট তৈরি হয়েছে"
    return ctx.new_session(cur.lastrowid)


@route("GET", "home.php")
def home(ctx):
    lid, seed = ctx.user["level_id"], ctx.seed
    subjects = [{"id": s["id"], "name": s["name"],
                 "chapter_count": sum(c["subject_id"] == s["id"] for c in seed["chapters"].values())}
                for s in seed["subjects"].values() if s["level_id"] == lid]
    notices = [{"title": n["title"], "body": n["body"]} for n in seed["notices"] if n["level_id"] in (None, lid)]
    level = seed["levels"].get(lid)
    return {"user": ctx.user_json(), "access": ctx.access(), "notices": notices, "subjects": subjects,
            "level_description": level["description"] if level else ""}


@route("GET", "chapters.php")
def chapters(ctx):
    subject = ctx.find("subjects", "subject_id", "বিষয়")
    seed = ctx.seed
    return [{"id": c["id"], "name": c["name"],
             "content_count": sum(x["chapter_id"] == c["id"] for x in seed["contents"].values()),
             "question_count": sum(q["chapter_id"] == c["id"] for q in seed["questions"].values())}
            for c in seed["chapters"].values() if c["subject_id"] == subject["id"]]


@route("GET", "contents.php")
def contents(ctx):
    chapter = ctx.find("chapters", "chapter_id", "অধ্যায়")
    return [{"id": c["id"], "title": c["title"], "type": c["type"], "locked": ctx.locked(c),
             "youtube_id": c.get("youtube_id")}
            for c in ctx.seed["contents"].values() if c["chapter_id"] == chapter["id"]]


@route("GET", "content.php")
def content(ctx):
    item = ctx.find("contents", "id", "কনটেন্ট")
    if ctx.locked(item):
        raise ApiError("এটি প্রিমিয়াম কনটেন্ট। দেখতে প্রিমিয়াম নিন", 403)
    if item["type"] != "lesson":
        raise ApiError("এটি লেখা লেসন নয়")
    return {"body": item["body"]}


@route("GET", "practice.php")
def practice(ctx):
    seed, uid = ctx.seed, ctx.user["id"]
    marked = {r["question_id"] for r in ctx.db.execute("SELECT question_id FROM bookmarks WHERE user_id=?", (uid,))}
    if "chapter_id" in ctx.q:
        chapter = ctx.find("chapters", "chapter_id", "অধ্যায়")
        items = [q for q in seed["questions"].values() if q["chapter_id"] == chapter["id"]]
    elif "source_id" in ctx.q:
        source = ctx.find("sources", "source_id", "প্রশ্নপত্র")
        if ctx.locked(source):
            raise ApiError("এই প্রশ্নপত্রটি প্রিমিয়াম। দেখতে প্রিমিয়াম নিন", 403)
        items = [seed["questions"][i] for i in source["question_ids"]]
    elif ctx.q.get("bookmarks") == "1":
        items = [q for q in seed["questions"].values() if q["id"] in marked]
    else:
        raise ApiError("অধ্যায়, প্রশ্নপত্র বা বুকমার্ক বাছাই করুন")
    return [dict(question_json(q), bookmarked=int(q["id"] in marked)) for q in items]


@route("POST", "bookmark_toggle.php")
def bookmark_toggle(ctx):
    q, uid = ctx.find("questions", "question_id", "প্রশ্ন"), ctx.user["id"]
    args = (uid, q["id"])
    if ctx.db.execute("SELECT 1 FROM bookmarks WHERE user_id=? AND question_id=?", args).fetchone():
        ctx.db.execute("DELETE FROM bookmarks WHERE user_id=? AND question_id=?", args)
        ctx.message = "বুকমার্ক সরানো হয়েছে"
        return {"bookmarked": False}
    ctx.db.execute("INSERT INTO bookmarks VALUES (?,?)", args)
    ctx.message = "বুকমার্ক করা হয়েছে"
    return {"bookmarked": True}


def option_text(q, letter):
    return "(%s) %s" % (LABELS[letter], q["option_" + letter])


@route("POST", "ai_explain.php")
def ai_explain(ctx):
    q = ctx.find("questions", "question_id", "প্রশ্ন")
    given, right = str(ctx.body.get("given") or "").strip().lower(), q["correct"]
    if given not in LETTERS:
        verdict = "আপনি এই প্রশ্নের উত্তর দেননি। সঠিক উত্তর %s।" % option_text(q, right)
    elif given == right:
        verdict = "আপনার উত্তর %s সঠিক হয়েছে!" % option_text(q, given)
    else:
        verdict = "আপনার উত্তর %s সঠিক নয়। সঠিক উত্তর %s।" % (option_text(q, given), option_text(q, right))
    return {"answer": "%s\n\nব্যাখ্যা: %s" % (verdict, q["explanation"])}


def exam_json(ctx, exam):
    best = ctx.db.execute("SELECT MAX(score) AS s FROM attempts WHERE user_id=? AND exam_id=?",
                          (ctx.user["id"], exam["id"])).fetchone()["s"]
    return {"id": exam["id"], "title": exam["title"], "question_count": len(exam["question_ids"]),
            "duration_minutes": exam["duration_minutes"], "negative_mark": exam["negative_mark"],
            "best_score": best, "locked": ctx.locked(exam)}


@route("GET", "exams.php")
def exams(ctx):
    return [exam_json(ctx, e) for e in ctx.seed["exams"].values() if e["level_id"] == ctx.user["level_id"]]


@route("GET", "sources.php")
def sources(ctx):
    return [{"id": s["id"], "name": s["name"], "year": s["year"], "question_count": len(s["question_ids"]),
             "locked": ctx.locked(s)}
            for s in ctx.seed["sources"].values() if s["level_id"] == ctx.user["level_id"]]


def open_exam(ctx, key):
    exam = ctx.find("exams", key, "পরীক্ষা")
    if ctx.locked(exam):
        raise ApiError("এই মডেল টেস্টটি প্রিমিয়াম। অংশ নিতে প্রিমিয়াম নিন", 403)
    return exam, [ctx.seed["questions"][i] for i in exam["question_ids"]]


@route("GET", "exam.php")
def exam(ctx):
    exam, questions = open_exam(ctx, "id")
    return {"title": exam["title"], "duration_minutes": exam["duration_minutes"],
            "questions": [question_json(q, with_answer=False) for q in questions]}


@route("POST", "exam_submit.php")
def exam_submit(ctx):
    exam, questions = open_exam(ctx, "exam_id")
    answers = ctx.body.get("answers") or {}
    if not isinstance(answers, dict):
        raise ApiError("উত্তরগুলো সঠিকভাবে পাঠানো হয়নি")
    correct = wrong = 0
    review = []
    for q in questions:
        given = str(answers.get(str(q["id"])) or "").strip().lower()
        if given and given not in LETTERS:
            raise ApiError("উত্তর ক থেকে ঘ-এর মধ্যে হতে হবে")
        correct += given == q["correct"]
        wrong += bool(given) and given != q["correct"]
        review.append(dict(question_json(q), given=given))
    # Negative marking as printed on the exam; the score may go below zero.
    score = round(correct - exam["negative_mark"] * wrong, 2)
    passed = score >= exam["pass_mark"]
    points = correct * 10
    uid = ctx.user["id"]
    ctx.db.execute("INSERT INTO attempts (user_id, exam_id, score, total, correct, wrong, passed, created_at) "
                   "VALUES (?,?,?,?,?,?,?,?)", (uid, exam["id"], score, len(questions), correct, wrong,
                                                int(passed), now_text()))
    ctx.db.execute("UPDATE users SET points=points+? WHERE id=?", (points, uid))
    ctx.message = "পরীক্ষা জমা হয়েছে"
    return {"title": exam["title"], "score": score, "total": len(questions), "passed": passed,
            "correct": correct, "wrong": wrong, "skipped": len(questions) - correct - wrong,
            "points_earned": points, "review": review}


@route("GET", "results.php")
def results(ctx):
    rows = ctx.db.execute("SELECT * FROM attempts WHERE user_id=? ORDER BY id DESC", (ctx.user["id"],))
    return [{"id": r["id"], "title": ctx.seed["exams"].get(r["exam_id"], {}).get("title", ""), "score": r["score"],
             "total": r["total"], "correct": r["correct"], "wrong": r["wrong"], "passed": r["passed"],
             "created_at": r["created_at"]} for r in rows]


@route("GET", "leaderboard.php")
def leaderboard(ctx):
    rows = ctx.db.execute("SELECT id, name, points FROM users ORDER BY points DESC, id LIMIT 50")
    return [{"id": r["id"], "name": r["name"], "points": r["points"], "is_me": r["id"] == ctx.user["id"]}
            for r in rows]


@route("GET", "subscription.php")
def subscription(ctx):
    level = ctx.level(ctx.user["level_id"])
    return {"level_name": level["name"], "access": ctx.access(), "payment_ready": True,
            "price_monthly": level["price_monthly"], "price_yearly": level["price_yearly"]}


@route("POST", "pay_start.php")
def pay_start(ctx):
    plan = text_field(ctx.body, "plan")
    if plan not in ("monthly", "yearly"):
        raise ApiError("প্যাকেজ সঠিক নয়")
    amount = ctx.level(ctx.user["level_id"])["price_" + plan]
    pay_id = secrets.token_hex(8)
    ctx.db.execute("INSERT INTO payments VALUES (?,?,?,?,?)", (pay_id, ctx.user["id"], plan, amount, now_text()))
    ctx.message = "পেমেন্ট পাতা খোলা হচ্ছে"
    return {"url": "%s/pay/%s" % (ctx.srv.base, pay_id), "done_url": ctx.srv.base + "/pay/done"}


@route("GET", "profile.php", auth="session")
def profile_get(ctx):
    return {"user": ctx.user_json()}


@route("POST", "profile.php")
def profile_post(ctx):
    name, level_id = text_field(ctx.body, "name"), int_field(ctx.body, "level_id")
    ctx.level(level_id)
    ctx.db.execute("UPDATE users SET name=?, level_id=? WHERE id=?", (name, level_id, ctx.user["id"]))
    ctx.message = "প্রোফাইল হালনাগাদ হয়েছে"
    return {"user": ctx.user_json(ctx.reload(ctx.user["id"]))}


def decode_image(value):
    try:
        data = base64.b64decode(value, validate=True)
    except ValueError:
        raise ApiError("ছবিটি পড়া যায়নি")
    if not data:
        raise ApiError("ছবিটি খালি")
    return data


@route("POST", "profile_photo.php")
def profile_photo(ctx):
    data, uid = decode_image(text_field(ctx.body, "image")), ctx.user["id"]
    if len(data) > 5 * 1024 * 1024:
        raise ApiError("ছবিটি অনেক বড় (সর্বোচ্চ ৫ MB)")
    with open(ctx.srv.photo_path(uid), "wb") as f:
        f.write(data)
    ctx.db.execute("UPDATE users SET photo_ver=photo_ver+1 WHERE id=?", (uid,))
    ctx.message = "প্রোফাইল ছবি আপডেট হয়েছে"
    return {"user": ctx.user_json(ctx.reload(uid))}


@route("POST", "ai_ask.php")
def ai_ask(ctx):
    question = str(ctx.body.get("question") or "").strip()
    history = ctx.body.get("history")
    history = history if isinstance(history, list) else []
    image = decode_image(ctx.body["image"]) if ctx.body.get("image") else None
    if not question and image is None:
        raise ApiError("প্রশ্ন লিখুন অথবা একটি ছবি দিন")
    asked = words(question)
    best, best_hits = None, set()
    for q in ctx.seed["questions"].values():
        hits = asked & words(" ".join([q["question"]] + [q["option_" + x] for x in LETTERS]))
        if len(hits) > len(best_hits):
            best, best_hits = q, hits
    parts = []
    if image is not None:
        parts.append("আপনার পাঠানো ছবিটি পেয়েছি (%.1f KB)।" % (len(image) / 1024))
    if history:
        parts.append("আগের কথোপকথনে %d টি বার্তা ছিল।" % len(history))
    if best:
        parts.append("প্রশ্নব্যাংকের সবচেয়ে কাছের প্রশ্ন: %s\nসঠিক উত্তর: %s\nব্যাখ্যা: %s\n(মিলে যাওয়া শব্দ: %s)"
                     % (best["question"], option_text(best, best["correct"]), best["explanation"],
                        ", ".join(sorted(best_hits))))
    elif asked:
        parts.append("দুঃখিত, প্রশ্নব্যাংকে এর সাথে মেলে এমন কিছু পাইনি (আপনার শব্দ: %s)। প্রশ্নটি আরও বিস্তারিত লিখুন।"
                     % ", ".join(sorted(asked)))
    else:
        parts.append("ছবির সাথে প্রশ্নটি লিখে দিলে প্রশ্নব্যাংক থেকে উত্তর খুঁজে দিতে পারব।")
    return {"answer": "\n\n".join(parts)}


# ---------- HTTP ----------

class Server(ThreadingHTTPServer):
    daemon_threads = True

    def __init__(self, args):
        super().__init__(("127.0.0.1", args.port), Handler)
        self.base = "http://127.0.0.1:%d" % self.server_address[1]
        self.data_dir = args.data or tempfile.mkdtemp(prefix="eduserver-")
        os.makedirs(os.path.join(self.data_dir, "photos"), exist_ok=True)
        self.db = sqlite3.connect(os.path.join(self.data_dir, "server.db"), check_same_thread=False,
                                  isolation_level=None)
        self.db.row_factory = sqlite3.Row
        self.db.executescript(SCHEMA)
        self.seed = load_seed(os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json"))
        self.files = {}  # content id -> (content type, bytes) for file.php
        for c in self.seed["contents"].values():
            if c["type"] == "pdf":
                self.files[c["id"]] = ("application/pdf", make_pdf(c["pages"]))
            elif c.get("upload"):
                self.files[c["id"]] = ("video/mp4", make_video(c))
        self.outbox = args.outbox
        self.updates = args.updates
        self.apks = {}

    def update_settings(self):
        """The policy and the app list, from the --updates file as it is now (a test may rewrite it)."""
        settings = {}
        if self.updates and os.path.exists(self.updates):
            with open(self.updates, encoding="utf-8") as f:
                settings = json.load(f)
        force_min = settings.get("force_min", "")
        policy = {"force": bool(force_min), "min_version": force_min,
                  "message": "অ্যাপটি ব্যবহার করতে নতুন সংস্করণে আপডেট করুন।" if force_min else ""}
        apps = []
        for package, name, version in [(APP_PACKAGE, "স্টাডি অ্যাপ", settings.get("latest", "1.0")),
                                       ("com.jallatec.mathpractice", "গণিত অনুশীলন", "2.1"),
                                       ("com.jallatec.wordbook", "ইংরেজি শব্দভান্ডার", "1.4")]:
            file = "%s-%s.apk" % (package, version)
            if file not in self.apks:
                self.apks[file] = make_apk(package, version)
            apps.append({"package": package, "name": name, "version": version,
                         "apk_url": "%s/updates/apk/%s" % (self.base, file),
                         "size_bytes": len(self.apks[file])})
        return policy, apps

    def photo_path(self, user_id):
        return os.path.join(self.data_dir, "photos", "%d.jpg" % user_id)

    def mail(self, to, purpose, code):
        line = json.dumps({"to": to, "purpose": purpose, "code": code}, ensure_ascii=False)
        if self.outbox:
            with open(self.outbox, "a", encoding="utf-8") as f:
                f.write(line + "\n")
        print(line, flush=True)


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass  # keep stdout/stderr for READY and mail lines only

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def send(self, status, body, ctype):
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, status, obj):
        self.send(status, json.dumps(obj, ensure_ascii=False), "application/json; charset=utf-8")

    def dispatch(self, method):
        url = urlsplit(self.path)
        path, query = url.path, {k: v[0] for k, v in parse_qs(url.query).items()}
        srv = self.server
        if path.startswith("/api/"):
            return self.api(method, path[5:], query)
        if method == "GET" and path == "/updates/app-policy.php":
            pkg = query.get("package", "")
            return self.send_json(200, srv.update_settings()[0] if pkg == APP_PACKAGE else
                                  {"force": False, "min_version": "", "message": ""})
        if method == "GET" and path.startswith("/updates/") and path.endswith("/our-apps.php"):
            return self.send_json(200, {"data": srv.update_settings()[1]})
        if method == "GET" and path.startswith("/updates/apk/") and path[13:] in srv.apks:
            return self.send(200, srv.apks[path[13:]], "application/vnd.android.package-archive")
        m = re.fullmatch(r"/media/photo/(\d+)\.jpg", path)
        if method == "GET" and m and os.path.exists(srv.photo_path(int(m.group(1)))):
            with open(srv.photo_path(int(m.group(1))), "rb") as f:
                return self.send(200, f.read(), "image/jpeg")
        if method == "GET" and path == "/pay/done":
            return self.send(200, page("পেমেন্ট পাতা বন্ধ হচ্ছে", "<p>অ্যাপে ফিরে যান।</p>"), "text/html; charset=utf-8")
        if method == "GET" and path.startswith("/pay/"):
            with LOCK:
                row = srv.db.execute("SELECT * FROM payments WHERE id=?", (path[5:],)).fetchone()
            if row:
                return self.send(200, pay_page(srv, row), "text/html; charset=utf-8")
        self.send(404, "not found", "text/plain; charset=utf-8")

    def api(self, method, action, query):
        srv = self.server
        token = self.headers.get("X-Auth-Token", "").strip()
        if action == "file.php" and method == "GET":
            return self.file(token, query)
        if (method, action) not in ROUTES:
            known = any(a == action for _, a in ROUTES)
            return self.send_json(405 if known else 404, {"success": False, "message": "অজানা অনুরোধ", "data": None})
        fn, auth = ROUTES[(method, action)]
        body = {}
        if method == "POST":
            raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            try:
                body = json.loads(raw or b"{}")
                if not isinstance(body, dict):
                    raise ValueError
            except ValueError:
                return self.send_json(400, {"success": False, "message": "অনুরোধটি সঠিক JSON নয়", "data": None})
        with LOCK:
            try:
                user = srv.db.execute("SELECT u.* FROM tokens t JOIN users u ON u.id=t.user_id WHERE t.token=?",
                                      (token,)).fetchone() if token else None
                if auth and not user:
                    raise ApiError("সেশন শেষ হয়ে গেছে, আবার লগইন করুন", 401)
                if auth == "verified" and not user["email_verified"]:
                    raise ApiError("আগে আপনার ইমেইল যাচাই করুন", 403, {"email_verification_required": True})
                ctx = Ctx(srv, query, body, user, token)
                data = fn(ctx)
                status, reply = 200, {"success": True, "message": ctx.message, "data": data}
            except ApiError as e:
                status, reply = e.status, {"success": False, "message": e.message, "data": e.data}
            except Exception as e:  # a server bug still answers in the envelope
                print("error in %s: %r" % (action, e), file=sys.stderr, flush=True)
                status, reply = 500, {"success": False, "message": "সার্ভারে সমস্যা হয়েছে", "data": None}
        self.send_json(status, reply)

    def file(self, token, query):
        srv = self.server
        with LOCK:
            user = srv.db.execute("SELECT u.* FROM tokens t JOIN users u ON u.id=t.user_id WHERE t.token=?",
                                  (token,)).fetchone() if token else None
        if not user:
            return self.send(401, "unauthorized", "text/plain")
        try:
            item = srv.seed["contents"].get(int(query.get("id", "")))
        except ValueError:
            item = None
        if not item or item["id"] not in srv.files:
            return self.send(404, "not found", "text/plain")
        if not user["email_verified"] or (item.get("premium") and not access_of(user)["premium"]):
            return self.send(403, "forbidden", "text/plain")
        ctype, data = srv.files[item["id"]]
        self.send(200, data, ctype)


def page(title, body):
    return ("<!doctype html><html lang='bn'><head><meta charset='utf-8'><meta name='viewport' "
            "content='width=device-width, initial-scale=1'><title>%s</title></head><body "
            "style='font-family:sans-serif;padding:24px'><h2>%s</h2>%s</body></html>" % (title, title, body))


def pay_page(srv, row):
    plan = "মাসিক" if row["plan"] == "monthly" else "বার্ষিক"
    return page("পেমেন্ট (স্ট্যান্ড-ইন)",
                "<p>এটি পরীক্ষার জন্য পেমেন্টের স্ট্যান্ড-ইন পাতা। কোনো টাকা কাটা হবে না এবং প্রিমিয়াম চালু হবে না।</p>"
                "<p>প্যাকেজ: %s — ৳%s</p><p><a id='done' href='%s/pay/done?payment=%s'>"
                "<button>ফিরে যান</button></a></p>" % (plan, ("%g" % row["amount"]), srv.base, row["id"]))


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the app's API and update servers")
    parser.add_argument("--port", type=int, default=0, help="port on 127.0.0.1 (0 picks a free one)")
    parser.add_argument("--data", help="directory for the SQLite DB and photos (default: a fresh temp dir)")
    parser.add_argument("--outbox", help="file that receives one JSON line per mail sent")
    parser.add_argument("--updates", help="JSON file read on each update request: {latest, force_min} "
                        "(the version listed for the app itself, default 1.0; a forced policy's min_version)")
    args = parser.parse_args()
    server = Server(args)
    print("READY %s/" % server.base, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
