/*
 * Runs server requests on a worker thread: a caller builds the request with setCommand, and the
 * worker sends it, retries, decodes the reply and passes it to a parser. setCommand fills
 * m_strCmd, sets m_pending and calls notifyAll; run() waits on the same monitor, clears the flag
 * and calls work(), which calls processRequest2 and passes null to the parser on failure.
 * processRequest2 gets bytes through ReceiveServerResponse and newConnection, which share the
 * single conn field, then calls processData, which decrypts and decompresses with conn's flags and
 * chooses the parser path from conn.ENOFlag. m_isWorking makes setCommand ignore new commands
 * while a request runs, and m_bError and m_strErrorMsg carry the outcome to the caller.
 */
package com.talvirex.kjava.net;

import android.os.Looper;
import android.util.Log;

import com.talvirex.ENOCoder.base64;
import com.talvirex.protocol.ENOBodyBuilder;
import com.talvirex.protocol.ENOBodyParser;
import com.talvirex.utils.ENOUtils;
import com.talvirex.utils.TCRS;
import com.lorvoza.android.config.SysConfig;
import com.lorvoza.android.system.SystemHUB;

/**
 * Implements ENOBodyParser itself so that processData can pass an error reply to its own
 * parseRequestData, which turns the reply into m_strErrorMsg.
 */
public class ENOCommServ extends Thread implements ENOBodyParser {

	public static final String serviceID = "300";
	/**
	 * Static, so every instance shares it; each accepted setCommand increments it and sends the
	 * new value as packageid.
	 */
	public static int m_packageID = 0;
	/**
	 * Added to the request parameters only when record 26 equals "1".
	 */
	public static final String m_supCompress = "supportCompress=18";
	public String m_strServerAddr;// 服务器地址
	public String m_strServerPort;// 服务器端口。
	public ENONetConnection conn;
	public ENOBodyParser m_parser;
	public String m_strCmd = "";
	public long m_nTimeout = 0;
	public NetNotifier m_notifier;
	/**
	 * Volatile because work() sets it on the worker thread while setCommand reads it on the
	 * caller's thread to drop commands that arrive during a request.
	 */
	public volatile boolean m_isWorking = false;
	public boolean m_bError = false;
	public String m_strErrorMsg = "";
	/**
	 * Stays true until the first reply arrives; while it is true, failed attempts rotate the
	 * connection type, and processRequest may also switch the address.
	 */
	public boolean m_isFirstNet = true;
	public boolean m_reSend = true;
	public String m_strLoginCmd = "";
	/**
	 * Holds the caller's command while a login command is sent in its place; null means no login
	 * detour is in progress.
	 */
	public String m_strCmdTemp = null;
	public boolean AddrChange = false;
	/** A command set by setCommand and not yet taken by the worker. */
	public boolean m_pending = false;
	
	/**
	 * The port is kept as a string and parsed on every attempt, so a non-numeric record 2 throws
	 * NumberFormatException from the request methods.
	 */
	public ENOCommServ() {
		
		m_strServerAddr = SystemHUB.getParameter().getRecord(1);
		m_strServerPort = SystemHUB.getParameter().getRecord(2);
	}
	/**
	 * Alternates the address: one that does not end in "cn" is replaced by
	 * SysConfig.getServerAdd(), and any other is replaced by the fixed literal.
	 */
	public void ChangeSerAddr(){
		//切换服务器地址
		if (!m_strServerAddr.endsWith("cn"))
			m_strServerAddr=SysConfig.getServerAdd();
		else
			m_strServerAddr="203.0.113.48";
	}

	/*
	 * 先解密，再解压缩
	 */
	public byte[] Decode(byte[] data, byte encrypt, byte[] key, byte compress) throws Exception {
		// Reverses Encode: it decrypts first and then decompresses, and a flag of 0 or a missing
		// encoder skips that step. A null after either step throws, so callers go to their catch
		// blocks.
		if (SystemHUB.getEncoder() != null && encrypt != 0) {
			data = SystemHUB.getEncoder().encryptData(data, encrypt, key, false);
		}
		if (data == null) {
			throw new Exception("数据解码错误。");
		}
		if (SystemHUB.getEncoder() != null && compress != 0) {
			data = SystemHUB.getEncoder().compressData(data, compress, false);
		}
		if (data == null) {
			throw new Exception("数据解压缩错误。");
		}
		return data;
	}

