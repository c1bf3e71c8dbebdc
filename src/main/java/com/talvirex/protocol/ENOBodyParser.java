/*
 * Callback that receives response bytes along with an error flag and a message.
 */
package com.talvirex.protocol;

public interface ENOBodyParser	{
	public abstract void parseRequestData(byte[] data, boolean bError, String errMsg);
}
