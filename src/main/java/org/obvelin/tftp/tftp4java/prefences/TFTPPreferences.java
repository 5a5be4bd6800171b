package org.obvelin.tftp.tftp4java.prefences;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * The preferrences of tftp server.
 * 
 */
public class TFTPPreferences {

	static String PRE_TFTP_DIRECTORY = "tftp.tftp4java.directory"; //$NON-NLS-1$

	static String TIMEOUT = "timeout"; //$NON-NLS-1$

	private final static int DEFAULT_TIMEOUT = 3000;

	/**
	 * Every accessor goes through the plugin activator's store, so the plugin must already be
	 * active.
	 */
	public static IPreferenceStore getPreferenceStore() {
		return Activator.getDefault().getPreferenceStore();
	}

	public static void setTFTPDirectory(String tftpFolder) {
		getPreferenceStore().setValue(PRE_TFTP_DIRECTORY, tftpFolder);
	}

	public static String getTFTPDirectory() {
		return getPreferenceStore().getString(PRE_TFTP_DIRECTORY);
	}

	/**
	 * The value is stored under the "timeout" key.
	 */
	public static void setTimeout(int value) {
		getPreferenceStore().setValue(TIMEOUT, value);
	}

	public static int getTimeout() {
		// the stored timeout is not read; the default is always used
		return DEFAULT_TIMEOUT;
	}

}
