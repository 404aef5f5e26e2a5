package com.ibm.orca.updaterPlugin;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The main class of the Updater plugin
 */
public class UpdaterPlugin 
	extends AbstractUIPlugin {
	
	/** The plugin's name */
	public static final String NAME = "com.ibm.orca.updaterPlugin";

	/** The debug trace option */
	private static final String OPTION_DEBUG_TRACE = NAME + "/trace";
	
	/** The one and only instance of this plugin */
	private static UpdaterPlugin plugin;
	
	/** The resource bundle */
	private ResourceBundle resourceBundle;

	/** Set to true when the debug trace option is enabled */
	public static boolean DEBUG_TRACE = false;
	static {
		// Check the global options file for a information on the debug
		// trace.
		String debugOption = Platform.getDebugOption(OPTION_DEBUG_TRACE);
		// Comparing from the literal side means an absent option (null) leaves tracing off instead
		// of throwing.
		if ("true".equalsIgnoreCase(debugOption)) { //$NON-NLS-1$
			DEBUG_TRACE = true;
		}
	}

	/**
	 * The constructor
	 */
	public UpdaterPlugin() {
		super();
		// getDefault() returns this instance from here on and null before any instance has been
		// constructed.
		plugin = this;
		try {
			resourceBundle = ResourceBundle.getBundle("com.ibm.orca.updaterPlugin.messages"); //$NON-NLS-1$
		} 
		catch (MissingResourceException x) {
			// A null bundle makes getResourceString return each key unchanged.
			resourceBundle = null;
		}
	}

	/** 
	 * Allow other parts of the plugin to access the debug trace state.
	 * A true value is returned if tracing is current enabled.
	 * 
	 * @param doLog Pass true if this feature is enabled
	 * @return boolean If true, then trace this section of code
	 */
	public boolean trace(boolean doLog) {
		boolean debugTracing = false;
		// True only when platform debugging is on and the caller's own flag is set.
		if (isDebugging() && doLog) {			
			debugTracing = true;
		}
		return debugTracing;
	}

	/**
	 * Log a message.
	 * 
	 * @param message Message to be logged
	 */
	public void log(String message) {
		log(message, null);
	}
	
	/**
	 * Log a message.
	 * 
	 * @param message Message to be logged
	 * @param e Any exception related to the message
	 */
	public void log(String message, Exception e) {
		if (isDebugging()) {
			// When debugging also print message on console
			System.out.println(NAME + " :LOGGED: " + message);
		}
		// Every message is logged at INFO severity with code 0, whether or not an exception is
		// attached.
		getLog().log(new Status(IStatus.INFO,
							 NAME, 0,
							 message,
							 e));
	}
	
	/**
	 * This method is called upon plug-in activation
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
	}

	/**
	 * This method is called when the plug-in is stopped
	 */
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 */
	public static UpdaterPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns the string from the plugin's resource bundle,
	 * or 'key' if not found.
	 */
	public static String getResourceString(String key) {
		// Needs the plugin constructed first, since getDefault() is null before that.
		ResourceBundle bundle = UpdaterPlugin.getDefault().getResourceBundle();
		try {
			// The key itself comes back both when there is no bundle and when the bundle lacks
			// that key.
			return (bundle != null) ? bundle.getString(key) : key;
		} 
		catch (MissingResourceException e) {
			return key;
		}
	}

	/**
	 * Returns the plugin's resource bundle,
	 */
	public ResourceBundle getResourceBundle() {
		return resourceBundle;
	}

}
