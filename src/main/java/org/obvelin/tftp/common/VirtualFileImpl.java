package org.obvelin.tftp.common;

/**
 * A requested file, known by its name; size and timeout stay 0 until set.
 */
public class VirtualFileImpl implements VirtualFile {

	private String fileName;

	private long fileSize;

	private int timeout;

	public VirtualFileImpl(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
