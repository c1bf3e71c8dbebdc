/*
 * Holds the shared state and flow for one network exchange: the address, proxy setting, input and
 * output streams, the accumulated error text, and the ETag-derived fields that subclasses fill.
 * getData drives an exchange by calling connect, sendRequest and getResponse. These do nothing
 * useful here and are overridden by the HTTP and socket subclasses. getData then closes when the
 * exchange fails or keep-alive is off. ResetURL turns the address into the URL to open and the
 * host to announce, and readByteArrayFromStream is the shared read-to-end helper.
 */
package com.talvirex.kjava.net;

import com.obriNia.android.system.SystemHUB;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;

public class ENONetConnection {
	
	/***CMCC WAP代理**/
	static public  String  CMCC_WAPADDR = "10.0.0.172:9201";
	/**
	 * Proxy addresses shared by all instances; of these, this class reads only the HTTP proxy one,
	 * as the default OpenUrl in ResetURL.
	 */
	static public  String  CMCC_HTTPPROXY= "10.0.0.172:80";
	static public  String  CMCC_WAPPROXY= "10.0.0.172:8080";	
	static public  String  CMCC_CDMAPROXY= "10.0.0.200:80";

	public int ENOPackage;

	private ByteArrayOutputStream m_baos;

	private NetNotifier m_notifier;

	protected String m_addr;

	protected int m_port;

	/**
	 * Subclasses append error text here, and getData treats any non-empty value as a failure and
	 * closes. getData never clears it, so once set, later calls keep closing until setErrMsg
	 * replaces it.
	 */
	protected String m_strErrMsg;

	protected int m_nContentLength;

	/**
	 * Null means a direct connection; it is set through setProxyUrl.
	 */
	protected String CMCC_PROXYURL;

	/**
	 * Filled by ResetURL: OpenUrl is what gets opened, and OnlineUrl is the host:port announced to
	 * the server.
	 */
	protected String OpenUrl;

	protected String OnlineUrl;

	/**
	 * Staging buffer for readByteArrayFromStream, flushed to m_baos every 2048 bytes.
	 */
	private byte[] m_recvBuff;

	private int m_recvLen;

	protected DataInputStream m_is;

	protected boolean isConnected;

	protected DataOutputStream m_os;

	protected boolean m_fKeepAlive;
	
    /**
     * These hold defaults until a response ETag sets them, and ETag parsing sets ENOFlag to -1
     * when the header is missing.
     */
    public byte ENOFlag = 1;
	public byte Encrypt = 0;
	public byte Compress = 0;


	public ENONetConnection(String addr, int port) {
		m_baos = new ByteArrayOutputStream();
		m_strErrMsg = "";
		m_nContentLength = 0;
		m_addr = null;
		m_port = -1;
		m_recvBuff = new byte[2048];
		m_recvLen = 0;
		m_is = null;
		isConnected = false;
		m_os = null;
		m_addr = addr;
		m_port = port;
		m_fKeepAlive = false;

		CMCC_PROXYURL = null;

	}

	public ENONetConnection(String addr, int port, boolean fKeepAlive) {
		m_baos = new ByteArrayOutputStream();
		m_strErrMsg = "";
		m_nContentLength = 0;
		m_addr = null;
		m_port = -1;
		m_recvBuff = new byte[2048];
		m_recvLen = 0;
		m_is = null;
		isConnected = false;
		m_os = null;
		m_addr = addr;
		m_port = port;
		m_fKeepAlive = fKeepAlive;

		CMCC_PROXYURL = null;
	}

	public boolean sendRequest(String strURL, byte[] byData) {
		return true;
	}

	public byte[] getResponse() {
		return null;
	}

	public byte[] getData(String strURL, byte[] byData) {
		byte byRtn[] = null;
		if (!isConnected()) {
			String addr = m_addr;
			if (strURL != null && !strURL.equals("")) {
				// The path is appended only while not connected, so later calls on a live
				// connection keep the first path; a failed connect takes it off again.
				m_addr += "/" + strURL;
			}
			if (!connect()) {
				m_addr = addr;
			}
		}
		if (isConnected()) {
			if (sendRequest(strURL, byData)) {
				byRtn = getResponse();
			} else {
				// setErrMsg replaces the text, so any detail appended by sendRequest is
				// overwritten by this message.
				setErrMsg("发送服务器失败!");
			}
		} else {
			setErrMsg("连接服务器失败!");
		}
		if (byRtn == null || !isKeepAlive() || !m_strErrMsg.equals("")) {
			close();
		}
		return byRtn;
	}

