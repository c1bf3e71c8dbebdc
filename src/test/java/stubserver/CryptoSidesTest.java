/*
 * Checks each client codec against its StubServer counterpart: RSA key exchange, Blowfish under
 * the session key from SystemHUB.getKey, zlib both ways, and base64 read by java.util.Base64.
 * Malformed input must give null.
 */
package stubserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obriNia.android.system.SystemHUB;
import com.talvirex.ENOCoder.BlowfishEasy;
import com.talvirex.ENOCoder.Hex;
import com.talvirex.ENOCoder.RSA;
import com.talvirex.ENOCoder.base64;
import com.talvirex.compress.ENOCompress;
import com.talvirex.kjava.system.ENODataEncoder;

import org.junit.Test;

import java.util.Arrays;
import java.util.Base64;

public class CryptoSidesTest {
	private final byte[] text = "ClntCode=10000001&Password=pass1234".getBytes();

	// client RSA with the built-in public key -> the stub's private-key decryption gives the session key
	@Test
	public void rsaKeyExchange() {
		String key = SystemHUB.getKey();
		RSA rsa = new RSA();
		rsa.loadPublicKey();
		assertEquals(key, StubServer.rsaDecrypt(Hex.encode(rsa.encode(key.getBytes()))));
		// Input that is not a valid ciphertext decrypts to null.
		assertNull(StubServer.rsaDecrypt("00ff"));
	}

	// client Blowfish (ENODataEncoder under the session key) <-> the stub's Blowfish; bad input gives null
	@Test
	public void blowfishBothWays() {
		String key = SystemHUB.getKey();
		ENODataEncoder encoder = new ENODataEncoder();
		// The last argument of encryptData is true to seal and false to open, both with mode byte
		// 36.
		byte[] sealed = encoder.encryptData(text, (byte) 36, null, true);
		assertArrayEquals(text, StubServer.blowfish(key, sealed, false));
		assertArrayEquals(text, encoder.encryptData(StubServer.blowfish(key, text, true), (byte) 36, null, false));
		// With one byte missing, Blowfish decoding gives null.
		assertNull(new BlowfishEasy(key, 0L).decodeData(Arrays.copyOf(sealed, sealed.length - 1)));
	}

	// the stub's zlib -> client inflate, client deflate -> inflate; not zlib gives null
	@Test
	public void zlibBothWays() {
		assertArrayEquals(text, ENOCompress.CompressStream(StubServer.deflate(text), false));
		assertArrayEquals(text, ENOCompress.CompressStream(ENOCompress.CompressStream(text, true), false));
		assertNull(ENOCompress.CompressStream(text, false));
		// A zlib header followed by a cut-off body gives null.
		assertNull(ENOCompress.CompressStream(new byte[] { 0x78, (byte) 0x9c, 1 }, false));
	}

	// client base64 -> the decoder the stub uses (java.util.Base64), every padding case; key chars from the low six bits
	@Test
	public void base64ForTheStub() {
		// Lengths from 0 up to the full text cover every remainder mod 3, and so every padding
		// case.
		for (int n = 0; n <= text.length; n++) {
			byte[] part = Arrays.copyOf(text, n);
			assertArrayEquals(part, Base64.getDecoder().decode(base64.encode(part)));
		}
		// Only the low six bits of the index count: 64 & 63 = 0 gives 'A', and -1 & 63 = 63 gives
		// '/'.
		assertEquals('A', base64.GET_BASE64_CHAR(64));
		assertEquals('/', base64.GET_BASE64_CHAR(-1));
	}
}