	/*
	 * 先压缩，再加密，最后做base64编码
	 */
	public String Encode(byte[] data, byte[] key, byte compress, byte encrypt) {
		// Callers pass compress 0, so only encryption applies. Returns null when the result is
		// null or empty, and the base64 text otherwise.
		byte[] res = data;
		if (SystemHUB.getEncoder() != null && res != null && compress != 0) {
			res = SystemHUB.getEncoder().compressData(res, compress, true);
		}
		if (SystemHUB.getEncoder() != null && res != null && encrypt != 0) {
			res = SystemHUB.getEncoder().encryptData(res, encrypt, key, true);
		}
		String str = null;
		if (res != null && res.length > 0) {
			str = new String(base64.encode(res));
		}
		return str;
	}

	public byte[] ReceiveServerResponse(String strServerAddr, int nPort, String strKey, String strTranCode, int flag) {

		// Flag 1 to 5 picks the connection kind through newConnection; any other value keeps conn
		// as it was.
		newConnection(strServerAddr, nPort, flag);
		
		Log.i("DebugInfo","addr : "+strServerAddr+"  port: "+nPort);
	
		// Flux counts the command's byte length, plus conn.received when data came back. Example:
		// a 120-byte command with 500 bytes received gives setFlux(620); a failure gives
		// setFlux(120).
		int len = strTranCode.getBytes().length;
		
		byte[] b = conn.getData(strKey, ENOUtils.ascstr2Bytes(strTranCode));
		
		if (null == b && conn != null) {
			m_strErrorMsg = conn.getErrMsg();
		}else{
			len+=conn.received;
		}
		
		SystemHUB.setFlux(len);
		
		return b;
	}

	/**
	 * Types 1 to 3 always close the old connection and open a new ENOHttpConn, with the proxy only
	 * for type 1. Types 4 and 5 reuse a keep-alive connection, otherwise they open an
	 * ENOHttpVSocketConn, with the proxy only for type 4.
	 */
	public void newConnection(String strServerAddr, int nPort, int nConnType) {

		switch (nConnType) {
		case 1:
			closeConnection();
			if (conn == null) {
				conn = new ENOHttpConn(strServerAddr, nPort);
				conn.setProxyUrl(ENONetConnection.CMCC_HTTPPROXY);
			}
			break;
		case 2:
		case 3:
			closeConnection();
			if (conn == null) {
				conn = new ENOHttpConn(strServerAddr, nPort);
				conn.setProxyUrl(null);
			}
			break;
		case 4:
			if (null == conn || !conn.isKeepAlive()) {
				closeConnection();
				conn = new ENOHttpVSocketConn(strServerAddr, nPort);
				conn.setProxyUrl(ENONetConnection.CMCC_HTTPPROXY);
			}
			break;
		case 5:
			if (null == conn || !conn.isKeepAlive()) {
				closeConnection();
				conn = new ENOHttpVSocketConn(strServerAddr, nPort);
				conn.setProxyUrl(null);
			}
			break;			
		default:
			break;
		}
	}

	/**
	 * Setting conn to null is what makes newConnection build a fresh connection next time.
	 */
	public void closeConnection() {
		if (conn != null) {
			conn.close();
			conn = null;
			System.gc();
		}
	}

	@Override
	public void parseRequestData(byte[] data, boolean isError) {
		if (data != null) {
			m_strErrorMsg = ENOUtils.bytes2Unistr(data, 0, data.length);			
		}
	}

	/**
	 * Synchronized on this, the monitor that run() and setCommand use. It decodes with a null key.
	 * A result type above 0 sends the decoded text to m_strErrorMsg and null to the parser; type 0
	 * sends the data to the parser. It returns true even for an error reply and returns false only
	 * when decoding or parsing throws.
	 */
	public boolean processData(byte[] data) {
		synchronized (this) {
			try {
				data = Decode(data, conn.Encrypt, null,conn.Compress);
				
				if (null == data) {
					m_bError = true;
					m_strErrorMsg = "数据编码错误!";
					return false;
				}
				if(getResultType()>0){//报文除了0正常报文，大于0都是错误报文
					m_bError=true;			
					parseRequestData(data, m_bError);// 错误报文，交给网络处理类进行错误处理
					if(m_parser!=null){
						m_parser.parseRequestData(null, m_bError);// 错误信息，交给解析器处理
					}
				}else{//正确报文，直接交给解析器处理。
					m_parser.parseRequestData(data, m_bError);
				}
				return true;
			} catch (Exception e) {
				m_bError = true;
				m_strErrorMsg = "异常错误2：" + e.getMessage();
				Log.i("DebugInfo", m_strErrorMsg);
				return false;
			}
			
		}
	}

