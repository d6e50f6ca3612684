/*
 * Stores strings in a private SharedPreferences file, each encrypted with AES-CBC under a key
 * taken from the first 16 bytes of the SHA-256 of secureKey. With encryptKeys set, entries are
 * stored under names hashed together with secureKey. put() with null removes the entry;
 * getString() returns null for absent entries and for any value that fails to decode or decrypt.
 */
package com.tordeno.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The session's secrets (member id, signing salt, groups...) in a SharedPreferences file, each value
 * AES-encrypted with a key made from the secret; with encryptKeys, each key name is stored as a hash
 * made with that secret too. Absent keys read back as null.
 */
public class SecurePreferences {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private final SharedPreferences preferences;
	private final SecretKeySpec secretKey;
	private final boolean encryptKeys;
	private final String secureKey;

	public SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys) {
		this.preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		this.secureKey = secureKey;
		this.encryptKeys = encryptKeys;
		// Cutting the 32-byte digest to 16 bytes gives an AES-128 key; the same secureKey must be
		// used to read values back.
		this.secretKey = new SecretKeySpec(Arrays.copyOf(sha256(secureKey), 16), "AES");
	}

	public void put(String key, String value) {
		if (value == null) {
			preferences.edit().remove(toKey(key)).commit();
		} else {
			preferences.edit().putString(toKey(key), encrypt(value)).commit();
		}
	}

	public String getString(String key) {
		String stored = preferences.getString(toKey(key), null);
		return stored == null ? null : decrypt(stored);
	}

	public void clear() {
		preferences.edit().clear().commit();
	}

	private String toKey(String key) {
		// The stored name is the Base64 of SHA-256 over secureKey, a colon and the key, so lookups
		// match only with the same secureKey and encryptKeys setting.
		return encryptKeys ? Base64.encodeToString(sha256(secureKey + ":" + key), Base64.NO_WRAP) : key;
	}

	private String encrypt(String value) {
		try {
			// A fresh random 16-byte IV for each value, stored in front of the ciphertext, lets
			// decrypt recover it; the same value encrypts differently on each put.
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
			byte[] sealed = cipher.doFinal(value.getBytes("UTF-8"));
			byte[] out = new byte[iv.length + sealed.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(sealed, 0, out, iv.length, sealed.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException("could not encrypt", e);
		}
	}

	private String decrypt(String stored) {
		try {
			byte[] in = Base64.decode(stored, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// The first 16 decoded bytes are the IV and the rest is the ciphertext, matching the
			// layout encrypt writes.
			cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(in, 0, 16));
			return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] sha256(String text) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
