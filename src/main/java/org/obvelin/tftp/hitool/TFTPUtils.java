package org.obvelin.tftp.hitool;

/**
 * Utility class for all in one. 
 */
public class TFTPUtils {

	/**
	 * Block numbers wrap around at this value.
	 */
	public static final int MAX_BLOCK = 1<<16;

	/**
	 * Set once a server socket is listening.
	 */
	private static boolean running;

	public static void setRunning(boolean running) {
		TFTPUtils.running = running;
	}
}
