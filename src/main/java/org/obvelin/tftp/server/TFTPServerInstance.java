/*
 * Holds one process-wide TFTP server behind static methods and serves files from a read home
 * directory and into a write home directory. Its file system resolves each requested name inside
 * the matching home and rejects names that resolve outside it, and its event listener ignores
 * every event. The start method sets both homes and then launches the server. The shutDown method
 * stops it and clears the start flag. The homes are read again on every request, so calling
 * setReadHome or setWriteHome later changes where later requests go.
 */
package org.obvelin.tftp.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;

import org.obvelin.tftp.common.VirtualFile;
import org.obvelin.tftp.common.VirtualFileSystem;

public class TFTPServerInstance {

	/**
	 * Records only whether start last finished without throwing; no method checks it before
	 * starting or stopping.
	 */
	private static boolean start = false;

	private static File readHome = null;
	private static File writeHome = null;

	private static TFTPServer server = new TFTPServer(
			new VirtualFileSystem() {

				public OutputStream getOutputStream(VirtualFile file)
						throws FileNotFoundException {
					String tmpWriteHome = null;
					// With no write home set, no stream is opened and null is returned to the
					// request handler.
					if (writeHome == null)
						return null;
					if (writeHome.isDirectory())
						tmpWriteHome = writeHome.getAbsolutePath();
					else
						tmpWriteHome = writeHome.getParent();
					return new FileOutputStream(resolveInHome(tmpWriteHome,
							file.getFileName()));
				}

				public InputStream getInputStream(VirtualFile file)
						throws FileNotFoundException {
					String tmpReadHome = null;
					if (readHome == null)
						return null;
					if (readHome.isDirectory())
						tmpReadHome = readHome.getAbsolutePath();
					else
						tmpReadHome = readHome.getParent();
					return new FileInputStream(resolveInHome(tmpReadHome,
							file.getFileName()));
				}
			}, new EventListener() {
				public void onAfterDownload(InetAddress client, int tid,
						String fileName, boolean isSuccess) {
					
				}
				
				public void onAfterUpload(InetAddress client, int tid,
						String fileName, boolean isSuccess) {
					
				}
			});
	static {
		server.setPort(TFTPServer.DEFAULT_PORT);
	}

	/**
	 * Both paths are made canonical before they are compared. With home /srv/tftp, the name
	 * ../etc/x resolves to /srv/etc/x and is rejected, and an empty name resolves to the home
	 * itself and is rejected too.
	 */
	private static File resolveInHome(String home, String fileName)
			throws FileNotFoundException {
		File target = new File(home + "/" + fileName);
		String basePath;
		String targetPath;
		try {
			basePath = new File(String.valueOf(home)).getCanonicalPath();
			targetPath = target.getCanonicalPath();
		} catch (IOException e) {
			throw new FileNotFoundException(fileName);
		}
		// The separator is appended so that a sibling such as /srv/tftp2 does not pass as being
		// inside /srv/tftp.
		String prefix = basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator;
		if (!targetPath.startsWith(prefix))
			throw new FileNotFoundException(fileName);
		return target;
	}
	
	/**
	 * A null file is ignored. A path that does not exist yields its parent, if it has one. An
	 * existing directory is used as it is, and an existing file yields its parent.
	 */
	public static void setWriteHome(File file) {
		if (file == null)
			return;
		if (!file.exists()) {
			File parentFile = file.getParentFile();
			if (parentFile != null)
				writeHome = parentFile;
		} else if (file.isDirectory())
			writeHome = file;
		else
			writeHome = file.getParentFile();
	}

	public static void setReadHome(File file) {
		if (file == null)
			return;
		if (!file.exists()) {
			File parentFile = file.getParentFile();
			if (parentFile != null)
				readHome = parentFile;
		} else if (file.isDirectory())
			readHome = file;
		else
			readHome = file.getParentFile();
	}

	public static void shutDown() {
		server.stop();
		setStart(false);
	}

	public static void start(File readHome, File writeHome)
			throws SocketException {
		setReadHome(readHome);
		setWriteHome(writeHome);
		server.start();
		// The flag is set only after server.start returns, so a SocketException leaves it
		// unchanged.
		setStart(true);
	}

	public static boolean isStart() {
		return start;
	}

	public static void setStart(boolean start) {
		TFTPServerInstance.start = start;
	}
}