	/**
	 * Succeeds only when the result type is 0 and the TCRS record is neither an error nor at EOF;
	 * the record's "session" field becomes SystemHUB.m_session, which processRequest2 and
	 * setCommand put into later commands.
	 */
	public boolean processLoginData(byte[] data) {
		synchronized (this) {
			try {
				data = Decode(data, conn.Encrypt, null,conn.Compress);
				if(null == data){
					return false;
				}
				
				if ((getResultType() != 0)) {
					return false;
				}

				TCRS rs = new TCRS(data);
				if (rs.IsError() || rs.IsEof()) {
					Log.e("ErrorInfo", rs.getErrMsg());
					return false;
				}
				SystemHUB.m_session = rs.toString("session");
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads the flag of the most recent connection, so conn must be non-null.
	 */
	public byte getResultType() {
		return conn.ENOFlag;
	}

	public boolean processRequest() {
		m_bError = false;
		byte[] bHead = null;
		byte[] bBody = null;
		boolean ret = false;
		
		int netType = SysConfig.getNetType();//得到网络类型
		String sType;
		int nConnType;
		sType = SystemHUB.getParameter().getRecord(3);
		// An empty record 3 or one equal to "1" defers to SysConfig; any other value is parsed,
		// and an unparsable one becomes 0, which the next step turns into 1.
		if (sType == null || sType.equals("") || sType.equals("1")) {
			nConnType = SysConfig.getConnectType();
		} else {
			try {
				nConnType = Integer.parseInt(sType);
			} catch (Exception e) {
				nConnType = 0;
			}
		}
		if (nConnType == 0)
			nConnType = 1;// 未初始化过
		int i = 0;
		int iipTime=0;
		int conCount = 0;//换连接次数
		// netType 1 uses flags 1 and 2 and netType 2 uses flags 4 and 5. After every second
		// failure on the first connection, types 1 and 2 swap and the count restarts, and on every
		// other swap the address changes. Example: the swaps happen at conCount 1, 2 and 3; at 4
		// there is no reset, so there are 2+2+2+3 = 9 attempts. Later requests get 3 attempts.
		while (i < 3) {
			if (netType == 1) {
				if (nConnType == 1) {
					bBody = ReceiveServerResponse(m_strServerAddr,Integer.parseInt(m_strServerPort), null, m_strCmd, 1);
				} else if (nConnType == 2) {
					bBody = ReceiveServerResponse(m_strServerAddr,Integer.parseInt(m_strServerPort), null, m_strCmd, 2);
				} else
					bBody = null;
			} else if (netType == 2){
				if (nConnType == 1) {
					bBody = ReceiveServerResponse(m_strServerAddr,Integer.parseInt(m_strServerPort), null, m_strCmd, 4);
				} else if (nConnType == 2) {
					bBody = ReceiveServerResponse(m_strServerAddr,Integer.parseInt(m_strServerPort), null, m_strCmd, 5);
				} else
					bBody = null;
			}
			if (bBody != null)
				bHead = bBody;
			if (bHead != null) {
				ret = true;
				break;
			}
			closeConnection();
			i++;
			if (i == 2) {
				iipTime++;
				conCount++;
				if (m_isFirstNet && conCount<4) {
					if (iipTime==2) {
						AddrChange=true;
						iipTime = 0;
						//更新服务器地址
						ChangeSerAddr();
					}
					if (nConnType == 1) {
						nConnType = 2;
						i = 0;
					} else if (nConnType == 2) {
						nConnType = 1;
						i = 0;
					}
				}
			}
		}
		if (!ret) {
			m_bError = true;
			// Appends with +=, so any earlier message stays in front.
			m_strErrorMsg += "网络故障，数据接收不全或者无效";
			return false;
		}
		if (m_isFirstNet)
			m_isFirstNet = false;
		return processData(bHead);
	}	

		
	public boolean processRequest2() 
	{
		m_bError = false;
		byte[] b = null;
		boolean isResend = m_reSend;
		// When the first connection has already succeeded, a failure gets exactly one extra
		// attempt, and times does not advance.
		boolean canRetry = true;// 非首次联网时，失败后只再重试一次
		String sType;		
		int nConnType;
		int nSetType;
		int times = 0;
		sType = SystemHUB.getParameter().getRecord(3);
		if (sType == null || sType.equals("") || sType.equals("1")) {
			nConnType = SysConfig.getConnectType();
		} else {
			try {
				nConnType = Integer.parseInt(sType);
			} catch (Exception e) {
				nConnType = 0;
			}
		}
		nSetType = nConnType;
		while (times < 3) {
			// Types 1 to 3 are used as flags directly; any other stored type sends with flag 1 but
			// stays unchanged in nConnType.
			switch (nConnType) 
			{
			case 1:
			case 2:
			case 3:
				b = ReceiveServerResponse(m_strServerAddr, Integer.parseInt(m_strServerPort), null,m_strCmd, nConnType);
				break;
			default:
				b = ReceiveServerResponse(m_strServerAddr, Integer.parseInt(m_strServerPort), null,m_strCmd, 1);
				break;
			}
			if (b == null) 
			{
				if(isResend)
				{
					// During the first connection, each failure advances the type 1→2→3→1 and
					// counts toward the 3 attempts.
					if (m_isFirstNet) 
					{
						if (nConnType == 1) 
							nConnType = 2;
						else if (nConnType == 2)
							nConnType = 3;
						else
							nConnType = 1;
						times++;
					}
					else if(canRetry)
					{
						canRetry = false;
					}
					else break;
				}
				else
				{
					m_bError = true;					
					m_strErrorMsg = "网络故障，请到委托查询里查看交易是否成功。";
					return false;
				}
			}
			else
			{
				if (m_isFirstNet) m_isFirstNet = false;
				// Type 100 swaps in the login command and resets the count. Another 100 during the
				// detour counts an attempt and resends the login.
				if(getResultType()==100)
				{
					if(m_strCmdTemp==null)
					{
						m_strCmdTemp = m_strCmd;					
						m_strCmd = getLoginCmd();
						times = 0;
						continue;
					}else{
						times++;
						continue;
					}
				}
				else
				{
					if(m_strCmdTemp!=null)
					{
						// After a successful login, the saved command's TC_SESSION parameter is
						// replaced with the new session and the loop sends it again.
						if(processLoginData(b))
						{						
							m_strCmd = ENOUtils.replaceParam(m_strCmdTemp, "TC_SESSION","{" + SystemHUB.m_session + "}");
							m_strCmdTemp = null;
						}						
						else
							times++;
						continue;						
					}
				}		
				break;
			}						
		}
		// Example for a first connection starting at 1: it fails on 1, 2 and 3, ends back at 1,
		// then advances once more and saves "2". On success, a type that differs from the starting
		// one is saved for later requests.
		if (b == null) 
		{
			if (m_isFirstNet) 
			{
				if (nConnType == 1) 
					nConnType = 2;
				else if (nConnType == 2)
					nConnType = 3;
				else
					nConnType = 1;
				SystemHUB.getParameter().saveRecord(3,String.valueOf(nConnType));
			}
			m_bError = true;
			m_strErrorMsg = "网络故障，请稍后重试。";
			return false;
		}
		else if(nSetType != nConnType){
			SystemHUB.getParameter().saveRecord(3,String.valueOf(nConnType));
		}
		if( null != conn ){
			// A flag of -1 is rejected before decoding.
			if(-1 == conn.ENOFlag){
				m_bError = true;
				m_strErrorMsg = "数据非法，请稍后重试。";
				return false;
			}
		}
		return processData(b);
	}

	/**
	 * 在发送登录报文时，如果提示用户需要登录，则再此获取登录的报文。获取登录报文的方法可以在此扩展。
	 */
	public String getLoginCmd() {
		String temp="";

		// loginType is 1 only when records 19 and 20 are both non-empty. The password is sent as
		// ENOUtils.str2MD5 of the user code followed by the password.
		String userCode = SystemHUB.getParameter().getRecord(19);
		String pwd = SystemHUB.getParameter().getRecord(20);
		boolean isTag = !(userCode.equals("") || pwd.equals(""));
		temp += "&loginType=" + (isTag ? "1" : "0");// 这里要判断处理是否有保存过用户名和密码
		temp += "&loginID=" + userCode;
		temp += "&loginPwd=" + ENOUtils.str2MD5(userCode + pwd);
		temp += "&hwID=" + SystemHUB.getIMEI();
		//在登录时告诉服务器当前的系统版本
		String str="&sysVer=3.6.2.0.0.1";
		
		return "conn_style=2.460.00.28731.11821&tc_service=" + serviceID
				+ "&tc_isunicode=1&tc_mfuncno=100&tc_sfuncno=1&TC_ENCRYPT=0&" + m_strLoginCmd + temp+str;
	}

	public String getServerAdrress() {
		return m_strServerAddr;
	}

	public void setServerAdrress(String serverAdrress) {
		m_strServerAddr = serverAdrress;
	}

	public void setLoginCmd(String loginCmd) {
		m_strLoginCmd = loginCmd;
	}

	public boolean isTimeout() {
		// m_nTimeout is an absolute time in milliseconds, so while it keeps its default of 0 this
		// always returns true.
		return System.currentTimeMillis() > m_nTimeout;
	}

	public void setServerPort(String serverPort) {
		m_strServerPort = serverPort;
	}

	public NetNotifier getNotifier() {
		return m_notifier;
	}

	public void setNotifier(NetNotifier notifier) {
		m_notifier = notifier;
	}

	public String getErrorMessage() {
		String msg = "";
		if (conn != null){
			msg = conn.getErrMsg();
		}
		// The connection's message comes first and this object's message follows it.
		return msg+m_strErrorMsg;
	}

	public boolean getIsWorking() {
		return m_isWorking;
	}

	public void run() {
		// 首先让工作线程阻塞，然后等待数据过来，加以处理即可。
		Looper.prepare();
		while (true) {
			try {
				synchronized (this) {
					// The loop re-checks m_pending, so a notify sent before wait() is not lost and
					// a spurious wakeup goes back to waiting; an interrupt goes back to waiting
					// too.
					while (!m_pending)
						this.wait();
					m_pending = false;
				}
			} catch (Exception e) {
				continue;
			}
			work();
		}
	}

	public void work() {
		// On failure the parser gets null and m_bError, so it can read getErrorMessage; exceptions
		// the parser throws are swallowed so the thread keeps running.
		m_isWorking = true;
		if (!processRequest2()) {
			if (m_parser != null) {
				try {
					m_parser.parseRequestData(null, m_bError);
				} catch (Exception e) {
				}
			}
		}
		m_isWorking = false;
	}

	public void reportNetMsg(String msg) {
		if (m_notifier != null) {
			m_notifier.onNotify(msg);
		}
	}

	/**
	 * 设置参数的三个要素：1，业务编号 2，交易代码 3，具体的参数内容
	 */
	public void setCommand(int businessNumber, int order,ENOBodyBuilder builder,ENOBodyParser parser,NetNotifier notifier) {
		// Defaults: no encryption, and resending allowed.
		setCommand(businessNumber, order, builder, parser, notifier,(byte) 0, true);
	}
	/**
	 * 设置参数的三个要素：1，业务编号 2，交易代码 3，具体的参数内容
	 * 
	 * @param builder
	 *            生成待发送的参数内容。
	 * @param parser
	 *            传递的该类型报文的处理类。
	 * @param notifier
	 *            网络消息的通知对象。
	 */
	public void setCommand(int businessNumber, int order,
			ENOBodyBuilder builder, ENOBodyParser parser,
			NetNotifier notifier, byte Encrypt,boolean isReSend) {
		// Returns without doing anything while a request runs. The header carries the business
		// number, order and TC_ENCRYPT, plus the session if one is set. When Encrypt is nonzero,
		// the whole parameter string is encrypted with m_bfKey and TC_REQLENGTH gives its byte
		// length before encryption.
		byte[] res = null;
		if (m_isWorking)
			return;
		m_reSend = isReSend;
		try {
			String strParam;
			m_parser = parser;
			setNotifier(notifier);
			m_packageID++;
			//获取用户名，用网址来填充
			String strTemp = "";
			strTemp += "&sysVer=3.6.2.0.0.1";
			strTemp += "&hwID=" + SystemHUB.getIMEI();
			strTemp += "&softName=Andriod1.6";
			strTemp += "&packageid=" + m_packageID;
			strTemp += "&netaddr=" + SystemHUB.getParameter().getRecord(19);
			String strCompre="";
			
			if("1".equals(SystemHUB.getParameter().getRecord(26)))
				strCompre=m_supCompress;
			
			
			m_strCmd = "conn_style=2.460.00.28731.11821&tc_service="
			+ serviceID + "&tc_isunicode=1&tc_mfuncno=" + businessNumber + "&tc_sfuncno=" + order
			+ "&TC_ENCRYPT=" + Encrypt;
			//判断是否是登录后台时返回的session序列号，大多数情况下，里面为空，除非用户已经登录上系统。
			if (SystemHUB.m_session != null)
				m_strCmd += "&TC_SESSION="+"{" + SystemHUB.m_session+"}";
			if (Encrypt != 0) {
				strParam = (String)builder.buildRequestData()+"&"+strCompre+strTemp;
				res = strParam.getBytes();
				m_strCmd += "&TC_REQLENGTH=" + res.length + "&TC_REQDATA=" + Encode(res,SystemHUB.m_bfKey.getBytes(), (byte) 0, Encrypt);
			} else {
				strParam = (String)builder.buildRequestData()+"&"+strCompre+strTemp;
				m_strCmd +="&"+strParam;
			}
			// m_pending is set only after m_strCmd is complete. If an exception occurs earlier, it
			// is only logged and the worker is not woken.
			synchronized (this) {
				m_pending = true;
				this.notifyAll();
			}
		} catch (Exception ex) {
			Log.i( "DebugInfo", ex.getMessage());
		}
	}
	
    public void setCommand(ENOBodyBuilder builder,ENOBodyParser parser,NetNotifier notifier)
    {
    	setCommand(builder, parser, notifier,(byte) 0, true);
    }
    
    /**
     * 设置参数的三个要素：1，业务编号 2，交易代码 3，具体的参数内容
     * @param builder 生成待发送的参数内容。
     * @param parser 传递的该类型报文的处理类。
     * @param notifier 网络消息的通知对象。
     */
    public void setCommand(ENOBodyBuilder builder,ENOBodyParser parser,NetNotifier notifier,byte Encrypt,boolean isReSend)  
    {      
         // Unlike the overload above, the header has no function numbers, softName comes from
         // SystemHUB.m_SoftID, and each piece ends in '&' so the next one is appended directly.
         if (m_isWorking) return;
         m_reSend = isReSend;
     	 try
         {    
        	String param = (String)builder.buildRequestData();
        	
            m_parser = parser;            
            setNotifier(notifier);
            m_packageID++;
            
            //获取用户名，用网址来填充
	        String strTemp="";
			strTemp += "&sysVer=3.6.2.0.0.1";
			strTemp += "&hwID=" + SystemHUB.getIMEI();
			strTemp += "&softName=" + SystemHUB.m_SoftID;
			strTemp += "&packageid=" + m_packageID;
			strTemp += "&netaddr=" + SystemHUB.getParameter().getRecord(19);
			String strCompre="";
			if("1".equals(SystemHUB.getParameter().getRecord(26)))
			{
				strCompre=m_supCompress;
			}
			param += "&" + strCompre+strTemp;		
            m_strCmd = "conn_style=2.460.00.28731.11821&tc_service="
			+ serviceID + "&tc_isunicode=1&TC_ENCRYPT=" + Encrypt + "&";
			
			if (SystemHUB.m_session != null )
			{
				m_strCmd += "TC_SESSION="+"{" + SystemHUB.m_session+"}"+"&";
			}
			
			if(Encrypt!=0)
			{
				// tc_开头的参数明文传送，其余参数加密后放入TC_REQDATA
				StringBuffer _plainBuf = new StringBuffer();
				StringBuffer _encryptBuf = new StringBuffer();
				int pos = 0;
				int end;
				while ((end = param.indexOf("&", pos)) != -1) {
					String _tmp = param.substring(pos, end);
					if (_tmp.toLowerCase().startsWith("tc_")) {
						_plainBuf.append(_tmp).append('&');
					} else {
						_encryptBuf.append(_tmp).append('&');
					}
					pos = end + 1;
				}
				// The loop only sees segments followed by '&', so the last segment is sorted here.
				String _tmp = param.substring(pos);
				if (_tmp.toLowerCase().startsWith("tc_")) {
					_plainBuf.append(_tmp).append('&');
				} else {
					_encryptBuf.append(_tmp).append('&');
				}
				m_strCmd = m_strCmd + _plainBuf.toString();
				// TC_REQLENGTH counts the bytes of the encrypted part before encryption, including
				// its trailing '&'.
				byte[] res = _encryptBuf.toString().getBytes();
				//TC_REQDATA=base64 encode
				m_strCmd += "TC_REQLENGTH="+ res.length + "&TC_REQDATA=" +
				Encode(res,SystemHUB.m_bfKey.getBytes(), (byte) 0, Encrypt);
			}
			else
			{
				m_strCmd = m_strCmd + param;
			}				
    
        	// Setting m_pending under the lock after the command is built lets run() read a
        	// finished m_strCmd.
        	synchronized (this) 
            {
               m_pending = true;
               this.notifyAll();
            }    
       }
    	catch(Exception ex)
       {
    		SystemHUB.println(ex.getMessage());
       }     	 						 	
    }
}
