/*
 * Describes a file in a transfer by its name, size and timeout, each readable and settable.
 */
package org.obvelin.tftp.common;

public interface VirtualFile {

	public String getFileName();

	public void setFileName(String fileName);

	public long getFileSize();

	public void setFileSize(long fileSize);

	public int getTimeout();

	public void setTimeout(int timeout);

}
