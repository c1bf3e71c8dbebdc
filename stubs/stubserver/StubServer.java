/*
 * The stub trading server: a stand-in for the firm's trading server, which cannot be had here,
 * written for this project's tests and its start (see README and ../shared/PROTOCOL.md). This file
 * is its transport: plain HTTP/1.1 on 127.0.0.1:8002 with keep-alive, the request text, the app
 * session (RSA key exchange, Blowfish, zlib) and the ETag reply header, all with the JDK alone.
 * The business state and functions are in Broker, seeded from stubs/stub-data.txt.
 */
package stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class StubServer {
	public static final int PORT = 8002;
	public static final String DATA_FILE = "stubs/stub-data.txt";

	/** The private half of the key pair whose public half the client's RSA class holds (PKCS#8). */
	private static final String PRIVATE_KEY =
			"MIICdwIBADANBgkqhkiG9w0BAQEFAASCAmEwggJdAgEAAoGBAMe2qYmaqGeN3Mx7kn5LelJW8JUgbizpcOg9394403m9EnLr"
			+ "TfHlYxWcU0EC8nuOUS+25heUp097zvWTff77wixtCgKBMBPC7opDnSMgoL+uD6xo5GXvTADEop9LZuEtnfV6Tx5QuLfwEXtX"
			+ "rgP9vUBRtA7kbVgYOLt9odbnUmGxAgMBAAECgYBFuedtLHr5VJUvK0GVKIL3dnUei6kLsyEBZIDhlBN5YGKtjquy9bRnWiHT"
			+ "A9Vm/+QmdYPV3cegP4idQrZtrLY4sC06FxRsqbA+JJB0FpE+Ypog7QLfuMuQ3fwjB9i+cBQUMRLY4Y+8RO8BPP10PZ+PNDwm"
			+ "ghYTrIL8sRaFOPm78QJBAPPzR1YYS9APtfYGVuKkTs/RDOQm+JsVIoXSEFVnqfry94T2fDl/4CR3i3YI3Yp2vz8X0QjKF7gq"
			+ "aQNEntOMdCUCQQDRlAPVQvLPVl4C2Cn0ja1SBABoZvScVL6nkiZZrRzOgRmUpSaOTbvC1nmh0bXwjaQ3rzhLcn7VQeXn2cZx"
			+ "bludAkB/QGXzyRSy4Z8fSMtFykO6L+gzkwiXjPzHJX6TrlGCr/7hgtnl/IhlPV6oIZO+yJaWSMwnc5PP43+HzuGypE9pAkEA"
			+ "ndpQcMa2P/ibYqUSJMK5cvbUn848G6uw1mI8RHshIWEXtWAXBEQEUiJdBsb/tKnasJ5nVlxsr4+s7M6Yq0Ml+QJBAON+6r7r"
			+ "72Wm1CCm7LrqLA+zBFAF7eMgiep/Z+LfliOOqiiFgDgBXsObRAr2dwapThVWZej/ysdEdQLUI6SMwic=";

	private static StubServer running;

	private final String dataFile;
	private final ServerSocket listener;
	private Broker broker;

	private StubServer(String dataFile) throws IOException {
		this.dataFile = dataFile;
		broker = Broker.load(dataFile);
		listener = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(this::acceptLoop, "stub-server");
		accept.setDaemon(true);
		accept.start();
	}

	/** Starts the server once per JVM on the data file stubs/stub-data.txt. */
	public static synchronized StubServer start() {
		return start(DATA_FILE);
	}

	/** Starts the server once per JVM; a later call returns the running one. */
	public static synchronized StubServer start(String dataFile) {
		if (running == null) {
			try {
				running = new StubServer(dataFile);
			} catch (IOException e) {
				throw new IllegalStateException("stub server: " + e, e);
			}
		}
		return running;
	}

	/** Drops every session, order and change, and seeds the state again from the data file. */
	public synchronized void reset() {
		try {
			broker = Broker.load(dataFile);
		} catch (IOException e) {
			throw new IllegalStateException("stub server: " + e, e);
		}
	}

	/** The registered phone number from the data file. */
	public String phone() {
		return broker.phone();
	}

	/** The check word registered with that phone. */
	public String checkWord() {
		return broker.checkWord();
	}

	private void acceptLoop() {
		while (true) {
			try {
				Socket socket = listener.accept();
				Thread t = new Thread(() -> serve(socket), "stub-connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Answers requests on one connection until the client closes it or asks to. */
	private void serve(Socket socket) {
		try (Socket s = socket) {
			s.setSoTimeout(60000); // a client that leaves its connection idle for a minute is dropped
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				String head = readHead(in);
				if (head == null)
					return;
				int length = 0;
				boolean close = false;
				for (String line : head.split("\r?\n")) {
					int colon = line.indexOf(':');
					if (colon < 0)
						continue;
					String name = line.substring(0, colon).trim();
					String value = line.substring(colon + 1).trim();
					if (name.equalsIgnoreCase("Content-Length"))
						length = Integer.parseInt(value);
					else if (name.equalsIgnoreCase("Connection") && value.equalsIgnoreCase("close"))
						close = true;
				}
				byte[] body = in.readNBytes(length);
				if (body.length < length)
					return;
				out.write(answer(new String(body, StandardCharsets.UTF_8)));
				out.flush();
				if (close)
					return;
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	/** Reads up to the blank line that ends the header; null at the end of the stream. */
	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			head.write(c);
			String text = head.toString(StandardCharsets.ISO_8859_1);
			if (text.endsWith("\r\n\r\n") || text.endsWith("\n\n"))
				return text.trim().isEmpty() ? readHead(in) : text;
		}
		return null;
	}

	/**
	 * Splits "k=v&k=v" at each token's first '='; keys are case-insensitive, empty tokens skipped.
	 * Values of keys other than tc_* are percent-decoded: the client encodes typed account and
	 * password text.
	 */
	static Map<String, String> parse(String text, Map<String, String> into) {
		for (String token : text.split("&")) {
			if (token.isEmpty())
				continue;
			int eq = token.indexOf('=');
			String key = eq < 0 ? token : token.substring(0, eq), value = eq < 0 ? "" : token.substring(eq + 1);
			into.put(key, key.toLowerCase().startsWith("tc_") ? value : URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return into;
	}

	/** The whole HTTP reply to one request body. */
	byte[] answer(String body) {
		Map<String, String> p = parse(body, new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
		String fn = p.containsKey("TC_MFUNCNO") ? p.get("TC_MFUNCNO") + "/" + p.get("TC_SFUNCNO") : "";
		int encrypt = Broker.number(p.get("TC_ENCRYPT"), 0);
		String session = p.getOrDefault("TC_SESSION", "").replace("{", "").replace("}", "");
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		String key;
		synchronized (this) {
			Broker b = broker;
			if (fn.equals("100/1")) {
				String userKey = rsaDecrypt(p.get("userKey"));
				key = userKey;
				(userKey == null ? RecordSet.error("密钥交换失败") : b.logon(userKey, p)).writeTo(payload);
			} else {
				key = b.appKey(session);
				if (key == null)
					return reply(100, p, 0, 0, "session unknown".getBytes(StandardCharsets.UTF_16LE));
				if (encrypt != 0) {
					byte[] plain = blowfish(key, base64(p.get("TC_REQDATA")), false);
					if (plain == null)
						return reply(1, p, 0, 0, "bad request data".getBytes(StandardCharsets.UTF_16LE));
					int length = Broker.number(p.get("TC_REQLENGTH"), 0);
					parse(new String(plain, 0, length > 0 ? Math.min(length, plain.length) : plain.length,
							StandardCharsets.UTF_8), p);
				}
				for (RecordSet rs : b.call(fn, p))
					rs.writeTo(payload);
			}
		}
		byte[] data = payload.toByteArray();
		int compress = p.containsKey("supportCompress") ? 1 : 0;
		if (compress != 0)
			data = deflate(data);
		if (encrypt != 0)
			data = blowfish(key, data, true);
		return reply(0, p, compress, encrypt, data);
	}

	private static byte[] reply(int flag, Map<String, String> p, int compress, int encrypt, byte[] data) {
		String head = "HTTP/1.1 200 OK\r\nContent-Length: " + data.length + "\r\nETag: " + flag + ","
				+ Broker.number(p.get("packageid"), 0) + "," + compress + "," + encrypt + "\r\n\r\n";
		byte[] h = head.getBytes(StandardCharsets.US_ASCII);
		byte[] all = new byte[h.length + data.length];
		System.arraycopy(h, 0, all, 0, h.length);
		System.arraycopy(data, 0, all, h.length, data.length);
		return all;
	}

	/** The client's 16-character key from the hex of its RSA ciphertext; null when it is not one. */
	static String rsaDecrypt(String hex) {
		try {
			byte[] cipherText = new byte[hex.length() / 2];
			for (int i = 0; i < cipherText.length; i++)
				cipherText[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			PrivateKey key = KeyFactory.getInstance("RSA")
					.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, key);
			String userKey = new String(rsa.doFinal(cipherText), StandardCharsets.US_ASCII);
			return userKey.length() == 16 ? userKey : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** Blowfish/CBC/PKCS5 with the key's ASCII bytes and an IV of eight zero bytes; null on a bad input. */
	static byte[] blowfish(String key, byte[] data, boolean encode) {
		try {
			Cipher c = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
			c.init(encode ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
					new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "Blowfish"),
					new IvParameterSpec(new byte[8]));
			return c.doFinal(data);
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] base64(String text) {
		try {
			return Base64.getDecoder().decode(text);
		} catch (RuntimeException e) {
			return null;
		}
	}

	static byte[] deflate(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(out, new Deflater())) {
			z.write(data);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
