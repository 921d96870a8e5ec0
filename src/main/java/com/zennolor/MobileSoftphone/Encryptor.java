/*
 * Encrypts and decrypts strings with AES under a fixed built-in key and carries the ciphertext as
 * Base64 text. Both methods build their key with getKey from KEY_STRING's bytes and create a new
 * Cipher on each call, so decrypt only reverses output that encrypt produced with the same key
 * string and provider defaults.
 */
package com.zennolor.MobileSoftphone;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Encryptor {
    private static final int KEY_LENGTH_BYTES = 16;
	private static final String KEY_STRING = "PLACEHOLDER_ENCRYPTION_KEY";
	
	/**
	 * Always returns a 16-byte AES key. A 5-byte input fills positions 0 to 4 and leaves 5 to 15
	 * as zero, while a 20-byte input keeps only its first 16 bytes.
	 */
	private static Key getKey(final byte[] key){
		// key bytes are truncated or zero-padded to KEY_LENGTH_BYTES.
		final byte[] keyValue = new byte[KEY_LENGTH_BYTES];
		for(int i=0; i<KEY_LENGTH_BYTES; i++){
			keyValue[i] = i < key.length ? key[i] : 0;
		}
		return new SecretKeySpec(keyValue, "AES");
	}
	
	public static String encrypt(String str) throws GeneralSecurityException {

		final Cipher cipher = Cipher.getInstance("AES"); // java.security.NoSuchAlgorithmException
		// getBytes() uses the platform default charset, both for the key here and for the
		// plaintext below.
		cipher.init(Cipher.ENCRYPT_MODE, getKey(KEY_STRING.getBytes())); // java.security.InvalidKeyException.
		// Base64.DEFAULT output contains line breaks, and decrypt decodes with the same flag.
		return Base64.encodeToString(cipher.doFinal(str.getBytes()), Base64.DEFAULT ); // IllegalBlockSizeException, BadPaddingException
	}

	public static String decrypt(String str) throws GeneralSecurityException {
		final Cipher cipher = Cipher.getInstance("AES"); // java.security.NoSuchAlgorithmException
		cipher.init(Cipher.DECRYPT_MODE, getKey(KEY_STRING.getBytes())); // java.security.InvalidKeyException.
		// Malformed Base64 throws IllegalArgumentException, which is not a
		// GeneralSecurityException; the plaintext bytes are turned into a string with the default
		// charset.
		return new String(cipher.doFinal(Base64.decode( str, Base64.DEFAULT))); // IllegalBlockSizeException, BadPaddingException, java.lang.IllegalArgumentException
	}
}
