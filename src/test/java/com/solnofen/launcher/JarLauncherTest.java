package com.solnofen.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class JarLauncherTest extends ServerTestCase {

	@Test
	public void launchesFromTheCodebaseWhenTheLocalRefreshFails() throws Exception {
		// a file where the jar folder should be, so no jar can be stored
		String jarDir = temp.newFile("blocked").getPath() + File.separator;
		JarLauncher launcher = new JarLauncher(getClass().getClassLoader(), codebase, jarDir, "fxtrade.jar", null);

		assertTrue(launcher.launch(new String[] { codebase, "en" }));

		assertEquals("[" + codebase + ", en]", System.getProperty("acme.platform.args"));
	}

	@Test
	public void jarWithoutMainClassDoesNotLaunch() throws Exception {
		String jarDir = temp.newFolder("jars").getPath() + File.separator;
		JarLauncher launcher = new JarLauncher(getClass().getClassLoader(), codebase, jarDir, "jxbrowser-linux64.jar", null);

		boolean launched;
		try {
			launched = launcher.launch(new String[] { codebase, "en" });
		} catch (Exception e) {
			// Main counts a throw as a failed attempt
			launched = false;
		}

		assertFalse(launched);
	}
}
