/*
 * Loads a fixed public key and encrypts short byte arrays with it. loadPublicKey has to succeed
 * before encode, since with no key every encode returns null.
 */
package com.talvirex.ENOCoder;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts with the server's 1024-bit RSA public key, RSA/ECB/PKCS1Padding.
 */
public class RSA {
	// X.509 SubjectPublicKeyInfo, DER in base64
	private static final String PUBKEY_B64 = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDHtqmJmqhnjdzMe5J+S3pSVvCVIG4s6XDoPd/eONN5vRJy603x5WMVnFNBAvJ7jlEvtuYXlKdPe871k33++8IsbQoCgTATwu6KQ50jIKC/rg+saORl70wAxKKfS2bhLZ31ek8eULi38BF7V64D/b1AUbQO5G1YGDi7faHW51JhsQIDAQAB";

	private PublicKey m_key;

	public boolean loadPublicKey() {
		try {
			byte[] der = android.util.Base64.decode(PUBKEY_B64, android.util.Base64.DEFAULT);
			m_key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
			return true;
		} catch (Exception e) {
			// A failed load also drops any key loaded earlier.
			m_key = null;
			return false;
		}
	}

	// the ciphertext, or null when no key is loaded or encryption fails
	public byte[] encode(byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, m_key);
			// PKCS#1 v1.5 padding takes 11 bytes, so a 1024-bit key accepts at most 117 input
			// bytes and always yields 128. Longer input fails and returns null.
			return cipher.doFinal(data);
		} catch (Exception e) {
			return null;
		}
	}
}
