/*
 * Builds query-string requests for one fixed service, sends them over an HTTP or socket-style
 * connection, and hands the decoded replies to a parser that the caller supplies. A caller first
 * calls one setCommand overload, which fills m_strCmd, m_parser and m_notifier, and then runs the
 * object, optionally counting down a shared latch. processRequest rotates through connection types
 * and retries when a reply is null. When the reply flag is 100 it saves the pending command, sends
 * a login command, stores the new session and resends the saved command. The server address and
 * the package counter are static, so every instance shares them.
 */
package com.talvirex.kjava.net;

import android.util.Log;

import com.talvirex.ENOCoder.base64;
import com.talvirex.protocol.ENOBodyBuilder;
import com.talvirex.protocol.ENOBodyParser;
import com.talvirex.utils.ENOUtils;
import com.talvirex.utils.TCRS;
import com.obriNia.android.config.SysConfig;
import com.obriNia.android.system.SysParameter;
import com.obriNia.android.system.SystemHUB;

import java.util.concurrent.CountDownLatch;

/**
 * Implementing ENOBodyParser lets processData route an error reply body through this object's own
 * parseRequestData, which stores it as m_strErrorMsg.
 */
public class ENOCommServ implements ENOBodyParser, Runnable {
	private ENONetConnection conn;  // 网络连接
	/**
	 * Static, so setServerAddress changes it for every instance, but each constructor overwrites
	 * it again from the stored parameters.
	 */
	private static String m_strServerAddr; // 地址
	private String m_strServerPort; // 端口

	private String m_strCmd = ""; // 命令
	private long m_nTimeout = 0;
	private String oldMainUrl;
	private boolean AddrChange = false;

	private NetNotifier m_notifier; // 回调通知
	private ENOBodyParser m_parser; // 数据解析器

	private boolean m_bError = false;
	private String m_strErrorMsg = "";

	/**
	 * Shared by all instances, so packageid values rise across every command built in the process,
	 * not per object.
	 */
	private static int m_packageID = 0;
	// 是否是第一次联网 过了这个标志后不允许改地址重联网了 防止多次网络请求都重联网
	private boolean m_isFirstNet = true;
	// 是否是重发指令
	private boolean m_reSend = true;
	// 自动登入重连机制--保存登入前的指令
	private String m_strCmdTemp = null;
	private static final String serviceID = "300";
	private static final String m_supCompress = "supportCompress=18";
	public static String m_strLoginCmd = "";

	// 同步网络请求--保证网络请求的顺序--用 CountDownLatch 实现同步
	private CountDownLatch counter = null;

	/**
	 * With no latch, run finishes without counting anything down.
	 */
	public ENOCommServ() {
		m_strServerAddr = SystemHUB.getParameter().getRecord(SysParameter.SERVER_ADDRESS);
		m_strServerPort = SystemHUB.getParameter().getRecord(SysParameter.SERVER_PORT);
	}

	/**
	 * 带参数的构造函数
	 * 
	 * @param latch
	 */
	public ENOCommServ(CountDownLatch latch) {
		// Several instances can share one latch so a caller can wait for a whole batch; each
		// instance counts it down once after its work.
		counter = latch;
		m_strServerAddr = SystemHUB.getParameter().getRecord(SysParameter.SERVER_ADDRESS);
		m_strServerPort = SystemHUB.getParameter().getRecord(SysParameter.SERVER_PORT);
	}

	/**
	 * 拿到Count数量
	 * 
	 * @param counterNum
	 * @return
	 */
	public CountDownLatch getSynCounter(int counterNum) {
		// Replaces any latch given to the constructor, so it must be called before run for this
		// instance to count down the new one.
		counter = new CountDownLatch(counterNum);
		return counter;
	}

	/**
	 * 设置登入时发送参数
	 * 
	 * @param cmd
	 */
	public static void setLoginCmd(String cmd) {
		m_strLoginCmd = cmd;
	}

