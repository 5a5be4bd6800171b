/*
 * Serves one TFTP request on its own socket: `run` opens a `TFTP` client, hands the request to the
 * read or the write handler, and then closes the socket and removes itself from the shared
 * `transfers` set. Reads are sent as a sliding window of DATA blocks that is tracked in this
 * transfer's `TftpInfo` counters. After each ACK the window is refilled, and on silence or stray
 * ACKs the whole outstanding window is resent. A write is acknowledged block by block, and only
 * new blocks go to the file until a short block ends it. Every file path goes through
 * `buildSafeFile`, and a request that names options gets an OACK first.
 */
package org.obvelin.tftp.hitool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.net.io.FromNetASCIIOutputStream;
import org.apache.commons.net.io.ToNetASCIIInputStream;
import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPAckPacket;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPErrorPacket;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPPacketException;
import org.apache.commons.net.tftp.TFTPReadRequestPacket;
import org.apache.commons.net.tftp.TFTPWriteRequestPacket;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.obvelin.tftp.common.OptionAck;
import org.obvelin.tftp.common.TFTPOptions;
import org.obvelin.tftp.tftp4java.prefences.TFTPPreferences;

/**
 * Each instance handles exactly one request packet and is meant to run once on its own thread,
 * because `run` creates the socket that every other method uses through `transferTftp`.
 */
public class TFTPTransfer implements Runnable {
	
	private Logger logger = LogManager.getLogger(TFTPTransfer.class);
	
	// In seconds, as updateSocketTimeout takes it; the preference is in milliseconds.
	public int timeout = TFTPPreferences.getTimeout() / 1000;

	/**
	 * Retransmit limit shared by both `checkTFTPAckPacket` overloads. Because they test
	 * `retransmits++ > TFTP_MAXRETRIES` after resending, a transfer is abandoned on the 52nd
	 * resend in a row without progress.
	 */
	private int TFTP_MAXRETRIES=50;
	
	private TFTPPacket tftpPacket;
	/**
	 * Socket timeout applied before `open`; it governs the socket until a read replaces it through
	 * `updateSocketTimeout`.
	 */
	private int socketTimeout;
	/**
	 * Bounds the write side only: the resends of the last ACK while waiting for DATA, and the
	 * extra receives after the final block.
	 */
	private int maxTimeoutRetries;
	private File serverDirectory;
	/**
	 * Set shared with whoever starts transfers; `run` removes this instance while holding the
	 * set's own lock, so every other user should lock on the same object.
	 */
	private HashSet<TFTPTransfer> transfers;

	/**
	 * Stays null until `run` starts; `shutdown` closes this socket, and only a `RuntimeException`
	 * from that close is caught and printed.
	 */
	TFTP transferTftp = null;

	/** This transfer's window counters. */
	private TftpInfo info = new TftpInfo();

	/**
	 * Only stores its arguments; no socket is opened until `run`.
	 */
	public TFTPTransfer(TFTPPacket tftpPacket, int socketTimeout,
			int maxTimeoutRetries, File serverDirectory,
			HashSet<TFTPTransfer> transfers) {
		this.socketTimeout = socketTimeout;
		this.tftpPacket = tftpPacket;
		this.maxTimeoutRetries = maxTimeoutRetries;
		this.serverDirectory = serverDirectory;
		this.transfers = transfers;
	}

