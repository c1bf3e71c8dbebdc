/*
 * Speaks HTTP/1.1 by hand over a plain java.net.Socket, writing the request line and headers
 * itself and parsing the status, Content-Length, Transfer-Encoding and ETag from the raw reply.
 * connect opens the socket and sendRequest writes a GET or POST. getResponse reads the header
 * through ReadSocketHeader, then reads a fixed number of bytes, the chunked body via
 * getchunkedResponse, or everything up to end of stream. ReadSocketHeader and getResponse share
 * the isEnd and isChunked flags, and the ETag values land in fields inherited from
 * ENONetConnection.
 */
package com.talvirex.kjava.net;

import android.util.Log;

import com.talvirex.utils.ENOUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class ENOHttpVSocketConn extends ENONetConnection {
	/**
	 * CR and LF byte values, used to find line ends in the raw header and in chunk-size lines.
	 */
	private byte crlf13 = 13;
	private byte crlf10 = 10;
	/**
	 * Collects the decoded chunk payloads and is reset at the start of each chunked response.
	 */
	private ByteArrayOutputStream chunkedData = new ByteArrayOutputStream();
	/**
	 * True when the last header read gave no usable response: either the header was incomplete or
	 * the status was not 200 OK.
	 */
	private boolean isEnd = true;
	private boolean isChunked = false;

	private  	Socket m_conn=null;
	
	public ENOHttpVSocketConn(String addr, int port) {
		super(addr, port);
		m_conn = null;
		m_fKeepAlive=true;
	}

	public ENOHttpVSocketConn(String addr, int port, boolean fKeepAlive) {
		super(addr, port, fKeepAlive);
		m_conn = null;
		// The fKeepAlive argument is overridden, so both constructors start with keep-alive on
		// until close clears it.
		m_fKeepAlive=true;
	}

	public void close() {
		super.close();
		if (m_conn != null) {
			try {
				m_conn.close();
			} catch (Exception e) {
			}
			
			m_conn = null;
		}
	}

	public boolean sendRequest(String strURL, byte[] byData) {
		boolean ret = true;
		if (m_os == null) {
			try {
				m_os = new DataOutputStream(m_conn.getOutputStream());
			} catch (Exception e) {
				m_strErrMsg += "openDataOutputStream exception.\r\n";
			}

			if (m_os == null) {
				ret = false;
			}
		}
		try {
			String requestHead = "";
			// The request line is "GET /path HTTP/1.1" without a body and "POST /path HTTP/1.1"
			// with one; a null strURL yields "GET / HTTP/1.1".
			if (byData == null) {
				requestHead = "GET /";
			} else {
				requestHead = "POST /";
			}

			if (strURL != null) {
				requestHead += strURL + " " + "HTTP/1.1" + "\r\n";
			} else {
				requestHead += " " + "HTTP/1.1" + "\r\n";
			}
			// The host comes from OnlineUrl, which connect fills through ResetURL, so connect must
			// run first; with a proxy the host goes in X-Online-Host instead of Host.
			if (CMCC_PROXYURL != null) {
				requestHead += "X-Online-Host: " + OnlineUrl + "\r\n";
			} else {
				requestHead += "Host: " + OnlineUrl + "\r\n";
			}
			requestHead += "User-Agent: " + "ENO KJava Client" + "\r\n";
			requestHead += "Content-Language: "
					+ System.getProperty("microedition.locale") + "\r\n";
			// Content-Length is sent only with a body, and the empty line added after it ends the
			// header block.
			if (byData != null) {
				requestHead += "Content-Length: " + byData.length;
				requestHead += "\r\n";
			}

			requestHead += "\r\n";
			m_os.write(requestHead.getBytes());
			if (byData != null) {
				m_os.write(byData);
			}

		} catch (Exception e) {
			m_strErrMsg += "write exception.\r\n" + e.toString();
			ret = false;
		}
		return ret;
	}

	public boolean connect() {
		setUrl(m_addr);
		Log.i("DebugInfo", "URL:"+m_addr);
		if (m_conn == null) {
			try {
				ResetURL();
				Log.i("DebugInfo", "OpenURL:"+m_addr);
				// The socket connects to m_addr as the host name on fixed port 8002; the port
				// given to the constructor is not used here.
				m_conn=new Socket(m_addr,8002);
				m_conn.setSoLinger(true, 5);   //Close延时5秒
				// A server that stays silent longer than this makes reads throw, and the read
				// loops then return a partial or null result.
				m_conn.setSoTimeout(5000);    //Read timeout
				if(m_fKeepAlive){
					m_conn.setKeepAlive(true);
				}
				isConnected = true;
			} catch (Exception err) {
				m_strErrMsg += "open exception.\r\n" + err.toString();
				Log.i("DebugInfo", "ERROR:"+m_strErrMsg);
				isConnected = false;
			}
		}
		return isConnected;
	}

	public byte[] getResponse() {
		byte[] resultData = null;
		if (m_is == null) {
			try {
				m_is = new DataInputStream(m_conn.getInputStream());
			} catch (Exception e) {
				m_strErrMsg += "openDataInputStream exception.\r\n"
						+ e.toString();
			}
			if (m_is == null) {
				return resultData;
			}
		}
		// -1 marks that no Content-Length was seen; ReadSocketHeader overwrites it only when the
		// header has one.
		m_nContentLength = -1;
		try {
			// A non-numeric Content-Length makes parseInt throw out of ReadSocketHeader into the
			// catch below, so the result is null.
			ReadSocketHeader();
			if (isEnd) {
				return resultData;
			}
		} catch (Exception e) {
			m_strErrMsg += "ReadSocketHeader exception.\r\n" + e.getMessage();
			return resultData;
		}

		// Restores the default so that only the next complete header clears isEnd again.
		isEnd = true;
		// A declared length, even 0, is read exactly, and 0 returns an empty array. Reads go in
		// pieces of at most 256 bytes, so 300 bytes arrive as 256 then 44.
		if (m_nContentLength >= 0) {
			if (resultData == null) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[256];
				int actual = 0;
				int bytesread = 0;
				while ((bytesread < m_nContentLength) && (actual != -1)) {
					int maxPerRead =0;
					if((m_nContentLength - bytesread)>256){
						maxPerRead=256;
					}else{
						maxPerRead=(m_nContentLength - bytesread);
					}
					try {
						actual = m_is.read(buffer, 0,maxPerRead);
						if (actual > 0) {
							body.write(buffer, 0, actual);
							bytesread += actual;
						}
					} catch (Exception e) {
						m_strErrMsg += "read exception.\r\n" + e.getMessage();
						return body.toByteArray();
					}
				}
				return body.toByteArray();
			}
			resultData = readByteArrayFromStream();
		} else if (isChunked) {
			resultData = getchunkedResponse();
		} else {
			resultData = readByteArrayFromStream();
		}

		return resultData;

	}
	
	/**
	 * Decodes a chunked body: read a hex size line, copy that many bytes, and repeat until the
	 * size is 0. With "5\r\nhello\r\n0\r\n\r\n", the first line "5\r\n" holds 2 CR/LF bytes and
	 * gives size 5, and "hello" is copied. The next read takes "\r\n0\r\n", whose 4 CR/LF bytes
	 * include the end of the previous chunk, trims it to "0" and stops, returning "hello". Any
	 * read or parse failure returns null.
	 */
	public byte[] getchunkedResponse() {
		byte[] bs = null;
		chunkedData.reset();
		boolean readFirst = true;
		
		while (true) {
			int ch = 0;
			int chunkcrlfNum =0;
			StringBuffer temp=new StringBuffer();
			int chunkedSize = 0;

			try {
				do {
					ch = m_is.read();
					if (ch == -1) {
						break;
					}
					if (ch == crlf13 || ch == crlf10) {
						chunkcrlfNum++;
					}
					temp = temp.append((char)ch);
				} while (readFirst ? (chunkcrlfNum!=2) : (chunkcrlfNum!=4));
			} catch (IOException ioe) {
				m_strErrMsg += "Read chunked Data Error!" + ioe.getMessage();
				return bs;
			}
			try {
				chunkedSize = Integer.parseInt(temp.toString().trim(),
						16);
				// The final 0 ends the loop without reading the CRLF or trailers that follow it.
				if (chunkedSize == 0) {
					break;
				} else {
					int readed = 0;
					int available;
					while (readed < chunkedSize) {
						available=chunkedSize - readed;
						if(available>256){
							available=256;
						}
						byte[] buffer = new byte[available];
						// read may return fewer bytes than asked, so the loop advances by what
						// arrived; a -1 at end of stream makes write throw, and the method returns
						// null.
						int reading = m_is.read(buffer);
						chunkedData.write(buffer, 0, reading);
						readed += reading;
					}
				}
			} catch (Exception e) {
				m_strErrMsg += "Read chunked Data Error!" + e.getMessage();
				return bs;
			}
			readFirst = false;
		}
		bs = chunkedData.toByteArray();
		return bs;
	}

	/**
	 * Reads the reply header byte by byte until four CR/LF bytes in a row, the blank line
	 * "\r\n\r\n", with any other byte resetting the count. It then sets isEnd, isChunked,
	 * m_nContentLength and the ETag fields.
	 */
	private void ReadSocketHeader() {
		StringBuffer socketHead = new StringBuffer();
		int crlfNum = 0;

		try {
			do {
				int ch = m_is.read();
				if (ch == -1) {
					break;
				}
				if (ch == crlf13 || ch == crlf10) {
					crlfNum++;
				} else {
					crlfNum = 0;
				}
				socketHead = socketHead.append((char)ch);
			} while (crlfNum != 4);
			// only a complete header (ended by a blank line) clears isEnd
			if (crlfNum == 4) {
				isEnd = false;
			}
		} catch (IOException e) {
			m_strErrMsg += "Read Http Header Error!" + e.getMessage();
			return;
		}

		String tempStr = new String(socketHead);
		// Upper-casing once makes every later match case-insensitive, and the ETag value is read
		// in upper case too.
		tempStr = tempStr.toUpperCase();
		// Any status line without the text "200 OK" ends the response with isEnd set.
		if (tempStr.indexOf("200 OK") == -1) {
			isEnd = true;
		} else {
			// 查看是否是分步的Socket
			if (tempStr.indexOf("TRANSFER-ENCODING: CHUNKED") != -1) {
				isChunked = true;
			} else {
				isChunked = false;
				// 查看长度
				String value = getHeaderField(tempStr, "CONTENT-LENGTH:");
				// A missing Content-Length leaves m_nContentLength at -1, so getResponse reads to
				// end of stream.
				if (value != null) {
					m_nContentLength = Integer.parseInt(value);
				} else {
					m_strErrMsg+="得到content-length时发生异常！";
				}
			}
			try {
				String temp = getHeaderField(tempStr,"ETag:");
				if (temp == null || "".equals(temp)) {
					ENOFlag = -1;
					Compress = 0;
					Encrypt = 0;
				}else {
					// comma-separated: flag, package, compress, encrypt
					if (temp.indexOf(",") > 0) {
						// Needs at least four comma parts; fewer make the array access throw, the
						// catch swallows it, and fields already set keep their new values. A comma
						// at position 0 sends the value to the packed branch instead.
						String[] tmpValue = ENOUtils.split(temp,",");
						ENOFlag = Byte.parseByte(tmpValue[0].trim());
						ENOPackage = Integer.parseInt(tmpValue[1].trim());
						Compress = Byte.parseByte(tmpValue[2].trim());
						Encrypt = Byte.parseByte(tmpValue[3].trim());
					}
					// packed form: flag digit, package, trailing encrypt digits
					else {
						// For "14200": flag 1, the last two digits are "00", so the package is
						// "42" and Encrypt is 0. For "142301": flag 1, the last two are "01", so
						// the package is characters 1 to 2, "42", the digit before them is
						// skipped, and Encrypt is 1. Compress is not changed in this form.
						ENOFlag = Byte.parseByte(temp.substring(0, 1));
						String temp1 = temp.substring(temp.length() - 2);
						if (Integer.parseInt(temp1) == 0) {
							ENOPackage = Integer.parseInt(temp.substring(1,temp.length() - 2));
							Encrypt = 0;
						} else {
							ENOPackage = Integer.parseInt(temp.substring(1,temp.length() - 3));
							Encrypt = Byte.parseByte(temp1);
						}
					}
				}
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Finds the first occurrence of key anywhere in header, ignoring case, then skips the key plus
	 * one more character, the space after the colon. It returns the text up to the next CR or LF,
	 * so "CONTENT-LENGTH: 120\r\n" gives "120". Returns null when an argument is null, the key is
	 * missing, or the scan runs off the end.
	 */
	private String getHeaderField(String header ,String key) {
		String s1, s2, s = null;
		if (header == null || key == null) {
			return s;
		}
		s1 = header.toUpperCase();
		s2 = key.toUpperCase();
		int clIndex = s1.indexOf(s2);
		try {
			byte[] headerBytes = s1.getBytes();
			if (clIndex != -1) {
				StringBuffer sb = new StringBuffer();
				int i = clIndex + s2.length() + 1;
				while (headerBytes[i] != 13 && headerBytes[i] != 10) {
					sb.append((char)headerBytes[i]);
					i++;
				}
				s = sb.toString();
			}

		} catch (Exception e) {
			return s;
		}
		return s;
	}

}
