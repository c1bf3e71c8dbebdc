/*
 * Produces a request payload. ENOCoder.Encode accepts a String or byte[] result.
 */
package com.talvirex.protocol;

public interface ENOBodyBuilder	{
    public abstract Object buildRequestData();
}
