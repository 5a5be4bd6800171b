/*
 * Maps a VirtualFile to the stream a transfer reads from or writes to; either method may throw
 * FileNotFoundException.
 */
package org.obvelin.tftp.common;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

public interface VirtualFileSystem {

	public InputStream getInputStream(VirtualFile vFile) throws FileNotFoundException;

	public OutputStream getOutputStream(VirtualFile vFile) throws FileNotFoundException;

}
