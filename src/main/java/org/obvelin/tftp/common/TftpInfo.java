package org.obvelin.tftp.common;

import java.util.HashMap;
import java.util.Map;

/**
 * All fields are static, so every transfer in the process reads and writes the same values.
 */
public class TftpInfo {

	public static int nCount;
	public static int nLastBlockOfFile;
	public static int nLastToSend;
	public static int nTimeOut;
	public static int nRetries;
	public static int dwTotalBytes;
	public static int dwPacketSize;
	public static int ExtraWinSize;
	public static Map<Integer, Integer> dwBytesByCountMap = new HashMap<Integer, Integer>();

	public static final int TIMEOUT_3TIMES = 3;
	public static final int TIMEOUT_4TIMES = 4;

}
