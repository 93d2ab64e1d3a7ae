#!/usr/bin/env python3
"""Encrypts the app's bundled config and QR code payloads with the cipher of
com.solrafen.snappii.utils.Encryptor (Python 3 standard library only).

Encrypted data is a 16-byte nonce followed by the text XORed with a SHA-256
counter-mode key stream: block i is SHA-256(KEY | "S" | nonce | i as 8 bytes big
endian). The nonce is the first 16 bytes of SHA-256(KEY | "N" | text), so the
output is the same for the same text and decrypting can check it.

  encrypt-config.py config INPUT.json OUTPUT.bin   readable config -> control.bin
"""
import base64
import hashlib
import json
import sys

KEY = b"app-runtime:bundled-config+qr:v1"
NONCE_LENGTH = 16
BLOCK_LENGTH = 32


def _xor_key_stream(data, nonce):
    out = bytearray(data)
    for block, offset in enumerate(range(0, len(out), BLOCK_LENGTH)):
        key_stream = hashlib.sha256(KEY + b"S" + nonce + block.to_bytes(8, "big")).digest()
        for i, k in enumerate(key_stream[:len(out) - offset]):
            out[offset + i] ^= k
    return bytes(out)


def encrypt(text):
    """text: bytes -> nonce | ciphertext"""
    nonce = hashlib.sha256(KEY + b"N" + text).digest()[:NONCE_LENGTH]
    return nonce + _xor_key_stream(text, nonce)


def encrypt_qr(text):
    """text: str -> URL-safe Base64 payload without padding"""
    return base64.urlsafe_b64encode(encrypt(text.encode("utf-8"))).rstrip(b"=").decode("ascii")


def main(argv):
    if len(argv) == 4 and argv[1] == "config":
        with open(argv[2], "rb") as f:
            text = f.read()
        json.loads(text.decode("utf-8"))  # refuse to ship a config the app cannot parse
        with open(argv[3], "wb") as f:
            f.write(encrypt(text))
    else:
        sys.exit(__doc__)


if __name__ == "__main__":
    main(sys.argv)
