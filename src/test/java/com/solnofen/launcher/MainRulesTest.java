/*
 * Calls Main's private static methods through reflection, so that version checking, argument
 * building and settings loading can be tested without running the launcher.
 */
package com.solnofen.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Properties;

import org.junit.Test;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** The rules that Main's private steps follow. */
public class MainRulesTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * getDeclaredMethod needs the exact parameter types, so each caller passes them; invoke takes
	 * a null target because these methods are static, and primitive results come back boxed.
	 */
	private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
		Method method = Main.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(null, args);
	}

	/**
	 * validVersion answers whether a minimum version required by the server is no newer than this
	 * launcher's own.
	 */
	private static boolean valid(String minVersion) throws Exception {
		return (Boolean) call("validVersion", new Class<?>[] { String.class }, minVersion);
	}

	@Test
	public void versionPassesUpToThisLaunchersOwn() throws Exception {
		String[] passing = { "5.1.20", "5.1.22", "5.1.22-0", "5.1", "5.1.", "4.9.99" };
		String[] failing = { "5.1.23", "5.1.22.1", "5.2", "6", "5.10" };
		for (String v : passing) {
			assertEquals(v, true, valid(v));
		}
		for (String v : failing) {
			assertEquals(v, false, valid(v));
		}
		Class<?>[] two = { String.class, String.class };
		// A version with the same leading parts plus an extra part counts as newer: 5.1.1 against
		// 5.1 gives 1, and 5.1 against 5.1.22 gives -1.
		assertEquals(1, call("compareVersions", two, "5.1.1", "5.1"));
		assertEquals(-1, call("compareVersions", two, "5.1", "5.1.22"));
	}

	@Test
	public void usernameAndTokenArePassedOnlyTogether() throws Exception {
		Class<?>[] four = { String.class, String.class, String.class, String.class };
		// The arguments go in as codebase, username, token, language, and language comes out
		// second; username and token are added only as a pair, so an empty username or a null
		// token drops both.
		assertArrayEquals(new String[] { "cb/", "en", "u", "t" }, (String[]) call("getMainArgs", four, "cb/", "u", "t", "en"));
		assertArrayEquals(new String[] { "cb/", "en" }, (String[]) call("getMainArgs", four, "cb/", "", "t", "en"));
		assertArrayEquals(new String[] { "cb/", "en" }, (String[]) call("getMainArgs", four, "cb/", "u", null, "en"));
	}

	@Test
	public void bundledSettingsAreReadWithoutAUserFile() throws Exception {
		// user.home points at an empty temporary folder, so no user settings file exists; it is
		// restored afterwards because system properties are shared by the whole JVM.
		String savedHome = System.getProperty(Main.USER_HOME);
		System.setProperty(Main.USER_HOME, temp.getRoot().getPath());
		try {
			Properties settings = (Properties) call("loadProperties", new Class<?>[0]);
			// With no user file, the codebase must come from the launcher.properties resource on
			// the classpath.
			assertEquals("https://localhost:8443/", settings.getProperty("codebase"));
		} finally {
			System.setProperty(Main.USER_HOME, savedHome);
		}
	}
}
