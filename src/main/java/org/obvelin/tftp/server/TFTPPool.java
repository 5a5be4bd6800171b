package org.obvelin.tftp.server;

import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.obvelin.tftp.common.FRQ;
import org.obvelin.tftp.common.VirtualFileSystem;

/**
 * At most poolSize request handlers, each request run on a thread of its own. The table holds the
 * running transfers by client address and port, so a request that a client sends again while its
 * transfer runs starts no second one.
 */
public class TFTPPool {

	private int poolSize;

	private Hashtable<String, TFTPRequestHandler> running;

	private VirtualFileSystem vfs;

	private EventListener listener;

	private List<TFTPRequestHandler> handlers = new ArrayList<TFTPRequestHandler>();

	public TFTPPool(int poolSize, Hashtable<String, TFTPRequestHandler> running, VirtualFileSystem vfs, EventListener listener) {
		this.poolSize = poolSize;
		this.running = running;
		this.vfs = vfs;
		this.listener = listener;
	}

	/**
	 * A smaller pool drops its idle handlers beyond the new size; running ones finish.
	 */
	public synchronized void resize(int poolSize) {
		this.poolSize = poolSize;
		for (int i = handlers.size() - 1; i >= poolSize; i--) {
			if (!running.containsValue(handlers.get(i)))
				handlers.remove(i);
		}
	}

	public synchronized void stopWorking() {
		for (TFTPRequestHandler handler : new ArrayList<TFTPRequestHandler>(running.values()))
			handler.stop();
	}

	/**
	 * Runs the request on an idle handler, or a new one while the pool has room; when every
	 * handler is busy the request is dropped and the client will send it again.
	 */
	public void performWork(final FRQ frq, final InetAddress clientAddress, final int clientPort) {
		final String client = clientAddress.getHostAddress() + ":" + clientPort;
		final TFTPRequestHandler handler;
		synchronized (this) {
			if (running.containsKey(client))
				return;
			handler = idleHandler(frq);
			if (handler == null)
				return;
			running.put(client, handler);
		}
		new Thread(new Runnable() {
			public void run() {
				try {
					handler.run(frq, clientAddress, clientPort);
				} finally {
					handler.tftpClient.disconnect();
					running.remove(client);
				}
			}
		}, "TFTP " + client).start();
	}

	private TFTPRequestHandler idleHandler(FRQ frq) {
		if (running.size() >= poolSize)
			return null;
		for (TFTPRequestHandler handler : handlers) {
			if (handler.waitingForNewRequest(frq))
				return handler;
		}
		try {
			TFTPRequestHandler handler = new TFTPRequestHandler(vfs, listener);
			handlers.add(handler);
			handler.waitingForNewRequest(frq);
			return handler;
		} catch (SocketException e) {
			e.printStackTrace();
			return null;
		}
	}
}
