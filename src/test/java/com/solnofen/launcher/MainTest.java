/*
 * Runs Main.main end to end against the ServerTestCase server with a temporary user.home, while a
 * Swing timer reads and closes the dialogs it shows. The tests check the dialog text, the
 * arguments the platform got, the jar folder and the log. Each test first writes
 * ~/.acme/launcher-stg.properties so that Main uses this server's codebase.
 */
package com.solnofen.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

import org.junit.Test;

public class MainTest extends ServerTestCase {

	@Test
	public void startsThePlatformWithTheUserSettings() throws Exception {
		// Both username and token are set, so they must follow codebase and language in the
		// platform arguments.
		writeUserSettings("alice", "t0k3n");

		// An empty string means Main showed no dialog on the normal path.
		assertEquals("", runMainClosingDialogs());

		assertEquals("[" + codebase + ", en, alice, t0k3n]", System.getProperty("acme.platform.args"));
		// Main keeps the jars under ~/.acme/jars; after sorting, the platform jar comes first and
		// a JxBrowser jar follows.
		String[] jars = new File(home, ".acme/jars").list();
		Arrays.sort(jars);
		assertEquals("fxtrade.jar", jars[0]);
		assertTrue(jars[1].startsWith("jxbrowser-"));
		String log = new String(Files.readAllBytes(new File(home, ".acme/fxTradeLauncher.log").toPath()), "UTF-8");
		// The first log line must hold a timestamp with milliseconds and zone offset, INFO, a
		// bracketed field and the launcher version 5.1.22-0; (?s) lets .* take in the lines after
		// it.
		assertTrue(log, log.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} [+-]\\d{4} INFO \\[[^]]+\\] fxTrade launcher version: 5\\.1\\.22-0\n.*"));
	}

	@Test
	public void tooOldLauncherShowsTheDownloadLinkAndDoesNotLaunch() throws Exception {
		// The server keeps an existing minLauncherVersion file, so writing 5.1.23 before Main runs
		// makes this 5.1.22 launcher too old.
		Files.write(new File(codebaseDir, "minLauncherVersion").toPath(), "5.1.23\n".getBytes("UTF-8"));
		writeUserSettings("", "");

		String dialogs = runMainClosingDialogs();

		assertTrue(dialogs, dialogs.contains("Minimum supported version is 5.1.23"));
		assertTrue(dialogs, dialogs.contains("launcher.jar"));
		assertNull(System.getProperty("acme.platform.args"));
		// With no jar folder at all, Main must have stopped before any download.
		assertFalse(new File(home, ".acme/jars").exists());
	}

	@Test
	public void failedLaunchCleansTheJarsRetriesAndOffersAReport() throws Exception {
		// Without the platform jar the server answers 404, so the launch fails.
		new File(codebaseDir, "fxtrade.jar").delete();
		writeUserSettings("", "");
		// a report URL that the server answers with an error page
		Files.write(new File(home, ".acme/launcher-stg.properties").toPath(),
				("reportAProblem=" + codebase + "noReportHere\n").getBytes("UTF-8"), StandardOpenOption.APPEND);
		// A leftover file in the jar folder checks that the cleanup after the failure removes it.
		File stale = new File(home, ".acme/jars/stale.jar");
		stale.getParentFile().mkdirs();
		stale.createNewFile();

		String dialogs = runMainClosingDialogs();

		// The report question is answered Yes, and the support message must still appear.
		assertTrue(dialogs, dialogs.contains("Would you like to report this problem?"));
		assertTrue(dialogs, dialogs.contains("Please contact Acme Customer Support."));
		assertFalse(stale.exists());
		assertNull(System.getProperty("acme.platform.args"));
	}

	/**
	 * Runs Main.main, answering Yes to the report question and closing each other dialog it shows,
	 * and returns the text of those dialogs.
	 */
	private static String runMainClosingDialogs() {
		final StringBuilder shown = new StringBuilder();
		// The timer fires every 200 ms on the Swing event thread while Main.main waits on its
		// modal dialogs, so each dialog can be read and closed; otherwise the test would block on
		// the first one.
		Timer closer = new Timer(200, e -> {
			for (Window window : Window.getWindows()) {
				// isShowing skips dialogs that have been disposed but are still listed by
				// Window.getWindows.
				if (window instanceof JDialog && window.isShowing()) {
					String text = text(window);
					shown.append(text);
					if (text.contains("report this problem")) {
						((JOptionPane) ((JDialog) window).getContentPane().getComponent(0)).setValue(JOptionPane.YES_OPTION);
					} else {
						// Any other dialog is only disposed, with no option chosen.
						window.dispose();
					}
				}
			}
		});
		closer.start();
		try {
			Main.main(new String[0]);
		} finally {
			// The timer is stopped even when main throws, so it does not keep closing windows in
			// later tests.
			closer.stop();
		}
		return shown.toString();
	}

	/**
	 * Collects the text of every label and text component in the window, depth first, which is
	 * where JOptionPane places its message.
	 */
	private static String text(Container container) {
		StringBuilder text = new StringBuilder();
		for (Component child : container.getComponents()) {
			if (child instanceof JLabel) {
				text.append(((JLabel) child).getText());
			} else if (child instanceof JTextComponent) {
				text.append(((JTextComponent) child).getText());
			}
			// JLabel and JTextComponent are containers too, so their children are also searched.
			if (child instanceof Container) {
				text.append(text((Container) child));
			}
		}
		return text.toString();
	}
}
