package org.obvelin.tftp.common;

import java.util.HashMap;
import java.util.Map;

/**
 * The counters of one transfer; each transfer makes its own.
 */
public class TftpInfo {

	public int nCount;
	public int nLastBlockOfFile;
	public int nLastToSend;
	public int nTimeOut;
	public int nRetries;
	public int dwTotalBytes;
	public int dwPacketSize;
	public int ExtraWinSize;
	public Map<Integer, Integer> dwBytesByCountMap = new HashMap<Integer, Integer>();

	public static final int TIMEOUT_3TIMES = 3;
	public static final int TIMEOUT_4TIMES = 4;

}
