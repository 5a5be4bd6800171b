/*
 * Listens on one UDP port for TFTP read and write requests and hands each valid one to a pool of
 * workers. launch binds the socket with a one-second receive timeout and starts a thread that runs
 * run, which loops until abort is set. stop shuts the pool down, sets abort, closes the socket and
 * waits for that thread. The socket is created only in launch, so run must not start before launch
 * has been called.
 */
package org.obvelin.tftp.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Hashtable;

import org.obvelin.tftp.common.FRQ;
import org.obvelin.tftp.common.RRQ;
import org.obvelin.tftp.common.TFTPPacket;
import org.obvelin.tftp.hitool.TFTPUtils;
import org.obvelin.tftp.common.VirtualFileSystem;
import org.obvelin.tftp.common.WRQ;

public class TFTPServerSocket implements Runnable {

	private int poolSize;
	private TFTPPool workers;
	DatagramSocket serverSocket;
	int serverPort;
	/**
	 * Volatile because stop sets it from another thread while the listener thread keeps reading
	 * it.
	 */
	volatile boolean abort;
	private Thread listenerThread;

	public TFTPServerSocket(int serverPort, int poolSize, VirtualFileSystem vfs, EventListener listener) {
		this.serverPort = serverPort;
		this.poolSize = poolSize;
		workers = new TFTPPool(poolSize, new Hashtable<>(), vfs, listener);
	}

	public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
		workers.resize(poolSize);
	}

	public int getPoolSize() {
		return poolSize;
	}

	@Override
	public void run() {

		int bufSize = 528;
		while (!abort) {

			byte buffer[] = new byte[bufSize];
			DatagramPacket packet = new DatagramPacket(buffer, bufSize);

			try {
				serverSocket.receive(packet);
			} catch (IOException ioe) {
				// A receive timeout or a closed socket ends up here, so the loop checks abort
				// again at least about once a second.
				continue;
			}

			InetAddress clientAddress = packet.getAddress();
			int clientPort = packet.getPort();
			// Copies only the received bytes, so a 20-byte request yields a 20-byte array rather
			// than the whole buffer.
			byte[] tftpP = new byte[packet.getLength()];
			System.arraycopy(packet.getData(), packet.getOffset(), tftpP, 0, packet.getLength());
			int opcode = TFTPPacket.fetchOpCode(tftpP);
			FRQ frq;
			try {
				switch (opcode) {
				case RRQ.OPCODE:
					frq = new RRQ(tftpP);
					break;
				case WRQ.OPCODE:
					frq = new WRQ(tftpP);
					break;
				// Any opcode other than a read or write request is dropped without a reply.
				default:
					continue;
				}
			} catch (InstantiationException e) {
				e.printStackTrace();
				continue;
			}
			if (frq.getFileName() == null || frq.getFileName().length() == 0) {
				continue;
			}

			workers.performWork(frq, clientAddress, clientPort);
		}
	}

	public void stop() {
		workers.resize(0);
		workers.stopWorking();
		abort = true;
		if (serverSocket != null) {
			serverSocket.close();
		}
		// The port is released only once the listening thread has left receive, so a start right
		// after this stop can bind it again.
		if (listenerThread != null) {
			try {
				listenerThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public void launch() throws SocketException {
		serverSocket = new DatagramSocket(serverPort);
		serverSocket.setSoTimeout(1000);
		TFTPUtils.setRunning(true);
		listenerThread = new Thread(this);
		listenerThread.start();
	}
}