	/**
	 * Builds the login request with function numbers 100/1 and TC_ENCRYPT=0. m_strLoginCmd is
	 * inserted between the fixed header and the login fields. The password field is
	 * ENOUtils.str2MD5 of phone followed by password.
	 */
	public String getLoginCmd() {
		String strRtn = "";
		String phone = SystemHUB.getParameter().getRecord(SysParameter.PHONENUM);
		String pwd = SystemHUB.getParameter().getRecord(SysParameter.CHECKWORD);
		boolean reg = false;
		// loginType becomes 1 only when both the stored phone and the stored password are
		// non-empty. For example, an empty password gives loginType=0.
		if (!(phone.equals("") || pwd.equals(""))) {
			reg = true;
		}
		strRtn += "&loginType=" + (reg ? "1" : "0");
		strRtn += "&loginID=" + phone + "&loginPwd="
				+ ENOUtils.str2MD5(phone + pwd) + "&hwID="
				+ SystemHUB.getIMEI();
		strRtn += "&sysVer="
				+ SystemHUB.getParameter().getRecord(SysParameter.CONT_VERSION);
		return "tc_service=" + serviceID + "&tc_isunicode=1&TC_MFUNCNO=100&TC_SFUNCNO=1&TC_ENCRYPT=0&"
				+ m_strLoginCmd + strRtn;
	}

	/**
	 * 设置执行命令
	 * 
	 * @param majorId
	 * @param subId
	 * @param builder
	 * @param parser
	 * @param notifier
	 */
	public void setCommand(int majorId, int subId, ENOBodyBuilder builder,
			ENOBodyParser parser, NetNotifier notifier) {
		// Defaults to encrypt 0 (plain text) and allows resending.
		setCommand(majorId, subId, builder, parser, notifier, (byte) 0, true);
	}

	public boolean isTimeout() {
		return System.currentTimeMillis() > m_nTimeout;
	}

	public NetNotifier getNotifier() {
		return m_notifier;
	}

	public void setNotifier(NetNotifier notifier) {
		m_notifier = notifier;
	}

	public void setCommand(int majorId, int subId, ENOBodyBuilder builder,
			ENOBodyParser parser, NetNotifier notifier, byte encrypt,
			boolean iReSend) {
		// Set before the try, so the resend rule applies even when building the command fails.
		m_reSend = iReSend;
		try {
			m_parser = parser;
			setNotifier(notifier);
			// The counter advances even if a later step throws and no command is sent.
			m_packageID++;
			String sysinfo = "&sysVer="
					+ SystemHUB.getParameter().getRecord(SysParameter.CONT_VERSION)
					+ "&hwID=" + SystemHUB.getIMEI() + "&softName="
					+ SystemHUB.m_SoftID + "&packageid=" + m_packageID
					+ "&netaddr="
					+ SystemHUB.getParameter().getRecord(SysParameter.PHONENUM);
			// 是否支持压缩功能
			String bSupCompress = SystemHUB.getParameter().getRecord(SysParameter.SUPCOMPRESS);
			// Only the exact text "1" enables the compress flag. Because equals is called on the
			// literal, a null record simply gives "".
			if ("1".equals(bSupCompress)) {
				bSupCompress = m_supCompress;
			} else {
				bSupCompress = "";
			}

			// This overload places the major and sub function numbers in the clear header itself.
			m_strCmd = "tc_service=" + serviceID + "&tc_isunicode=1&TC_MFUNCNO="
					+ majorId + "&TC_SFUNCNO=" + subId + "&TC_ENCRYPT="
					+ encrypt;
			if (SystemHUB.m_session != null) {
				// The session is wrapped in braces. processRequest later rewrites TC_SESSION in
				// this same format when it replays a command.
				m_strCmd += "&TC_SESSION={" + SystemHUB.m_session + "}";
			}

			// When encrypted, the whole body plus the compress flag and sysinfo becomes
			// TC_REQDATA. TC_REQLENGTH is the byte length before encoding. Compression type 0 is
			// passed, so Encode only encrypts.
			if (encrypt != 0) {
				// 加密数据
				byte[] bySrcData = (builder.buildRequestData() + "&"
						+ bSupCompress + sysinfo).getBytes();
				m_strCmd += "&TC_REQLENGTH=" + bySrcData.length + "&TC_REQDATA="
						+ Encode(bySrcData, SystemHUB.m_bfKey.getBytes(),
								(byte) 0, encrypt);
			} else {
				// When not compressing, bSupCompress is empty and the text reads
				// "...&&sysVer=...".
				m_strCmd += "&" + builder.buildRequestData() + "&"
						+ bSupCompress + sysinfo;
			}

		} catch (Exception e) {
			// If the builder throws, m_strCmd keeps only the header built so far.
			Log.i("DebugInfo", e.getMessage());
		}
	}

