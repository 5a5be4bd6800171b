package org.obvelin.tftp.common;

import java.util.HashMap;
import java.util.Map;

/**
 * The counters of one transfer; each transfer makes its own.
 */
public class TftpInfo {

	public int curAckIndex;
	public int lastBlockOfFile;
	public int lastToSend;
	public int timeOut;
	public int retries;
	public int totalBytes;
	public int packetSize;
	public int winSize;
	public Map<Integer, Integer> bytesByCountMap = new HashMap<Integer, Integer>();

	public static final int TIMEOUT_3TIMES = 3;
	public static final int TIMEOUT_4TIMES = 4;

}
