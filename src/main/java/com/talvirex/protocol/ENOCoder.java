/*
 * Frames request payloads into packets and unpacks received ones. Encode fills a reused send
 * header and body, compresses and then encrypts the payload through the ENOBodyEncoder, and
 * checksums it. It then writes the sync marker, a 24-byte header, and the 48-byte body header
 * followed by the payload. On receipt, checkReceived finds the first complete packet in a stream
 * buffer. Decode then parses that packet, which starts at its header with no sync marker, checks
 * the checksum, and decrypts before it decompresses. The last sent and last received header and
 * body live in fields, so calls on one instance overwrite each other's state.
 */
package com.talvirex.protocol;

import com.talvirex.ENOCoder.base64;
import com.talvirex.utils.ENOUtils;

public final class ENOCoder {
	public final static byte TERMTYPE_ENOTC = 2;
	public final static byte TERMTYPE_KJAVA = 1;
	private final static short ENOVERSION = 0x0121;
	private final static byte ENOSYNC[] = { (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF }; // 同步符
	private final static byte ENOTAG[] = { 'E', 'N', 'O', ' ' }; // 包标记
	private final static int HEADERLENGTH = 24;// 头长度
	private final static int BODYLENGTH = 48;// body长度
	/**
	 * Static, so every ENOCoder instance draws from the same sequence.
	 */
	private static int nLastPackageID = 0;// 客户包ID

	/**
	 * When null, nothing is compressed or encrypted in either direction.
	 */
	private ENOBodyEncoder encoder = null;

	private ProHeader sendHeader = null;
	private ProBody sendBody = null;
	private ProHeader recvHeader = null;
	private ProBody recvBody = null;

	/**
	 * bProtocol becomes the terminal type of every header sent, and nProductVer goes into every
	 * body sent.
	 */
	public ENOCoder(byte bProtocol, short nProductVer, ENOBodyEncoder encodeImp) {
		encoder = encodeImp;
		sendHeader = new ProHeader(bProtocol);
		sendBody = new ProBody(nProductVer);
	}
	public void setClientID(int nClientID){
		sendHeader.dwClientID=nClientID;
	}
	/**
	 * Zero turns compression off. Any other value is handed to the encoder as the compression
	 * type.
	 */
	public void setCompressMode(byte bCompress) {
		sendBody.bCompress = bCompress;
	}

	public void setEncryptMode(byte bEncrypt) {
		sendBody.bEncrypt = bEncrypt;
	}

	/**
	 * Copies at most 15 bytes: a 20-byte key contributes its first 15, and a 6-byte key overwrites
	 * only the first 6 and leaves the rest as they were. A null key is ignored.
	 */
	public void setEncryptKey(byte[] szKey) {
		if (szKey != null)
			if (szKey.length > sendBody.szEncryptKey.length)
				System.arraycopy(szKey, 0, sendBody.szEncryptKey, 0,
						sendBody.szEncryptKey.length);
			else
				System.arraycopy(szKey, 0, sendBody.szEncryptKey, 0,
						szKey.length);
	}

	/**
	 * A String result is converted with ENOUtils.ascstr2Bytes. Any other non-null result must be a
	 * byte[] or the cast throws. A null builder or result produces an empty body.
	 */
	public byte[] Encode(short nServiceID, short nSubServID, short nMFuncNo,
			short nSFuncNo, ENOBodyBuilder builder) throws Exception {
		Object src = null;
		byte data[] = null;
		if (builder != null)
			src = builder.buildRequestData();
		if (src != null)
			if (src instanceof String){
				data = ENOUtils.ascstr2Bytes((String) src);
			}else{
				data = (byte[])src;
			}
		return Encode(nServiceID, nSubServID, nMFuncNo, nSFuncNo, data);
	}

	public byte[] Encode(short nServiceID, short nSubServID, short nMFuncNo,
			short nSFuncNo, byte[] data) throws Exception {
		// These fields are overwritten on every call because one body object is reused for all
		// sends.
		sendBody.wMFuncNo = nServiceID;
		sendBody.wSFuncNo = nSubServID;
		sendBody.wAppMFuncNo = nMFuncNo;
		sendBody.wAppSFuncNo = nSFuncNo;
		sendBody.isUnicodeData = 1;
		sendBody.pData = data;
		// dwLength keeps the raw payload length from before compression and encryption. Decode
		// checks the restored payload against this length.
		if (sendBody.pData != null)
			sendBody.dwLength = sendBody.pData.length;
		else
			sendBody.dwLength = 0;
		// The order is compress, then encrypt. Decode undoes the steps in reverse.
		if (encoder != null && sendBody.pData != null
				&& sendBody.bCompress != 0)
			sendBody.pData = encoder.compressData(sendBody.pData,
					sendBody.bCompress, true);
		if (encoder != null && sendBody.pData != null && sendBody.bEncrypt != 0)
			sendBody.pData = encoder.encryptData(sendBody.pData,
					sendBody.bEncrypt, sendBody.szEncryptKey, true);
		// The checksum covers the bytes as they go on the wire, after the transforms, which is
		// what Decode recomputes before it decrypts.
		if (sendBody.pData != null)
			sendBody.wChecksum = getChecksum(sendBody.pData);
		else
			sendBody.wChecksum = 0;
		// The header length counts the 48 fixed body bytes plus the transformed payload.
		sendHeader.dwLength = sendBody.getLength();
		sendHeader.dwPackageID = getPackageID();
		// Example: a 10-byte payload with both transforms off gives a 58-byte body and an 87-byte
		// packet (5 + 24 + 58).
		byte[] aout = new byte[ENOSYNC.length + HEADERLENGTH
				+ sendBody.getLength()];
		System.arraycopy(ENOSYNC, 0, aout, 0, ENOSYNC.length);
		System.arraycopy(sendHeader.getBytes(), 0, aout, ENOSYNC.length,
				HEADERLENGTH);
		System.arraycopy(sendBody.getBytes(), 0, aout, ENOSYNC.length
				+ HEADERLENGTH, sendBody.getLength());
		return aout;
	}

	/**
	 * Stand-alone encoding that leaves the send header and body untouched. It compresses, then
	 * encrypts with the given key, then applies Base64. Returns null for null input or an empty
	 * result.
	 */
	public String Encode(byte[] data, byte[] szEncryptKey, byte compressType,
			byte encodeType) {
		String strRtn = null;
		byte[] temp = data;
		if (encoder != null && temp != null && compressType != 0)
			temp = encoder.compressData(temp, compressType, true);
		if (encoder != null && temp != null && encodeType != 0)
			temp = encoder.encryptData(temp, encodeType, szEncryptKey, true);
		if (temp != null && temp.length > 0)
			strRtn = new String(base64.encode(temp));
		return strRtn;
	}

	/**
	 * The pre-increment makes the first ID 1. The method is synchronized because all instances
	 * share the counter. After Integer.MAX_VALUE the ID wraps to a negative number.
	 */
	private static synchronized int getPackageID() {
		return ++nLastPackageID;
	}

	/**
	 * Expects a packet that starts at its header, as returned by checkReceived. The body is parsed
	 * over the header's dwLength bytes.
	 */
	public byte[] Decode(byte[] data) throws Exception {
		recvHeader = new ProHeader(data, 0);
		if (!recvHeader.isValid())
			throw new Exception("接收到数据包非法1");
		recvBody = new ProBody(data, HEADERLENGTH, recvHeader.dwLength);
		// The checksum is computed on the payload still in its transformed form, mirroring Encode.
		if (recvBody.wChecksum != getChecksum(recvBody.pData))
			throw new Exception("数据接收不全!");
		if (encoder != null && recvBody.bEncrypt != 0)
			recvBody.pData = encoder.encryptData(recvBody.pData,
					recvBody.bEncrypt, recvBody.szEncryptKey, false);
		if (recvBody.pData == null)
			throw new Exception("数据解码错误。");
		if (encoder != null && recvBody.bCompress != 0)
			recvBody.pData = encoder.compressData(recvBody.pData,
					recvBody.bCompress, false);
		if (recvBody.pData == null)
			throw new Exception("数据解压缩错误。");
		// The restored payload must be at least the raw length recorded by the sender. A longer
		// payload is accepted as it is.
		if (recvBody.pData.length < recvBody.dwLength) {
			throw new Exception("接收到数据包非法3");
		}
		return recvBody.pData;
	}

	/**
	 * These getters read whatever the last Decode or Encode left behind. Before any Decode, the
	 * received-side getters return 0 or null.
	 */
	public byte getReturnType() {
		return recvBody != null ? recvBody.bReturnFlag : 0;
	}

	public int getRecvPackageID() {
		return recvHeader != null ? recvHeader.dwPackageID : 0;
	}

	public int getSendPackageID() {
		return sendHeader != null ? sendHeader.dwPackageID : 0;
	}

	public short getRecvMainFunc() {
		return recvBody != null ? recvBody.wMFuncNo : 0;
	}

	public short getRecvSubFuncNo() {
		return recvBody != null ? recvBody.wSFuncNo : 0;
	}

	public short getRecvProductVersion() {
		return recvBody != null ? recvBody.wProductVersion : 0;
	}

	public byte[] getRecvData() {
		return recvBody != null ? recvBody.pData : null;
	}

	/**
	 * Adds each two-byte pair read by ENOUtils.bytes2Short in short arithmetic, so the sum wraps
	 * at 16 bits. An odd final byte is paired with a leading zero: five bytes give two pairs plus
	 * [0, b4]. An empty array gives 0, and data must not be null.
	 */
	public final static short getChecksum(byte[] data) {
		short wRet = 0;
		int dwLen = data.length;
		for (int i = 0; i < dwLen / 2; i++) {
			wRet += ENOUtils.bytes2Short(data, i * 2);
		}
		if (dwLen % 2 > 0) // 奇数
		{
			byte temp[] = new byte[2];
			temp[0] = 0;
			temp[1] = data[dwLen - 1];
			wRet += ENOUtils.bytes2Short(temp, 0);
		}
		return wRet;
	}

	/**
	 * Scans the first dwLen bytes for the sync marker. Returns the header and body of the first
	 * complete valid packet without the marker, or null if none is complete or any exception
	 * occurs.
	 */
	public byte[] checkReceived(byte[] data, int dwLen) {
		byte[] rbyte = null;
		int findLen = ENOSYNC.length;

		try {

			// 先找头，当数据长度最小时，直接返回null
			if (data.length < findLen + HEADERLENGTH + BODYLENGTH)
				return null;

			int i = 0;
			int j = 0;

			POSFIRSTTAG: for (i = 0; i < dwLen; i++) {
				for (j = 0; j < findLen; j++) {
					if (data[i + j] != ENOSYNC[j])
						break;
				}

				if (j == findLen) {

					// Counts the bytes available after the header. With dwLen 100 and the marker
					// at 3, that is 100 - 3 - 5 - 24 = 68.
					int nPacketSize = dwLen - i - findLen - HEADERLENGTH;
					if (nPacketSize < BODYLENGTH)
						break POSFIRSTTAG;

					ProHeader header = new ProHeader(data, i + findLen);
					// 头无效时继续查找下一个同步符
					if (!header.isValid())
						continue POSFIRSTTAG;
					// A declared body larger than what has arrived stops the search, so the caller
					// gets null and can retry once more data has arrived.
					if (nPacketSize < header.dwLength)
						break POSFIRSTTAG;
					nPacketSize = HEADERLENGTH + header.dwLength;
					// i moves to the end of the packet and the copy starts nPacketSize before it.
					// With the marker at 3 and dwLength 58, nPacketSize is 82, i becomes 90, and
					// the copy starts at 8.
					i = i + findLen + nPacketSize;
					byte[] packet = new byte[nPacketSize];
					System.arraycopy(data, i - nPacketSize, packet, 0,
							nPacketSize);
					rbyte = packet;
					break POSFIRSTTAG;
				}
			}

		} catch (Exception ex) {

		}

		return rbyte;
	}

	/**
	 * Uses the same search as checkReceived but returns the offset just past the first complete
	 * packet, which is the number of bytes to consume, or 0. With the marker at 3 and dwLength 58,
	 * that is 3 + 5 + 24 + 58 = 90.
	 */
	public int checkReceivedLen(byte[] data, int dwLen) {
		int length = 0;
		int findLen = ENOSYNC.length;

		try {

			// 先找头，当数据长度最小时，直接返回0
			if (data.length < findLen + HEADERLENGTH + BODYLENGTH)
				return length;

			int i = 0;
			int j = 0;

			POSFIRSTTAG: for (i = 0; i < dwLen; i++) {
				for (j = 0; j < findLen; j++) {
					if (data[i + j] != ENOSYNC[j])
						break;
				}

				if (j == findLen) {

					int nPacketSize = dwLen - i - findLen - HEADERLENGTH;
					if (nPacketSize < BODYLENGTH)
						break POSFIRSTTAG;

					ProHeader header = new ProHeader(data, i + findLen);
					// 头无效时继续查找下一个同步符
					if (!header.isValid())
						continue POSFIRSTTAG;
					if (nPacketSize < header.dwLength)
						break POSFIRSTTAG;
					length = i + findLen + HEADERLENGTH + header.dwLength;
					break;
				}
			}

		} catch (Exception ex) {

		}

		return length;
	}

	/**
	 * The 24-byte wire layout is: tag 4, version 2, terminal type 2, package ID 4, length 4,
	 * client ID 4, then four flag bytes. getBytes and the parsing constructor must keep this same
	 * order.
	 */
	private class ProHeader {
		byte szTag[]; // 包标识(4)
		short wVersion; // 版本号(2)：
		// 版本表示方式如：0xABCD->Vers A.B.CD 如0001-->0.0.01，
		// 0100-->0.1.00等
		short wTermType; // 终端点(2)：1为KJAVA
		int dwPackageID; // 包号(4)
		int dwLength; // 数据长度(4)
		byte isHttpReq; // is http request
		byte isChunkedRes;
		byte withHttpHeader;
		byte bContentType; // http response content type
		int dwClientID;//客户端ID

		/**
		 * The package ID set here is replaced by Encode. The client ID stays 0 until setClientID
		 * is called.
		 */
		public ProHeader(short ttype) {
			szTag = new byte[ENOTAG.length];
			System.arraycopy(ENOTAG, 0, szTag, 0, ENOTAG.length);
			wVersion = ENOVERSION;
			wTermType = ttype;
			dwPackageID = 0x11111111;
			dwLength = 0;

			isHttpReq = 0;
			isChunkedRes = 0;
			withHttpHeader = 0;
			bContentType = 0;

		}

		/**
		 * Throws when fewer than 24 bytes remain from offset.
		 */
		public ProHeader(byte[] data, int offset) throws Exception {
			if (data == null || data.length - offset < HEADERLENGTH) {
				throw new Exception("长度不足，无法解析数据");
			} else {
				int pos = offset;
				szTag = new byte[ENOTAG.length];
				System.arraycopy(data, pos, szTag, 0, ENOTAG.length);
				pos += ENOTAG.length;
				wVersion = ENOUtils.bytes2Short(data, pos);
				pos += 2;
				wTermType = ENOUtils.bytes2Short(data, pos);
				pos += 2;
				dwPackageID = ENOUtils.bytes2Integer(data, pos);
				pos += 4;
				dwLength = ENOUtils.bytes2Integer(data, pos);
				pos+=4;
				dwClientID = ENOUtils.bytes2Integer(data, pos);
				pos += 4;
				isHttpReq = data[pos++];
				isChunkedRes = data[pos++];
				withHttpHeader = data[pos++];
				bContentType = data[pos++];
			}
		}

		/**
		 * True only when every tag byte matches ENOTAG and the version equals ENOVERSION.
		 */
		public boolean isValid() {
			for (int i = 0; i < ENOTAG.length; i++)
				if (szTag[i] != ENOTAG[i])
					return false;
				else if (wVersion != ENOVERSION)
					return false;
			return true;
		}

		public byte[] getBytes() {
			byte[] data = new byte[HEADERLENGTH];
			int pos = 0;
			System.arraycopy(szTag, 0, data, pos, szTag.length);
			pos += szTag.length;
			ENOUtils.short2Bytes(data, pos, wVersion);
			pos += 2;
			ENOUtils.short2Bytes(data, pos, wTermType);
			pos += 2;
			ENOUtils.integer2Bytes(data, pos, dwPackageID);
			pos += 4;
			ENOUtils.integer2Bytes(data, pos, dwLength);
			pos += 4;
			ENOUtils.integer2Bytes(data, pos, dwClientID);
			pos+=4;
			data[pos++] = isHttpReq;
			data[pos++] = isChunkedRes;
			data[pos++] = withHttpHeader;
			data[pos++] = bContentType;
			return data;
		}
	}

	/**
	 * The 48-byte wire layout is: function 2, sub-function 2, product version 2, compress,
	 * encrypt, return flag, key 15, app function 2, app sub-function 2, unicode flag, format type,
	 * reserved 12, raw length 4, checksum 2, followed by the payload. This order differs from the
	 * order of the field declarations.
	 */
	private class ProBody {
		short wMFuncNo; // 功能号(2)
		short wSFuncNo; // 子功能号(2)
		short wProductVersion; // 产品号(2)
		int dwLength; // 数据长度(4)
		byte bReturnFlag; // 结果标志(1)
		byte bCompress; // 是否压缩(1)：0->不压缩
		byte bEncrypt; // 是否加密(1)：0->不加密
		short wChecksum; // 校验和(2)
		short wAppMFuncNo;
		short wAppSFuncNo;
		byte isUnicodeData;
		byte bFormatType;
		byte[] szBodyReserved; // 保留12

		byte[] pData;
		byte[] szEncryptKey; // 15字节的加密Key

		/**
		 * Send-side defaults: return flag 1, compress and encrypt 0 (off), and a zero-filled key
		 * and reserved area.
		 */
		public ProBody(short nProductVer) {
			wProductVersion = nProductVer;
			szEncryptKey = new byte[15];
			szBodyReserved = new byte[12];
			bReturnFlag = 1;
		}

		/**
		 * len is the header's dwLength, so it includes the 48 fixed bytes. The payload is the
		 * remainder: a len of 58 gives a 10-byte pData. Throws if len is under 48 or the array is
		 * too short.
		 */
		public ProBody(byte[] data, int offset, int len) throws Exception {
			if (data == null || data.length - offset < len || len < BODYLENGTH) {
				throw new Exception("长度不足，无法解析数据");
			} else {
				int pos = offset;
				wMFuncNo = ENOUtils.bytes2Short(data, pos);
				pos += 2;
				wSFuncNo = ENOUtils.bytes2Short(data, pos);
				pos += 2;
				wProductVersion = ENOUtils.bytes2Short(data, pos);
				pos += 2;
				bCompress = data[pos++];
				bEncrypt = data[pos++];
				bReturnFlag = data[pos++];
				szEncryptKey = new byte[15];
				System.arraycopy(data, pos, szEncryptKey, 0, 15);
				pos += 15;
				wAppMFuncNo = ENOUtils.bytes2Short(data, pos);
				pos += 2;
				wAppSFuncNo = ENOUtils.bytes2Short(data, pos);
				pos += 2;
				isUnicodeData = data[pos++];
				bFormatType = data[pos++];
				szBodyReserved = new byte[12];
				System.arraycopy(data, pos, szBodyReserved, 0, 12);
				pos = pos + 12;
				dwLength = ENOUtils.bytes2Integer(data, pos);
				pos = pos + 4;
				wChecksum = ENOUtils.bytes2Short(data, pos);
				pos += 2;
				pData = new byte[len - BODYLENGTH];
				System.arraycopy(data, pos, pData, 0, len - BODYLENGTH);
			}
		}

		private int getLength() {
			return pData != null ? pData.length + BODYLENGTH : BODYLENGTH;
		}

		/**
		 * Writes dwLength and wChecksum exactly as stored, so Encode must set both before calling
		 * this.
		 */
		private byte[] getBytes() {
			byte[] data = new byte[getLength()];
			int pos = 0;
			ENOUtils.short2Bytes(data, pos, wMFuncNo);
			pos += 2;
			ENOUtils.short2Bytes(data, pos, wSFuncNo);
			pos += 2;
			ENOUtils.short2Bytes(data, pos, wProductVersion);
			pos += 2;
			data[pos++] = bCompress;
			data[pos++] = bEncrypt;
			data[pos++] = bReturnFlag;
			System.arraycopy(szEncryptKey, 0, data, pos, 15);
			pos += 15;
			ENOUtils.short2Bytes(data, pos, wAppMFuncNo);
			pos += 2;
			ENOUtils.short2Bytes(data, pos, wAppSFuncNo);
			pos += 2;
			data[pos++] = isUnicodeData;
			data[pos++] = bFormatType;
			System.arraycopy(szBodyReserved, 0, data, pos, 12);
			pos = pos + 12;
			ENOUtils.integer2Bytes(data, pos, dwLength);
			pos = pos + 4;
			ENOUtils.short2Bytes(data, pos, wChecksum);
			pos += 2;
			if (pData != null)
				System.arraycopy(pData, 0, data, pos, pData.length);
			return data;
		}
	}
}
