/*
 * Checks how RRQ and WRQ read request bytes into name, mode and options, how they build request
 * bytes from their setters, and that each kind of malformed packet ends in InstantiationException.
 */
package org.obvelin.tftp.common;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class FRQTest {

	/**
	 * Uses the same encoder as FRQ.getBytes, so a built request can be compared byte for byte.
	 */
	static byte[] request(int opCode, String... strings) {
		return TFTPPacket.build(opCode, Arrays.asList(strings));
	}

	@Test
	public void parsesNameModeAndOptions() throws Exception {
		// Mode and option names match in any case, timeout 5 becomes 5000 ms, and windowsize, not
		// one of the three parsed options, is skipped.
		RRQ rrq = new RRQ(request(1, "a/b.bin", "OCTET", "BlkSize", "1428", "timeout", "5", "tsize", "0", "windowsize", "4"));
		assertEquals("a/b.bin", rrq.getFileName());
		assertEquals(1428, rrq.getBlockSize());
		assertEquals(5000, rrq.getTimeout());
		assertEquals(0, rrq.getTransferSize());
		assertTrue(rrq.hasOptions());

		WRQ plain = new WRQ(request(2, "c", "netascii"));
		assertFalse(plain.hasOptions());
		// Block size 0 and transfer size -1 are the unset values that hasOptions tests.
		assertEquals(0, plain.getBlockSize());
		assertEquals(-1, plain.getTransferSize());
	}

	@Test
	public void requestRoundTrips() throws Exception {
		WRQ wrq = new WRQ();
		wrq.setFileName("f.zip");
		wrq.setTimeout(2000);
		wrq.setTransferSize(1428);
		wrq.setMode(2);
		// 2000 ms goes out as timeout 2, and no blksize pair appears because the block size is 0.
		assertArrayEquals(request(2, "f.zip", "octet", "timeout", "2", "tsize", "1428"), wrq.getBytes());
		WRQ parsed = new WRQ(wrq.getBytes());
		assertEquals(2000, parsed.getTimeout());
		assertEquals(1428, parsed.getTransferSize());
		RRQ rrq = new RRQ();
		rrq.setFileName("g");
		rrq.setMode(1);
		assertArrayEquals(request(1, "g", "netascii"), rrq.getBytes());
	}

	@Test
	public void malformedRequestsThrow() {
		// Empty packet, opcode only, a write opcode, no mode, unknown mode, option without value,
		// non-numeric value, and a 10-byte request cut to 8, leaving octet unterminated.
		byte[][] malformed = { {}, { 0, 1 }, request(2, "a", "octet"), request(1, "a"), request(1, "a", "binary"),
				request(1, "a", "octet", "blksize"), request(1, "a", "octet", "blksize", "big"),
				Arrays.copyOf(request(1, "a", "octet"), 8) };
		for (byte[] packet : malformed) {
			try {
				new RRQ(packet);
				fail(Arrays.toString(packet));
			} catch (InstantiationException expected) {
			}
		}
	}
}
