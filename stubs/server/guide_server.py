#!/usr/bin/env python3
"""Stand-in for the guide's HTTP server (stubs/server), for running the app on this machine.

It answers the app's GET queries, ?lang=..&json[device]=..&json[f]=FUNCTION&json[municipio]=..
(&json[categoria]=.. for m_get_directorio), for m_get_languages, m_get_checksum,
m_get_agenda_categories, m_get_agenda, m_get_directorio_categories, m_get_directorio and
send_mail, in the JSON shapes the app's parsers read, and serves the images under /thumbs/.

Every answer is built on each request from the JSON files in the data folder (texts are either
one string or {"pt": .., "en": ..}). Every checksum is the md5 of the content it covers, so
editing a data file is how an update appears. send_mail appends accepted messages to a log.

Start (from the repository root):
	python3 stubs/server/guide_server.py --port 8765 --data stubs/server/data
It prints "listening on http://127.0.0.1:PORT/" and serves until killed.
"""
import argparse
import calendar
import hashlib
import json
import os
import re
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
MAIL = re.compile(r"^[^@\s]+@[^@\s]+\.[^@\s]+$")
mail_lock = threading.Lock()


def load(data, name):
	with open(os.path.join(data, name), encoding="utf-8") as f:
		return json.load(f)


def text(value, lang):
	"""A text is one string for every language or a {lang: string} map ("pt" when lang is missing)."""
	if isinstance(value, dict):
		return value.get(lang, value.get("pt", ""))
	return value


def md5(obj):
	return hashlib.md5(json.dumps(obj, sort_keys=True, ensure_ascii=True).encode("ascii")).hexdigest()


def seconds(utc):
	return calendar.timegm(time.strptime(utc, "%Y-%m-%d %H:%M"))


def with_row_checksum(post):
	post["row_checksum"] = md5(post)
	return post


# Each builder returns the posts of one answer, with thumbs still relative to the server root.

def agenda_categories(data, lang):
	return [{"id": str(c["id"]), "name": text(c["name"], lang), "slug": c["slug"]}
			for c in load(data, "agenda_categorias.json")]


def agenda(data, lang):
	ids = {c["slug"]: c["id"] for c in load(data, "agenda_categorias.json")}
	return [with_row_checksum({
		"id": e["id"], "title": text(e["title"], lang), "content": text(e["content"], lang),
		"postStartDate": seconds(e["start"]), "postEndDate": seconds(e["end"]),
		"lat": e["lat"], "lon": e["lon"], "mapa_local": text(e["place"], lang), "thumb": e["thumb"],
		"categories": [{"id": str(ids[slug])} for slug in e["categories"]]})
		for e in load(data, "agenda.json")]


def directorio_categories(data, lang):
	def one(c):
		return {"id": str(c["id"]), "name": text(c["name"], lang), "slug": c["slug"]}
	return [dict(one(s), childs=[one(c) for c in s["childs"]]) for s in load(data, "directorio_categorias.json")]


def directorio(data, lang, section):
	"""The places of one section: those with a child category of that section. None for an unknown section."""
	sections = {s["slug"]: s for s in load(data, "directorio_categorias.json")}
	if section not in sections:
		return None
	parent = sections[section]
	childs = {c["slug"]: c for c in parent["childs"]}
	posts = []
	for p in load(data, "directorio.json"):
		mine = [childs[slug] for slug in p["categories"] if slug in childs]
		if not mine:
			continue
		post = {"id": p["id"], "parent_category_id": str(parent["id"]),
				"categories": [{"id": str(c["id"]), "slug": c["slug"]} for c in [parent] + mine]}
		for key in ("title", "content", "lat", "lon", "morada", "telefone", "email", "website", "thumb"):
			post[key] = text(p[key], lang)
		posts.append(with_row_checksum(post))
	return posts


def absolute(posts, root):
	for post in posts:
		if post.get("thumb"):
			post["thumb"] = root + post["thumb"]
	return posts


def posts_answer(posts, root):
	return {"checksum": md5(posts), "posts": absolute(posts, root)}


