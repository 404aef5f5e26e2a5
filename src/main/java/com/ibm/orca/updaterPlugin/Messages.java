/*
 * Gives static access to the plug-in's translatable strings by delegating to
 * UpdaterPlugin.getResourceString, so a missing key comes back unchanged.
 */
package com.ibm.orca.updaterPlugin;

/**
 * Access to the plugin's translatable strings in messages.properties
 */
public class Messages {

	private Messages() {
	}

	/**
	 * Returns the string from the plugin's resource bundle,
	 * or 'key' if not found.
	 */
	public static String getString(String key) {
		return UpdaterPlugin.getResourceString(key);
	}
}
