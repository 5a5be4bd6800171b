package org.obvelin.tftp.server;

import java.net.SocketException;

import org.obvelin.tftp.common.VirtualFileSystem;

/**
 * TFTP server that grants access to a given virtual file system.
 * 
 */
public class TFTPServer {

	/**
	 * Well-known TFTP port.
	 */
	static int DEFAULT_PORT = 69;

	private int poolSize = 5; // default value

	private int port = DEFAULT_PORT;

	private VirtualFileSystem vfs;

	private TFTPServerSocket ss;

	private EventListener   listener = null;

	/**
	 * Create a tftp server to grant access to the given virtual file system.
	 * 
	 * @param vfs
	 */
	public TFTPServer(VirtualFileSystem vfs, EventListener listener) {
		this.vfs = vfs;
		this.listener = listener;
	}

	/**
	 * Returns the port.
	 * 
	 * @return the port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Sets the port number. Port number from 0 to (2^16 -1). By default a TFTP
	 * server is listening on port 69.
	 * 
	 * @param port
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Set the number of threads (clients) the socket will accept.
	 * 
	 * @param poolSize
	 */
	public void setPoolSize(int poolSize) {
		// Stored even before start(); it reaches a socket only while one is running.
		this.poolSize = poolSize;
		// update the running ServiceSocket value
		if (ss == null)
			return;
		ss.setPoolSize(poolSize);
	}

	/**
	 * Returns the poolSize.
	 * 
	 * @return the poolSize.
	 */
	public int getPoolSize() {
		return this.poolSize;
	}

	/**
	 * Start up the TFTP server.
	 */
	public void start() throws SocketException {
		// Port 0 means the default port here, not an ephemeral one.
		if (port == 0) {
			port = DEFAULT_PORT;
		}
		this.ss = new TFTPServerSocket(port, poolSize, vfs, listener);
		this.ss.launch();
	}

	/**
	 * Stop the TFTP server
	 */
	public void stop() {
		// Safe to call repeatedly. Clearing ss also stops setPoolSize() from reaching a stopped
		// socket.
		if (ss == null)
			return;
		long before = System.currentTimeMillis();
		ss.stop();
		long after = System.currentTimeMillis();
		// Reports how long the socket took to stop.
		System.err.println("SPSPPPS:\t" + (after - before) + "ms");
		ss = null;
	}
}