	// 压缩、加密后进行base64编码
	private String Encode(byte[] bySrcData, byte[] szEncryptKey,
			byte btCompressType, byte btEncryptType) {

		// Compression runs before encryption, and each step runs only when an encoder exists and
		// its type is non-zero. A null or empty result returns null instead of base64 text.
		String strRtn = null;
		byte[] byResultData = bySrcData;

		if (SystemHUB.getEncoder() != null && byResultData != null
				&& btCompressType != 0)
			byResultData = SystemHUB.getEncoder().compressData(byResultData,
					btCompressType, true);

		if (SystemHUB.getEncoder() != null && byResultData != null
				&& btEncryptType != 0)
			byResultData = SystemHUB.getEncoder().encryptData(byResultData,
					btEncryptType, szEncryptKey, true);

		if (byResultData != null && byResultData.length > 0)
			strRtn = new String(base64.encode(byResultData));

		return strRtn;
	}

	// 返回完整数据
	private byte[] Decode(byte[] bySrcData, byte btEncryptType,
			byte[] szEncryptKey, byte btCompressType) throws Exception {
		// Reverses Encode: it decrypts first and then decompresses, passing false where Encode
		// passes true. A null result at either step throws, so callers get an exception rather
		// than null.
		byte[] byResultData = bySrcData;

		if (SystemHUB.getEncoder() != null && btEncryptType != 0)
			byResultData = SystemHUB.getEncoder().encryptData(byResultData,
					btEncryptType, szEncryptKey, false);
		if (byResultData == null)
			throw new Exception("数据解码错误。");

		if (SystemHUB.getEncoder() != null && btCompressType != 0)
			byResultData = SystemHUB.getEncoder().compressData(byResultData,
					btCompressType, false);
		if (byResultData == null)
			throw new Exception("数据解压缩错误。");

		return byResultData;
	}

	/**
	 * 设置执行命令
	 * 
	 * @param builder
	 * @param parser
	 * @param notifier
	 */
	public void setCommand(ENOBodyBuilder builder, ENOBodyParser parser,
			NetNotifier notifier) {
		// Defaults to encrypt 0 and allows resending.
		setCommand(builder, parser, notifier, (byte) 0, true);
	}

	/**
	 * 设置执行命令
	 * 
	 * @param builder
	 * @param parser
	 * @param notifier
	 */
	public void setCommand(ENOBodyBuilder builder, ENOBodyParser parser,
			NetNotifier notifier, byte encrypt, boolean iReSend) {
		m_reSend = iReSend;
		try {
			// This overload adds no TC_MFUNCNO or TC_SFUNCNO of its own, so any such values must
			// arrive as TC_ parameters in the built data.
			String strReqData = (String) builder.buildRequestData();
			m_parser = parser;
			setNotifier(notifier);
			m_packageID++;
			String sysinfo = "&sysVer="
					+ SystemHUB.getParameter().getRecord(SysParameter.CONT_VERSION)
					+ "&hwID=" + SystemHUB.getIMEI() + "&softName="
					+ SystemHUB.m_SoftID + "&packageid=" + m_packageID
					+ "&netaddr="
					+ SystemHUB.getParameter().getRecord(SysParameter.PHONENUM);
			// 是否支持压缩功能
			String bSupCompress = SystemHUB.getParameter().getRecord(SysParameter.SUPCOMPRESS);
			if ("1".equals(bSupCompress)) {
				bSupCompress = m_supCompress;
			} else {
				bSupCompress = "";
			}
			strReqData = strReqData + "&" + bSupCompress + sysinfo;
			m_strCmd = "tc_service=" + serviceID
					+ "&tc_isunicode=1&TC_ENCRYPT=" + encrypt;
			if (SystemHUB.m_session != null) {
				// The trailing '&' here is needed because the TC_ tokens or the request data are
				// appended directly after it.
				m_strCmd += "&TC_SESSION={" + SystemHUB.m_session + "}&";
			}

			if (encrypt != 0) // 加密数据
			{
				// Splits the request on '&'. Tokens whose name starts with tc_ (any case) stay in
				// the clear command, and all other tokens go into the encrypted payload. For
				// example, "TC_MFUNCNO=5&code=1" gives "TC_MFUNCNO=5&" and "code=1&".
				StringBuffer sbTCUrl = new StringBuffer();
				StringBuffer sbUrl = new StringBuffer();
				int nFromIndex = 0;
				int nToIndex;
				String strToken;
				while ((nToIndex = strReqData.indexOf("&", nFromIndex)) != -1) {// 查找位置在nFom--nTo之间----进行分类
					strToken = strReqData.substring(nFromIndex, nToIndex);
					if (strToken.toLowerCase().startsWith("tc_")) {// 以TC_开头的字符串加入到力一个buffer
						sbTCUrl.append(strToken);
						sbTCUrl.append('&');
					} else {// 非TC_开头的添加到另一个buffer
						sbUrl.append(strToken);
						sbUrl.append('&');
					}
					nFromIndex = nToIndex + 1;
				}
				// The loop only sees tokens that are followed by '&', so the final token is sorted
				// here.
				strToken = strReqData.substring(nFromIndex);
				if (strToken.toLowerCase().startsWith("tc_")) {
					sbTCUrl.append(strToken);
					sbTCUrl.append('&');
				} else {
					sbUrl.append(strToken);
					sbUrl.append('&');
				}
				// Every TC_ token ends with '&', so TC_REQLENGTH can follow directly. The payload
				// length includes the trailing '&' of the last token.
				m_strCmd += sbTCUrl.toString();
				byte[] bySrcData = sbUrl.toString().getBytes();
				m_strCmd += "TC_REQLENGTH=" + bySrcData.length + "&TC_REQDATA="
						+ Encode(bySrcData, SystemHUB.m_bfKey.getBytes(),
								(byte) 0, encrypt);
			} else {
				m_strCmd += strReqData;
			}
		} catch (Exception e) {
			SystemHUB.println(e.getMessage());
		}

	}

