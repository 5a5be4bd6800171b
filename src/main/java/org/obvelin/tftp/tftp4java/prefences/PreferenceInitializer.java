package org.obvelin.tftp.tftp4java.prefences;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class PreferenceInitializer extends AbstractPreferenceInitializer {

	@Override
	public void initializeDefaultPreferences() {
		IPreferenceStore store = TFTPPreferences.getPreferenceStore();
		// Same value as TFTPPreferences.DEFAULTVALUE, which getTimeout returns when there is no
		// store.
		store.setDefault(TFTPPreferences.TIMEOUT, 3);
	}

}
