package org.obvelin.tftp.common;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The wire form of TFTP packets (RFC 1350, options RFC 2347): a two-byte opcode, then either
 * zero-terminated strings (requests, OACK), a block number and data (DATA, ACK) or an error code
 * and message (ERROR).
 */
public class TFTPPacket {

	public static final int DATA = 3;

	public static final int ACK = 4;

	public static final int ERROR = 5;

	/**
	 * Returns the opcode of a packet, or -1 when it is shorter than an opcode.
	 */
	public static int fetchOpCode(byte[] tftpP) {
		if (tftpP == null || tftpP.length < 2)
			return -1;
		return fetchShort(tftpP, 0);
	}

	/**
	 * The block number of a DATA or ACK packet, or the error code of an ERROR packet.
	 */
	public static int fetchBlock(byte[] tftpP) {
		return tftpP.length < 4 ? -1 : fetchShort(tftpP, 2);
	}

	private static int fetchShort(byte[] tftpP, int offset) {
		return ((tftpP[offset] & 0xff) << 8) | (tftpP[offset + 1] & 0xff);
	}

	/**
	 * The zero-terminated strings that follow the opcode; a last one without its zero makes the
	 * packet malformed.
	 */
	public static List<String> fetchStrings(byte[] tftpP) throws InstantiationException {
		List<String> strings = new ArrayList<String>();
		int start = 2;
		for (int i = start; i < tftpP.length; i++) {
			if (tftpP[i] == 0) {
				strings.add(new String(tftpP, start, i - start, StandardCharsets.UTF_8));
				start = i + 1;
			}
		}
		if (start != tftpP.length)
			throw new InstantiationException("Unterminated string in TFTP packet");
		return strings;
	}

	/**
	 * An opcode followed by zero-terminated strings.
	 */
	public static byte[] build(int opCode, List<String> strings) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(opCode >> 8);
		out.write(opCode);
		for (String s : strings) {
			out.writeBytes(s.getBytes(StandardCharsets.UTF_8));
			out.write(0);
		}
		return out.toByteArray();
	}

	/**
	 * Block numbers are 16 bits on the wire, so block 65536 goes out as 0.
	 */
	public static byte[] data(int block, byte[] data, int length) {
		byte[] packet = header(DATA, block, length);
		System.arraycopy(data, 0, packet, 4, length);
		return packet;
	}

	public static byte[] ack(int block) {
		return header(ACK, block, 0);
	}

	public static byte[] error(int code, String message) {
		byte[] text = String.valueOf(message).getBytes(StandardCharsets.UTF_8);
		byte[] packet = header(ERROR, code, text.length + 1);
		System.arraycopy(text, 0, packet, 4, text.length);
		return packet;
	}

	/**
	 * The message of an ERROR packet.
	 */
	public static String fetchErrorMessage(byte[] tftpP) {
		int end = 4;
		while (end < tftpP.length && tftpP[end] != 0)
			end++;
		return end <= 4 ? "" : new String(tftpP, 4, end - 4, StandardCharsets.UTF_8);
	}

	private static byte[] header(int opCode, int block, int length) {
		byte[] packet = new byte[4 + length];
		packet[1] = (byte) opCode;
		packet[2] = (byte) (block >> 8);
		packet[3] = (byte) block;
		return packet;
	}
}
