"""State of the stand-in backend: one JSON file in the data folder, plus the files it serves.

The state starts from seed.json beside this file: its reference data (places, categories, web pages, list items, notifications, QR codes) is
read from the seed on every start, and its starting records (users, data-source items, DynamoDB
tables) are copied into the state the first time.
"""
import copy
import json
import os
import threading
import time

HERE = os.path.dirname(os.path.abspath(__file__))

# Reference data: read from the seed, never changed by the server.
REFERENCE_KEYS = ("businesses", "categories", "pages", "listItems", "notifications", "qrCodes", "documents")

EMPTY_STATE = {
    "created": 0,
    "nextId": {},
    "users": [],
    "items": {},
    "submissions": [],
    "reports": [],
    "coupons": {},
    "questions": [],
    "responses": [],
    "reviews": [],
    "oauthSessions": {},
    "oauthTokens": [],
    "outbox": [],
    "pushDevices": [],
    "dynamo": {},
    "identities": {},
    "cognitoTokens": {},
}


class Store:
    def __init__(self, data_dir):
        self.data_dir = os.path.abspath(data_dir)
        self.files_dir = os.path.join(self.data_dir, "files")
        self.s3_dir = os.path.join(self.data_dir, "s3")
        os.makedirs(self.files_dir, exist_ok=True)
        os.makedirs(self.s3_dir, exist_ok=True)
        self.path = os.path.join(self.data_dir, "state.json")
        self.lock = threading.RLock()
        with open(os.path.join(HERE, "seed.json"), encoding="utf-8") as f:
            seed = json.load(f)
        self.reference = {key: seed.get(key, {} if key in ("listItems", "documents") else []) for key in REFERENCE_KEYS}
        if os.path.exists(self.path):
            with open(self.path, encoding="utf-8") as f:
                self.state = json.load(f)
            for key, value in EMPTY_STATE.items():
                self.state.setdefault(key, copy.deepcopy(value))
        else:
            self.state = copy.deepcopy(EMPTY_STATE)
            self.state["created"] = int(time.time())
            for key in ("users", "items", "dynamo"):
                if key in seed:
                    self.state[key] = copy.deepcopy(seed[key])
            self.save()

    def __getitem__(self, key):
        return self.state[key]

    def next_id(self, kind):
        with self.lock:
            used = self.state["nextId"].get(kind, 0) + 1
            self.state["nextId"][kind] = used
            return used

    def save(self):
        with self.lock:
            tmp = self.path + ".tmp"
            with open(tmp, "w", encoding="utf-8") as f:
                json.dump(self.state, f, indent=1, sort_keys=True)
            os.replace(tmp, self.path)

    def write_file(self, name, data):
        """Stores bytes under files/ and returns the name to serve them by."""
        safe = "".join(c if c.isalnum() or c in "._-" else "_" for c in name) or "file"
        path = os.path.join(self.files_dir, safe)
        with open(path, "wb") as f:
            f.write(data)
        return safe

    def file_path(self, name):
        """An uploaded file, else one of the server's own (stubs/server/files: the config's art)."""
        for folder in (self.files_dir, os.path.join(HERE, "files")):
            path = os.path.abspath(os.path.join(folder, name))
            if path.startswith(folder + os.sep) and os.path.isfile(path):
                return path
        return None

    def s3_path(self, bucket, key):
        path = os.path.abspath(os.path.join(self.s3_dir, bucket, key))
        return path if path.startswith(self.s3_dir + os.sep) else None
