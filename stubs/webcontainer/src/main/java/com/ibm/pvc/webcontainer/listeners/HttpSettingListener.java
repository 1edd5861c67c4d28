/*
 * Stand-in for the web container's callback API (bundle com.ibm.pvc.webcontainer), which no
 * registry serves: services registered under this name are told about every HTTP listener the
 * container runs, keyed by a setting id, with the keys http.scheme, http.port (Integer) and
 * http.address ("ALL" for every address).
 */
package com.ibm.pvc.webcontainer.listeners;

import java.util.Dictionary;

public interface HttpSettingListener {

	void settingsAdded(String sid, Dictionary settings);

	void settingsModified(String sid, Dictionary changes);

	void settingsRemoved(String sid);
}
