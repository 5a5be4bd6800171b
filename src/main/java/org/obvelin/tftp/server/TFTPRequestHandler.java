/*
 * Serves one TFTP read or write request between a client and a virtual file system. The run method
 * checks its inputs, connects the shared ClientHandler to the client and sets its timeout,
 * transfer size and block size from the request. It then streams a file from the file system to
 * the client, or from the client into the file system, and reports the outcome to the listener.
 * The client port is passed to the listener as the tid. The stop method interrupts the thread that
 * last called run and disconnects the same ClientHandler.
 */
package org.obvelin.tftp.server;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.obvelin.tftp.common.FRQ;
import org.obvelin.tftp.common.RRQ;
import org.obvelin.tftp.common.VirtualFile;
import org.obvelin.tftp.common.VirtualFileImpl;
import org.obvelin.tftp.common.VirtualFileSystem;
import org.obvelin.tftp.common.WRQ;
import org.obvelin.tftp.hitool.TFTPService;
import org.obvelin.tftp.tftp4java.prefences.TFTPPreferences;

public class TFTPRequestHandler {

    private VirtualFileSystem vfs = null;

    private EventListener listener = null;

    /**
     * Set by run to the calling thread so that stop can interrupt it; it stays null until run gets
     * past its argument checks.
     */
    Thread thisThread;

    Context ctx;

    /**
     * A single ClientHandler is created per handler and reused by every run call, by
     * waitingForNewRequest and by stop.
     */
    ClientHandler   tftpClient;

    /**
     * get the Handler !
     */
    public TFTPRequestHandler(VirtualFileSystem vfs, EventListener listener) throws SocketException {
        super();
        this.vfs = vfs;
        this.listener = listener;
        tftpClient = new ClientHandler();
        try {
            ctx = new InitialContext();
        } catch (NamingException e) {
            e.printStackTrace();
            // A naming failure is rethrown as SocketException, so callers deal with only the one
            // checked exception the constructor declares.
            throw new SocketException(
                                      "Cannot get new InitialContext for TFTPRequesHandler, run would fail!");
        }
    }
    
    /**
     * Returns true only when the client handler reports that it is idle, and in that case marks a
     * new request first; otherwise nothing changes and the result is false.
     */
    public boolean waitingForNewRequest(FRQ frq) {
        if (tftpClient.waitingForNewRequest()) {
            tftpClient.newRequest();
            return true;
        }
        return false;
        
    }
    
    /**
     * proceed the FRP
     */
    public void run(FRQ frq, InetAddress clientAddress, int clientPort) {
        // A null request, a null address or port 0 returns before connecting, so the listener is
        // not called for these.
        if (frq == null)
            return;
        if (clientAddress == null)
            return;
        if (clientPort == 0)
            return;

        tftpClient.connect(clientAddress, clientPort);

        thisThread = Thread.currentThread();
        // The requested timeout is raised to the preference value when it is lower: a request of 1
        // with a preference of 5 gives 5.
        int timeout = frq.getTimeout();
        if (timeout < TFTPPreferences.getTimeout()) {
            timeout = TFTPPreferences.getTimeout();
        }
        tftpClient.setTimeout(timeout);
        int tsize = frq.getTransferSize();
        int blockSize = frq.getBlockSize();
        // Block sizes below 10, including 0 from a request without a block size, fall back to 512;
        // for example 8 becomes 512 and 1428 is kept.
        if (blockSize < 10) {
            blockSize = 512;
        }
        tftpClient.setTransferSize(tsize);
        tftpClient.setBlockSize(blockSize);
        if (frq instanceof RRQ) {
            RRQ rrq = (RRQ) frq;
            InputStream is = null;
            boolean sendOK = false;
            VirtualFile file = new VirtualFileImpl(rrq.getFileName());
            try {
                is = vfs.getInputStream(file);
                // Windowed sending is used only when the window-size feature is open and its block
                // count is not 1; a count of 1 takes the same path as the plain send.
                if (TFTPService.winSizeOpen) {
                    if (TFTPService.winSizeBlockCount == 1) {
                        sendOK = tftpClient.sendFileToClient(is, clientAddress,
                                                             clientPort,
                                                             frq.hasOptions());
                    } else {
                        sendOK = tftpClient.sendFileToClientByWindowSize(is,
                                                                         clientAddress,
                                                                         clientPort,
                                                                         frq.hasOptions());
                    }
                } else {
                    sendOK = tftpClient.sendFileToClient(is, clientAddress,
                                                         clientPort,
                                                         frq.hasOptions());
                }
                // The listener gets the success flag returned by the send and the client port as
                // the tid.
                if (listener != null) {
                    listener.onAfterDownload(clientAddress, clientPort, rrq
                                             .getFileName(), sendOK);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // A missing file is answered with TFTP error code 1, and the listener is not
                // notified in this case.
                tftpClient.sendErrPacket(1, e.getMessage());
            } finally {
                // The stream is closed in finally, so it is released whether the transfer returned
                // or threw.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        else if (frq instanceof WRQ) { // write case
            WRQ wrq = (WRQ) frq;
            VirtualFile file = new VirtualFileImpl(wrq.getFileName());
            OutputStream os = null;
            try {
                os = vfs.getOutputStream(file);
                boolean receiveOK = tftpClient.receiveFileFromClient(os, clientAddress, clientPort, frq.hasOptions());
                if (listener != null) {
                    listener.onAfterUpload(clientAddress, clientPort, wrq.getFileName(), receiveOK);
                }
                
            }catch (Exception e) {
				e.printStackTrace();
				// Any exception, including one from opening the output stream, sends error code 2
				// and reports the upload to the listener as failed.
				tftpClient.sendErrPacket(2, e.getMessage());
				if (listener != null) {
					listener.onAfterUpload(clientAddress, clientPort, wrq.getFileName(), false);
				}
			}finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Stop it...
     */
    public void stop() {
        try {
            if (thisThread != null)
                try {
                    thisThread.interrupt();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        } finally {
            // Disconnecting in finally makes it happen even when interrupting the thread throws.
            tftpClient.disconnect();
        }
    }

}
