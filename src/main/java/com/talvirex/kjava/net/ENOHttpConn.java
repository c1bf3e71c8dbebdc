/*
 * Sends one request through java.net.HttpURLConnection and returns the response body as bytes,
 * using the address, proxy and stream state kept by ENONetConnection. connect builds the
 * connection object from OpenUrl and OnlineUrl computed by ResetURL. sendRequest sets the method
 * and length and writes the body. getResponse opens the input stream, parses the ETag header into
 * the shared ENOFlag, ENOPackage, Compress and Encrypt fields, and reads the body. The calls must
 * come in that order, as getData in the base class makes them, and each step appends failures to
 * m_strErrMsg instead of throwing.
 */
package com.talvirex.kjava.net;

import com.talvirex.utils.ENOUtils;
import com.obriNia.android.config.SysConfig;
import com.obriNia.android.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class ENOHttpConn extends ENONetConnection {

	HttpURLConnection m_conn;

	public ENOHttpConn(String addr, int port) {
		super(addr, port);
		m_conn = null;
		m_addr = "http://" + addr;
		if (m_port != -1) {
			m_addr += ":" + port;
		}
	}

	public ENOHttpConn(String addr, int port, boolean fKeepAlive) {
		super(addr, port, fKeepAlive);
		// Unlike the two-argument constructor, this one leaves m_addr exactly as given, with no
		// scheme or port added.
		m_conn = null;
	}

	public void close() {
		super.close();
		if (m_conn != null) {
			m_conn.disconnect();
			m_conn = null;
		}
	}

	public boolean connect() {
		setUrl(m_addr);
		// Only a missing connection is built; if one already exists, the earlier isConnected value
		// is returned unchanged.
		if (m_conn == null) {
			try {
				ResetURL();
				URL url = new URL(OpenUrl);
				// With a proxy set, OpenUrl points at the proxy and the real host travels in
				// X-Online-Host.
				if (CMCC_PROXYURL != null) {
					m_conn = (HttpURLConnection) url.openConnection();
					m_conn.setDoInput(true);
					m_conn.setDoOutput(true);
					m_conn.setRequestProperty("X-Online-Host", OnlineUrl);
				} else {
					m_conn = (HttpURLConnection) url.openConnection();
					m_conn.setDoInput(true);
					m_conn.setDoOutput(true);
					if (SysConfig.getConnectType() == 3) {
						m_conn.setRequestProperty("Host", OnlineUrl);
						m_conn.setRequestProperty("Accept", "image/png");
					}
				}
				setRequestHeaders(m_conn);
				m_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// getResponse later replaces this read timeout with one derived from how long the
				// reply took to start.
				m_conn.setConnectTimeout(10000);
				m_conn.setReadTimeout(80000);
				// openConnection does not touch the network, so true here only means the request
				// object was built; the socket opens on the first stream call.
				isConnected = true;
			} catch (Exception err) {
				m_strErrMsg += "open exception.\r\n" + err.toString();
				isConnected = false;
			}
		}
		return isConnected;
	}

	public boolean sendRequest(String strURL, byte[] byData) {
		boolean ret = true;
		try {
			// Without a body the method stays at HttpURLConnection's default GET and
			// Content-Length is sent as 0.
			if (byData != null) {
				m_conn.setRequestMethod("POST");
			}
			m_conn.setRequestProperty("Content-Length",
					"" + ((byData == null) ? 0 : byData.length));
			if (m_os == null) {
				m_os = new DataOutputStream(m_conn.getOutputStream());
			}
		} catch (Exception e) {
			m_strErrMsg += "openDataOutputStream exception.\r\n" + e.toString();
		}

		if (m_os == null) {
			ret = false;
		}

		if (byData != null) {
			try {
				m_os.write(byData);
			} catch (Exception e) {
				m_strErrMsg += "write exception.\r\n" + e.toString();
				ret = false;
			}
		}

		return ret;
	}

	public byte[] getResponse() {
		byte[] resultData = null;
		m_nContentLength = 0;

		// The time spent opening the input stream, which sends the request and waits for the
		// reply, becomes the argument for the read timeout used while reading the body.
		long startTime =new Date().getTime();

		if (m_is == null) {
			try {
				m_is = new DataInputStream(m_conn.getInputStream());
			} catch (Exception e) {
				m_strErrMsg += "openDataInputStream exception.\r\n" + e.toString();
			}
			if (m_is == null) {
				return null;
			}
		}
		long endTime =new Date().getTime();
		m_conn.setReadTimeout(Utils.calculateTimeOutVal((int)(endTime - startTime)));

		// A failed getResponseCode leaves 0, which is not HTTP_OK, so the method returns null.
		int respCode = 0;
		try {
			respCode = m_conn.getResponseCode();
		} catch (Exception e) {
			m_strErrMsg += "getResponseCode exception.\r\n" + e.toString();
		}
		if (respCode == HttpURLConnection.HTTP_OK) {
			try {
				// ETag carries "flag,package,compress,encrypt": "1,42,0,1" gives ENOFlag 1,
				// ENOPackage 42, Compress 0, Encrypt 1. A missing or empty ETag gives flag -1 and
				// leaves ENOPackage as it was. Parse errors are swallowed, and fields set before
				// the failure keep their new values.
				String temp = m_conn.getHeaderField("ETag");
				if (temp == null || "".equals(temp)) {
					ENOFlag = -1;
					Compress = 0;
					Encrypt = 0;
				}else {
					String[] tmpValue = ENOUtils.split(temp, ",");
					ENOFlag = Byte.parseByte(tmpValue[0].trim());
					ENOPackage = Integer.parseInt(tmpValue[1].trim());
					Compress = Byte.parseByte(tmpValue[2].trim());
					Encrypt = Byte.parseByte(tmpValue[3].trim());
				}
			} catch (Exception e) {
			}
			m_nContentLength = m_conn.getContentLength();
			if (m_nContentLength > 0) {
				if (resultData == null) {
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buffer = new byte[256];
					int actual = 0;
					int bytesread = 0;
					// Reads at most 256 bytes per call and never past the declared length, so 600
					// bytes come as 256, 256 and 88. End of stream stops the loop early and the
					// partial body is returned.
					while ((bytesread < m_nContentLength) && (actual != -1)) {
						int maxPerRead =0;
						if((m_nContentLength - bytesread)>256){
							maxPerRead=256;
						}else{
							maxPerRead=(m_nContentLength - bytesread);
						}
						try {
							actual = m_is.read(buffer, 0,
									maxPerRead);
							if (actual > 0) {
								body.write(buffer, 0, actual);
								bytesread += actual;
							}
						} catch (Exception e) {
							m_strErrMsg += "read exception.\r\n" + e.toString();
							return body.toByteArray();
						}
					}
					return body.toByteArray();
				}
				resultData = readByteArrayFromStream();
			} else {
				// Without a positive Content-Length, for example -1 when the header is absent, the
				// body is read until end of stream.
				resultData = readByteArrayFromStream();
			}
		}

		return resultData;
	}
}
