/*
 * Write request with opcode 2; both constructors defer to FRQ, the second handing it the packet
 * bytes.
 */
package org.obvelin.tftp.common;

public class WRQ extends FRQ {

	public final static int OPCODE = 2;

	public WRQ() throws InstantiationException {
		super();
	}

	public WRQ(byte[] tftpP) throws InstantiationException {
		super(tftpP);
	}

	public int getOpCode() {
		return OPCODE;
	}
}
