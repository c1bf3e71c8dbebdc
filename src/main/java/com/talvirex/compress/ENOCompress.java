/*
 * Compresses or expands a whole byte array in one call, collecting 4 KB chunks into a
 * ByteArrayOutputStream.
 */
package com.talvirex.compress;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * zlib deflate and inflate.
 */
public class ENOCompress {
	// deflates when isEncode, inflates otherwise; null on a bad input
	public static byte[] CompressStream(byte[] data, boolean isEncode) {
		if (data == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		try {
			if (isEncode) {
				Deflater deflater = new Deflater();
				deflater.setInput(data);
				// finish marks the input as complete, so deflate keeps emitting until the stream
				// is finished.
				deflater.finish();
				while (!deflater.finished())
					out.write(buf, 0, deflater.deflate(buf));
				deflater.end();
			} else {
				Inflater inflater = new Inflater();
				inflater.setInput(data);
				while (!inflater.finished()) {
					int n = inflater.inflate(buf);
					// No output while more input is needed means the data ended early. A preset
					// dictionary is never supplied here. Both cases return null instead of looping
					// forever.
					if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
						inflater.end();
						return null;
					}
					out.write(buf, 0, n);
				}
				inflater.end();
			}
		} catch (Exception e) {
			return null;
		}
		return out.toByteArray();
	}
}