	/**
	 * countDown happens once work returns, whatever the result, so waiters are released after
	 * failures as well.
	 */
	public void run() {
		work();
		if (counter != null)// 判断是否进行同步操作
		{
			counter.countDown();
		}
	}

	private void work() {
		// A false result reaches the parser as a null body together with m_bError and
		// m_strErrorMsg.
		boolean fRet = processRequest();

		if (!fRet && m_parser != null) {
			try {
				m_parser.parseRequestData(null, m_bError, m_strErrorMsg);
			} catch (Exception e) {
			}
		}
	}

	private boolean processRequest() {
		// The error state is reset on every request, because instances can be run again.
		m_bError = false;
		byte[] data = null;
		int connectionType = 0;
		String strConnType = SystemHUB.getParameter().getRecord(SysParameter.CONNECT_TYPE);
		// A missing, empty or "1" record falls back to SysConfig. A value that cannot be parsed
		// leaves type 0.
		if (strConnType == null || strConnType.equals("") || strConnType.equals("1")) {
			connectionType = SysConfig.getConnectType();
		} else {
			try {
				connectionType = Integer.parseInt(strConnType);
			} catch (Exception e) {
			}
		}
		int conType = connectionType;
		// i counts attempts. j = 4 is both the attempt limit and the number of connection types
		// used for rotation.
		int i = 0;
		int j = 4;
		boolean tryAgain = true;
		while (i < j) {
			switch (conType) {
			case 0:
			case 1:
			case 2:
			case 3:
				// Types 0 to 3 are passed through unchanged, and any other type is sent as 3.
				data = ReceiveServerResponse(m_strServerAddr,
						Integer.parseInt(m_strServerPort), null, m_strCmd, conType);
				break;
			default:
				data = ReceiveServerResponse(m_strServerAddr,
						Integer.parseInt(m_strServerPort), null, m_strCmd, 3);
				break;
			}
			if (data == null) {
				// Commands built with iReSend false fail after a single null reply and get their
				// own message.
				if (!m_reSend) {
					m_bError = true;
					m_strErrorMsg = "网络故障，请到委托查询里查看交易是否成功。";
					return false;
				} else if (m_isFirstNet) {
					// Before any success, each failure moves on to the next type, for example 2,
					// then 3, then 0, then 1, and stops after four attempts.
					conType = (conType + 1) % j;
					i++;
				} else {
					// 如果连接方式不改变 再尝试重连1次
					if (tryAgain) {
						// After the first success the type no longer changes. One more null reply
						// is allowed, and the next one breaks out of the loop.
						tryAgain = false;
					} else {
						break;
					}
				}
			}

			else {
				// Once a reply arrives, later requests on this instance stop rotating connection
				// types.
				if (m_isFirstNet)
					m_isFirstNet = false;
				// Flag 100 triggers the login path. The first time, i resets so the login command
				// gets full attempts. If 100 comes back again while a command is saved, i
				// increases, which bounds the loop.
				if (getResultType() == 100) {
					// 自动登录上时处理
					if (m_strCmdTemp == null) {
						// 免密登入处理
						i = 0;
						m_strCmdTemp = m_strCmd;
						m_strCmd = getLoginCmd();
						continue;
					}
					i++;
				} else {
					// 重连登陆成功后对之前掉线的命令进行重发送
					if (m_strCmdTemp != null) {
						// A successful login reply stores SystemHUB.m_session, and the saved
						// command is sent again on the next pass with its TC_SESSION replaced.
						if (processLoginData(data)) {
							m_strCmd = ENOUtils.replaceParam(m_strCmdTemp,
									"TC_SESSION",
									"{" + SystemHUB.m_session + "}");
							m_strCmdTemp = null;
						} else {
							i++;
						}
					} else {
						// A normal reply with no saved command ends the loop.
						break;
					}
				}
			}
		}
		boolean flag;
		if (data == null) {
			// 首次联网失败时保存下一种连接方式
			if (m_isFirstNet) {
				// Stores the type after the last one tried, so the next request starts there. For
				// example, ending on type 1 saves 2.
				connectionType = (conType + 1) % j;
				if (SystemHUB.getParameter() != null)SystemHUB.getParameter().saveRecord(SysParameter.CONNECT_TYPE, String.valueOf(connectionType));
			}
			m_bError = true;
			m_strErrorMsg = "网络故障，请稍后重试。";
			flag = false;
		} else {
			// A success on a type other than the starting one is saved for later requests.
			if (connectionType != conType) {
				SystemHUB.getParameter().saveRecord(SysParameter.CONNECT_TYPE,
						String.valueOf(conType));
			}
			// Flag -1 is reported as invalid data, and the body is never decoded.
			if (conn != null && conn.ENOFlag == -1) {
				m_bError = true;
				m_strErrorMsg = "数据非法，请稍后重试。";
				flag = false;
			} else {
			flag = processData(data);}
			}
		return flag;
	}

