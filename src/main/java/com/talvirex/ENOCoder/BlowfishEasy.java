/*
 * Encrypts and decrypts byte arrays with one fixed key and IV. Each call builds a fresh Cipher, so
 * no cipher state carries between calls, and any failure in either direction comes back as null
 * rather than an exception.
 */
package com.talvirex.ENOCoder;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish/CBC/PKCS5Padding; the key is the key string's ASCII bytes, the IV the 8 big-endian
 * bytes of iv.
 */
public class BlowfishEasy {
	private SecretKeySpec m_key;
	private IvParameterSpec m_iv;

	public BlowfishEasy(String key, long iv) {
		byte[] ivBytes = new byte[8];
		// Big-endian: iv 0x0102030405060708 gives bytes 01 02 03 04 05 06 07 08.
		for (int i = 0; i < 8; i++)
			ivBytes[i] = (byte) (iv >> (8 * (7 - i)));
		// Non-ASCII key characters become '?'. A key length Blowfish rejects makes every later
		// call fail and return null.
		m_key = new SecretKeySpec(key.getBytes(java.nio.charset.StandardCharsets.US_ASCII), "Blowfish");
		m_iv = new IvParameterSpec(ivBytes);
	}

	public byte[] encodeData(byte[] data) {
		return run(Cipher.ENCRYPT_MODE, data);
	}

	// null on a bad input
	public byte[] decodeData(byte[] data) {
		return run(Cipher.DECRYPT_MODE, data);
	}

	private byte[] run(int mode, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
			cipher.init(mode, m_key, m_iv);
			return cipher.doFinal(data);
		} catch (Exception e) {
			return null;
		}
	}
}
