#!/usr/bin/python3
"""Stand-in for the app's backend (the "request processor" NewSnappiiRequestor talks to), for
running the app and its tests on this machine. Debian's Python 3 with python3-segno, which draws
the QR codes of the chart service (/chart) that the app's QR details ask for.

    /usr/bin/python3 stubs/server/server.py --port 8080 --data /tmp/backend [--config src/main/assets/config]

It listens on 127.0.0.1 (--host to change). Wire format: the client posts (form or multipart; GET
query works too) to the processor URL, any path of this server, with cmd=<command> and
format=json; the answer is 200 with JSON (or plain text where noted) computed from what the server
keeps, and any failure is a 4xx with <error><code>N</code><message>..</message></error>.
The app's config files are the readable JSON files of --config (default: the app's
src/main/assets/config); the state (users, data-source items, submissions, coupons, community,
reviews, uploads, DynamoDB tables, ...) lives in --data (state.json, files/, s3/), started from
seed.json. The AWS calls of network/amazon/AwsWrapper are answered on the same address (aws.py).
The app info of a customizable app always says not active, with an expiration date in the past.
"""
import argparse
import difflib
import email.parser
import email.policy
import email.utils
import hashlib
import importlib.util
import io
import json
import os
import secrets
import sys
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape

import segno

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import aws  # noqa: E402
import datasources  # noqa: E402
import documents  # noqa: E402
from store import HERE, Store  # noqa: E402

REPO = os.path.dirname(os.path.dirname(HERE))
DEFAULT_CONFIG_DIR = os.path.join(REPO, "src", "main", "assets", "config")

# The cipher of utils.Encryptor, as the project's build script implements it.
_spec = importlib.util.spec_from_file_location("encrypt_config", os.path.join(REPO, "build", "encrypt-config.py"))
cipher = importlib.util.module_from_spec(_spec)
_spec.loader.exec_module(cipher)

PAGE_SIZE = 20
QUESTIONS_PAGE_SIZE = 10
REVIEWS_PAGE_SIZE = 10
PRIMARY_KEY = datasources.PRIMARY_KEY
USER_ID = "snappii_user_id"  # the record's owner: the user signed in when it was added
REVIEW_DISTANCE_KM = 0.2

# Error codes (the client maps some of them: 7 not activated, 30 unknown e-mail).
E_UNKNOWN_COMMAND, E_MISSING, E_INVALID, E_PASSWORD, E_EXISTS, E_NOT_ACTIVATED = 1, 2, 3, 4, 5, 7
E_NOT_FOUND, E_NOT_AUTHORIZED, E_UNKNOWN_EMAIL, E_PDF_PASSWORD = 10, 11, 30, 31
CUSTOM_ERROR = 1  # a custom list command's own message for the user (DataSourceUtils.ERROR_CUSTOM)


class ApiError(Exception):
    def __init__(self, code, message, status=400, **extra):
        super().__init__(message)
        self.code, self.message, self.status, self.extra = code, message, status, extra

    def body(self):
        extra = "".join("<%s>%s</%s>" % (k, escape(str(v)), k) for k, v in self.extra.items())
        return ("<error><code>%d</code><message>%s</message>%s</error>"
                % (self.code, escape(self.message), extra)).encode("utf-8")


class Text(str):
    """A command answer sent as plain text rather than JSON."""


class Redirect(str):
    pass


class Html(str):
    pass


class Feed(str):
    """An RSS document."""


def now_gmt():
    return time.strftime("%m/%d/%Y %I:%M:%S %p", time.gmtime())