	/**
	 * Reads single bytes until end of stream, moving them to m_baos in 2048-byte batches: 5000
	 * bytes flush as 2048 and 2048, then the last 904 after the loop. On an exception it returns
	 * what m_baos holds, which is the full batches flushed before the error.
	 */
	protected byte[] readByteArrayFromStream() {
		m_baos.reset();
		try {
			m_recvLen = 0;
			for (;;) {
				int chr = m_is.read();
				if (chr <= -1) {
					break;
				}
				m_recvBuff[m_recvLen++] = (byte)chr;
				if (m_recvLen == m_recvBuff.length) {
					m_baos.write(m_recvBuff, 0, m_recvLen);
					m_recvLen = 0;
				}
			}
			if (m_recvLen > 0) {
				m_baos.write(m_recvBuff, 0, m_recvLen);
				m_recvLen = 0;
			}
		} catch (Exception e) {
			m_strErrMsg += "readByteArrayFromStream exception.\r\n";
		}

		return m_baos.toByteArray();

	}

	public boolean connect() {
		return isConnected;
	}

	public void close() {
		// Clearing keep-alive means that after any close, getData closes at the end of every later
		// call.
		m_fKeepAlive = false;
		if (m_os != null) {
			try {
				m_os.close();
			} catch (Exception e) {
			}
			m_os = null;
		}
		if (m_is != null) {
			try {
				m_is.close();
			} catch (Exception e) {
			}
			m_is = null;
		}
	}

	public boolean isConnected() {
		return isConnected;
	}

	public String getErrMsg() {
		return m_strErrMsg;
	}

	public void setErrMsg(String strErrMsg) {
		m_strErrMsg = strErrMsg;
	}

	public void setProxyUrl(String strProxyUrl) {
		CMCC_PROXYURL = strProxyUrl;
	}

	public void ResetURL() {
		int nPos = m_addr.indexOf("://");
		if (nPos != -1) {
			nPos += 3;
			int nSlashPos = m_addr.indexOf('/', nPos);
			if (nSlashPos != -1 && nSlashPos <= nPos)
				return;

			OpenUrl = CMCC_HTTPPROXY;//默认使用http代理
			String ConType = m_addr.substring(0, nPos);//获取代理类型:"http://","socket://"
			
			if (nSlashPos != -1) {
				if (ConType.equals("http://")) {
					if (CMCC_PROXYURL != null)
						OpenUrl = ConType + CMCC_PROXYURL
								+ m_addr.substring(nSlashPos);
					else
						OpenUrl = m_addr;
					OnlineUrl = m_addr.substring(nPos, nSlashPos);
				} else if (ConType.equals("socket://")) {
					if (CMCC_PROXYURL != null)
						OpenUrl = ConType + CMCC_PROXYURL;
					else
						OpenUrl = ConType
								+ m_addr.substring(nPos, nSlashPos);
					OnlineUrl = m_addr.substring(nPos, nSlashPos);
				}
			} else {
				if (CMCC_PROXYURL != null)
					OpenUrl = ConType + CMCC_PROXYURL;
				else
					OpenUrl = ConType + m_addr.substring(nPos);
				if (ConType.equals("http://"))
					OpenUrl += "/";
				OnlineUrl = m_addr.substring(nPos);
			}
		}      
	}

	public boolean isKeepAlive() {
		return m_fKeepAlive;
	}

	/**
	 * Closes the streams and takes the new address when it differs or either value is null; an
	 * equal address keeps the open streams.
	 */
	public void setUrl(String rmUrl) {
		boolean frebuild = false;
		if (m_addr == null || rmUrl == null)
			frebuild = true;
		else if (m_addr.compareTo(rmUrl) != 0)
			frebuild = true;
		if (frebuild) {
			close();
			m_addr = rmUrl;
		}
	}
	
	/**
	 * Sets User-Agent, and sets Content-Language to the locale country code, such as "US", taken
	 * from the configuration of SystemHUB.mCtx. setRequestProperty throws once the connection is
	 * open, and that is ignored here, so this must run before any stream is requested.
	 */
	protected void setRequestHeaders(HttpURLConnection c) {
        String ua = "ENO KJava Client";
        try {
            c.setRequestProperty("User-Agent", ua);
        } catch (Exception e) {}

        String locale = SystemHUB.mCtx.getResources().getConfiguration().locale.getCountry();
        if (locale != null) {
            try {
                c.setRequestProperty("Content-Language", locale);
            } catch (Exception e) {}
        }
    }

}
