/*
 * Frames single request and response exchanges of a binary protocol: five 0xFF sync bytes, a
 * 24-byte header, then a body made of a 48-byte fixed part and the payload. On the send side,
 * Encode fills sendBody, compresses and then encrypts the payload through the optional
 * ENOBodyEncoder, computes a 16-bit checksum over the processed bytes, and serializes the header
 * and body. On the receive side, checkReceived or checkReceivedLen finds a complete frame in a
 * buffer. Decode then parses that frame without its sync bytes, checks the checksum, decrypts and
 * then decompresses, and keeps the results in recvHeader and recvBody for the getters. The mode
 * and key setters must run before Encode, because Encode reads them from sendBody, and package IDs
 * come from one counter shared by every instance.
 */
package com.talvirex.protocol;

import com.talvirex.ENOCoder.base64;
import com.talvirex.utils.ENOUtils;

/**
 * ENO协议编解码类。<br>
 * <br>
 * 每个ENOCoder处理一个单次的请求和响应的数据，对于多次请求，需要使用多个ENOCoder实例。
 * 
 */
public final class ENOCoder {

	// 发送的头
	public ProHeader sendHeader = null;

	// 发送的包体
	public ProBody sendBody = null;

	// 接收的头
	public ProHeader recvHeader = null;

	// 接收的包体
	public ProBody recvBody = null;

	/**
	 * Optional compression and encryption helper; when it is null, both Encode paths and Decode
	 * pass payloads through unchanged, and Decode ignores the received bCompress and bEncrypt
	 * flags.
	 */
	public ENOBodyEncoder encoder = null;