	public void shutdown() {
		
		try {
			transferTftp.close();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		try {
			logger.info("TFTPTransfer run...");
			transferTftp = new TFTP();
			// Buffered operations must be started before any `bufferedSend` or `bufferedReceive`
			// call, and the timeout set before `open` so the new socket gets it.
			transferTftp.beginBufferedOps();
			transferTftp.setDefaultTimeout(socketTimeout);
			transferTftp.open();
			
			logger.info("TFTPTransfer open");
			// Any other packet type is ignored, but the `finally` block still closes the socket
			// and deregisters this transfer.
			if (tftpPacket instanceof TFTPReadRequestPacket) {
				logger.info("TFTPTransfer handle Read");
				handleRead((TFTPReadRequestPacket) tftpPacket);
			} else if (tftpPacket instanceof TFTPWriteRequestPacket) {
				logger.info("TFTPTransfer handle Write");
				handleWrite((TFTPWriteRequestPacket) tftpPacket);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (TFTPPacketException e) {
			e.printStackTrace();
		} finally {
			// The `isOpen` check covers a failed `open`, where there is nothing to end or close.
			if (transferTftp != null && transferTftp.isOpen()) {
				transferTftp.endBufferedOps();
				transferTftp.close();
			}
			synchronized (transfers) {
				transfers.remove(this);
			}
		}
	}

	private int getTimeout(String timeoutString){
		// Falls back to 5 for an empty or unparsable option; a parsed value is not range-checked,
		// so "0" or "-3" comes back unchanged.
		int timeout=5;	
		if ((timeoutString != null) && (!timeoutString.isEmpty())){
			try{
				timeout=Integer.parseInt(timeoutString);
			}catch(NumberFormatException numberFormatException){
				numberFormatException.printStackTrace();
			}
		}		
		return timeout;
	}
	
	
	
	
	/**
	 * Parses the requested block size; defaults to 512 and is capped at 1468.
	 *
	 * @param blksizeString
	 * @return
	 */
	private int getBlkSize(String blksizeString){
		// Examples: "2048" gives 1468, "0" or "-5" gives 512, and "abc" fails to parse and keeps
		// 512.
		int blksize=512;
		if ((blksizeString != null) && (!blksizeString.isEmpty())){
			try{
				blksize=Integer.parseInt(blksizeString);
				if (blksize <= 0) {
					blksize = 512;
				}
				if (blksize > 1468) {
					blksize = 1468;
				}
			}catch(NumberFormatException numberFormatException){
				numberFormatException.printStackTrace();
			}
		}		
		return blksize;
	}
	
	/**
	 * Whether the request named the blksize or timeout option; only such a request gets an OACK.
	 */
	private boolean hasOptions(String blksizeString, String timeoutString) {
		return (blksizeString != null && !blksizeString.isEmpty())
				|| (timeoutString != null && !timeoutString.isEmpty());
	}
	
	private void handleRead(TFTPReadRequestPacket trrp) {
		// This local timeout only goes into the OACK; the socket timeout during the data phase
		// comes from the `timeout` field through `updateSocketTimeout`.
		int blksize=getBlkSize(trrp.getBlksize());
		int timeout=getTimeout(trrp.getTimeout());
		logger.info("blksize:"+blksize);
		logger.info("timeout:"+timeout);
		
		InputStream stream = null;
		try {
			// With `createSubDirs` false nothing is created. A missing file raises
			// `FileNotFoundException`, which gets an error packet; a path outside the server
			// directory raises a plain `IOException`, which is only logged.
			stream = new BufferedInputStream(new FileInputStream(buildSafeFile(
					serverDirectory, trrp.getFilename(), false)));
			
			// `available` on a freshly opened file stream is used as the file length in bytes, and
			// the block count is derived from it.
			int fileLen=stream.available();
			if (trrp.getMode() == TFTP.NETASCII_MODE) {
				// The conversion lengthens the data, so block counts use the converted length.
				stream = new ToNetASCIIInputStream(stream);
				// The converted file is held whole in memory so that its exact length is known
				// before the first block goes out.
				byte[] converted = stream.readAllBytes();
				stream.close();
				stream = new ByteArrayInputStream(converted);
				fileLen = converted.length;
			}						
			try{
				logger.info("send Option Oack.");
				// Expected block 0 makes sendOptionOack wait for the client's ACK 0 before any
				// data is sent. A request without options gets no OACK.
				if (hasOptions(trrp.getBlksize(), trrp.getTimeout())) {
					// For netascii the stream is now a `ByteArrayInputStream`, so `available`
					// gives the converted length as `tSize`.
					sendOptionOack(stream.available(),trrp.getAddress(),trrp.getPort(),blksize,timeout,0);	
				}
				sendFileToClientByWindowSize(trrp, blksize, stream,fileLen);
				logger.info("send data end.");
			}catch (TFTPPacketException tftpPacketException){
				logger.error("timeout:" + tftpPacketException.getMessage());
			}	
			
		} catch (FileNotFoundException e) {			
			try {
				transferTftp.bufferedSend(new TFTPErrorPacket(trrp.getAddress(), trrp.getPort(),
						TFTPErrorPacket.FILE_NOT_FOUND, e.getMessage()));				
			} catch (IOException ioException) {
				logger.error("timeout:" + ioException.getMessage());
			}
			
		} catch (IOException e) {			
			logger.error("timeout:" + e.getMessage());
		} finally {
			try {
				if (stream != null) {					
					stream.close();
				}
			} catch (IOException e) {
				logger.error("timeout:"+e.getMessage());
			}
			logger.error("handle Read file :"+ trrp.getFilename() +" close."); 
		}
	}	
	
	/**
	 * Waits for the ACK of the oldest unacknowledged block, then drops that block from the window,
	 * advances `curAckIndex` and adds its length to `totalBytes`. Each call advances by at most
	 * one block, so the caller sends one new block per ACK. A receive error is logged and treated
	 * like a timeout.
	 */
	private void checkTFTPAckPacket(List<TFTPDataPacket> winSizeBufferDataList,int  expectBlockNumber) throws IOException{
		int receiveNumber=0;
		int retransmits=0;
		TFTPPacket tftpPacket = null;
		while (true){
			tftpPacket = null;
			try { 
				tftpPacket = transferTftp.bufferedReceive();				
			} catch (InterruptedIOException e) { 
				logger.error(e.getMessage()); 
			} catch (SocketException e) { 
				logger.error(e.getMessage()); 
			} catch (IOException e) { 
				logger.error(e.getMessage()); 
			} catch (TFTPPacketException e) {
				logger.error(e.getMessage());
			}
			if (tftpPacket != null) { 
				if (tftpPacket instanceof TFTPAckPacket) { 
					TFTPAckPacket ack = (TFTPAckPacket)tftpPacket; 					
					// Expected block 0 happens when `curAckIndex` is a multiple of 65536, after
					// the block numbers wrap. It is handled like any other matching ACK, apart
					// from tolerating a null list.
					if((ack.getBlockNumber()==0)&&(expectBlockNumber==0)){
						if(winSizeBufferDataList!=null){
							info.curAckIndex++;
							info.totalBytes += winSizeBufferDataList.get(0).getDataLength();
							winSizeBufferDataList.remove(0);
						}
						return;
					}
					if (expectBlockNumber == ack.getBlockNumber()) { 	
						info.curAckIndex++;						
						info.totalBytes += winSizeBufferDataList.get(0).getDataLength();
						winSizeBufferDataList.remove(0);
						return;
					} else { 
						// A single stray ACK, such as a duplicate of an older block, is tolerated;
						// the second one triggers a resend of the window.
						receiveNumber++; 
					} 
				}else if(tftpPacket instanceof TFTPDataPacket){ 						
					// this means that the host did not receive our ACK for this DATA packet 
					return; 
				}
			} 
			// Resends every packet still in the window in block order. The stray-ACK count is
			// cleared only when something was resent.
			if ((tftpPacket == null) || (receiveNumber > 1)) { 
				// no packet received or repeated unexpected ACKs: resend the window
				
				logger.info("checkTFTPAckPacket");
				logger.info("expectBlockNumber"+expectBlockNumber);
				if(winSizeBufferDataList!=null&&winSizeBufferDataList.size()>0){
					for(TFTPDataPacket sentData :winSizeBufferDataList){
						transferTftp.bufferedSend(sentData);
						logger.info("send data blockNumber:"+sentData.getBlockNumber());
					}
					
					receiveNumber = 0;
				}
				if (retransmits++ > TFTP_MAXRETRIES) { 
					throw new IOException(getClient(transferTftp) +" Maximum retransmit count exceeded"); 
				}
				
				logger.info("retransmits:"+retransmits);	
			}
		}
	}
		
	/**
	 * Reports this socket's local address and port, not the client's; a zero port is left out,
	 * giving just the host address.
	 */
	public static String getClient(TFTP tftpSock){
		String client="";
		InetAddress addr = tftpSock.getLocalAddress();
        int port = tftpSock.getLocalPort();
        if (addr != null) {
        	client+=addr.getHostAddress();
        }
        if (port != 0) {
        	client+= ":";
        	client+=port;
        }
        return client;
	}
	
	/**
	 * Drives a read as a sliding window: send blocks until `winSize` are unacknowledged or the
	 * last block is out, wait for one ACK, and repeat. The loop ends when the last block is sent
	 * and, unless the ignore setting is on, also acknowledged.
	 */
	private void sendFileToClientByWindowSize(
			TFTPReadRequestPacket trrp,int blksize, InputStream bis, int fileLen) throws SocketException, IOException, InterruptedIOException, TFTPPacketException {
		// These counters are reset for each read, and both curAckIndex and lastToSend start at
		// block 1.
		info.curAckIndex=1;
		info.packetSize=blksize;
		if (TFTPService.isUsb2EtherNet()) {
			// A window of one block turns the transfer into plain stop-and-wait.
			info.winSize = 1;
		} else {
			info.winSize = TFTPService.getWinSizeBlockCount();
		}
		info.totalBytes=0;
		info.lastToSend=1;
		info.timeOut=0;
		
		info.bytesByCountMap.clear();//记录发送情况
		
		List<TFTPDataPacket> winSizeBufferDataList= new ArrayList<TFTPDataPacket>();
		boolean settingsIgnoreLastBlockAck = TFTPService.isSettingIgnoreBlockAck();
		// Whole blocks plus one. For example, 1000 bytes at 512 gives 2 blocks (512 and 488). 1024
		// bytes gives 3, the third being empty, so a file that fills its last block still ends
		// with a short block.
		info.lastBlockOfFile=fileLen/info.packetSize;
		info.lastBlockOfFile++;
		
		
		byte[] data =null;
		int read=0;
		do {
			updateSocketTimeout();
			// Example: with `winSize` 4 and `curAckIndex` 1, blocks 1 to 4 go out. After ACK 1,
			// `curAckIndex` becomes 2 and only block 5 is sent.
			while (info.lastToSend <= Math.min(info.curAckIndex+info.winSize-1, info.lastBlockOfFile)) {

				// `totalBytes` only counts acknowledged data, so with a window above one the
				// buffer can be larger than what is left. The packet length is taken from `read`,
				// so a short read still sets the right size, and a read past the end gives an
				// empty block.
				if (info.totalBytes + info.packetSize > fileLen) {				
					int remainLen = fileLen - info.totalBytes;
					data = new byte[remainLen];
				} else {
					data = new byte[info.packetSize];
				}

				read = bis.read(data);
				
				// Stores the raw read count, so -1 is recorded here before it is clamped to 0.
				info.bytesByCountMap.put(info.lastToSend, read);
				
				if (read < 0) {
					read = 0;
				}

				// Block numbers are 16-bit on the wire, so block 65536 is sent as 0 and 65537 as
				// 1.
				int blockNumber = info.lastToSend % TFTPUtils.MAX_BLOCK;

				TFTPDataPacket sentData = new TFTPDataPacket(trrp.getAddress(), trrp.getPort(),	blockNumber, data, 0, read);
				transferTftp.bufferedSend(sentData);
				
				// Kept until acknowledged, so that `checkTFTPAckPacket` can resend the whole
				// window.
				winSizeBufferDataList.add(sentData);
				info.lastToSend++;
				
			}
			
			int expectBlockNumber = info.curAckIndex % TFTPUtils.MAX_BLOCK;
			// Even with the ignore setting, one ACK wait follows the send of the last block before
			// the loop condition is checked.
			checkTFTPAckPacket(winSizeBufferDataList, expectBlockNumber);
			
			// Ends once the last block is out, or, without the ignore setting, once it is
			// acknowledged.
		} while (!((info.lastToSend > info.lastBlockOfFile)
				&& (settingsIgnoreLastBlockAck || info.curAckIndex > info.lastBlockOfFile)));
	}	

	public int getTimeout() {
		return timeout;
	}
	
	/**
	 * Socket Timeout attribute
	 * 
	 * @throws SocketException
	 */
	private void updateSocketTimeout() throws SocketException {
		
		// Level 0 uses a quarter of the timeout rounded up, level 1 a half rounded up, and any
		// other level the full value, all in whole seconds turned to milliseconds. With a timeout
		// of 5 this gives 2000, 3000 and 5000 ms. A timeout of 0 gives 0, which a `DatagramSocket`
		// treats as no timeout.
		int timeOut = 0;

		switch (info.timeOut) {
		case 0:
			timeOut=(getTimeout()+3)/4*1000;
			transferTftp.setDefaultTimeout(timeOut);
			transferTftp.setSoTimeout(timeOut);	
			break;
		case 1:
			timeOut=(getTimeout()+1)/2*1000;
			transferTftp.setDefaultTimeout(timeOut);
			transferTftp.setSoTimeout(timeOut);		
			break;
		default:
			timeOut=getTimeout()*1000;
			transferTftp.setDefaultTimeout(timeOut);
			transferTftp.setSoTimeout(timeOut);	
			break;
		}
	}
	
	
	
	/**
	 * Builds the OACK with the negotiated timeout, block size and transfer size and sends it. It
	 * waits for the client's ACK only when `expectBlockNumber` is 0, which is the read case. The
	 * write case passes 1 and returns at once, leaving `handleWrite` to receive DATA 1.
	 */
	private void sendOptionOack(int tSize, InetAddress address, int port, int blksize,int timeout,int expectBlockNumber) throws IOException, TFTPPacketException{
		TFTPOptions options = new TFTPOptions();
		options.setTimeOut(timeout);
		options.setBlkSize(blksize);
		options.settSize(tSize);
		logger.info("option acknowledgement.");
		logger.info("timeout:" + timeout);
		logger.info("blksize:" + blksize);
		logger.info("tSize:" + tSize);
		OptionAck oack = new OptionAck(options);
		byte[] acknowledgementData = oack.getAcknowledgementData();
		DatagramPacket datagramPacket = new DatagramPacket(
				acknowledgementData, acknowledgementData.length, address, port);
		// The packet object is parsed from `acknowledgementData`, while the datagram then carries
		// `oack.getBytes()`. Both are passed on the first send and on every resend.
		TFTPPacket tftpPacket = TFTPDataPacket.newTFTPPacket(datagramPacket);
		datagramPacket.setData(oack.getBytes());
		logger.info("Creating dategramPacket Packets.");
		logger.info("AcknowledgementData:" + acknowledgementData.length);
		logger.info("InetAddress:" + address.getHostAddress());
		logger.info("expectBlockNumber:" + expectBlockNumber);
		logger.info("send OACK option information.");
		transferTftp.send(tftpPacket, datagramPacket);		
		if(expectBlockNumber==0){
			checkTFTPAckPacket(transferTftp,tftpPacket,datagramPacket,expectBlockNumber);
		}
	}
	
	/**
	 * Waits for the ACK of the OACK, or for a DATA packet, and resends the same OACK datagram on a
	 * timeout or on a second unexpected ACK. Receiving uses `transferTftp` and resending uses
	 * `tftp`, which in the one call shown is the same object.
	 */
	private void checkTFTPAckPacket(TFTP tftp,TFTPPacket tftpPacket,DatagramPacket datagramPacket,
			int expectBlockNumber)
			throws IOException {
		int receiveNumber = 0;
		int retransmits = 0;
		TFTPPacket tftpAckPacket = null;
		while (true) {
			tftpAckPacket = null;
			try {
				tftpAckPacket = transferTftp.bufferedReceive();
			} catch (InterruptedIOException e) {
				logger.error(e.getMessage());
			} catch (SocketException e) {
				logger.error(e.getMessage());
			} catch (IOException e) {
				logger.error(e.getMessage());
			} catch (TFTPPacketException e) {
				logger.error(e.getMessage());
			}
			if (tftpAckPacket != null) {
				if (tftpAckPacket instanceof TFTPAckPacket) {
					TFTPAckPacket ack = (TFTPAckPacket) tftpAckPacket;
					if (expectBlockNumber == ack.getBlockNumber()) {
						return;
					} else {
						// received some duplicate Ack packet, just ignore it.
						receiveNumber++;
					}
				} else if (tftpAckPacket instanceof TFTPDataPacket) {
					// this means that the host did not receive our ACK for
					// this DATA packet
					return;
				}
			}
			if ((tftpAckPacket == null) || (receiveNumber > 1)) {
				// no packet received or repeated unexpected ACKs: resend the OACK
				
				logger.info("checkTFTPAckPacket");
				tftp.send(tftpPacket, datagramPacket);
				receiveNumber = 0;
				if (retransmits++ > TFTP_MAXRETRIES) {
					throw new IOException(getClient(transferTftp) +" Maximum retransmit count exceeded");
				}
				logger.info("retransmits: " + retransmits);
			}
		}

	}
	
	private void handleWrite(TFTPWriteRequestPacket twrp) throws IOException, TFTPPacketException{
		int blksize=getBlkSize(twrp.getBlksize());
		int timeout=getTimeout(twrp.getTimeout());
		// A request without options is answered with ACK 0 instead of an OACK.
		if (hasOptions(twrp.getBlksize(), twrp.getTimeout())) {
			// Expected block 1 makes `sendOptionOack` return without waiting, since the client's
			// reply to an OACK is DATA 1 rather than an ACK.
			sendOptionOack(0,twrp.getAddress(),twrp.getPort(),blksize,timeout,1);
		} else {
			transferTftp.bufferedSend(new TFTPAckPacket(twrp.getAddress(), twrp.getPort(), 0));
		}
		
		OutputStream out = null;
		try { 
			TFTPAckPacket lastSentAck = null; 
			int lastBlockReceived = 0; 
			String fileName = twrp.getFilename(); 
			try { 
				// With `createSubDirs` true, missing parent directories under the server directory
				// are created before the file is opened.
				File temp = buildSafeFile(serverDirectory, fileName, true); 
				out = new BufferedOutputStream(new FileOutputStream(temp)); 
				
				if (twrp.getMode() == TFTP.NETASCII_MODE) { 
					out = new FromNetASCIIOutputStream(out); 
				} 
			} catch (IOException e) { 
				transferTftp.bufferedSend(new TFTPErrorPacket(twrp.getAddress(), twrp.getPort(), 
						TFTPErrorPacket.UNDEFINED, e.getMessage())); 
				return; 
			} while (true) { 
				TFTPPacket dataPacket = null; 
				// Reset for each block, so `maxTimeoutRetries` counts consecutive silent waits for
				// one block, not the waits of the whole transfer.
				int timeoutCount = 0; 
				// wait for a packet from the host and port that sent the request
				while ((dataPacket == null) || 
						!dataPacket.getAddress().equals(twrp.getAddress()) || 
						dataPacket.getPort() != twrp.getPort()) { 
					// A packet from another host or port is answered with UNKNOWN_TID and does not
					// count as a timeout; the loop keeps waiting for the real client.
					if (dataPacket != null) { 
						transferTftp.bufferedSend(new TFTPErrorPacket(dataPacket.
								getAddress(), dataPacket.getPort(), TFTPErrorPacket.UNKNOWN_TID, 
								"Unexpected Host or Port")); 
					} 
					try { 
						dataPacket = transferTftp.bufferedReceive(); 
					} 
					catch (SocketTimeoutException e) { 
						// Gives up by rethrowing the timeout after maxTimeoutRetries resends of
						// the last ACK.
						if (timeoutCount >= maxTimeoutRetries) { 
							// `SocketTimeoutException` is an `IOException`, so it leaves
							// `handleWrite` after the `finally` block closes the file and is
							// printed in `run`.
							throw e; 
						} 
						lastSentAck = new TFTPAckPacket(twrp.getAddress(), twrp.getPort(), lastBlockReceived); 
						transferTftp.bufferedSend(lastSentAck); 
						timeoutCount++; 
					} 
				} 
				
				// The client missed the first reply, so it is answered with ACK 0 even when an
				// OACK was sent before.
				if (dataPacket instanceof TFTPWriteRequestPacket) { 
					// repeated write request: acknowledge it again
					lastSentAck = new TFTPAckPacket(twrp.getAddress(), twrp.getPort(), 0); 
					transferTftp.bufferedSend(lastSentAck); 
					continue; 
				} 
				
				// Any other packet, such as an error from the client, ends the transfer, keeping
				// what was already written.
				if ((dataPacket == null) || (!(dataPacket instanceof TFTPDataPacket))) { 
					return; 
				} 
				
				int block = ((TFTPDataPacket)dataPacket).getBlockNumber(); 
				byte[] data = ((TFTPDataPacket)dataPacket).getData(); 
				int dataLength = ((TFTPDataPacket)dataPacket).getDataLength(); 
				
				int dataOffset = ((TFTPDataPacket)dataPacket).getDataOffset(); 
				
				// Only a newer block is written, including the wrap from 65535 to 0. A
				// retransmitted block is acknowledged again but not written twice. For example,
				// with `lastBlockReceived` 7, a second DATA 7 only gets ACK 7 again.
				if ((block > lastBlockReceived) || ((lastBlockReceived == 65535) && 
						(block == 0))) { 
					out.write(data, dataOffset,	dataLength); 
					lastBlockReceived = block; 
				} 
				
				lastSentAck = new TFTPAckPacket(twrp.getAddress(), twrp.getPort(), block); 
				transferTftp.bufferedSend(lastSentAck); 
				
				// A block shorter than the negotiated size (512 when none was asked) is the last
				// one.
				if (dataLength < blksize) { 
					out.close(); 
					
					// Stays briefly to resend the final ACK if the client repeats its last block.
					// The first timeout ends the wait, and so do `maxTimeoutRetries` packets at
					// most.
					for (int i = 0; i < maxTimeoutRetries; i++) { 
						try { 
							dataPacket = transferTftp.bufferedReceive(); 
						} 
						catch (SocketTimeoutException e) {
							break;
						}
						 if ((dataPacket != null) && ((!dataPacket.getAddress(). 
								 equals(twrp.getAddress())) || (dataPacket.getPort() != twrp. 
										 getPort()))) { 
							 transferTftp.bufferedSend(new TFTPErrorPacket(dataPacket.getAddress(), 
									 dataPacket.getPort(), TFTPErrorPacket.UNKNOWN_TID, 
									 "Unexpected Host or Port")); 
						 } else { 
							 transferTftp.bufferedSend(lastSentAck);
						 }

					}
					
					return; 
				} 
			} 
		} finally { 
			if (out != null) { 
				out.close(); 
			} 
		} 
		
	}
		
	// This method ensures that we never save files outside the
	// designated directory
    private File buildSafeFile(File serverDirectory, String fileName, boolean createSubDirs) throws IOException
    {
        // The canonical form resolves "..", "." and symbolic links before the prefix test. For
        // example, "../x" resolves to a path beside the server directory and is rejected. With a
        // null server directory no check is made.
        File temp=new File(serverDirectory,fileName);
        temp = temp.getCanonicalFile();
        if (serverDirectory != null
                && !temp.toPath().startsWith(serverDirectory.getCanonicalFile().toPath())) {
            throw new IOException("Cannot access files outside of the server directory");
        }
        if (createSubDirs) {
            createDirectory(temp.getParentFile());
        }
        return temp;
    }
    
    /**
     * Creates all non-existent directories on the path to the file
     * specified.
     * @param file to create hierarchy for.
     */
    private void createDirectory(File file)
            throws IOException
    {
        // If the file's parent is null then it is
        // running at the top of the filesystem (like "/")
        // and therefore cant be created
        File parent = file.getParentFile();
        // Recurses up to the first existing ancestor and then creates one level per return. For
        // example, with neither "a" nor "a/b" present, `createDirectory(a/b)` first creates "a"
        // and then "a/b".
        if(parent == null)
        {
            throw new IOException("Unexpected error creating requested directory");
        }
        
        // If the parent doesn't exist yet then create it.
        if ((!parent.exists()))
        {
            createDirectory(parent);
        }
        // If the parent is not a directory then we
        // can't create our directories
        if (!parent.isDirectory())
        {
            throw new IOException("Invalid directory path - file in the way of requested folder");
        }
        
        
        // If the file is already a directory then 
        // we don't need to continue
        if (file.isDirectory())
        {
            return;
        }
        
        // Can finally request the directory exists
        boolean result = file.mkdir();
        if (result == false)
        {
            throw new IOException("Couldn't create requested directory");
        }
    }
}
