/*
 * Runs the TFTP programs as separate JVMs, or in process, and checks the bytes they move against
 * seeded random files. Child processes use the temporary folder as their working directory, so
 * files written there under D:/ paths are the ones the programs see. Each test stops its server in
 * a finally block so later tests can bind the same ports.
 */
package org.obvelin.tftp.test;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.obvelin.tftp.client.TFTPClient;
import org.obvelin.tftp.common.RRQ;
import org.obvelin.tftp.common.WRQ;
import org.obvelin.tftp.server.TFTPServerInstance;

/**
 * Runs the three programs as their README starts them, from a folder that holds their D:/ paths.
 */
public class ProgramsTest {

	static final String ZIP = "eclipse-standard-kepler-RC3-win32.zip";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Launches the named main class in a new JVM with the same Java home and class path, and
	 * shares this test's console.
	 */
	Process start(Class<?> program) throws Exception {
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), program.getName())
				.directory(tmp.getRoot()).inheritIO().start();
	}

	byte[] file(File file, int size) throws Exception {
		byte[] data = new byte[size];
		// Seeding with the size makes the content repeatable, so two files of equal size hold
		// identical bytes.
		new Random(size).nextBytes(data);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return data;
	}

	@Test
	public void testServesPort70FromItsFolders() throws Exception {
		byte[] data = file(new File(tmp.getRoot(), "D:/tftp/server/download/" + ZIP), 3000);
		new File(tmp.getRoot(), "D:/tftp/server/upload").mkdirs();
		Process server = start(org.obvelin.tftp.test.Test.class);
		try {
			TFTPClient client = new TFTPClient("127.0.0.1");
			RRQ rrq = new RRQ();
			rrq.setFileName(ZIP);
			rrq.setTimeout(1000);
			rrq.setPort(70);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The download is checked before the upload, so a failure points at the reading side
			// first.
			client.download(rrq, out);
			assertArrayEquals(data, out.toByteArray());
			WRQ wrq = new WRQ();
			wrq.setFileName("up.zip");
			wrq.setPort(70);
			client.upload(wrq, new ByteArrayInputStream(data));
			// Reading back right after upload returns relies on the server having finished writing
			// the file by then.
			assertArrayEquals(data, Files.readAllBytes(new File(tmp.getRoot(), "D:/tftp/server/upload/up.zip").toPath()));
		} finally {
			server.destroy();
		}
	}

	@Test
	public void testClientDownloadsFromPort69() throws Exception {
		File home = tmp.newFolder("home");
		byte[] data = file(new File(home, ZIP), 70000);
		new File(tmp.getRoot(), "D:").mkdirs();
		TFTPServerInstance.start(home, home);
		try {
			Process client = start(TestClient.class);
			// waitFor returns false if the child is still running after 60 seconds, which fails
			// the test instead of hanging it.
			assertTrue(client.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, client.exitValue());
			assertArrayEquals(data, Files.readAllBytes(new File(tmp.getRoot(), "D:/" + ZIP).toPath()));
		} finally {
			TFTPServerInstance.shutDown();
		}
	}

	@Test
	public void testAcKPrintsTheOptionAcknowledgement() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Capture uses UTF-8 so that the decode at the assertion reads the same bytes back.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			TestAcK.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		assertEquals("\0\6timeout\00010\0tsize\0008\0blksize\0008999\0" + System.lineSeparator(), out.toString(StandardCharsets.UTF_8));
	}
}
