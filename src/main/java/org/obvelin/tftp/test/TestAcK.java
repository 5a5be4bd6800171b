/*
 * Builds an option acknowledgement with timeout, transfer size and block size set, and prints its
 * encoded bytes as text.
 */
package org.obvelin.tftp.test;

import org.obvelin.tftp.common.OACK;
import org.obvelin.tftp.common.TFTPOptions;

public class TestAcK {

	public static void main(String[] args) {
		TFTPOptions options = new TFTPOptions();
		options.setTimeOut(10);
		options.settSize(8);
		options.setBlkSize(8999);
		OACK oack = new OACK(0, options);
		System.out.println(new String(oack.getBytes()));
	}
}
