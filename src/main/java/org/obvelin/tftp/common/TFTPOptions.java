package org.obvelin.tftp.common;

/**
 * option set and get
 **/
public class TFTPOptions {
	/**
	 * The string identifying the option. The tsize option, size of the file to be
	 * transfered.
	 */
	public static final String TSIZE = "tsize";

	/**
	 * The string identifying the option. The timeout option.
	 */
	public static final String TIMEOUT = "timeout";

	/**
	 * The string identifying the option. The blksize option, size of each block to
	 * be read/write.
	 */
	public static final String BLKSIZE = "blksize";

	/**
	 * Values stay 0 until set; no range checks are done here.
	 */
	private int tSize;

	private int timeOut;

	private int blkSize;

	public int gettSize() {
		return tSize;
	}

	public void settSize(int tSize) {
		this.tSize = tSize;
	}

	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public int getBlkSize() {
		return blkSize;
	}

	public void setBlkSize(int blkSize) {
		this.blkSize = blkSize;
	}

}
