package com.talsafen.promtservicelib;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of database columns: AES in CFB8 mode with a fixed IV, so the same text
 * always gives the same bytes and encrypted values can be compared for equality. The cipher text is
 * as long as the UTF-8 text.
 */
public class Crypter {
	// placeholder for the 256-bit dictionary key
	byte[] key = new byte[32];
	private SecretKeySpec keySpec;
	private Cipher cipher;
	private byte[] iv = new byte[] {
			0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15
	};

	public Crypter() {
		super();
		try {
			keySpec = new SecretKeySpec(key, "AES");
			// Failures here are swallowed and leave cipher null.
			cipher = Cipher.getInstance("AES/CFB8/NoPadding");
		} catch (Exception e) {
		}
	}

	public String decrypt(byte data[]) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		// Re-initialising on every call restarts the stream from the fixed IV.
		cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
		return new String(cipher.doFinal(data), "UTF8");
	}

	public byte[] encrypt(String data) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
		return cipher.doFinal(data.getBytes("UTF8"));
	}
}
