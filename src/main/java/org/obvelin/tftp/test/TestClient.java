/*
 * Runs one client download against port 69 of the local host and writes the received file to a
 * fixed local path. A matching upload method sends a local file with the same request settings,
 * apart from the transfer size.
 */
package org.obvelin.tftp.test;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;

import org.obvelin.tftp.client.TFTPClient;
import org.obvelin.tftp.common.RRQ;
import org.obvelin.tftp.common.WRQ;

public class TestClient {

	public static void main(String[] args) throws InstantiationException, SocketException, FileNotFoundException, IOException {
		testDownLoad();
	}

	private static void testUpload() throws InstantiationException, SocketException, FileNotFoundException, IOException {
		TFTPClient client = new TFTPClient("127.0.0.1");
		WRQ wrq = new WRQ();
		wrq.setFileName("eclipse-standard-kepler-RC3-win32.zip");
		wrq.setTimeout(2000);
		wrq.setTransferSize(61440);
		wrq.setMode(2);
		wrq.setAddress(InetAddress.getLocalHost());
		wrq.setPort(69);
		client.upload(wrq, new FileInputStream("D:/eclipse-standard-kepler-RC3-win32.zip"));
	}

	private static void testDownLoad() throws InstantiationException, SocketException, FileNotFoundException, IOException {
		TFTPClient client = new TFTPClient("127.0.0.1");
		RRQ rrq = new RRQ();
		rrq.setFileName("eclipse-standard-kepler-RC3-win32.zip");
		rrq.setTimeout(2000);
		rrq.setTransferSize(1024);
		rrq.setMode(2);
		rrq.setAddress(InetAddress.getLocalHost());
		rrq.setPort(69);
		// This output path is the same file the upload method reads from, so a download here
		// overwrites that source file.
		client.download(rrq, new FileOutputStream("D:/eclipse-standard-kepler-RC3-win32.zip"));
	}

}
