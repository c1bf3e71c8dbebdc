/*
 * Declares two byte transforms, each chosen by encodeType and run either way by isEncode.
 */
package com.talvirex.protocol;

public interface ENOBodyEncoder {
	public abstract byte[] compressData(byte[] source, byte encodeType, boolean isEncode);

	public abstract byte[] encryptData(byte[] source, byte encodeType, byte[] encryptKey, boolean isEncode);
}
