package org.obvelin.tftp.test;

import org.obvelin.tftp.common.OACK;
import org.obvelin.tftp.common.TFTPOptions;

public class TestAcK {

	public static void main(String[] args) {
		TFTPOptions options = new TFTPOptions();
		options.setTimeout(10);
		options.setTransferSize(8);
		options.setBlockSize(8999);
		// This prints the encoded option acknowledgement as text, so its fields can be inspected
		// by eye.
		OACK oack = new OACK(0, options);
		System.out.println(new String(oack.getBytes()));
	}
}
