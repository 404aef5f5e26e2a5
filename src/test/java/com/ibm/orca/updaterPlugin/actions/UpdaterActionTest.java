/*
 * Drives UpdaterAction the way the workbench would, inside a temporary tree with an eclipse folder
 * holding the plug-in's entry and a default folder, and a separate updater folder that a link file
 * can name. Setup starts the plug-in with one proxy that acts as both BundleContext and Bundle,
 * then captures System.out so log entries can be read back. Each test writes the link file and the
 * rpu.sh script as it needs. It then calls run, which closes any dialog the action opens, and
 * checks the dialog text, the INFO lines logged and what the script did.
 */
package com.ibm.orca.updaterPlugin.actions;

import static org.junit.Assert.*;

import com.ibm.orca.updaterPlugin.UpdaterPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/** Runs the action as the workbench does, with the plug-in started from a folder laid out like an install. */
public class UpdaterActionTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private final Display display = Display.getDefault();
	private final Shell shell = new Shell(display);
	private final ByteArrayOutputStream console = new ByteArrayOutputStream();
	private final PrintStream out = System.out;
	private final UpdaterPlugin plugin = new UpdaterPlugin();
	private File eclipse, updater;

	@Before
	public void start() throws Exception {
		eclipse = tmp.newFolder("eclipse");
		// getEntry on the proxy below returns this folder's URL for every path asked.
		File root = new File(eclipse, "plugins/com.ibm.orca.updaterPlugin_1.0.0/");
		root.mkdirs();
		new File(eclipse, "default").mkdir();
		updater = tmp.newFolder("updater", "eclipse");
		URL entry = root.toURI().toURL();
		// getBundle returns the proxy itself, so the context and its bundle are one object;
		// unlisted methods return null.
		Object host = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { BundleContext.class, Bundle.class },
				(proxy, method, args) -> switch (method.getName()) {
					case "getBundle" -> proxy;
					case "getEntry" -> entry;
					case "getSymbolicName" -> UpdaterPlugin.NAME;
					default -> null;
				});
		plugin.start((BundleContext) host);
		// Without a running framework the error log prints each entry to System.out.
		System.setOut(new PrintStream(console, true));
	}

	@After
	public void stop() {
		System.setOut(out);
		// DEBUG_TRACE is static, so it is reset here to keep one test's tracing from leaking into
		// the next.
		UpdaterPlugin.DEBUG_TRACE = false;
		shell.dispose();
	}

	private void link() throws Exception {
		// The link names tmp/updater, the parent of the folder where the script is written.
		Files.writeString(new File(eclipse, "default/updater.link").toPath(), "path=" + updater.getParent());
	}

	private File script(String body) throws Exception {
		File rpu = new File(updater, "rpu.sh");
		Files.writeString(rpu.toPath(), "#!/bin/sh\n" + body);
		return rpu;
	}

	/** Runs the action; returns the texts of the dialog that it opened, closed by OK, or null if none opened. */
	private String run() {
		// A one-element array lets the anonymous timer task hand its result back.
		String[] dialog = { null };
		// Polls every 50 ms on the display thread while the action runs; the first visible shell
		// other than the test shell is recorded and closed, otherwise the task reschedules itself.
		Runnable closer = new Runnable() {
			public void run() {
				for (Shell s : display.getShells()) {
					if (s != shell && s.isVisible()) {
						dialog[0] = s.getText() + "|" + texts(s);
						s.close();
						return;
					}
				}
				display.timerExec(50, this);
			}
		};
		display.timerExec(50, closer);
		UpdaterAction action = new UpdaterAction();
		action.init((IWorkbenchWindow) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IWorkbenchWindow.class }, (proxy, method, args) -> shell));
		action.run(null);
		// A negative delay cancels the pending poll so it cannot fire during a later run.
		display.timerExec(-1, closer);
		return dialog[0];
	}

	/** The messages of the INFO entries that the plug-in logged. */
	private List<String> log() {
		// For a line "Status INFO: <NAME> code=0 The updater link file could not be opened.", only
		// the text after this prefix is kept.
		String entry = "Status INFO: " + UpdaterPlugin.NAME + " code=0 ";
		return console.toString().lines().filter(l -> l.startsWith(entry)).map(l -> l.substring(entry.length())).toList();
	}

	private static String texts(Control c) {
		// Gathers label and button texts depth-first, joined by "|"; other controls add an empty
		// field, so a dialog reads title|...|OK.
		String s = c instanceof Label ? ((Label) c).getText() : c instanceof Button ? ((Button) c).getText() : "";
		if (c instanceof Composite) {
			for (Control child : ((Composite) c).getChildren()) {
				s += "|" + texts(child);
			}
		}
		return s;
	}

	private static final String DIALOG = "Error Invoking Updater|";
	private static final String MESSAGE = "The updater could not be invoked.";

	@Test
	public void runStartsTheUpdaterInItsFolder() throws Exception {
		link();
		script("pwd > mark\n").setExecutable(true);
		assertNull(run());
		File mark = new File(updater, "mark");
		// The script runs on its own, so this waits up to 100 × 100 ms = 10 s for it to write.
		for (int i = 0; i < 100 && mark.length() == 0; i++) {
			Thread.sleep(100);
		}
		// Canonical paths are compared because pwd reports the resolved directory.
		assertEquals(updater.getCanonicalPath(), Files.readString(mark.toPath()).trim());
		assertEquals(List.of(), log());
	}

	@Test
	public void missingLinkFileIsLoggedAndReported() {
		String dialog = run();
		assertTrue(dialog, dialog.startsWith(DIALOG) && dialog.contains(MESSAGE) && dialog.endsWith("|OK"));
		assertEquals(List.of("The updater link file could not be opened."), log());
	}

	@Test
	public void unloadableLinkFileIsClosedLoggedAndReported() throws Exception {
		File link = new File(eclipse, "default/updater.link");
		// A backslash path the action cannot load, which the test expects to be logged as an I/O
		// error.
		Files.writeString(link.toPath(), "path=C:\\updater");
		assertTrue(run().contains(MESSAGE));
		assertTrue(log().get(0).startsWith("An I/O error occurred while reading the updater link file."));
		// Each entry in /proc/self/fd is an open descriptor; none may still resolve to the link
		// file.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertNotEquals(link.getCanonicalPath(), fd.getCanonicalPath());
		}
	}

	@Test
	public void missingOrUnstartableScriptIsReported() throws Exception {
		link();
		// With no script yet, the dialog is shown but nothing is logged.
		assertTrue(run().contains(MESSAGE));
		assertEquals(List.of(), log());

		File rpu = script("");
		// A script that is present but not executable makes process start fail after the path and
		// command lines are logged.
		rpu.setExecutable(false);
		assertTrue(run().contains(MESSAGE));
		List<String> log = log();
		assertEquals(List.of("Pathis=" + updater.getAbsolutePath(), "cmd=" + rpu.getAbsolutePath()), log.subList(0, 2));
		assertTrue(log.get(2).startsWith("An I/O error occurred while starting the updater process. java.io.IOException"));
	}

	@Test
	public void traceLogsThePathOnlyWhenDebugging() throws Exception {
		link();
		script("").setExecutable(true);
		UpdaterPlugin.DEBUG_TRACE = true;
		run();
		assertEquals(List.of(), log());
		// DEBUG_TRACE alone logged nothing; the plug-in's debugging flag must be set as well.
		plugin.setDebugging(true);
		run();
		assertEquals(List.of("Path =" + updater), log());
		assertTrue(console.toString().contains(UpdaterPlugin.NAME + " :LOGGED: Path =" + updater));
	}

	@Test
	public void resourceStringsComeFromMessagesOrAreTheKey() {
		assertEquals("Error Invoking Updater", UpdaterPlugin.getResourceString("UpdaterAction.ErrorInvokingUpdater"));
		// An unknown key is returned as given.
		assertEquals("No.Such.Key", UpdaterPlugin.getResourceString("No.Such.Key"));
	}
}
