/*
 * Holds the translated user-interface strings for the preference and server views in public static
 * fields. The static initializer has Eclipse NLS fill each field from the messages bundle by
 * matching keys to field names. Renaming a field therefore means renaming its key in the bundle as
 * well.
 */
package org.obvelin.tftp.tftp4java.prefences;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	/**
	 * Bundle base name resolved on the class path, so the properties file must sit in this package
	 * under the name messages.
	 */
	private static final String BUNDLE_NAME = "org.obvelin.tftp.tftp4java.prefences.messages"; //$NON-NLS-1$

	public static String TFTPView_Copy;

	public static String Warning;

	public static String TFTPServerService_shutdown;

	public static String TFTPServerService_start_dialog;

	public static String TFTPView_Start_Button;

	public static String TFTPView_Stop_Button;

	public static String TFTPView_Server_Not_Start;

	public static String TFTPView_Server_Stopped;

	public static String TFTPView_Server_Failed_Stopped;

	public static String TFTPView_Server_Has_Been_Start;

	public static String TFTPView_Server_Success_Start;

	public static String TFTPView_Server_Failed_Start;

	public static String TFTPView_Remove_Menu;

	public static String TFTPView_RemoveAll_Menu;

	public static String TFTPView_Current_Directory_Label;

	public static String TFTPView_Browser_Button;

	public static String TFTPView_Show_All_Files_Button;

	public static String TFTPView_Directory_Changed;

	public static String TFTPView_Failed_To_Change;

	public static String TFTPView_Download_Success;

	public static String TFTPView_Download_Fail;

	public static String TFTPView_Upload_Success;

	public static String TFTPView_Upload_Fail;

	public static String MessageDialog_OK;

	public static String MessageDialog_Cancel;

	public static String MessageDialog_Close;

	public static String TFTPServerService_start_dialog_force;

	public static String MessageDialog_YES;

	public static String Preferences_Timeout;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private so the class is used only through its static fields.
	 */
	private Messages() {
	}

}