	/**
	 * 处理登入命令返回函数
	 * 
	 * @param retbuf
	 * @return
	 */
	private synchronized boolean processLoginData(byte[] retbuf) {
		boolean flag = false;
		try {
			// The session is read only when the flag is 0 and TCRS reports neither an error nor
			// end of data. Any exception counts as a failed login.
			byte[] bodybyte = Decode(retbuf, conn.Encrypt, null, conn.Compress);
			if (bodybyte != null && getResultType() == 0) {
				TCRS rs = new TCRS(bodybyte);
				if (!rs.IsError() && !rs.IsEof()) {
					SystemHUB.m_session = rs.toString("session");
				} else {
					android.util.Log.e("ErrorInfo", rs.getErrMsg());
					return flag;
				}
				flag = true;
			}
		} catch (Exception e) {
			return flag;
		}
		return flag;
	}

	private synchronized boolean processData(byte[] retbuf) {
		boolean flag = false;
		byte[] bodybyte;
		try {
			bodybyte = Decode(retbuf, conn.Encrypt, null, conn.Compress);
			if (bodybyte == null) {
				m_bError = true;
				m_strErrorMsg = "数据编码错误!";
			} else {
				// A positive flag means the body is error text. It is stored in m_strErrorMsg and
				// the parser receives null with the error. Returning true then stops work from
				// calling the parser a second time.
				if (getResultType() > 0) {
					m_bError = true;
					parseRequestData(bodybyte, m_bError, m_strErrorMsg);
					if (m_parser != null) {
						m_parser.parseRequestData(null, m_bError, m_strErrorMsg);
					}
				} else {
					m_parser.parseRequestData(bodybyte, m_bError, m_strErrorMsg);
				}
				flag = true;
			}
		} catch (Exception eall) {
			m_bError = true;
			m_strErrorMsg = "异常错误2：" + eall.getMessage();
			Log.i("DebugInfo", m_strErrorMsg);
		}
		return flag;
	}

