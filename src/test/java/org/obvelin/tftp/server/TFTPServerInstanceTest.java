/*
 * Starts TFTPServerInstance with separate read and write home folders and drives it through
 * TFTPClient. A read comes from the read home, a write lands in the write home, and names that
 * climb out with .. are refused both ways.
 */
package org.obvelin.tftp.server;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.obvelin.tftp.client.TFTPClient;
import org.obvelin.tftp.common.RRQ;
import org.obvelin.tftp.common.WRQ;

public class TFTPServerInstanceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void shutDown() {
		// The server is static, so it is shut down after each test.
		TFTPServerInstance.shutDown();
	}

	@Test
	public void servesReadHomeWritesWriteHomeAndKeepsNamesInside() throws Exception {
		File readHome = tmp.newFolder("read");
		File writeHome = tmp.newFolder("write");
		Files.write(new File(readHome, "r.txt").toPath(), "read me".getBytes());
		// Lies beside both homes, reachable only through .., so serving it would show a name
		// escaping the read home.
		Files.write(new File(tmp.getRoot(), "secret.txt").toPath(), "secret".getBytes());
		TFTPServerInstance.start(readHome, writeHome);
		assertTrue(TFTPServerInstance.isStart());

		TFTPClient client = new TFTPClient("127.0.0.1");
		assertEquals("read me", download(client, "r.txt"));
		WRQ wrq = new WRQ();
		wrq.setFileName("w.txt");
		client.upload(wrq, new ByteArrayInputStream("written".getBytes()));
		assertEquals("written", new String(Files.readAllBytes(new File(writeHome, "w.txt").toPath())));

		// The second name passes back into the read home before climbing out of it.
		for (String name : new String[] { "../secret.txt", "../read/../../secret.txt" }) {
			try {
				download(client, name);
				fail(name);
			} catch (IOException refused) {
			}
		}
		wrq.setFileName("../escaped.txt");
		try {
			client.upload(wrq, new ByteArrayInputStream("x".getBytes()));
			fail();
		} catch (IOException refused) {
		}
		// The refused upload must leave no file outside the write home.
		assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
	}

	static String download(TFTPClient client, String name) throws Exception {
		RRQ rrq = new RRQ();
		rrq.setFileName(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		client.download(rrq, out);
		return out.toString();
	}
}
