package org.obvelin.tftp.common;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A file request, read (RRQ) or write (WRQ): file name, transfer mode and the RFC 2347 options
 * blksize, timeout and tsize. The timeout is kept in milliseconds and goes on the wire in seconds.
 */
public abstract class FRQ {

	private static final String[] MODES = { null, "netascii", "octet" };

	private String fileName;

	private int mode = 2;

	private int timeout;

	private int transferSize = -1;

	private int blockSize;

	private InetAddress address;

	private int port;

	public FRQ() {
	}

	/**
	 * Parses a request received from a client; a wrong opcode, a missing field or a non-numeric
	 * option value makes it malformed.
	 */
	public FRQ(byte[] tftpP) throws InstantiationException {
		if (TFTPPacket.fetchOpCode(tftpP) != getOpCode())
			throw new InstantiationException("Not a request with opcode " + getOpCode());
		List<String> strings = TFTPPacket.fetchStrings(tftpP);
		if (strings.size() < 2 || strings.size() % 2 != 0)
			throw new InstantiationException("Malformed request");
		fileName = strings.get(0);
		mode = Arrays.asList(MODES).indexOf(strings.get(1).toLowerCase());
		if (mode < 1)
			throw new InstantiationException("Unknown transfer mode " + strings.get(1));
		for (int i = 2; i < strings.size(); i += 2) {
			String name = strings.get(i).toLowerCase();
			if (!name.equals(TFTPOptions.BLKSIZE) && !name.equals(TFTPOptions.TIMEOUT) && !name.equals(TFTPOptions.TSIZE))
				continue;
			int value;
			try {
				value = Integer.parseInt(strings.get(i + 1));
			} catch (NumberFormatException e) {
				throw new InstantiationException("Bad value of option " + name);
			}
			if (name.equals(TFTPOptions.BLKSIZE))
				blockSize = value;
			else if (name.equals(TFTPOptions.TIMEOUT))
				timeout = value * 1000;
			else
				transferSize = value;
		}
	}

	public abstract int getOpCode();

	/**
	 * The request as sent to a server.
	 */
	public byte[] getBytes() {
		List<String> strings = new ArrayList<String>();
		strings.add(fileName);
		strings.add(MODES[mode]);
		if (blockSize > 0) {
			strings.add(TFTPOptions.BLKSIZE);
			strings.add(String.valueOf(blockSize));
		}
		if (timeout > 0) {
			strings.add(TFTPOptions.TIMEOUT);
			strings.add(String.valueOf(Math.max(1, timeout / 1000)));
		}
		if (transferSize >= 0) {
			strings.add(TFTPOptions.TSIZE);
			strings.add(String.valueOf(transferSize));
		}
		return TFTPPacket.build(getOpCode(), strings);
	}

	public boolean hasOptions() {
		return blockSize > 0 || timeout > 0 || transferSize >= 0;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * 1 is netascii, 2 octet.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getTransferSize() {
		return transferSize;
	}

	public void setTransferSize(int transferSize) {
		this.transferSize = transferSize;
	}

	public int getBlockSize() {
		return blockSize;
	}

	public InetAddress getAddress() {
		return address;
	}

	public void setAddress(InetAddress address) {
		this.address = address;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