	/**
	 * 建立新连接
	 * 
	 * @param mainUrl
	 * @param port
	 */
	public void newConnection(String mainUrl, int port, int connectType) {
		boolean isURLChange = !mainUrl.equals(oldMainUrl);
		switch (connectType) {
		// Types 0 to 2 always close the current connection first, so a new ENOHttpConn is built on
		// every call, and only type 0 uses the proxy. Types 3 and 4 reuse a keep-alive socket
		// connection.
		case 0:
			closeConnection();
			if (conn == null || isURLChange) {
				conn = new ENOHttpConn(mainUrl, port);
				conn.setProxyUrl(ENONetConnection.CMCC_HTTPPROXY);
			}
			break;
		case 1:
			closeConnection();
			if (conn == null || isURLChange) {
				conn = new ENOHttpConn(mainUrl, port);
				conn.setProxyUrl(null);
			}
			break;
		case 2:
			closeConnection();
			if (conn == null || isURLChange) {
				conn = new ENOHttpConn(mainUrl, port);
				conn.setProxyUrl(null);
			}
			break;
		case 3:
			if (conn == null || !conn.isKeepAlive() || isURLChange) {
				closeConnection();
				conn = new ENOHttpVSocketConn(mainUrl, port);
				conn.setProxyUrl(null);
			}
			break;
		case 4:
			if (conn == null || !conn.isKeepAlive() || isURLChange) {
				closeConnection();
				conn = new ENOHttpVSocketConn(mainUrl, port);
				conn.setProxyUrl(ENONetConnection.CMCC_HTTPPROXY);
			}
			break;
		}
	}

	public void closeConnection() {
		if (conn != null) {
			conn.close();
			conn = null;
			System.gc();
		}
	}

	/**
	 * 从服务器上获取数据
	 * 
	 * @param postData
	 * @return
	 */
	public byte[] ReceiveServerResponse(String mainUrl, int port,
			String afterAddr, String postData, int connectType) {
		newConnection(mainUrl, port, connectType);
		Log.i("DebugInfo", "addr : " + mainUrl + "  port: " + port);
		// 请求中含登入口令和会话，只记录长度
		Log.i("DebugInfo", "postdata length : " + postData.length());
		byte[] byrtn = null;
		// Traffic counts upload bytes in the default charset plus the download length. It is
		// recorded even when the request fails.
		int allSize = postData.getBytes().length;// 加上上行的流量
		byrtn = conn.getData(afterAddr, ENOUtils.ascstr2Bytes(postData));
		if (byrtn == null && conn != null) {
			// The connection's own error text replaces m_strErrorMsg. processRequest may overwrite
			// it later with its generic message.
			m_strErrorMsg = conn.getErrMsg();
		} else if (byrtn != null) {
			allSize += byrtn.length;// 加上下行的流量
		}
		SystemHUB.setFlux(allSize);
		return byrtn;
	}

	/**
	 * Ignores both flags and only keeps a non-null body, decoded as Unicode text, as the error
	 * message.
	 */
	public void parseRequestData(byte[] data, boolean bError, String strMessage) {
		if (data != null) {
			m_strErrorMsg = ENOUtils.bytes2Unistr(data, 0, data.length);
		}
	}

	public String getErrorMessage() {
		String s = "";

		if (conn != null) {
			s = conn.getErrMsg();
		}
		// The connection's error text is put in front of the stored message.
		return s + m_strErrorMsg;
	}

	public byte getResultType() {
		// Reflects the last reply on the current connection, so it must be read after a request.
		return conn.ENOFlag;
	}

	/**
	 * Affects the next request of every instance, until another constructor reloads the address
	 * from the stored parameters.
	 */
	public static void setServerAddress(String addr) {
		m_strServerAddr = addr;
	}

	public String getServerAdrress() {
		return m_strServerAddr;
	}

	public void setServerPort(String p) {
		m_strServerPort = p;
	}

	private void reportNetMsg(String strMsg) {
		if (m_notifier != null) {
			m_notifier.onNotify(strMsg);
		}
	}

	/**
	 * 获取是否工作
	 * 
	 * @return
	 */
	public boolean getIsWorking() {
		return false;
	}

	/**
	 * 获取要执行的命令
	 * 
	 * @return
	 */
	public String getCmdStr() {
		// Holds the command from the last setCommand call, unless processRequest replaced it with
		// the login command or the replayed command.
		return m_strCmd;
	}

}
