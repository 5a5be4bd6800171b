/*
 * Starts a TFTP server on port 70 as soon as the class is loaded. It serves downloads from one
 * fixed directory, stores uploads in another and prints each finished transfer to standard output.
 * Both stream methods pass the requested name through resolveInside, which refuses names that
 * resolve outside the chosen directory. The private upload and download methods build a client
 * request aimed at the local host on port 70 and stream a local file up, or write the download
 * into a local file.
 */
package org.obvelin.tftp.test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;

import org.obvelin.tftp.client.TFTPClient;
import org.obvelin.tftp.common.RRQ;
import org.obvelin.tftp.common.VirtualFile;
import org.obvelin.tftp.common.VirtualFileSystem;
import org.obvelin.tftp.common.WRQ;
import org.obvelin.tftp.server.EventListener;
import org.obvelin.tftp.server.TFTPServer;

public class Test {

	static String uploadPath = "D:/tftp/server/upload/";

	static String downloadPath = "D:/tftp/server/download/";

	static {
		// The server is started in the static initializer rather than in main, so loading the
		// class, which running main does, brings it up. A bind failure is only printed.
		TFTPServer server = new TFTPServer(new VirtualFileSystem() {

			@Override
			public OutputStream getOutputStream(VirtualFile file) throws FileNotFoundException {
				System.out.println("File uploaded to\t" + uploadPath);
				return new FileOutputStream(resolveInside(uploadPath, file.getFileName()));
			}

			@Override
			public InputStream getInputStream(VirtualFile file) throws FileNotFoundException {
				return new FileInputStream(resolveInside(downloadPath, file.getFileName()));
			}

		}, new EventListener() {

			@Override
			public void onAfterUpload(InetAddress source, int sourcePort, String fileName, boolean successful) {
				if (successful) {
					System.out.println("uploaded sucessfull: from" + source.getHostName() + " : " + sourcePort + " file: " + fileName);
				} else {
					System.out.println("uploaded Failed: from" + source.getHostName() + " : " + sourcePort + " file: " + fileName);
				}
			}

			@Override
			public void onAfterDownload(InetAddress source, int sourcePort, String fileName, boolean successful) {
				if (successful) {
					System.out.println("download sucessfull: from" + source.getHostName() + " : " + sourcePort + " file: " + fileName);
				} else {
					System.out.println("download Failed: from" + source.getHostName() + " : " + sourcePort + " file: " + fileName);
				}
			}
		});
		server.setPort(70);
		try {
			server.start();
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) throws SocketException, FileNotFoundException, InstantiationException, IOException {
	}

	/**
	 * Throws FileNotFoundException instead of returning a file when the name can't be
	 * canonicalized, resolves outside base, or resolves to base itself. For example, with base
	 * D:/tftp/server/download/ the name ../x canonicalizes to D:/tftp/server/x, which does not
	 * start with the base path and is refused.
	 */
	private static File resolveInside(String base, String name) throws FileNotFoundException {
		File dir;
		File target;
		try {
			dir = new File(base).getCanonicalFile();
			// The name is appended to base as a plain string, so base must end with a separator
			// for the name to land inside it.
			target = new File(base + name).getCanonicalFile();
		} catch (IOException e) {
			throw new FileNotFoundException(name);
		}
		// Path.startsWith compares whole name elements, so a sibling directory such as download2
		// does not count as inside download.
		if (!target.toPath().startsWith(dir.toPath()) || target.equals(dir)) {
			throw new FileNotFoundException(name);
		}
		return target;
	}

	private static void testUpload() throws InstantiationException, SocketException, FileNotFoundException, IOException {
		TFTPClient client = new TFTPClient("127.0.0.1");
		WRQ wrq = new WRQ();
		wrq.setFileName("eclipse-standard-kepler-RC3-win32.zip");
		wrq.setTimeout(2000);
		wrq.setTransferSize(1428);
		wrq.setMode(2);
		wrq.setAddress(InetAddress.getLocalHost());
		wrq.setPort(70);
		client.upload(wrq, new FileInputStream("D:/eclipse-standard-kepler-RC3-win32.zip"));
	}

	private static void testDownLoad1() throws InstantiationException, SocketException, FileNotFoundException, IOException {
		TFTPClient client = new TFTPClient("127.0.0.1");
		RRQ rrq = new RRQ();
		rrq.setFileName("eclipse-standard-kepler-RC3-win32.zip");
		rrq.setTimeout(2000);
		rrq.setTransferSize(-1);
		rrq.setMode(2);
		rrq.setAddress(InetAddress.getLocalHost());
		rrq.setPort(70);
		client.download(rrq, new FileOutputStream("D:/eclipse-1.zip"));
	}

	private static void testDownLoad2() throws InstantiationException, SocketException, FileNotFoundException, IOException {
		TFTPClient client = new TFTPClient("127.0.0.1");
		RRQ rrq = new RRQ();
		rrq.setFileName("eclipse-standard-kepler-RC3-win32.zip");
		rrq.setTimeout(2000);
		rrq.setTransferSize(20480);
		rrq.setMode(2);
		rrq.setAddress(InetAddress.getLocalHost());
		rrq.setPort(70);
		client.download(rrq, new FileOutputStream("D:/eclipse-2.zip"));
	}
}
