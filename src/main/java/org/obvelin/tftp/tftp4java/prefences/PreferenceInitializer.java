package org.obvelin.tftp.tftp4java.prefences;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class PreferenceInitializer extends AbstractPreferenceInitializer {

	@Override
	public void initializeDefaultPreferences() {
		IPreferenceStore store = TFTPPreferences.getPreferenceStore();
		// 3 seconds, the time of TFTPPreferences.DEFAULT_TIMEOUT (3000 ms); getTimeout returns
		// that constant and does not read the store.
		store.setDefault(TFTPPreferences.TIMEOUT, 3);
	}

}
