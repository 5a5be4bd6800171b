package org.obvelin.tftp.server;

import java.net.InetAddress;

/**
 * Callbacks fire once a transfer ends. tid receives the client's port, and isSuccess reports
 * whether the transfer completed.
 */
public interface EventListener extends java.util.EventListener {
    /**
     * 
     * called after upload finished
     * 
     * @param client
     * @param tid
     * @param fileName
     * @param isSuccess
     */
    void onAfterUpload(InetAddress client, int tid, String fileName, boolean isSuccess);

    /**
     * 
     * called after download finished
     * 
     * @param client
     * @param tid
     * @param fileName
     * @param isSuccess
     */
    void onAfterDownload(InetAddress client, int tid, String fileName, boolean isSuccess);
}