def checksums(data, lang, root):
	mun = load(data, "municipio.json")
	return {
		"agenda_categorias_chksum": md5(agenda_categories(data, lang)),
		"agenda_chksum": md5(agenda(data, lang)),
		"directorio_categorias_chksum": md5(directorio_categories(data, lang)),
		"directorio_chksum": [{"id": str(s["id"]), "slug": s["slug"], "chksum": md5(directorio(data, lang, s["slug"]))}
				for s in load(data, "directorio_categorias.json")],
		"no_img": root + "thumbs/no-image.png",
		"municipio": [{"slug": mun["slug"], "name": text(mun["name"], lang), "lat": mun["lat"], "lon": mun["lon"]}]}


def send_mail(data, lang, q, mail_log):
	"""Accepts a message about a known agenda or directorio id between two plausible addresses."""
	ids = {str(e["id"]) for e in load(data, "agenda.json")} | {str(p["id"]) for p in load(data, "directorio.json")}
	record = {"time": time.strftime("%Y-%m-%d %H:%M:%S"), "lang": lang, "id": q.get("json[id]", ""),
			"mail_to": q.get("json[mail_to]", ""), "mail_from": q.get("json[mail_from]", ""),
			"mail_from_name": q.get("json[mail_from_name]", ""), "mail_msg": q.get("json[mail_msg]", "")}
	if record["id"] not in ids or not MAIL.match(record["mail_to"]) or not MAIL.match(record["mail_from"]):
		return {"status": 0}
	with mail_lock, open(mail_log, "a", encoding="utf-8") as f:
		f.write(json.dumps(record, ensure_ascii=False) + "\n")
	return {"status": 1}


def answer(server, q, root):
	"""Returns (status code, JSON object) for one query."""
	data, f = server.data, q.get("json[f]", "")
	langs = [l["id"] for l in load(data, "languages.json")]
	lang = q.get("lang") if q.get("lang") in langs else langs[0]
	if f == "m_get_languages":
		rows = load(data, "languages.json")
		return 200, {"posts": [l["id"] for l in rows], "description": [text(l["description"], lang) for l in rows]}
	if f == "m_get_checksum":
		return 200, checksums(data, lang, root)
	if f == "m_get_agenda_categories":
		return 200, posts_answer(agenda_categories(data, lang), root)
	if f == "m_get_agenda":
		return 200, posts_answer(agenda(data, lang), root)
	if f == "m_get_directorio_categories":
		return 200, posts_answer(directorio_categories(data, lang), root)
	if f == "m_get_directorio":
		posts = directorio(data, lang, q.get("json[categoria]", ""))
		if posts is None:
			return 404, {"status": 0, "error": "unknown json[categoria]"}
		return 200, posts_answer(posts, root)
	if f == "send_mail":
		return 200, send_mail(data, lang, q, server.mail_log)
	return 400, {"status": 0, "error": "unknown json[f]"}


class Handler(BaseHTTPRequestHandler):

	def do_GET(self):
		url = urlsplit(self.path)
		if url.path.startswith("/thumbs/"):
			return self.send_file(os.path.join(self.server.data, "thumbs", os.path.basename(url.path)))
		q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
		root = "http://%s/" % self.headers.get("Host", "%s:%d" % self.server.server_address)
		try:
			code, obj = answer(self.server, q, root)
		except (OSError, ValueError, KeyError) as e:
			code, obj = 500, {"status": 0, "error": "%s: %s" % (type(e).__name__, e)}
		body = json.dumps(obj, ensure_ascii=True)
		self.send(code, "application/json; charset=utf-8", body.encode("ascii"))

	def send_file(self, path):
		if not os.path.isfile(path):
			return self.send(404, "text/plain", b"not found\n")
		with open(path, "rb") as f:
			self.send(200, "image/png" if path.endswith(".png") else "application/octet-stream", f.read())

	def send(self, code, kind, body):
		self.send_response(code)
		self.send_header("Content-Type", kind)
		self.send_header("Content-Length", str(len(body)))
		self.end_headers()
		self.wfile.write(body)


def main():
	parser = argparse.ArgumentParser(description="Stand-in for the guide's server.")
	parser.add_argument("--port", type=int, default=8765)
	parser.add_argument("--data", default=os.path.join(HERE, "data"), help="data folder (default stubs/server/data)")
	parser.add_argument("--mail-log", default=os.path.join(HERE, "sent_mail.log"),
			help="file send_mail appends to (default stubs/server/sent_mail.log)")
	args = parser.parse_args()
	server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
	server.data, server.mail_log = args.data, args.mail_log
	print("listening on http://127.0.0.1:%d/" % server.server_address[1], flush=True)
	server.serve_forever()


if __name__ == "__main__":
	main()
