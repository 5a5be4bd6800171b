package org.obvelin.tftp.hitool;

import java.util.HashMap;
import java.util.Map;

/**
 * All fields are static, so every transfer in the process shares one set of values.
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
	public static int curAckIndex;
	
	/**
	 * Index of the next block to send.
	 */
	public static  int lastToSend;
	
	/**
	 * Last block of the file.
	 */
	public static int lastBlockOfFile;
	
	/**
	 * Packet size.
	 */
	public static int packetSize;
	
	/**
	 * Window size. The block count sent at one time.
	 */
	public static int winSize;

	/**
	 * Total data acknowledged.
	 */
	public static  int totalBytes;
 
	/**
	 * Time out level used to pick the socket timeout.
	 */
	public static int timeOut;
	
	/**
	 * Bytes read for each block, keyed by block index.
	 */
	public static Map<Integer, Integer> bytesByCountMap = new HashMap<Integer, Integer>();
	
}
