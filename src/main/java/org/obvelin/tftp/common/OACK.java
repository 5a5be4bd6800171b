package org.obvelin.tftp.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The option acknowledgement (opcode 6, RFC 2347) that answers a request that carried options.
 * The client answers it with ACK 0 on a read and with DATA 1 on a write: that is the block it
 * expects.
 */
public class OACK {

	public final static int OPCODE = 6;

	private int expectBlockNumber;

	private TFTPOptions options;

	public OACK(int expectBlockNumber, TFTPOptions options) {
		this.expectBlockNumber = expectBlockNumber;
		this.options = options;
	}

	public int getExpectBlockNumber() {
		return expectBlockNumber;
	}

	/**
	 * Options of value 0 or less are left out.
	 */
	public byte[] getBytes() {
		List<String> strings = new ArrayList<String>();
		if (options.getTimeOut() > 0) {
			strings.add(TFTPOptions.TIMEOUT);
			strings.add(String.valueOf(options.getTimeOut()));
		}
		if (options.gettSize() > 0) {
			strings.add(TFTPOptions.TSIZE);
			strings.add(String.valueOf(options.gettSize()));
		}
		if (options.getBlkSize() > 0) {
			strings.add(TFTPOptions.BLKSIZE);
			strings.add(String.valueOf(options.getBlkSize()));
		}
		return TFTPPacket.build(OPCODE, strings);
	}
}