class Backend:
    def __init__(self, store, config_dir):
        self.store = store
        self.config_dir = config_dir
        self._configs = {}
        # Seeded users carry a plain "password"; ids go on after the seeded ones.
        for user in store["users"]:
            if "password" in user:
                self.set_password(user, user.pop("password"))
        ids = store["nextId"]
        ids["user"] = max([ids.get("user", 0)] + [int(u["id"]) for u in store["users"]])
        ids["item"] = max([ids.get("item", 0)] + [int(r[PRIMARY_KEY]) for records in store["items"].values()
                                                  for r in records if str(r.get(PRIMARY_KEY, "")).isdigit()])
        for records in store["items"].values():
            for record in records:
                if not record.get(PRIMARY_KEY):
                    record[PRIMARY_KEY] = str(store.next_id("item"))
        store.save()

    # ------------------------------------------------------------ configs

    def configs(self):
        """Readable JSON configs of the config folder: name -> (text, parsed), re-read when changed."""
        result = {}
        if os.path.isdir(self.config_dir):
            for name in sorted(os.listdir(self.config_dir)):
                if not name.endswith(".json"):
                    continue
                path = os.path.join(self.config_dir, name)
                stamp = os.path.getmtime(path)
                cached = self._configs.get(name)
                if cached is None or cached[0] != stamp:
                    with open(path, encoding="utf-8") as f:
                        text = f.read()
                    try:
                        cached = (stamp, text, json.loads(text))
                    except ValueError:
                        continue
                    self._configs[name] = cached
                result[name] = cached[1:]
        return result

    def config(self, app_db_id=None, device_type=None):
        configs = self.configs()
        if not configs:
            raise ApiError(E_NOT_FOUND, "No app config in " + self.config_dir, 404)
        matching = {n: c for n, c in configs.items()
                    if app_db_id in (None, "") or str(c[1].get("appDbId")) == str(app_db_id)}
        if not matching:
            raise ApiError(E_NOT_FOUND, "Unknown app %s" % app_db_id, 404)
        by_device = {"3": "control-smartphone.json", "4": "control-tablet.json"}.get(str(device_type))
        for name in (by_device, "control.json"):
            if name in matching:
                return matching[name]
        return next(iter(matching.values()))

    def control(self, control_id):
        """The config object with this controlId (a form tab: its tabId), or {}."""
        def find(node):
            if isinstance(node, dict):
                if str(node.get("controlId", node.get("tabId"))) == control_id:
                    return node
                node = list(node.values())
            if isinstance(node, list):
                for child in node:
                    found = find(child)
                    if found is not None:
                        return found
            return None
        try:
            return find(self.config()[1]) or {}
        except ApiError:
            return {}

    def processor_url(self, base_url):
        try:
            url = self.config()[1].get("requestProcessorUrl")
        except ApiError:
            url = None
        return url or base_url + "/RequestProcessor.ashx"

    # ------------------------------------------------------------ dispatch

    def handle(self, params, base_url):
        command = params.get("cmd", "")
        handler = getattr(self, "cmd_" + command, None)
        if handler is None:
            raise ApiError(E_UNKNOWN_COMMAND, "Unknown command '%s'" % command)
        with self.store.lock:
            self.base_url = base_url
            return handler(params)

    @staticmethod
    def need(params, *names):
        for name in names:
            if not str(params.get(name, "")).strip():
                raise ApiError(E_MISSING, "Parameter '%s' is required" % name)
        return [params[name] for name in names]

    def file_url(self, name):
        return "%s/files/%s" % (self.base_url, urllib.parse.quote(name))

    # ------------------------------------------------------------ app config and info

    def cmd_getAppConfigExt(self, p):
        text, _ = self.config(p.get("appDbId"), p.get("deviceType"))
        return Text(text)

    @staticmethod
    def version(config):
        """The config's appVersion as a number; None when it is not one."""
        try:
            return int(str(config.get("appVersion", "")).strip())
        except ValueError:
            return None

    def cmd_getAppVersion(self, p):
        return {"appVersion": self.version(self.config(p.get("appDbId"))[1])}

    def cmd_getAppInfo(self, p):
        app_db_id, = self.need(p, "appDbId")
        try:
            config = self.config(app_db_id)[1]
        except ApiError:  # a customized app's parent: answered all the same
            config = {}
        version = self.version(config)
        version = -1 if version is None else version
        user = self.find_user(id=p.get("userId"))
        # Licence stand-in: never active, expired on the day this data folder was made.
        expired = time.strftime("%Y-%m-%dT%H:%M:%S", time.gmtime(self.store["created"] - 86400))
        return {"info": {"version": version, "customizedApp": {
            "id": int(app_db_id), "active": False, "trial": False, "expirationDate": expired,
            "owner": False, "userType": user["userType"] if user else "anonymous",
            "prodVersionAvailable": False, "appVersion": version}}}

    # ------------------------------------------------------------ users

    def find_user(self, **match):
        for user in self.store["users"]:
            if all(str(user.get(k, "")).lower() == str(v).lower() for k, v in match.items()):
                return user
        return None

    @staticmethod
    def hash_password(password, salt):
        return hashlib.pbkdf2_hmac("sha256", password.encode("utf-8"), salt.encode("utf-8"), 20000).hex()

    def set_password(self, user, password):
        if len(password) < 8:
            raise ApiError(E_INVALID, "The password must be at least 8 characters long")
        user["salt"] = secrets.token_hex(8)
        user["passwordHash"] = self.hash_password(password, user["salt"])
        user["userGuid"] = secrets.token_hex(16)

    @staticmethod
    def user_json(user):
        return {"user": {
            "id": user["id"], "email": user["email"], "name": user.get("name", ""),
            "userType": user.get("userType", "user"), "userGuid": user["userGuid"],
            "memberId": user.get("memberId", ""), "company": user.get("company", ""),
            "companyId": user.get("companyId", ""), "isActivated": user.get("isActivated", True),
            "location": {"latitude": str(user.get("latitude", "")), "longitude": str(user.get("longitude", "")),
                         "locationName": user.get("locationName", "")}}}

    def logged_in_user(self, p):
        user = self.find_user(id=p.get("userId", ""))
        if user is None or not p.get("userGuid") or user["userGuid"] != p.get("userGuid"):
            raise ApiError(E_NOT_AUTHORIZED, "Please log in again", 401)
        return user

    def mail(self, to, subject, body, attachments=()):
        self.store["outbox"].append({"to": to, "subject": subject, "body": body,
                                     "attachments": list(attachments), "time": now_gmt()})

    def cmd_getUserLogin(self, p):
        email, password = self.need(p, "email", "password")
        user = self.find_user(email=email.strip())
        if user is None:
            known = [u["email"] for u in self.store["users"]]
            close = difflib.get_close_matches(email.strip().lower(), known, n=1, cutoff=0.8)
            extra = {"didYouMean": close[0]} if close else {}
            raise ApiError(E_UNKNOWN_EMAIL, "There is no account for %s" % email, **extra)
        if self.hash_password(password, user["salt"]) != user["passwordHash"]:
            raise ApiError(E_PASSWORD, "Wrong password")
        if not user.get("isActivated", True):
            raise ApiError(E_NOT_ACTIVATED, "The account is not activated yet")
        return self.user_json(user)

    def cmd_signupUser(self, p):
        email, password = self.need(p, "email", "password")
        email = email.strip()
        if "@" not in email or "." not in email.split("@")[-1]:
            raise ApiError(E_INVALID, "'%s' is not an e-mail address" % email)
        if self.find_user(email=email):
            raise ApiError(E_EXISTS, "An account for %s already exists" % email)
        user = {"id": self.store.next_id("user"), "email": email, "name": p.get("userName", ""),
                "userType": "user", "isActivated": True, "appId": p.get("appId", "")}
        for field in ("memberId", "company", "companyId", "companySize", "phoneNumber", "jobTitle", "custom"):
            if p.get(field):
                user[field] = p[field]
        self.set_password(user, password)
        self.store["users"].append(user)
        self.store.save()
        return self.user_json(user)

    def cmd_updateUser(self, p):
        user = self.logged_in_user(p)
        email, old_password = self.need(p, "email", "oldPassword")
        if self.hash_password(old_password, user["salt"]) != user["passwordHash"]:
            raise ApiError(E_PASSWORD, "The current password is wrong")
        other = self.find_user(email=email.strip())
        if other is not None and other is not user:
            raise ApiError(E_EXISTS, "An account for %s already exists" % email)
        user["email"] = email.strip()
        user["name"] = p.get("userName", user.get("name", ""))
        if p.get("password"):
            self.set_password(user, p["password"])
        self.store.save()
        return self.user_json(user)

    def cmd_forgotPassword(self, p):
        email, = self.need(p, "email")
        user = self.find_user(email=email.strip())
        if user is None:
            raise ApiError(E_UNKNOWN_EMAIL, "There is no account for %s" % email)
        password = secrets.token_urlsafe(9)
        self.set_password(user, password)
        self.mail(user["email"], "Your new password", "Your new password is " + password)
        self.store.save()
        return {"success": True, "result": "Success"}

    def cmd_resendEmailConfirmation(self, p):
        email, = self.need(p, "email")
        user = self.find_user(email=email.strip())
        if user is None:
            raise ApiError(E_UNKNOWN_EMAIL, "There is no account for %s" % email)
        user["activationToken"] = secrets.token_urlsafe(16)
        self.mail(user["email"], "Confirm your e-mail",
                  "%s/activate?token=%s" % (self.base_url, user["activationToken"]))
        self.store.save()
        return {"success": True, "result": "Success"}

    def activate(self, token):
        user = self.find_user(activationToken=token) if token else None
        if user is None:
            raise ApiError(E_NOT_FOUND, "Unknown activation link", 404)
        user["isActivated"] = True
        user.pop("activationToken")
        self.store.save()
        return Html("<html><body>Your e-mail address is confirmed.</body></html>")

    def cmd_removeUser(self, p):
        user = self.logged_in_user(p)
        self.store["users"].remove(user)
        self.store["oauthTokens"][:] = [t for t in self.store["oauthTokens"] if t["userId"] != str(user["id"])]
        self.store.save()
        return {"success": True, "result": "Success"}

    # ------------------------------------------------------------ submissions and reports

    def describe(self, value):
        """Label and text of a submitted value: its control's title and its text."""
        control = self.control(str(value.get("controlId", "")))
        label = next((control[k] for k in ("title", "label", "name", "text") if control.get(k)),
                     value.get("controlId", ""))
        text = next((value[k] for k in ("textValue", "value", "text", "path", "url") if value.get(k) not in (None, "")),
                    "")
        return str(label), text if isinstance(text, str) else json.dumps(text)

    def make_report(self, title, rows, kind, form_id=""):
        report_id = self.store.next_id("report")
        if kind == "XLS":
            name = "%s-%d.xls" % (title, report_id)
            data, mime = documents.make_xls(title, rows), "application/vnd.ms-excel"
        else:
            name = "%s-%d.pdf" % (title, report_id)
            data, mime = documents.make_pdf(title, ["%s: %s" % tuple(r) if len(r) == 2 else "  ".join(map(str, r))
                                                    for r in rows]), "application/pdf"
        stored = self.store.write_file(name, data)
        report = {"reportId": str(report_id), "name": name, "url": self.file_url(stored), "type": mime,
                  "isComplete": True, "formId": form_id}
        self.store["reports"].append(report)
        return report

    def submit(self, kind, p, rows, report_types, title):
        user = self.find_user(id=p.get("userId", ""))
        submission = {"id": self.store.next_id("submission"), "kind": kind, "formId": p.get("formId", ""),
                      "userId": user["id"] if user else None, "deviceId": p.get("deviceId", ""),
                      "time": now_gmt(), "params": {k: v for k, v in p.items() if k not in ("cmd", "format")}}
        reports = [self.make_report(title, rows, t, p.get("formId", "")) for t in report_types]
        submission["reports"] = [r["reportId"] for r in reports]
        self.store["submissions"].append(submission)
        return submission, reports

    def cmd_submitForm(self, p):
        form_id, data = self.need(p, "formId", "data")
        values = json.loads(data)
        rows = [self.describe(v) for v in values if isinstance(v, dict)]
        kinds = {"XLS": ["XLS"], "BOTH": ["PDF", "XLS"]}.get(p.get("reportType"), ["PDF"])
        control = self.control(form_id)
        title = str(control.get("title") or control.get("name") or form_id)
        submission, reports = self.submit("form", p, rows, kinds, title)
        if p.get("actionType") == "email":
            # To the signed-in user, and a copy to each e-mail input marked "sendDataCopy".
            user = self.find_user(id=p.get("userId", ""))
            to = [user["email"]] if user else []
            to += [v.get("value") for v in values if isinstance(v, dict) and v.get("value")
                   and str(self.control(str(v.get("controlId", ""))).get("sendDataCopy")) == "1"]
            self.mail(", ".join(to), "Form %s" % title,
                      "\n".join("%s: %s" % r for r in rows), [r["url"] for r in reports])
        self.store.save()
        return {"success": True, "result": "Success", "submissionId": submission["id"], "reports": reports}

    def document(self, name):
        """A PDF of the seed's documents, made from its title and lines."""
        doc = self.store.reference["documents"].get(name)
        if doc is None:
            raise ApiError(E_NOT_FOUND, "No such document", 404)
        return documents.make_pdf(doc["title"], doc["lines"], doc.get("passwordProtected", False))

    def own_file(self, url):
        """The bytes behind a URL of this server: a document, a served file or an S3 object."""
        path = urllib.parse.unquote(urllib.parse.urlsplit(url).path).lstrip("/")
        if path.startswith("documents/"):
            return self.document(path[len("documents/"):])
        file_path = self.store.file_path(path[len("files/"):]) if path.startswith("files/") else None
        if file_path:
            with open(file_path, "rb") as f:
                return f.read()
        try:
            return aws.s3_get(self.store, *path.split("/", 1))[0]
        except (aws.AwsError, TypeError):
            raise ApiError(E_NOT_FOUND, "The PDF %s cannot be read" % url, 404)

    def cmd_submitPdfForm(self, p):
        fields = json.loads(self.need(p, "data")[0])
        if documents.is_password_protected(self.own_file(p.get("path", ""))):
            raise ApiError(E_PDF_PASSWORD, "The PDF is password protected")
        rows = []
        for field in fields:
            if isinstance(field, dict):
                label = next((field[k] for k in ("name", "title", "id") if field.get(k) not in (None, "")), "")
                rows.append((str(label), str(field.get("value", ""))))
        title = str(self.control(p.get("formId", "")).get("title") or "PDF form")
        submission, reports = self.submit("pdfForm", p, rows, ["PDF"], title)
        self.store.save()
        return {"success": True, "result": "Success", "submissionId": submission["id"], "url": reports[0]["url"],
                "reports": reports if p.get("formId") else []}

    def cmd_sendDataItemsPDF(self, p):
        items = json.loads(self.need(p, "items")[0])
        title = p.get("reportName") or str(self.control(p.get("controlId", "")).get("title") or "Report")
        rows = []
        for number, item in enumerate(items, 1):
            rows.append(("Item %d" % number, ""))
            rows.extend((k, v) for k, v in sorted(item.items()) if k != PRIMARY_KEY)
        submission, reports = self.submit("itemsReport", p, rows, ["PDF"], title)
        if p.get("sendEmail") == "true":
            if not p.get("email"):
                raise ApiError(E_MISSING, "The list has no e-mail address to send the report to")
            self.mail(p["email"], p.get("subject") or title, p.get("message", ""), [reports[0]["url"]])
        self.store.save()
        return {"success": True, "result": "Success", "url": reports[0]["url"]}

    def cmd_getReportLink(self, p):
        report_id, = self.need(p, "reportId")
        for report in self.store["reports"]:
            if report["reportId"] == report_id:
                return {"url": report["url"]}
        raise ApiError(E_NOT_FOUND, "Unknown report %s" % report_id, 404)

    def external(self, path, params):
        """A form's server action aimed at this server (/external/...): kept as a submission."""
        submission = {"id": self.store.next_id("submission"), "kind": "external", "path": path,
                      "time": now_gmt(), "params": params}
        self.store["submissions"].append(submission)
        self.store.save()
        return Text("Submission %d received with %d values." % (submission["id"], len(params)))

    # ------------------------------------------------------------ data sources

    def records(self, p):
        data_source, = self.need(p, "dataSourceId")
        self.check_oauth(data_source, p.get("deviceId", ""))
        return self.store["items"].setdefault(str(int(data_source)), [])

    @staticmethod
    def query(p):
        return json.loads(p.get("query") or "{}")

    def cmd_selectDataSourceItems(self, p):
        page, total = datasources.select(self.records(p), self.query(p), p.get("distanceUnit", ""))
        return {"success": True, "items": page, "total": total}

    def cmd_addDataSourceItem(self, p):
        records = self.records(p)
        values = self.query(p).get("values") or {}
        record = {k: ("" if v is None else str(v)) for k, v in values.items() if k not in (PRIMARY_KEY, USER_ID)}
        record[PRIMARY_KEY] = str(self.store.next_id("item"))
        owner = self.find_user(id=p.get("userId", ""))
        if owner is not None and p.get("userGuid") and owner["userGuid"] == p.get("userGuid"):
            record[USER_ID] = str(owner["id"])
        if self.data_source(p).get("geotrackingSettings"):
            # A record of a geotracking data source is a tracking session: the server names it.
            record["sessionId"] = secrets.token_hex(8)
            record.setdefault("isActive", "true")
        records.append(record)
        self.store.save()
        return {"success": True, "snappiiPrimaryKey": record[PRIMARY_KEY]}

    def data_source(self, p):
        """The app config's entry of the request's data source, or {}."""
        try:
            sources = self.config(p.get("appDbId"))[1].get("dataSources") or []
        except ApiError:
            return {}
        return next((d for d in sources if str(d.get("id")) == str(p.get("dataSourceId"))), {})

    def cmd_updateDataSourceItems(self, p):
        query = self.query(p)
        values = {k: ("" if v is None else str(v)) for k, v in (query.get("values") or {}).items()
                  if k not in (PRIMARY_KEY, USER_ID)}
        changed = [r for r in self.records(p) if datasources.matches(r, query.get("where") or [], p.get("distanceUnit", ""))]
        for record in changed:
            record.update(values)
        self.store.save()
        result = {"success": True, "affected": len(changed)}
        if len(changed) == 1:
            result["snappiiPrimaryKey"] = changed[0][PRIMARY_KEY]
        return result

    def cmd_removeDataSourceItems(self, p):
        query = self.query(p)
        records = self.records(p)
        kept = [r for r in records if not datasources.matches(r, query.get("where") or [], p.get("distanceUnit", ""))]
        removed = len(records) - len(kept)
        records[:] = kept
        self.store.save()
        return {"success": True, "affected": removed}

    def cmd_packedRequest(self, p):
        """Several queries by name, each {"type": "select"|"add"|"update"|"remove", ...}."""
        commands = {"select": self.cmd_selectDataSourceItems, "add": self.cmd_addDataSourceItem,
                    "update": self.cmd_updateDataSourceItems, "remove": self.cmd_removeDataSourceItems}
        results = {}
        for name, query in json.loads(self.need(p, "queries")[0]).items():
            sub = dict(p, dataSourceId=str(query.get("dataSourceId", "")), query=json.dumps(query))
            try:
                results[name] = commands[query.get("type")](sub)
            except (ApiError, KeyError, ValueError) as e:
                results[name] = {"success": False, "errorMessage": getattr(e, "message", str(e))}
        return {"success": all(r.get("success") for r in results.values()), "results": results}

    def cmd_executeCustomListOperation(self, p):
        """A list's custom command on one record: "update" (the default) sets the inputs on it,
        "remove" or "delete" removes it, "copy" adds a record made of it and the inputs."""
        command, = self.need(p, "command")
        records = self.records(p)
        item = json.loads(p.get("item") or "{}")
        inputs = {k: str(v) for k, v in json.loads(p.get("inputs") or "{}").items()}
        record = next((r for r in records if r[PRIMARY_KEY] == str(item.get(PRIMARY_KEY, ""))), None)
        verb = command.strip().lower()
        if verb not in ("update", "remove", "delete", "copy"):
            return {"success": False, "errorCode": CUSTOM_ERROR, "errorMessage": "Unknown command '%s'" % command}
        if verb == "copy":
            values = dict(record or item, **inputs)
            values[PRIMARY_KEY] = str(self.store.next_id("item"))
            records.append(values)
        elif record is None:
            return {"success": False, "errorCode": CUSTOM_ERROR,
                    "errorMessage": "The record no longer exists"}
        elif verb == "update":
            record.update({k: v for k, v in inputs.items() if k != PRIMARY_KEY})
        else:
            records.remove(record)
        self.store.save()
        return {"success": True}

    # ------------------------------------------------------------ charts

    @staticmethod
    def chart(p):
        """A QR code chart (cht=qr) as a PNG: chl's code, in chld's error level and margin, at the
        largest whole-module scale that fits the chs size ("500x500")."""
        if p.get("cht") != "qr":
            raise ApiError(E_INVALID, "Only QR code charts are drawn here")
        width, height = (int(n) for n in p.get("chs", "").split("x"))
        level, _, margin = (p.get("chld") or "L").partition("|")
        code = segno.make(p.get("chl", ""), error=level, encoding=p.get("choe") or "UTF-8", micro=False, boost_error=False)
        border = int(margin or 4)
        out = io.BytesIO()
        code.save(out, kind="png", scale=max(1, min(width, height) // code.symbol_size(border=border)[0]), border=border)
        return out.getvalue()

    # ------------------------------------------------------------ lists and notifications

    def cmd_getListItems(self, p):
        control_id, = self.need(p, "controlId")
        lists = self.store.reference["listItems"]
        items = lists.get(control_id, lists.get("default", []))
        page = int(p.get("page", 0))
        return {"items": items[page * PAGE_SIZE:(page + 1) * PAGE_SIZE], "total": len(items)}

    def cmd_registerForNotification(self, p):
        """A device's push token (GCMIntentService): one registration per app and device."""
        app_id, device, token = self.need(p, "appId", "deviceId", "deviceToken")
        devices = self.store["pushDevices"]
        devices[:] = [d for d in devices if (d["appId"], d["deviceId"]) != (app_id, device)]
        devices.append({"appId": app_id, "deviceId": device, "deviceToken": token,
                        "platform": p.get("platform", ""), "appGUID": p.get("appGUID", ""), "time": now_gmt()})
        self.store.save()
        return {"success": True, "result": "Success"}

    def cmd_getNotifications(self, p):
        return {"notifications": self.store.reference["notifications"]}

    def rss(self, name):
        """/rss/notifications: the notifications as an RSS 2.0 feed, newest first, dated from the
        server's start."""
        if name != "notifications":
            raise ApiError(E_NOT_FOUND, "No feed '%s'" % name, 404)
        notifications = self.store.reference["notifications"]
        items = []
        for age, n in enumerate(reversed(notifications)):
            date = email.utils.formatdate(self.store["created"] - 3600 * age, usegmt=True)
            items.append("<item><title>%s</title><link>%s</link><description>%s</description><pubDate>%s</pubDate></item>"
                         % (escape(n.get("name", "")), escape(n.get("notificationURL", "")),
                            escape(n.get("notificationText", "")), date))
        return Feed('<?xml version="1.0" encoding="UTF-8"?><rss version="2.0"><channel><title>Notifications</title>'
                    "<link>%s/rss/%s</link><description>News from the app</description>%s</channel></rss>"
                    % (self.base_url, name, "".join(items)))

    # ------------------------------------------------------------ QR codes and coupons

    def qr_code(self, qr_id):
        for code in self.store.reference["qrCodes"]:
            if str(code["id"]) == str(qr_id):
                return code
        raise ApiError(E_NOT_FOUND, "Unknown QR code %s" % qr_id, 404)

    def qr_content(self, code):
        if code.get("kind") != "coupon":
            return code["content"]
        payload = cipher.encrypt_qr("cmd=scanCoupon&qrCodeId=%s" % code["id"])
        return "%s?request=%s" % (self.processor_url(self.base_url), payload)

    def coupon(self, p, count_scan):
        qr_id, device = self.need(p, "qrCodeId", "deviceId")
        code = self.qr_code(qr_id)
        if code.get("kind") != "coupon":
            raise ApiError(E_INVALID, "QR code %s is not a coupon" % qr_id)
        state = self.store["coupons"].setdefault("%s:%s" % (qr_id, device), {"scanCount": 0, "redeemed": False})
        needed = max(1, int(code.get("scansToUnlock", 1)))
        if count_scan:
            # A scan of an unlocked coupon redeems it; before that each scan counts.
            if state["scanCount"] >= needed:
                state["redeemed"] = True
            else:
                state["scanCount"] += 1
            self.store.save()
        return Text(json.dumps({
            "id": code["id"], "content": self.qr_content(code), "decodedContent": code["content"],
            "tag": code.get("tag", ""), "scanCount": state["scanCount"],
            "scansToUnlock": max(0, needed - state["scanCount"]), "redeemed": "1" if state["redeemed"] else "0"}))

    def cmd_scanCoupon(self, p):
        return self.coupon(p, p.get("scan") == "1")

    cmd_getCoupon = cmd_scanCoupon

    def cmd_getQRCodes(self, p):
        return {"qrCodes": [{"id": c["id"], "content": self.qr_content(c), "tag": c.get("tag", "")}
                            for c in self.store.reference["qrCodes"]]}

    # ------------------------------------------------------------ community

    def cmd_getQuestions(self, p):
        questions = sorted(self.store["questions"], key=lambda q: -q["id"])
        page = int(p.get("page", 0))
        shown = questions[page * QUESTIONS_PAGE_SIZE:(page + 1) * QUESTIONS_PAGE_SIZE]
        return {"questions": shown, "total": len(questions)}

    def cmd_getResponses(self, p):
        question_id, = self.need(p, "questionId")
        if not any(str(q["id"]) == question_id for q in self.store["questions"]):
            raise ApiError(E_NOT_FOUND, "Unknown question %s" % question_id, 404)
        return {"responses": [r for r in self.store["responses"] if str(r["questionId"]) == question_id]}

    def cmd_addQuestion(self, p):
        user = self.logged_in_user(p)
        text, = self.need(p, "text")
        question = {"id": self.store.next_id("question"), "text": text.strip(), "date": now_gmt(),
                    "userId": user["id"], "userName": user.get("name", "")}
        self.store["questions"].append(question)
        self.store.save()
        return {"question": question}

    def cmd_addResponse(self, p):
        user = self.logged_in_user(p)
        question_id, text = self.need(p, "questionId", "text")
        self.cmd_getResponses(p)  # the question must exist
        response = {"id": self.store.next_id("response"), "questionId": int(question_id),
                    "text": text.strip(), "date": now_gmt(), "userId": user["id"],
                    "userName": user.get("name", "")}
        self.store["responses"].append(response)
        self.store.save()
        return {"response": response}

    # ------------------------------------------------------------ places and reviews

    def reviews_of(self, p):
        name, lat, lon = self.need(p, "name", "latitude", "longitude")
        return [r for r in self.store["reviews"]
                if r["name"].lower() == name.lower()
                and datasources.distance_km(r["latitude"], r["longitude"], float(lat), float(lon)) <= REVIEW_DISTANCE_KM]

    def cmd_addReview(self, p):
        user = self.logged_in_user(p)
        rating, text = self.need(p, "rating", "text")
        if not 0 <= float(rating) <= 5:
            raise ApiError(E_INVALID, "The rating must be between 0 and 5")
        self.reviews_of(p)  # checks name and position
        review = {"id": self.store.next_id("review"), "name": p["name"], "latitude": float(p["latitude"]),
                  "longitude": float(p["longitude"]), "rating": float(rating), "text": text.strip(),
                  "userId": user["id"], "author": user.get("name", ""), "date": now_gmt()}
        self.store["reviews"].append(review)
        self.store.save()
        return {"success": True, "result": "Success", "review": review}

    def cmd_getReviews(self, p):
        reviews = sorted(self.reviews_of(p), key=lambda r: -r["id"])
        page = int(p.get("page", 0))
        average = sum(r["rating"] for r in reviews) / len(reviews) if reviews else 0.0
        return {"averageRating": round(average, 2), "totalReviews": len(reviews),
                "reviews": reviews[page * REVIEWS_PAGE_SIZE:(page + 1) * REVIEWS_PAGE_SIZE]}

    def cmd_getNearbyCategories(self, p):
        control_id, = self.need(p, "controlId")
        categories = self.store.reference["categories"]
        own = [c for c in categories if control_id in c.get("controls", [])]
        return {"categories": [{k: c[k] for k in ("name", "icon", "query") if k in c}
                               for c in (own or [c for c in categories if not c.get("controls")])]}

    def businesses(self, p, query):
        """Businesses whose name, description or categories hold every word of the query, nearest
        first (distance in km from the given point)."""
        words = [w.lower() for w in query.split()]
        lat, lon = datasources.number(p.get("latitude")), datasources.number(p.get("longitude"))
        found = []
        for business in self.store.reference["businesses"]:
            text = " ".join([business.get("name", ""), business.get("description", "")]
                            + business.get("categories", [])).lower()
            if all(w in text for w in words):
                result = {k: v for k, v in business.items() if k != "categories"}
                address = (business.get("addresses") or [{}])[0]
                if lat is not None and lon is not None and "latitude" in address:
                    result["distance"] = round(datasources.distance_km(lat, lon, address["latitude"], address["longitude"]), 3)
                found.append(result)
        found.sort(key=lambda b: b.get("distance", 0))
        return {"businesses": found}

    def cmd_getNearbyList(self, p):
        control_id, = self.need(p, "controlId")
        control = self.control(control_id)
        query = next((str(control[k]) for k in ("query", "searchQuery", "keyword", "category") if control.get(k)), "")
        return self.businesses(p, query)

    def cmd_searchBusinesses(self, p):
        return self.businesses(p, p.get("query", ""))

    def cmd_searchSite(self, p):
        words, site = [], ""
        for word in p.get("query", "").split():
            if word.lower().startswith("site:"):
                site = urllib.parse.urlparse(word[5:] if "//" in word[5:] else "//" + word[5:]).hostname or ""
            else:
                words.append(word.lower())
        found = []
        for page in self.store.reference["pages"]:
            host = urllib.parse.urlparse(page["url"]).hostname or ""
            text = (page.get("title", "") + " " + page.get("text", "")).lower()
            if (not site or host == site or host.endswith("." + site)) and all(w in text for w in words):
                found.append({"name": page.get("title", ""), "description": page.get("text", "")[:200],
                              "url": page["url"], "addresses": []})
        return {"businesses": found}

    # ------------------------------------------------------------ AWS identity and OAuth

    def cmd_getAmazonCognitoToken(self, p):
        device, = self.need(p, "deviceId")
        identity, token = aws.cognito_identity(self.store, device)
        return {"result": {"identityId": identity, "token": token}}

    def cmd_startOAuth(self, p):
        data_source, success, failure = self.need(p, "dataSourceId", "successUrl", "failureUrl")
        session = secrets.token_urlsafe(16)
        self.store["oauthSessions"][session] = {
            "dataSourceId": data_source, "deviceId": p.get("deviceId", ""), "userId": p.get("userId", ""),
            "successUrl": success, "failureUrl": failure}
        self.store.save()
        return {"url": "%s/oauth/authorize?session=%s" % (self.base_url, session)}

    def oauth_page(self, session):
        if session not in self.store["oauthSessions"]:
            raise ApiError(E_NOT_FOUND, "Unknown authorization session", 404)
        link = "/oauth/decide?session=%s&allow=" % urllib.parse.quote(session)
        return Html('<html><body><p>Allow the app to use data source %s?</p>'
                    '<a id="allow" href="%s1">Allow</a> <a id="deny" href="%s0">Deny</a></body></html>'
                    % (escape(self.store["oauthSessions"][session]["dataSourceId"]), link, link))

    def oauth_decide(self, session, allow):
        request = self.store["oauthSessions"].pop(session, None)
        if request is None:
            raise ApiError(E_NOT_FOUND, "Unknown authorization session", 404)
        if allow:
            self.store["oauthTokens"].append({"dataSourceId": request["dataSourceId"], "deviceId": request["deviceId"],
                                              "userId": request["userId"], "token": secrets.token_hex(16)})
        self.store.save()
        return Redirect(request["successUrl"] if allow else request["failureUrl"])

    def check_oauth(self, data_source, device):
        """A web-service data source that signs in with OAuth answers only a device holding its token."""
        try:
            sources = self.config()[1].get("dataSources", [])
        except ApiError:
            return
        for source in sources:
            settings = source.get("webServiceSettings") or {}
            if str(source.get("id")) == str(data_source) and settings.get("oAuthMode", "none") != "none":
                if not any(t["dataSourceId"] == str(data_source) and t["deviceId"] == device
                           for t in self.store["oauthTokens"]):
                    raise ApiError(E_NOT_AUTHORIZED, "Authorize the app for data source %s first" % data_source, 401)

    def cmd_verifyOAuth(self, p):
        data_source, device = self.need(p, "dataSourceId", "deviceId")
        held = any(t["dataSourceId"] == data_source and t["deviceId"] == device for t in self.store["oauthTokens"])
        return Text("True" if held else "False")



class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    backend = None  # set in main

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.command, fmt % args))

    def send(self, status, body, content_type="application/json; charset=utf-8", headers=()):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def read_body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length else b""

    def form_params(self, body):
        params = {}
        url = urllib.parse.urlsplit(self.path)
        for key, value in urllib.parse.parse_qsl(url.query, keep_blank_values=True):
            params[key] = value
        content_type = self.headers.get("Content-Type", "")
        if content_type.startswith("application/x-www-form-urlencoded"):
            params.update(urllib.parse.parse_qsl(body.decode("utf-8"), keep_blank_values=True))
        elif content_type.startswith("multipart/form-data"):
            message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
                b"Content-Type: " + content_type.encode("latin-1") + b"\r\n\r\n" + body)
            files = set()
            for part in message.iter_parts():
                name = part.get_param("name", header="content-disposition")
                filename = part.get_filename()
                payload = part.get_payload(decode=True) or b""
                if filename:
                    stored = self.backend.store.write_file("%d-%s" % (time.time() * 1000, filename), payload)
                    params[name] = "%s/files/%s" % (self.base_url(), urllib.parse.quote(stored))
                    files.add(name)
                elif name not in files:
                    params[name] = payload.decode("utf-8", "replace")
        return params

    def base_url(self):
        return "http://" + (self.headers.get("Host") or "%s:%d" % self.server.server_address[:2])

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        self.dispatch(b"")

    def do_POST(self):
        self.dispatch(self.read_body())

    def do_PUT(self):
        body = self.read_body()
        bucket, key = self.s3_location()
        try:
            etag = aws.s3_put(self.backend.store, bucket, key, body, self.headers)
            self.send(200, b"", "text/plain", [("ETag", etag)])
        except aws.AwsError as e:
            self.send(e.status, aws.error_body(e, "rest"), "application/xml")

    def s3_location(self):
        path = urllib.parse.unquote(urllib.parse.urlsplit(self.path).path).lstrip("/")
        host = (self.headers.get("Host") or "").split(":")[0]
        labels = host.split(".")
        if len(labels) > 1 and not host.replace(".", "").isdigit() and labels[0] not in ("localhost", "s3"):
            return labels[0], path  # virtual-host style: bucket.host/key
        bucket, _, key = path.partition("/")
        return bucket, key

    def dispatch(self, body):
        backend = self.backend
        target = self.headers.get("X-Amz-Target", "")
        try:
            if target.startswith("DynamoDB_"):
                return self.send(200, json.dumps(aws.dynamodb(backend.store, target, body)).encode(),
                                 "application/x-amz-json-1.0")
        except aws.AwsError as e:
            return self.send(e.status, aws.error_body(e, "json"), "application/x-amz-json-1.0")
        params = self.form_params(body)
        path = urllib.parse.urlsplit(self.path).path
        if params.get("Action") == "AssumeRoleWithWebIdentity":
            try:
                return self.send(200, aws.sts_assume_role(backend.store, params), "text/xml")
            except aws.AwsError as e:
                return self.send(e.status, aws.error_body(e, "query"), "text/xml")
        try:
            if "cmd" in params:
                result = backend.handle(params, self.base_url())
            elif path.startswith("/files/"):
                file_path = backend.store.file_path(urllib.parse.unquote(path[len("/files/"):]))
                if file_path is None:
                    raise ApiError(E_NOT_FOUND, "No such file", 404)
                with open(file_path, "rb") as f:
                    data = f.read()
                kind = {".pdf": "application/pdf", ".xls": "application/vnd.ms-excel"}.get(
                    os.path.splitext(file_path)[1], "application/octet-stream")
                return self.send(200, data, kind)
            elif path == "/chart":
                return self.send(200, backend.chart(params), "image/png")
            elif path.startswith("/documents/"):
                return self.send(200, backend.document(urllib.parse.unquote(path[len("/documents/"):])),
                                 "application/pdf")
            elif path == "/oauth/authorize":
                result = backend.oauth_page(params.get("session", ""))
            elif path == "/oauth/decide":
                result = backend.oauth_decide(params.get("session", ""), params.get("allow") == "1")
            elif path == "/activate":
                result = backend.activate(params.get("token", ""))
            elif path.startswith("/rss/"):
                backend.base_url = self.base_url()
                result = backend.rss(path[len("/rss/"):])
            elif path.startswith("/external"):
                result = backend.external(path, params)
            elif self.command in ("GET", "HEAD") and path.count("/") >= 2:
                try:
                    data, kind = aws.s3_get(backend.store, *self.s3_location())
                except aws.AwsError as e:
                    return self.send(e.status, aws.error_body(e, "rest"), "application/xml")
                return self.send(200, data, kind)
            else:
                raise ApiError(E_UNKNOWN_COMMAND, "Parameter 'cmd' is required")
        except ApiError as e:
            return self.send(e.status, e.body(), "text/xml; charset=utf-8")
        except (ValueError, KeyError, TypeError, AttributeError) as e:
            return self.send(400, ApiError(E_INVALID, "Bad request: %s" % e).body(), "text/xml; charset=utf-8")
        if isinstance(result, Redirect):
            return self.send(302, b"", "text/plain", [("Location", str(result))])
        if isinstance(result, Html):
            return self.send(200, result.encode("utf-8"), "text/html; charset=utf-8")
        if isinstance(result, Feed):
            return self.send(200, result.encode("utf-8"), "application/rss+xml; charset=utf-8")
        if isinstance(result, Text):
            return self.send(200, result.encode("utf-8"), "text/plain; charset=utf-8")
        return self.send(200, json.dumps(result).encode("utf-8"))


def main():
    parser = argparse.ArgumentParser(description=__doc__.split("\n\n")[0])
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--data", required=True, help="folder for the server's state")
    parser.add_argument("--config", default=DEFAULT_CONFIG_DIR, help="folder of the app's readable JSON configs")
    args = parser.parse_args()
    Handler.backend = Backend(Store(args.data), os.path.abspath(args.config))
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    print("Backend stand-in on http://%s:%d (data %s, config %s)"
          % (args.host, server.server_address[1], args.data, args.config), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
