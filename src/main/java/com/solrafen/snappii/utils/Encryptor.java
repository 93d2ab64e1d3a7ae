package com.solrafen.snappii.utils;

import android.content.res.AssetManager;
import android.util.Base64;
import android.util.Log;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Cipher of the bundled config (assets/config/control.bin) and of QR code payloads, the same one
 * build/encrypt-config.py writes. Encrypted data is a 16-byte nonce followed by the text XORed
 * with a SHA-256 counter-mode key stream: block i is SHA-256(KEY | "S" | nonce | i as 8 bytes big
 * endian). The nonce is the first 16 bytes of SHA-256(KEY | "N" | text), so decrypting checks it
 * against the text it yields and rejects corrupt data or data made with another key. QR payloads
 * carry the same bytes as URL-safe Base64 (padding optional).
 */
public class Encryptor {

    private static final String TAG = Encryptor.class.getSimpleName();
    /**
     * The key must match the one build/encrypt-config.py uses byte for byte, or every nonce check
     * fails.
     */
    private static final byte[] KEY = "app-runtime:bundled-config+qr:v1".getBytes(StandardCharsets.UTF_8);
    private static final int NONCE_LENGTH = 16;
    private static final int BLOCK_LENGTH = 32;

    /**
     * Reads and decrypts a config file from the assets.
     */
    public static String DecryptConfig(AssetManager assetManager, String fileName) throws IOException {
        byte[] data;
        try (InputStream stream = assetManager.open(fileName)) {
            data = ByteStreams.toByteArray(stream);
        }
        return new String(decrypt(data), StandardCharsets.UTF_8);
    }

    /**
     * Decrypts a Base64 QR payload; a payload that is not one gives an empty string.
     */
    public static String decryptToString(String payload) {
        try {
            // URL_SAFE reads '-' and '_' in place of '+' and '/'. Malformed Base64 throws
            // IllegalArgumentException, caught below.
            byte[] data = Base64.decode(payload, Base64.URL_SAFE | Base64.NO_WRAP);
            return new String(decrypt(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "Couldn't decrypt payload: " + e.getMessage());
            return "";
        }
    }

    private static byte[] decrypt(byte[] data) throws IOException {
        // Exactly 16 bytes is an empty text. It passes only if the nonce equals the nonce of empty
        // text.
        if (data.length < NONCE_LENGTH) {
            throw new IOException("Encrypted data is too short");
        }
        byte[] nonce = Arrays.copyOfRange(data, 0, NONCE_LENGTH);
        byte[] text = Arrays.copyOfRange(data, NONCE_LENGTH, data.length);
        // The text is decrypted in place; it is a copy, so the caller's array is left untouched.
        xorKeyStream(text, nonce);
        // isEqual compares in time that does not depend on where the bytes differ.
        if (!MessageDigest.isEqual(nonce, nonceFor(text))) {
            throw new IOException("Encrypted data is corrupt or was made with another key");
        }
        return text;
    }

    private static void xorKeyStream(byte[] data, byte[] nonce) {
        MessageDigest sha256 = sha256();
        byte[] counter = new byte[8];
        // The block count is ceil(length / 32). For example, 70 bytes use blocks 0, 1 and 2, and
        // the last block covers 6 bytes.
        for (long block = 0; block * BLOCK_LENGTH < data.length; block++) {
            for (int i = 0; i < 8; i++) {
                // Big endian: counter[0] holds the most significant byte.
                counter[i] = (byte) (block >>> (56 - 8 * i));
            }
            sha256.update(KEY);
            sha256.update((byte) 'S');
            sha256.update(nonce);
            sha256.update(counter);
            // digest() resets the MessageDigest, so each block starts from a fresh hash.
            byte[] keyStream = sha256.digest();
            // The offset is below data.length, so the cast to int cannot overflow.
            int offset = (int) (block * BLOCK_LENGTH);
            int length = Math.min(BLOCK_LENGTH, data.length - offset);
            for (int i = 0; i < length; i++) {
                data[offset + i] ^= keyStream[i];
            }
        }
    }

    private static byte[] nonceFor(byte[] text) {
        MessageDigest sha256 = sha256();
        sha256.update(KEY);
        sha256.update((byte) 'N');
        sha256.update(text);
        // The nonce is the first 16 of the digest's 32 bytes.
        return Arrays.copyOf(sha256.digest(), NONCE_LENGTH);
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256.
            throw new IllegalStateException(e);
        }
    }
}
