package com.ibm.orca.updaterPlugin.actions;

import com.ibm.orca.updaterPlugin.Messages;
import com.ibm.orca.updaterPlugin.UpdaterPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.osgi.framework.Bundle;

/**
 * This action executes the updater.
 * The location of the updater is current based on a link file relative
 * to the installed directory of the current plugin.
 */
public class UpdaterAction 
	implements IWorkbenchWindowActionDelegate {
	private IWorkbenchWindow window;
	
	/**
	 * The constructor.
	 */
	public UpdaterAction() {
	}

	/**
	 * The action has been activated. The argument of the
	 * method represents the 'real' action sitting
	 * in the workbench UI.
	 * @see IWorkbenchWindowActionDelegate#run
	 */
	public void run(IAction action) {
		File updaterPath = getUpdaterPath();
		String cmd = null;
		// Any os.name starting with "Windows" gets the batch script; every other system gets the
		// shell script.
		if (System.getProperty("os.name").startsWith("Windows")){
			cmd = "rpu.bat";
		} else {
			cmd = "rpu.sh";
		} 
		
		boolean done = false;
		
		// A null path, from a missing link file or a read or load failure, falls through to the error
		// dialog.
		if (updaterPath != null) {
			File cmdfile = new File(updaterPath, cmd);
			if (cmdfile.exists() && cmdfile.isFile()) {
				try {
					Runtime rt = Runtime.getRuntime();
					if (rt != null) {
						// Pass the path as a single argument so paths with spaces work
						rt.exec(new String[] { cmdfile.getAbsolutePath() }, null, updaterPath);
						// This only records that the process started; its exit status is never
						// checked.
						done = true;
					}
				}
				catch (IOException e) {
					// done stays false here, so the error dialog follows these log entries.
					UpdaterPlugin.getDefault().log("Pathis=" + updaterPath.getAbsolutePath());
					UpdaterPlugin.getDefault().log("cmd=" + cmdfile.getAbsolutePath());
					UpdaterPlugin.getDefault().log(Messages.getString("UpdaterAction.IOExceptionStartingProcess"), e);
				}
			}
		}
		if (!done) {
			showError();
		}
	}

	/** 
	 * If the updater doesn't work, pop up a dialog to notify the user
	 * that the problem has occurred.
	 */
	private void showError() {
		
		// Parented to the shell cached in init(); the single OK button at index 0 is the default.
		MessageDialog dialog = new MessageDialog(window.getShell(), 
		    Messages.getString("UpdaterAction.ErrorInvokingUpdater"),
		    null, // use default window icon
		    Messages.getString("UpdaterAction.CouldNotInvokeUpdater"),
		    MessageDialog.ERROR, 
		    new String[] { "OK" },
		    0); // OK button is the default
		dialog.open();

	}

	/** 
	 * Return the full path to the installed location of this product
	 * 
	 * @return File The full path associated with the product
	 */
	private File getUpdaterPath() {
		File linkFile = getLinkFile();
		
		File path = null;
		if (linkFile != null) {
			FileInputStream input = null;
			try {
				Properties p = new Properties();
				input = new FileInputStream(linkFile);
				p.load(input);
				input.close();
				// The link file's "path" value plus an "eclipse" subdirectory, e.g. path=/opt/x
				// gives /opt/x/eclipse. Without a "path" entry this is just the relative
				// "eclipse".
				path = new File(p.getProperty("path"), "eclipse");
			} 
			catch (IOException | IllegalArgumentException e) {
				UpdaterPlugin.getDefault().log(Messages.getString("UpdaterAction.IOExceptionReadingLinkFile"), e);
			}	
			finally {
				if (input != null) {
					try {
						input.close();
					}
					catch (IOException e) {
					}
				}
			}
		}
		// The path is logged only when platform debugging and the trace option are both on.
		if (UpdaterPlugin.getDefault().trace(UpdaterPlugin.DEBUG_TRACE)) {		
			UpdaterPlugin.getDefault().log("Path =" + path);
		}
		return path;
	}
	
	/**
	 * Relative to this plugin's root: two levels up, then into default/.
	 */
	private static final String LINK_LOCATION = "../../default/updater.link";
	
	/**
	 * Find and return the link for this plugin
	 * 
	 * @return File Null if not found otherwise the link file
	 */
	private File getLinkFile() {
		// Get current location of executing product
		Bundle bundle = UpdaterPlugin.getDefault().getBundle();	
		
		URL url = bundle.getEntry("/");
		
		try {
			// Turns the bundle-internal entry URL into one whose getFile() is a filesystem path.
			url = Platform.resolve(url);
		}
		catch (IOException e) {
			UpdaterPlugin.getDefault().log(Messages.getString("UpdaterAction.resolveURL"), e);
			url = null;
		}
		if (url == null) {
			return null;
		}
		
		// A root of /a/plugins/p/ gives /a/plugins/p/../../default/updater.link, which is
		// /a/default/updater.link.
		File linkFile = new File(url.getFile(), LINK_LOCATION);
		
		// No link file available so issue a warning
		if (!linkFile.exists() || !linkFile.isFile() || !linkFile.canRead()) {
			UpdaterPlugin.getDefault().log(Messages.getString("UpdaterAction.ErrorOpeningLinkFile"));
			linkFile = null;	
		}
		
		return linkFile;
	}

	/**
	 * Selection in the workbench has been changed. We 
	 * can change the state of the 'real' action here
	 * if we want, but this can only happen after 
	 * the delegate has been created.
	 * @see IWorkbenchWindowActionDelegate#selectionChanged
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}

	/**
	 * We can use this method to dispose of any system
	 * resources we previously allocated.
	 * @see IWorkbenchWindowActionDelegate#dispose
	 */
	public void dispose() {
	}

	/**
	 * We will cache window object in order to
	 * be able to provide parent shell for the message dialog.
	 * @see IWorkbenchWindowActionDelegate#init
	 */
	public void init(IWorkbenchWindow window) {
		this.window = window;
	}

}
