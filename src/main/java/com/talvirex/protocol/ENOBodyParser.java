package com.talvirex.protocol;

public interface ENOBodyParser	{
	public abstract void parseRequestData(byte[] bytes, boolean isUnicode, String strFormat);
}