	// 一个同步标志块，是0xFF的标志
	public static final byte[] ENOSYNC = new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };

	// Tag标志字符，这是固定在数据包头里面的
	public static final byte[] ENOTAG = new byte[] { (byte) 0x45, (byte) 0x4E, (byte) 0x4F, (byte) 0x20 };

	// 协议版本号
	public static final short ENOVERSION = 0x0121;

	// 终端类型，KJAVA终端应该是1
	public static final byte TERMTYPE_KJAVA = 1;

	// 客户端终端类型应该是2
	public static final byte TERMTYPE_ENOTC = 2;

	// 包头长度
	public static final int HEADERLENGTH = 24;

	// 包体长度
	public static final int BODYLENGTH = 48;

	// 最后自动分配的包ID
	public static int nLastPackageID = 0;

	/**
	 * 构造函数。
	 * <p>
	 * termtype=1为J2ME终端<br>
	 * termtype=2为HTML客户端终端
	 * </p>
	 * 
	 * @param termtype 终端类型，必须是TERMTYPE_KJAVA或TERMTYPE_ENOTC
	 * @param productVersion 产品版本号
	 * @param encoder 压缩和加密处理类，可以为null
	 */
	public ENOCoder(byte termtype, short productVersion, ENOBodyEncoder encoder) {
		// The byte termtype is widened to short for wTermType; nothing here limits it to the two
		// TERMTYPE constants.
		this.encoder = encoder;
		sendHeader = new ProHeader(termtype);
		sendBody = new ProBody(productVersion);
	}

	/**
	 * 压缩、加密数据后转为Base64字符串。
	 * 
	 * @param dataRequest 待编码的数据
	 * @param encryptKey 加密密钥
	 * @param bCompress 压缩模式，0为不压缩
	 * @param bEncrypt 加密模式，0为不加密
	 * @return 编码后的字符串，数据为空时返回null
	 */
	public String Encode(byte[] dataRequest, byte[] encryptKey, byte bCompress, byte bEncrypt) {
		// Compression runs before encryption, in the same order as the frame Encode; both calls
		// pass true here, while Decode passes false for the reverse step.
		byte[] data = dataRequest;

		if (encoder != null && dataRequest != null) {
			if (bCompress != 0) {
				// 压缩
				data = encoder.compressData(dataRequest, bCompress, true);
			}
		}

		if (encoder != null && data != null) {
			if (bEncrypt != 0) {
				// 加密
				data = encoder.encryptData(data, bEncrypt, encryptKey, true);
			}
		}
		String sData = null;
		// An empty array, or a null from either encoder step, gives null rather than an empty
		// Base64 string.
		if (data != null && data.length > 0) {
			sData = new String(base64.encode(data));
		}
		return sData;

	}

	public byte[] Encode(short wMFuncNo, short wSFuncNo, short wAppMFuncNo, short wAppSFuncNo, ENOBodyBuilder builder) throws Exception
	{
		byte[] dataRequest = null;
		Object requestData = null;
		if (builder != null)
		{
			// A String result goes through ENOUtils.ascstr2Bytes, and any other non-null result is
			// cast to byte[], so another type raises ClassCastException; a null builder or null
			// result encodes a frame with no payload.
			requestData = builder.buildRequestData();
		}
		if (requestData != null)
		{
			if (requestData instanceof String)
			{
				dataRequest = ENOUtils.ascstr2Bytes((String) requestData);
			}
			else
			{
				dataRequest = (byte[]) requestData;
			}
		}
		return Encode(wMFuncNo, wSFuncNo, wAppMFuncNo, wAppSFuncNo, dataRequest);
	}

	public byte[] Encode(short wMFuncNo, short wSFuncNo, short wAppMFuncNo, short wAppSFuncNo, byte[] pData) throws Exception {
		sendBody.wMFuncNo = wMFuncNo;
		sendBody.wSFuncNo = wSFuncNo;
		sendBody.wAppMFuncNo = wAppMFuncNo;
		sendBody.wAppSFuncNo = wAppSFuncNo;
		// Every sent body marks its data as Unicode, while bFormatType and szBodyReserved stay
		// zero.
		sendBody.isUnicodeData = 1;
		sendBody.pData = pData;
		if (sendBody.pData != null) {
			// dwLength records the payload size before compression and encryption, so Decode can
			// check the restored size; the header length set below counts the processed bytes
			// instead.
			sendBody.dwLength = sendBody.pData.length;
		} else {
			sendBody.dwLength = 0;
		}

		// 处理压缩和加密
		if (encoder != null && sendBody.pData != null) {
			// bCompress, bEncrypt and szEncryptKey come from setCompressMode, setEncryptMode and
			// setEncryptKey, so those calls must come before this method.
			if (sendBody.bCompress != 0) {
				byte[] compData = encoder.compressData(sendBody.pData, sendBody.bCompress, true);
				sendBody.pData = compData;
			}
		}

		if (encoder != null && sendBody.pData != null) {
			if (sendBody.bEncrypt != 0) {
				byte[] enData = encoder.encryptData(sendBody.pData, sendBody.bEncrypt, sendBody.szEncryptKey, true);
				sendBody.pData = enData;
			}
		}
		if (sendBody.pData != null) {
			// The checksum covers the bytes actually placed in the frame, after both
			// transformations, which is the form Decode checks before reversing them.
			sendBody.wChecksum = getChecksum(sendBody.pData);
		} else {
			sendBody.wChecksum = 0;
		}

		// The header length is the whole body, fixed part plus processed payload, and each call
		// takes a fresh ID from the shared counter, so encoding the same data twice gives two IDs.
		sendHeader.dwLength = sendBody.getLength();
		sendHeader.dwPackageID = getPackageID();

		// 生成ENO包值
		byte[] data = new byte[HEADERLENGTH + ENOSYNC.length + sendBody.getLength()];
		// For a 10-byte payload with no compression or encryption, the body is 48 + 10 = 58 bytes,
		// the header dwLength is 58, and the frame is 5 + 24 + 58 = 87 bytes.
		System.arraycopy(ENOSYNC, 0, data, 0, ENOSYNC.length);
		System.arraycopy(sendHeader.getBytes(), 0, data, ENOSYNC.length, HEADERLENGTH);
		System.arraycopy(sendBody.getBytes(), 0, data, ENOSYNC.length + HEADERLENGTH, sendBody.getLength());
		return data;
	}

	/**
	 * 解析接收到的ENO包（不含同步标志）。
	 * <p>
	 * 1。检查包头。<br>
	 * 2。提取包体<br>
	 * 3。检查数据段的校验和<br>
	 * 4。检查解密，失败抛出异常<br>
	 * 5。检查解压缩，失败抛出异常<br>
	 * <p>
	 * 
	 * @param recvedData 接收到的数据
	 * @return 解密解压缩后的数据
	 * @throws Exception 接收到非法的数据包
	 */
	public byte[] Decode(byte[] recvedData) throws Exception {
		// 检查包格式是否正确
		recvHeader = new ProHeader(recvedData, 0);

		// The input must begin with the header, as checkReceived returns it, not with the sync
		// bytes; fewer than 24 bytes makes the ProHeader constructor throw.
		if (!recvHeader.isValid()) {
			throw new Exception("\u63a5\u6536\u5230\u6570\u636e\u5305\u975e\u6cd51");
		}

		// 提取出Body后，对校验和进行校验
		recvBody = new ProBody(recvedData, HEADERLENGTH, recvHeader.dwLength);
		// recvBody is stored before this check, so after a failed Decode the getters still report
		// fields of the rejected body; a header length below 48 or past the array end makes the
		// ProBody constructor throw.
		if (recvBody.wChecksum != getChecksum(recvBody.pData)) {
			throw new Exception("\u6570\u636e\u63a5\u6536\u4e0d\u5168!");
		}

		// 注意，如果有压缩的话，wChecksum是针对压缩/加密后的值的校验和，而dwLength是针对原始数据长度的。
		// 解密
		if (encoder != null) {
			// Decryption uses the key carried in the received body and runs before decompression,
			// the reverse of the send order.
			if (recvBody.bEncrypt != 0) {
				recvBody.pData = encoder.encryptData(recvBody.pData, recvBody.bEncrypt, recvBody.szEncryptKey, false);
			}
		}
		if (recvBody.pData == null) {
			throw new Exception("\u6570\u636e\u89e3\u7801\u9519\u8bef\u3002");

		}
		// 解压缩
		if (encoder != null) {
			if (recvBody.bCompress != 0) {
				recvBody.pData = encoder.compressData(recvBody.pData, recvBody.bCompress, false);

			}
		}
		if (recvBody.pData == null) {
			throw new Exception("\u6570\u636e\u89e3\u538b\u7f29\u9519\u8bef\u3002");
		}

		// The restored payload may be longer than the sender's recorded dwLength, but not shorter.
		if (recvBody.pData.length < recvBody.dwLength) {
			throw new Exception("\u63a5\u6536\u5230\u6570\u636e\u5305\u975e\u6cd53");
		}
		
		return recvBody.pData;
	}

	/**
	 * 检测接收到的数据包是否符合ENO包的形式
	 * <p>
	 * 如果是的话，抽取可用的数据包（包头和包体，不含同步标志），否则返回null
	 * </p>
	 * 
	 * @param recvedData 接收到的数据
	 * @param length 已接收的数据长度
	 * @return ENO包，否则返回null
	 */
	public byte[] checkReceived(byte[] recvedData, int length) {
		int nSyncLen = ENOSYNC.length;

		try {
			// This minimum tests the array's capacity, not the filled length, so a large, mostly
			// empty buffer passes here and is bounded by the later checks against length.
			if (recvedData.length < nSyncLen + HEADERLENGTH + BODYLENGTH) {
				// 长度不够
				return null;
			}
			boolean bFound = false;
			int i, j;
			// Scans each offset for the five sync bytes; reading past the array end throws, and
			// the catch below turns that into null.
			for (i = 0; i < length; i++) {
				bFound = true;
				for (j = 0; j < nSyncLen; j++) {
					if (recvedData[i + j] != ENOSYNC[j]) {
						bFound = false;
						break;
					}
				}
				if (bFound) {
					// 做一次包头校验
					if (length - i - nSyncLen - HEADERLENGTH < BODYLENGTH) {
						// 长度不够
						return null;
					}
					// After a sync match, too few bytes for a header plus a fixed body ends the
					// search with null, but a header with the wrong tag or version moves on to the
					// next offset, so a false match inside earlier data is skipped.
					ProHeader hdr = new ProHeader(recvedData, i + nSyncLen);
					if (!hdr.isValid()) {
						continue;
					}

					if (length - i - nSyncLen - HEADERLENGTH < hdr.dwLength) {
						// 长度不够
						return null;
					}
					// The copy offset simplifies to i + 5. For example, sync at offset 3 with
					// dwLength 60 needs length of at least 3 + 5 + 24 + 60 = 92, and 84 bytes are
					// copied from offset 8.
					byte[] rtRecvedData = new byte[HEADERLENGTH + hdr.dwLength];
					System.arraycopy(recvedData, i + nSyncLen + HEADERLENGTH + hdr.dwLength - rtRecvedData.length, rtRecvedData, 0,
									rtRecvedData.length);

					return rtRecvedData;
				}
			}
		} catch (Exception e) {
			// 异常处理

			return null;
		}
		// 没有找到
		return null;
	}
	
	/**
	 * 检测接收到的数据中第一个完整ENO包的结束位置
	 * 
	 * @param recvedData 接收到的数据
	 * @param length 已接收的数据长度
	 * @return 完整包结束的位置，否则返回0
	 */
	public int checkReceivedLen(byte[] recvedData, int length) {
		int nSyncLen = ENOSYNC.length;

		try {
			if (recvedData.length < nSyncLen + HEADERLENGTH + BODYLENGTH) {
				// 长度不够
				return 0;
			}
			boolean bFound = false;
			int i, j;
			// Uses the same search and checks as checkReceived, but returns the offset just past
			// the first complete frame, counting leading bytes and sync bytes, so the caller knows
			// how many bytes it spans; 0 means no complete frame yet, or an exception.
			for (i = 0; i < length; i++) {
				bFound = true;
				for (j = 0; j < nSyncLen; j++) {
					if (recvedData[i + j] != ENOSYNC[j]) {
						bFound = false;
						break;
					}
				}
				if (bFound) {
					// 做一次包头校验
					if (length - i - nSyncLen - HEADERLENGTH < BODYLENGTH) {
						// 长度不够
						return 0;
					}
					ProHeader hdr = new ProHeader(recvedData, i + nSyncLen);
					if (!hdr.isValid()) {
						continue;
					}

					if (length - i - nSyncLen - HEADERLENGTH < hdr.dwLength) {
						// 长度不够
						return 0;
					}

					// With sync at offset 3 and dwLength 60, this returns 3 + 5 + 24 + 60 = 92.
					return i + nSyncLen +HEADERLENGTH + hdr.dwLength;
				}
			}
		} catch (Exception e) {
			// 异常处理

			return 0;
		}
		// 没有找到
		return 0;
	}

	/**
	 * 获取返回数据部分
	 * 
	 * @return 响应数据部分
	 */
	public byte[] getRecvData() {
		// Null before any Decode; after a successful Decode it holds the decrypted, decompressed
		// payload.
		if (recvBody != null) {
			return recvBody.pData;
		}
		return null;
	}
	
	/**
	 * 获取发送包ID
	 * 
	 * @return 发送包ID
	 */
	public int getSendPackageID() {
		if (sendHeader != null) {
			return sendHeader.dwPackageID;
		}
		return 0;
	}
	
	/**
	 * 获取接收包ID
	 * 
	 * @return 接收包ID
	 */
	public int getRecvPackageID() {
		// Decode sets recvHeader first, so an ID is reported even when Decode later throws.
		if (recvHeader != null) {
			return recvHeader.dwPackageID;
		}
		return 0;
	}

	/**
	 * 获取接收包主功能号
	 * 
	 */
	public short getRecvMainFunc() {
		if (recvBody != null) {
			return recvBody.wMFuncNo;
		}
		return 0;
	}

	/**
	 * 获取接收包子功能号
	 * 
	 */
	public short getRecvSubFuncNo() {
		if (recvBody != null) {
			return recvBody.wSFuncNo;
		}
		return 0;
	}

	/**
	 * 获取接收包产品版本号
	 * 
	 * @return 产品版本号
	 */
	public short getRecvProductVersion() {
		if (recvBody != null) {
			return recvBody.wProductVersion;
		}
		return 0;
	}

	/**
	 * 取得返回标志
	 * 
	 * @return 返回标志
	 */
	public byte getReturnType() {
		if (recvBody != null) {
			return recvBody.bReturnFlag;
		}
		return 0;
	}

	/**
	 * 获取包体数据的校验和
	 * 
	 * @param pData 包体数组
	 * @return 包体数组的校验和
	 */
	public static final short getChecksum(byte[] pData) {
		int i;
		// Adds consecutive two-byte values read by ENOUtils.bytes2Short into a short, so the sum
		// wraps modulo 65536. For a 5-byte array, the pairs at offsets 0 and 2 are added, then the
		// last byte paired with a leading zero byte. An empty array gives 0.
		int nLen = pData.length;
		short nChksum = 0;
		for (i = 0; i < nLen / 2; i++) {
			nChksum += ENOUtils.bytes2Short(pData, i * 2);
		}
		// 奇数长度时，最后一个字节前补0后也加到校验和里
		if (nLen % 2 > 0) {
			byte[] bytelow = new byte[2];
			bytelow[0] = (byte) 0;
			bytelow[1] = pData[nLen - 1];
			nChksum += ENOUtils.bytes2Short(bytelow, 0);
		}
		return nChksum;
	}

	/**
	 * 设置发送数据的终端唯一编号。
	 * 
	 * @param clientid 终端唯一标识
	 */
	public void setClientID(int clientid) {
		// Must be set before Encode to reach the header; otherwise dwClientID stays 0.
		sendHeader.dwClientID = clientid;
	}
	
	public void setEncryptMode(byte bEncrypt){
		sendBody.bEncrypt = bEncrypt;
	}
	
	public void setCompressMode(byte bCompress){
		sendBody.bCompress = bCompress;
	}
	
	public void setEncryptKey(byte[] encryptKey){
		// Copies at most 15 bytes: a longer key is cut to its first 15, a shorter one overwrites
		// only its own length and leaves the remaining bytes as they were, and null changes
		// nothing.
		if(encryptKey != null){
			if(encryptKey.length <= sendBody.szEncryptKey.length){
				//Fill the encryptKey to szEncryptKey
				System.arraycopy(encryptKey, 0, sendBody.szEncryptKey, 0,
						encryptKey.length);
			}else{
				System.arraycopy(encryptKey, 0, sendBody.szEncryptKey, 0,
						sendBody.szEncryptKey.length);
			}
		}
	}

	/**
	 * 获取下一包序号。
	 * <p>
	 * 序号递增
	 * </p>
	 * 
	 * @return 当前的包序号
	 */
	public static int getPackageID() {
		// 这里同步处理

		synchronized (ENOCoder.class) {
			// The class-level lock makes the increment and read atomic across every instance; IDs
			// start at 1 and wrap to negative after Integer.MAX_VALUE.
			nLastPackageID++;
			return nLastPackageID;
		}

	}

	/**
	 * ENO数据包头。
	 * 
	 */
	private class ProHeader {
		/**
		 * Fields in wire order fill HEADERLENGTH: 4 tag bytes, 2 + 2 for the shorts, 4 + 4 + 4 for
		 * the ints, and four single bytes, giving 24.
		 */
		public byte[] szTag; // 数据包标志TAG

		public short wVersion; // 协议版本号（0x0121）

		public short wTermType; // 终端类型（1为KJAVA终端,2为ENOTC的终端）

		public int dwPackageID; // 数据包ID

		public int dwLength; // 包体长度（从ENO包体开始算起如果为0则没有包体内容）

		public int dwClientID; // 终端设备ID

		public byte isHttpReq; // 是否为http请求

		public byte isChunkedRes; // 如果是http请求，返回是否以chunked返回

		public byte withHttpHeader; // 如果是http请求，并且是以chunked返回，是否需要返回与http一致的http头信息

		public byte bContentType; // 如果是http请求，返回的响应的Content-Type的类型
		// 0 html
		// 1 wml

		/**
		 * 针对当前的协议构造一个新的包头。
		 * 
		 * @param termtype 终端类型1=KJAVA终端，2=ENOTC客户端
		 */
		public ProHeader(short termtype) {
			szTag = new byte[ENOTAG.length];
			System.arraycopy(ENOTAG, 0, szTag, 0, ENOTAG.length);
			wVersion = ENOVERSION;
			wTermType = termtype;
			dwPackageID = 0x11111111; // 默认为0x11111111
			// Encode overwrites dwLength and dwPackageID before serializing, so these defaults do
			// not reach frames built by Encode.
			dwLength = 0; // 默认为0，等到转为byte[]前才设置长度

			isHttpReq = 0;
			isChunkedRes = 0;
			withHttpHeader = 0;
			bContentType = 0;
		}

		/**
		 * 根据ENO协议解析成包头结构。
		 * 
		 * @param dataBytes
		 * @param start
		 * @throws Exception 长度不足
		 */
		public ProHeader(byte[] dataBytes, int start) throws Exception {
			// Reads the fields in the same order and widths that getBytes writes; any layout
			// change has to be made in both places and in HEADERLENGTH.
			if (dataBytes == null || dataBytes.length - start < HEADERLENGTH) {
				throw new Exception("\u957f\u5ea6\u4e0d\u8db3\uff0c\u65e0\u6cd5\u89e3\u6790\u6570\u636e");
			}
			szTag = new byte[ENOTAG.length];
			System.arraycopy(dataBytes, start, szTag, 0, ENOTAG.length);
			start += ENOTAG.length;
			wVersion = ENOUtils.bytes2Short(dataBytes, start);
			start += 2;
			wTermType = ENOUtils.bytes2Short(dataBytes, start);
			start += 2;
			dwPackageID = ENOUtils.bytes2Integer(dataBytes, start);
			start += 4;
			dwLength = ENOUtils.bytes2Integer(dataBytes, start);
			start += 4;
			dwClientID = ENOUtils.bytes2Integer(dataBytes, start);
			start += 4;
			isHttpReq = dataBytes[start++];
			isChunkedRes = dataBytes[start++];
			withHttpHeader = dataBytes[start++];
			bContentType = dataBytes[start++];
		}

		/**
		 * 获取包头byte流。
		 * 
		 * @return 包头byte流
		 */
		public byte[] getBytes() {
			byte[] temp = new byte[HEADERLENGTH];
			System.arraycopy(szTag, 0, temp, 0, szTag.length);
			int pos = 0;
			pos += szTag.length;
			ENOUtils.short2Bytes(temp, pos, wVersion);
			pos += 2;
			ENOUtils.short2Bytes(temp, pos, wTermType);
			pos += 2;
			ENOUtils.integer2Bytes(temp, pos, dwPackageID);
			pos += 4;
			ENOUtils.integer2Bytes(temp, pos, dwLength);
			pos += 4;
			ENOUtils.integer2Bytes(temp, pos, dwClientID);
			pos += 4;
			temp[pos++] = isHttpReq;
			temp[pos++] = isChunkedRes;
			temp[pos++] = withHttpHeader;
			temp[pos++] = bContentType;

			return temp;
		}

		// 检查TAG和协议版本号
		public boolean isValid() {
			// Only the four tag bytes and the version are compared; term type, length and client
			// ID are accepted as read.
			if (szTag[0] != ENOTAG[0]) {
				return false;
			}
			if (szTag[1] != ENOTAG[1]) {
				return false;
			}
			if (szTag[2] != ENOTAG[2]) {
				return false;
			}
			if (szTag[3] != ENOTAG[3]) {
				return false;
			}
			if (wVersion != ENOVERSION) {
				return false;
			}

			return true;
		}

	}

	/**
	 * The fixed part is 2+2+2+1+1+1+15+2+2+1+1+12+4+2 = 48 bytes, followed by pData; the parsing
	 * constructor and getBytes must keep the same field order.
	 */
	private class ProBody {
		public short wMFuncNo; // 原格式

		public short wSFuncNo; // 原格式

		public short wProductVersion; // 版本，一般用于业务变更，原格式

		public byte bCompress; // 是否压缩（原格式）

		public byte bEncrypt; // 是否加密（原格式）

		public byte bReturnFlag; // 返回标志

		/**
		 * Both constructors allocate exactly 15 bytes, and setEncryptKey copies into this array
		 * instead of replacing it.
		 */
		public byte[] szEncryptKey; // 终端公钥，15个字节

		public short wAppMFuncNo; // 应用程序主功能号

		public short wAppSFuncNo; // 应用程序子功能号

		public byte isUnicodeData; // 数据项0，数据字符集标志

		public byte bFormatType; // 数据项1，数据项格式：
		// 01：name:value
		// 02：方法号
		// 03：COMD格式
		// 04：SR格式
		// 05：TLV格式

		public byte[] szBodyReserved; // 预留，12个字节

		public int dwLength; // 原始数据长度

		public short wChecksum; // 数据包检验和

		public byte[] pData; // 数据内容（bCompress和bEncrypt处理之后的数据内容）

		/**
		 * 根据协议实例化一个包体对象。
		 * 
		 * @param productVersion 产品版本号
		 */
		public ProBody(short productVersion) {
			wProductVersion = productVersion;
			szEncryptKey = new byte[15];
			szBodyReserved = new byte[12];
			// Sent bodies default to return flag 1, and the key and reserved arrays start as zero
			// bytes.
			bReturnFlag = 1;
		}

		/**
		 * 根据ENO协议解析成包体结构。
		 * 
		 * @param dataBytes
		 * @param start
		 * @param totallength 包体总长度
		 * @throws Exception 长度不足
		 */
		public ProBody(byte[] dataBytes, int start, int totallength) throws Exception {
			// totallength is the header's dwLength; it must cover the fixed 48 bytes and fit in
			// the array after start, and everything past the fixed part becomes pData, so 48 gives
			// an empty payload.
			if (dataBytes == null || dataBytes.length - start < totallength || totallength < BODYLENGTH) {
				throw new Exception("\u957f\u5ea6\u4e0d\u8db3\uff0c\u65e0\u6cd5\u89e3\u6790\u6570\u636e");
			}
			wMFuncNo = ENOUtils.bytes2Short(dataBytes, start);
			start += 2;
			wSFuncNo = ENOUtils.bytes2Short(dataBytes, start);
			start += 2;
			wProductVersion = ENOUtils.bytes2Short(dataBytes, start);
			start += 2;
			bCompress = dataBytes[start++];
			bEncrypt = dataBytes[start++];
			bReturnFlag = dataBytes[start++];
			szEncryptKey = new byte[15];
			System.arraycopy(dataBytes, start, szEncryptKey, 0, szEncryptKey.length);
			start += szEncryptKey.length;
			wAppMFuncNo = ENOUtils.bytes2Short(dataBytes, start);
			start += 2;
			wAppSFuncNo = ENOUtils.bytes2Short(dataBytes, start);
			start += 2;
			isUnicodeData = dataBytes[start++];
			bFormatType = dataBytes[start++];
			szBodyReserved = new byte[12];
			System.arraycopy(dataBytes, start, szBodyReserved, 0, szBodyReserved.length);
			start += szBodyReserved.length;
			dwLength = ENOUtils.bytes2Integer(dataBytes, start);
			start += 4;
			wChecksum = ENOUtils.bytes2Short(dataBytes, start);
			start += 2;
			pData = new byte[totallength - BODYLENGTH];
			System.arraycopy(dataBytes, start, pData, 0, totallength - BODYLENGTH);
		}

		/**
		 * 获取包体byte流。
		 * 
		 * @return 包体byte流
		 */
		public byte[] getBytes() {
			// getLength sizes the array, so a null pData writes only the 48 fixed bytes.
			byte[] temp = new byte[getLength()];
			int pos = 0;
			ENOUtils.short2Bytes(temp, pos, wMFuncNo);
			pos += 2;
			ENOUtils.short2Bytes(temp, pos, wSFuncNo);
			pos += 2;
			ENOUtils.short2Bytes(temp, pos, wProductVersion);
			pos += 2;
			temp[pos++] = bCompress;
			temp[pos++] = bEncrypt;
			temp[pos++] = bReturnFlag;
			System.arraycopy(szEncryptKey, 0, temp, pos, szEncryptKey.length);
			pos += szEncryptKey.length;
			ENOUtils.short2Bytes(temp, pos, wAppMFuncNo);
			pos += 2;
			ENOUtils.short2Bytes(temp, pos, wAppSFuncNo);
			pos += 2;
			temp[pos++] = isUnicodeData;
			temp[pos++] = bFormatType;
			System.arraycopy(szBodyReserved, 0, temp, pos, szBodyReserved.length);
			pos += szBodyReserved.length;
			ENOUtils.integer2Bytes(temp, pos, dwLength);
			pos += 4;
			ENOUtils.short2Bytes(temp, pos, wChecksum);
			pos += 2;
			if (pData != null) {
				System.arraycopy(pData, 0, temp, pos, pData.length);
			}

			return temp;
		}

		public int getLength() {
			int len = 0;
			if (pData != null) {
				len = pData.length;
			} else {
				len = 0;
			}
			len = len + BODYLENGTH;
			return len;
		}
	}
}
