package org.obvelin.tftp.hitool;

import java.util.HashMap;
import java.util.Map;

/**
 * The counters of one transfer; each transfer keeps its own.
 * sendFileToClientByWindowSize resets them when each read starts.
 */
public class TftpInfo {
	
	/** Transfer time out type 3 times. */
	public static final int TIMEOUT_3TIMES = 0x03;

	/** Transfer time out type 4 times. */
	public static final int TIMEOUT_4TIMES = 0x04; 

	/**
	 * Index of the Acknowledge expected.
	 */
	public int curAckIndex;
	
	/**
	 * Index of the next block to send.
	 */
	public  int lastToSend;
	
	/**
	 * Last block of the file.
	 */
	public int lastBlockOfFile;
	
	/**
	 * Packet size.
	 */
	public int packetSize;
	
	/**
	 * Window size. The block count sent at one time.
	 */
	public int winSize;

	/**
	 * Total data acknowledged.
	 */
	public  int totalBytes;
 
	/**
	 * Time out level used to pick the socket timeout.
	 */
	public int timeOut;
	
	/**
	 * Bytes read for each block, keyed by block index.
	 */
	public Map<Integer, Integer> bytesByCountMap = new HashMap<Integer, Integer>();
	
}
