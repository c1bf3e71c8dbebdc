/*
 * Supplies the body transforms that ENOCoder calls. Compression in both directions goes through
 * ENOCompress. encryptData encodes or decodes with one BlowfishEasy instance, which is built from
 * SystemHUB.m_bfKey on first use and reused afterwards.
 */
package com.talvirex.kjava.system;

import com.talvirex.ENOCoder.BlowfishEasy;
import com.talvirex.compress.ENOCompress;
import com.talvirex.protocol.ENOBodyEncoder;
import com.obriNia.android.system.SystemHUB;

public class ENODataEncoder implements ENOBodyEncoder
{
    public byte[] compressData(byte[] source, byte encodeType, boolean isEncode) {
        return ENOCompress.CompressStream(source, isEncode);
    }
    
    public byte[] encryptData(byte[] source, byte encodeType, byte[] encryptKey, boolean isEncode) {
        byte[] byRtn;
        if(m_bf == null)
            m_bf = new BlowfishEasy(SystemHUB.m_bfKey, 0L);
        if(isEncode)
            byRtn = m_bf.encodeData(source);
        else
            byRtn = m_bf.decodeData(source);
        return byRtn;
    }

    private BlowfishEasy m_bf;
}
