/*
 * The meta record of one field; sizeof is 60 = 16 name bytes + three 4-byte ints + 32 description
 * bytes.
 */
package com.talvirex.utils;

/**
 * One field's meta record in a record set: name[16] ASCII, type, length and offset as int32,
 * desc[32] UTF-16LE.
 */
public class TCRSField {
	public static final int sizeof = 60;

	public String fieldName;
	public int fieldType;
	public int dataLength;
	public int dataOffset;
	public String fieldDesc;
}
