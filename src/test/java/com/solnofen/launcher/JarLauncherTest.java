/*
 * Checks JarLauncher.launch, which brings a jar from the codebase into a local folder and calls
 * that jar's main class, using the ServerTestCase server. A launch counts as done when the
 * acme.platform.args system property holds the arguments that FxTradePlatform.main received.
 */
package com.solnofen.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

public class JarLauncherTest extends ServerTestCase {

	@Test
	public void launchesFromTheCodebaseWhenTheLocalRefreshFails() throws Exception {
		// a file where the jar folder should be, so no jar can be stored
		String jarDir = temp.newFile("blocked").getPath() + File.separator;
		// Because the jar folder path names a file, nothing can be stored there, yet launch must
		// still return true by running the jar from the codebase itself.
		JarLauncher launcher = new JarLauncher(getClass().getClassLoader(), codebase, jarDir, "fxtrade.jar", null);

		assertTrue(launcher.launch(new String[] { codebase, "en" }));

		// The value is in Arrays.toString format, so it shows the platform got exactly the two
		// arguments passed to launch, in order.
		assertEquals("[" + codebase + ", en]", System.getProperty("acme.platform.args"));
	}

	@Test
	public void jarWithoutMainClassDoesNotLaunch() throws Exception {
		String jarDir = temp.newFolder("jars").getPath() + File.separator;
		// The server writes the JxBrowser jars with a manifest but no Main-Class entry, so there
		// is nothing to call and launch must return false.
		JarLauncher launcher = new JarLauncher(getClass().getClassLoader(), codebase, jarDir, "jxbrowser-linux64.jar", null);

		assertFalse(launcher.launch(new String[] { codebase, "en" }));
	}

	@Test
	public void unchangedLocalJarWithoutMainClassIsDownloadedAgainAndLaunched() throws Exception {
		String jarDir = temp.newFolder("jars").getPath() + File.separator;
		// the stored date matches the server's, so the refresh gets 304 and keeps the local jar
		assertTrue(new JarDownloader().refreshJar(codebase, jarDir, "fxtrade.jar"));
		// Swaps in a jar without Main-Class while the stored date still matches the server, so a
		// plain refresh would get 304 and keep it; launch only succeeds if it notices the missing
		// entry and downloads again.
		Files.copy(new File(codebaseDir, "jxbrowser-linux64.jar").toPath(), new File(jarDir, "fxtrade.jar").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		JarLauncher launcher = new JarLauncher(getClass().getClassLoader(), codebase, jarDir, "fxtrade.jar", null);

		assertTrue(launcher.launch(new String[] { codebase, "en" }));

		assertEquals("[" + codebase + ", en]", System.getProperty("acme.platform.args"));
	}
}
