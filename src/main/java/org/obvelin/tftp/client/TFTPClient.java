package org.obvelin.tftp.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;

import org.obvelin.tftp.common.FRQ;
import org.obvelin.tftp.common.OACK;
import org.obvelin.tftp.common.RRQ;
import org.obvelin.tftp.common.TFTPOptions;
import org.obvelin.tftp.common.TFTPPacket;
import org.obvelin.tftp.common.WRQ;
import org.obvelin.tftp.hitool.TFTPUtils;

/**
 * Sends a request to the address and port set on it (the host and port 69 when none is set),
 * then follows the server to the port of the transfer. An ERROR packet from the server raises an
 * IOException with its message.
 */
public class TFTPClient {

	private static final int DEFAULT_PORT = 69;

	private static final int DEFAULT_TIMEOUT = 5000;

	private static final int MAX_RESENDS = 5;

	private String host;

	private DatagramSocket socket;

	private InetAddress serverAddress;

	private int serverPort;

	private boolean followed;

	private int blockSize;

	public TFTPClient(String host) {
		this.host = host;
	}

	public void upload(WRQ wrq, InputStream in) throws IOException {
		open(wrq);
		try {
			byte[] reply = exchange(wrq.getBytes(), TFTPPacket.ACK, 0);
			if (TFTPPacket.fetchOpCode(reply) == OACK.OPCODE)
				blockSize = grantedBlockSize(reply);
			byte[] data = new byte[blockSize];
			for (int block = 1;; block++) {
				int length = in.readNBytes(data, 0, blockSize);
				exchange(TFTPPacket.data(block, data, length), TFTPPacket.ACK, block);
				if (length < blockSize)
					return;
			}
		} finally {
			socket.close();
		}
	}

	public void download(RRQ rrq, OutputStream out) throws IOException {
		open(rrq);
		try {
			byte[] packet = rrq.getBytes();
			for (int block = 1;; block++) {
				byte[] reply = exchange(packet, TFTPPacket.DATA, block);
				if (TFTPPacket.fetchOpCode(reply) == OACK.OPCODE) {
					blockSize = grantedBlockSize(reply);
					packet = TFTPPacket.ack(0);
					block--;
					continue;
				}
				out.write(reply, 4, reply.length - 4);
				packet = TFTPPacket.ack(block);
				if (reply.length - 4 < blockSize) {
					send(packet);
					return;
				}
			}
		} finally {
			socket.close();
		}
	}

	private void open(FRQ frq) throws IOException {
		serverAddress = frq.getAddress() != null ? frq.getAddress() : InetAddress.getByName(host);
		serverPort = frq.getPort() > 0 ? frq.getPort() : DEFAULT_PORT;
		followed = false;
		blockSize = 512;
		socket = new DatagramSocket();
		socket.setSoTimeout(frq.getTimeout() > 0 ? frq.getTimeout() : DEFAULT_TIMEOUT);
	}

	/**
	 * Sends a packet until the expected answer comes, or an OACK while the first block is
	 * awaited. A DATA packet other than the one awaited is a duplicate: the last ACK goes again.
	 */
	private byte[] exchange(byte[] packet, int opCode, int block) throws IOException {
		boolean first = block == (opCode == TFTPPacket.DATA ? 1 : 0);
		for (int resend = 0; resend <= MAX_RESENDS; resend++) {
			send(packet);
			byte[] reply;
			while ((reply = receive()) != null) {
				int replyCode = TFTPPacket.fetchOpCode(reply);
				if ((replyCode == opCode && TFTPPacket.fetchBlock(reply) == block % TFTPUtils.MAX_BLOCK) || (first && replyCode == OACK.OPCODE))
					return reply;
				if (opCode == TFTPPacket.DATA && replyCode == TFTPPacket.DATA)
					break;
			}
		}
		throw new IOException("Transfer timed out");
	}

	private void send(byte[] packet) throws IOException {
		socket.send(new DatagramPacket(packet, packet.length, serverAddress, serverPort));
	}

	/**
	 * The next packet of the transfer, null on a timeout; the first answer fixes the server's
	 * transfer port, and packets from elsewhere are passed over.
	 */
	private byte[] receive() throws IOException {
		while (true) {
			DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
			try {
				socket.receive(packet);
			} catch (SocketTimeoutException e) {
				return null;
			}
			if (!followed) {
				serverAddress = packet.getAddress();
				serverPort = packet.getPort();
				followed = true;
			} else if (packet.getPort() != serverPort || !packet.getAddress().equals(serverAddress)) {
				continue;
			}
			byte[] reply = Arrays.copyOf(packet.getData(), packet.getLength());
			if (TFTPPacket.fetchOpCode(reply) == TFTPPacket.ERROR)
				throw new IOException(TFTPPacket.fetchErrorMessage(reply));
			return reply;
		}
	}

	private static int grantedBlockSize(byte[] oack) throws IOException {
		try {
			List<String> options = TFTPPacket.fetchStrings(oack);
			for (int i = 0; i + 1 < options.size(); i += 2) {
				if (options.get(i).equalsIgnoreCase(TFTPOptions.BLKSIZE))
					return Integer.parseInt(options.get(i + 1));
			}
			return 512;
		} catch (InstantiationException | NumberFormatException e) {
			throw new IOException("Malformed option acknowledgement", e);
		}
	}
}
