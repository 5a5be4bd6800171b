/*
 * Runs a TFTPServer on a free loopback port, over a file system in a temporary folder and a
 * listener that records each finished transfer as text. Each test then drives it through
 * TFTPClient, curl, or Raw, a bare UDP client that sends each packet by hand. The tests cover
 * reads and writes with and without options, restarts, errors from either side, windowed reads,
 * block-number wrap, duplicate DATA and the pool limit. The window settings are static fields of
 * TFTPService, so stopServer puts them back after each test.
 */
package org.obvelin.tftp.server;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.obvelin.tftp.client.TFTPClient;
import org.obvelin.tftp.common.RRQ;
import org.obvelin.tftp.common.TFTPPacket;
import org.obvelin.tftp.common.VirtualFile;
import org.obvelin.tftp.common.VirtualFileSystem;
import org.obvelin.tftp.common.WRQ;
import org.obvelin.tftp.hitool.TFTPService;

public class TFTPServerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File home;
	int port;
	TFTPServer server;
	/**
	 * Written from server threads, hence synchronized; each entry reads up or down, the file name,
	 * then true or false.
	 */
	final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/** Set by a test to hold reads back until it counts down. */
	CountDownLatch gate;
	/**
	 * Counts requests that reached the file system, that is, transfers a handler actually began.
	 */
	final AtomicInteger reads = new AtomicInteger();

	@Before
	public void startServer() throws Exception {
		home = tmp.getRoot();
		server = new TFTPServer(new VirtualFileSystem() {
			public InputStream getInputStream(VirtualFile vFile) throws FileNotFoundException {
				reads.incrementAndGet();
				try {
					// With a gate set, each read blocks here for up to 10 seconds, keeping its
					// transfer running while the test sends more requests.
					if (gate != null)
						gate.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				return new FileInputStream(new File(home, vFile.getFileName()));
			}

			public OutputStream getOutputStream(VirtualFile vFile) throws FileNotFoundException {
				return new FileOutputStream(new File(home, vFile.getFileName()));
			}
		}, new EventListener() {
			public void onAfterUpload(InetAddress client, int tid, String fileName, boolean isSuccess) {
				events.add("up " + fileName + " " + isSuccess);
			}

			public void onAfterDownload(InetAddress client, int tid, String fileName, boolean isSuccess) {
				events.add("down " + fileName + " " + isSuccess);
			}
		});
		// Binds and closes a socket to learn a port free at that moment, which the server then
		// takes.
		try (DatagramSocket free = new DatagramSocket()) {
			port = free.getLocalPort();
		}
		server.setPort(port);
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
		// These are static and shared by every server, so this test's settings must not leak into
		// the next one.
		TFTPService.winSizeOpen = false;
		TFTPService.winSizeBlockCount = 1;
		TFTPService.settingIgnoreBlockAck = true;
	}

	byte[] file(String name, int size) throws IOException {
		byte[] data = new byte[size];
		// Seeding by size gives the same content for the same size.
		new Random(size).nextBytes(data);
		Files.write(new File(home, name).toPath(), data);
		return data;
	}

	byte[] download(String name, boolean options) throws Exception {
		RRQ rrq = new RRQ();
		rrq.setFileName(name);
		// Setting tsize 0 makes the request carry an option, so the server opens with an OACK and
		// waits for ACK 0 before DATA 1.
		if (options)
			rrq.setTransferSize(0);
		rrq.setAddress(InetAddress.getLoopbackAddress());
		rrq.setPort(port);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new TFTPClient("127.0.0.1").download(rrq, out);
		return out.toByteArray();
	}

	/**
	 * Polls for up to about 2 seconds (100 × 20 ms), then requires the exact count, so extra
	 * events fail too.
	 */
	void awaitEvents(int count) throws InterruptedException {
		for (int i = 0; i < 100 && events.size() < count; i++)
			Thread.sleep(20);
		assertEquals(count, events.size());
	}

	@Test
	public void clientDownloadsAndUploadsWithAndWithoutOptions() throws Exception {
		// 1300 bytes is two full 512-byte blocks and a 276-byte one, 1024 is an exact multiple
		// that ends with an empty third block, and 0 bytes is one empty block.
		byte[] few = file("few.bin", 1300);
		byte[] multiple = file("multiple.bin", 1024);
		byte[] empty = file("empty.bin", 0);
		for (boolean options : new boolean[] { false, true }) {
			assertArrayEquals(few, download("few.bin", options));
			assertArrayEquals(multiple, download("multiple.bin", options));
			assertArrayEquals(empty, download("empty.bin", options));
		}
		byte[] sent = new byte[2000];
		new Random(1).nextBytes(sent);
		WRQ wrq = new WRQ();
		wrq.setFileName("up.bin");
		wrq.setTransferSize(sent.length);
		wrq.setPort(port);
		new TFTPClient("localhost").upload(wrq, new ByteArrayInputStream(sent));
		assertArrayEquals(sent, Files.readAllBytes(new File(home, "up.bin").toPath()));
		// Three files read twice make 6 events, and the upload makes the seventh.
		awaitEvents(7);
		assertEquals(6, events.stream().filter(e -> e.startsWith("down ") && e.endsWith(" true")).count());
		assertTrue(events.contains("up up.bin true"));
	}

	/**
	 * A start right after a stop binds the port again, as a takeover by another application does.
	 */
	@Test
	public void restartsOnItsPort() throws Exception {
		byte[] data = file("r.bin", 100);
		// Each stop is followed at once by a start; the final download shows the port is served
		// again.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			server.stop();
			server.start();
		}
		assertArrayEquals(data, download("r.bin", false));
	}

	@Test
	public void missingFileGetsError1() throws Exception {
		// Without options, a missing file is answered directly with ERROR, whose code sits where
		// fetchBlock reads; RFC 1350 code 1 is File not found.
		Raw raw = new Raw();
		raw.request(requestBytes(1, "none.bin"));
		byte[] reply = raw.receive();
		assertEquals(TFTPPacket.ERROR, TFTPPacket.fetchOpCode(reply));
		assertEquals(1, TFTPPacket.fetchBlock(reply));
		try {
			download("none.bin", true);
			fail();
		} catch (IOException e) {
			// TFTPClient raises the server's error text as the exception message.
			assertTrue(e.getMessage(), e.getMessage().contains("none.bin"));
		}
		// A refused request reports no transfer event.
		assertTrue(events.isEmpty());
	}

	@Test
	public void curlGetsAndUploads() throws Exception {
		byte[] data = file("c.bin", 5000);
		// At 512 bytes, 5000 bytes is 10 blocks with a last one of 392; at blksize 1024 it is 5
		// blocks with a last one of 904.
		for (String blksize : new String[] { null, "1024" }) {
			File got = new File(home, "got.bin");
			curl(blksize, "-o", got.getPath(), "tftp://127.0.0.1:" + port + "/c.bin");
			assertArrayEquals(data, Files.readAllBytes(got.toPath()));
			// With no block size the name becomes sent-null, as Java concatenates null.
			curl(blksize, "-T", got.getPath(), "tftp://127.0.0.1:" + port + "/sent-" + blksize);
			assertArrayEquals(data, Files.readAllBytes(new File(home, "sent-" + blksize).toPath()));
		}
	}

	void curl(String blksize, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList("curl", "-sS"));
		if (blksize != null)
			command.addAll(Arrays.asList("--tftp-blksize", blksize));
		command.addAll(Arrays.asList(args));
		// The test waits at most 30 seconds and requires exit code 0.
		Process curl = new ProcessBuilder(command).inheritIO().start();
		assertTrue(curl.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, curl.exitValue());
	}

	@Test
	public void windowSizeSendsSeveralWindows() throws Exception {
		// 41 blocks in all: five full windows of 8, then one block of 100 bytes.
		byte[] data = file("w.bin", 512 * 40 + 100);
		TFTPService.winSizeOpen = true;
		TFTPService.winSizeBlockCount = 8;
		// First the server stops after sending the last block without waiting for ACKs, then it
		// waits for every ACK.
		for (boolean ignoreAck : new boolean[] { true, false }) {
			TFTPService.settingIgnoreBlockAck = ignoreAck;
			assertArrayEquals(data, download("w.bin", true));
		}
		awaitEvents(2);
		assertEquals("[down w.bin true, down w.bin true]", events.toString());
	}

	/**
	 * Each windowed read keeps its own counters, so two at once both arrive whole.
	 */
	@Test
	public void twoWindowedReadsAtOnce() throws Exception {
		// 31 and 91 blocks with a window of 4, so both reads span many windows at the same time.
		byte[] small = file("small.bin", 512 * 30 + 7);
		byte[] large = file("large.bin", 512 * 90 + 300);
		TFTPService.winSizeOpen = true;
		TFTPService.winSizeBlockCount = 4;
		TFTPService.settingIgnoreBlockAck = false;
		// A one-element array lets the lambda hand its result back.
		final byte[][] got = new byte[1][];
		Thread other = new Thread(() -> {
			try {
				got[0] = download("large.bin", true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		other.start();
		assertArrayEquals(small, download("small.bin", true));
		// A failure in the other thread leaves got[0] null, so the last assertion fails.
		other.join(30000);
		assertArrayEquals(large, got[0]);
	}

	/**
	 * The window goes out before any ACK; a lost ACK makes the server resend the blocks not yet
	 * acknowledged.
	 */
	@Test
	public void windowIsResentOnTimeout() throws Exception {
		// Three full blocks and one of 1 byte, so one window of 4 covers the whole file.
		file("w.bin", 512 * 3 + 1);
		TFTPService.winSizeOpen = true;
		TFTPService.winSizeBlockCount = 4;
		TFTPService.settingIgnoreBlockAck = false;
		Raw raw = new Raw();
		raw.request(requestBytes(1, "w.bin"));
		for (int block = 1; block <= 4; block++)
			assertEquals(block, TFTPPacket.fetchBlock(raw.receive()));
		// ACK 1 slides the window to blocks 2 to 4 with no new block to send; no further ACK
		// comes, so the server resends 2 to 4.
		raw.send(TFTPPacket.ack(1));
		for (int block = 2; block <= 4; block++)
			assertEquals(block, TFTPPacket.fetchBlock(raw.receive()));
		// Blocks 2 to 4 are acknowledged in order, and ACK 4, the last block, ends the read with
		// success.
		for (int block = 2; block <= 4; block++)
			raw.send(TFTPPacket.ack(block));
		awaitEvents(1);
		assertEquals("down w.bin true", events.get(0));
	}

	/**
	 * Block 65536 goes out as 0, and the transfer goes on past it.
	 */
	@Test
	public void blockNumbersWrap() throws Exception {
		// With 16-byte blocks this is 65540 full blocks and an empty one, 65541 in all, so block
		// numbers pass 65535.
		byte[] data = file("wrap.bin", 16 * 65540);
		File got = new File(home, "got.bin");
		curl("16", "-o", got.getPath(), "tftp://127.0.0.1:" + port + "/wrap.bin");
		assertArrayEquals(data, Files.readAllBytes(got.toPath()));
	}

	@Test
	public void duplicateDataIsAcknowledgedButWrittenOnce() throws Exception {
		Raw raw = new Raw();
		raw.request(requestBytes(2, "dup.bin"));
		// Without options, the write is accepted with ACK 0.
		assertArrayEquals(TFTPPacket.ack(0), raw.receive());
		byte[] block = new byte[512];
		Arrays.fill(block, (byte) 7);
		// The first ACK 1 answers the new block; the second answers the duplicate DATA 1, which
		// the server does not write again.
		for (int i = 0; i < 2; i++) {
			raw.send(TFTPPacket.data(1, block, 512));
			assertArrayEquals(TFTPPacket.ack(1), raw.receive());
		}
		// Being under 512 bytes, this 10-byte block ends the write.
		raw.send(TFTPPacket.data(2, block, 10));
		assertArrayEquals(TFTPPacket.ack(2), raw.receive());
		awaitEvents(1);
		assertEquals("up dup.bin true", events.get(0));
		// 512 + 10 = 522 bytes; a second copy of block 1 would make 1034.
		assertEquals(522, new File(home, "dup.bin").length());
	}

	@Test
	public void errorFromClientFailsTheTransfer() throws Exception {
		file("x.bin", 2000);
		Raw raw = new Raw();
		raw.request(requestBytes(1, "x.bin"));
		// The server's receive throws on the ERROR packet, so the read is reported as failed.
		assertEquals(1, TFTPPacket.fetchBlock(raw.receive()));
		raw.send(TFTPPacket.error(0, "cancelled"));
		awaitEvents(1);
		assertEquals("down x.bin false", events.get(0));
	}

	/**
	 * A pool of one runs one transfer: a request sent again by the same client starts no second
	 * one, another client's is dropped, and stop ends the running one.
	 */
	@Test
	public void poolRunsOneTransferPerClientWithinItsSize() throws Exception {
		file("p.bin", 2000);
		// With a pool of one and a gate set, the first read stays inside getInputStream until the
		// count down.
		server.setPoolSize(1);
		gate = new CountDownLatch(1);
		Raw first = new Raw();
		first.request(requestBytes(1, "p.bin"));
		Thread.sleep(200);
		// Sent from the same socket, so its address:port key is already in the running table.
		first.request(requestBytes(1, "p.bin"));
		Raw second = new Raw();
		// A new socket has another port, so this is another client, and no handler is free for it.
		second.request(requestBytes(1, "p.bin"));
		Thread.sleep(200);
		// Only the first request reached the file system.
		assertEquals(1, reads.get());
		gate.countDown();
		assertEquals(1, TFTPPacket.fetchBlock(first.receive()));
		// Block 1 is never acknowledged, so the transfer is still running when the server stops,
		// and it is reported as failed.
		server.stop();
		awaitEvents(1);
		assertEquals("down p.bin false", events.get(0));
		assertEquals(1, reads.get());
	}

	/**
	 * Mode octet with no options.
	 */
	static byte[] requestBytes(int opCode, String fileName) {
		return TFTPPacket.build(opCode, Arrays.asList(fileName, "octet"));
	}

	/** A bare client, to send what a client sends at each step. */
	class Raw {
		DatagramSocket socket = new DatagramSocket();
		/**
		 * Begins at the listening port; receive then switches it to the port the server answers
		 * from, and send uses that, while request always goes to the listening port.
		 */
		int serverPort = port;

		Raw() throws IOException {
			socket.setSoTimeout(5000);
		}

		void request(byte[] packet) throws IOException {
			socket.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), port));
		}

		void send(byte[] packet) throws IOException {
			socket.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), serverPort));
		}

		byte[] receive() throws IOException {
			// 1024 bytes holds a 512-byte block and its 4-byte header.
			DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
			socket.receive(packet);
			serverPort = packet.getPort();
			return Arrays.copyOf(packet.getData(), packet.getLength());
		}
	}
}
