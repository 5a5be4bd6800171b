package org.obvelin.tftp.common;

public class RRQ extends FRQ {

	/**
	 * Opcode 1 marks a TFTP read request, as fixed by the protocol.
	 */
	public final static int OPCODE = 1;

	public RRQ() throws InstantiationException {
		super();
	}

	public RRQ(byte[] tftpP) throws InstantiationException {
		super(tftpP);
	}

	public int getOpCode() {
		return OPCODE;
	}
}
