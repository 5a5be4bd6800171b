package org.obvelin.tftp.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.obvelin.tftp.common.OACK;
import org.obvelin.tftp.common.TFTPOptions;
import org.obvelin.tftp.common.TFTPPacket;
import org.obvelin.tftp.common.TftpInfo;
import org.obvelin.tftp.hitool.TFTPService;
import org.obvelin.tftp.hitool.TFTPUtils;

/**
 * The transfer of one request on its own socket, a new local port connected to the client: the
 * DATA and ACK exchange of RFC 1350, opened by an OACK when the request carried options. Each
 * send or receive returns whether the transfer completed.
 */
public class ClientHandler {

	private DatagramSocket socket;

	private boolean waiting = true;

	private int timeout;

	private int transferSize = -1;

	private int blockSize = 512;

	public synchronized boolean waitingForNewRequest() {
		return waiting;
	}

	public synchronized void newRequest() {
		waiting = false;
	}

	public void connect(InetAddress address, int port) {
		try {
			socket = new DatagramSocket();
			socket.connect(address, port);
		} catch (SocketException e) {
			// the transfer then fails on its first send
			e.printStackTrace();
		}
	}

	/**
	 * Closes the transfer's socket, which also aborts a transfer running on another thread.
	 */
	public synchronized void disconnect() {
		if (socket != null)
			socket.close();
		waiting = true;
	}

	/**
	 * In milliseconds; the OACK carries it in seconds.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setTransferSize(int transferSize) {
		this.transferSize = transferSize;
	}

	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	public void sendErrPacket(int code, String message) {
		try {
			send(TFTPPacket.error(code, message));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean sendFileToClient(InputStream is, InetAddress address, int port, boolean hasOptions) {
		try {
			if (!startRead(is, hasOptions))
				return false;
			byte[] data = new byte[blockSize];
			for (int block = 1;; block++) {
				int length = is.readNBytes(data, 0, blockSize);
				if (exchange(TFTPPacket.data(block, data, length), TFTPPacket.ACK, block) == null)
					return false;
				// a short block, empty when the size is a multiple of the block size, ends it
				if (length < blockSize)
					return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Sends up to TFTPService.winSizeBlockCount blocks before waiting; each expected ACK slides
	 * the window by one block, and a timeout or repeated wrong ACKs resend the blocks not yet
	 * acknowledged.
	 */
	public boolean sendFileToClientByWindowSize(InputStream is, InetAddress address, int port, boolean hasOptions) {
		try {
			if (!startRead(is, hasOptions))
				return false;
			int fileLen = is.available();
			TftpInfo info = new TftpInfo();
			info.curAckIndex = 1;
			info.lastToSend = 1;
			info.packetSize = blockSize;
			info.winSize = TFTPService.winSizeBlockCount;
			// an exact multiple of the block size gets an empty last block
			info.lastBlockOfFile = fileLen / info.packetSize + 1;
			List<byte[]> window = new ArrayList<byte[]>();
			int wrongAcks = 0;
			while (true) {
				while (info.lastToSend <= Math.min(info.curAckIndex + info.winSize - 1, info.lastBlockOfFile)) {
					byte[] data = new byte[info.packetSize];
					int length = is.readNBytes(data, 0, data.length);
					byte[] packet = TFTPPacket.data(info.lastToSend, data, length);
					send(packet);
					window.add(packet);
					info.lastToSend++;
				}
				if (info.lastToSend > info.lastBlockOfFile && TFTPService.settingIgnoreBlockAck)
					return true;
				byte[] reply = receive();
				if (isPacket(reply, TFTPPacket.ACK, info.curAckIndex)) {
					window.remove(0);
					if (info.curAckIndex++ == info.lastBlockOfFile)
						return true;
					info.retries = 0;
					wrongAcks = 0;
				} else if (reply == null || ++wrongAcks > 1) {
					if (info.retries++ >= TFTPService.settingRetransmit)
						return false;
					wrongAcks = 0;
					for (byte[] packet : window)
						send(packet);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean receiveFileFromClient(OutputStream os, InetAddress address, int port, boolean hasOptions) {
		try {
			if (!ready(os))
				return false;
			byte[] packet = hasOptions ? new OACK(1, options(transferSize)).getBytes() : TFTPPacket.ack(0);
			for (int block = 1;; block++) {
				byte[] data = exchange(packet, TFTPPacket.DATA, block);
				if (data == null)
					return false;
				os.write(data, 4, data.length - 4);
				packet = TFTPPacket.ack(block);
				if (data.length - 4 < blockSize) {
					send(packet);
					return true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * With options, the OACK (tsize = the file's size) must be acknowledged before DATA 1 goes
	 * out.
	 */
	private boolean startRead(InputStream is, boolean hasOptions) throws IOException {
		if (!ready(is))
			return false;
		if (!hasOptions)
			return true;
		OACK oack = new OACK(0, options(is.available()));
		return exchange(oack.getBytes(), TFTPPacket.ACK, oack.getExpectBlockNumber()) != null;
	}

	/**
	 * A null stream, as a file system without a home gives, is refused as an access violation.
	 */
	private boolean ready(Object stream) throws SocketException {
		if (stream == null) {
			sendErrPacket(2, "No home directory");
			return false;
		}
		socket.setSoTimeout(timeout);
		return true;
	}

	private TFTPOptions options(int tSize) {
		TFTPOptions options = new TFTPOptions();
		options.setBlkSize(blockSize);
		options.setTimeOut(Math.max(1, timeout / 1000));
		options.settSize(tSize);
		return options;
	}

	/**
	 * Sends a packet until the client answers with the expected one, up to
	 * TFTPService.settingRetransmit resends; null when it never came. Another DATA packet during
	 * a write is a duplicate: the last ACK is sent again, and the duplicate is not returned.
	 */
	private byte[] exchange(byte[] packet, int opCode, int block) throws IOException {
		for (int resend = 0; resend <= TFTPService.settingRetransmit; resend++) {
			send(packet);
			byte[] reply;
			while ((reply = receive()) != null) {
				if (isPacket(reply, opCode, block))
					return reply;
				if (opCode == TFTPPacket.DATA && TFTPPacket.fetchOpCode(reply) == TFTPPacket.DATA)
					break;
			}
		}
		return null;
	}

	private static boolean isPacket(byte[] reply, int opCode, int block) {
		return reply != null && TFTPPacket.fetchOpCode(reply) == opCode && TFTPPacket.fetchBlock(reply) == block % TFTPUtils.MAX_BLOCK;
	}

	private void send(byte[] packet) throws IOException {
		if (socket == null)
			throw new SocketException("Not connected");
		socket.send(new DatagramPacket(packet, packet.length));
	}

	/**
	 * The next packet from the client, null on a timeout; an ERROR packet ends the transfer.
	 */
	private byte[] receive() throws IOException {
		DatagramPacket packet = new DatagramPacket(new byte[blockSize + 4], blockSize + 4);
		try {
			socket.receive(packet);
		} catch (SocketTimeoutException e) {
			return null;
		}
		byte[] reply = Arrays.copyOf(packet.getData(), packet.getLength());
		if (TFTPPacket.fetchOpCode(reply) == TFTPPacket.ERROR)
			throw new IOException("Error from client: " + TFTPPacket.fetchErrorMessage(reply));
		return reply;
	}
}
