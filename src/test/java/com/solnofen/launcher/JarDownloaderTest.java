/*
 * Checks JarDownloader.refreshJar against the HTTPS server that ServerTestCase starts on its
 * codebase folder, using a fresh temporary jar folder in each test. Each test calls refreshJar
 * with the codebase URL, the jar folder path and a file name, then checks its boolean result and
 * the files left in the folder.
 */
package com.solnofen.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class JarDownloaderTest extends ServerTestCase {

	private File dir;
	private String jarDir;

	@Before
	public void makeJarDir() throws Exception {
		dir = temp.newFolder("jars");
		// jarDir is the folder path with a trailing separator, the form refreshJar is given
		// throughout, while dir stays a File for checking what lands in it.
		jarDir = dir.getPath() + File.separator;
	}

	@Test
	public void refreshDownloadsKeepsAnUnchangedJarAndRenewsAChangedOne() throws Exception {
		File served = new File(codebaseDir, "fxtrade.jar");
		File local = new File(dir, "fxtrade.jar");
		JarDownloader downloader = new JarDownloader();

		assertTrue(downloader.refreshJar(codebase, jarDir, "fxtrade.jar"));
		assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(local.toPath()));
		// The first download also leaves a lastModified-<name>.dat file beside the jar, holding
		// the date that later refreshes send to the server.
		assertTrue(new File(dir, "lastModified-fxtrade.jar.dat").isFile());

		// Only the local jar changes, so the served date is still not newer than the stored one;
		// the server answers 304 and refreshJar keeps these local bytes.
		Files.write(local.toPath(), "local copy".getBytes("UTF-8"));
		assertTrue(downloader.refreshJar(codebase, jarDir, "fxtrade.jar"));
		assertArrayEquals("local copy".getBytes("UTF-8"), Files.readAllBytes(local.toPath()));

		// The server's Last-Modified is cut to whole seconds, so a full minute is added to make it
		// surely newer than the stored date; the server then answers 200 and the local jar is
		// replaced.
		served.setLastModified(served.lastModified() + 60000);
		assertTrue(downloader.refreshJar(codebase, jarDir, "fxtrade.jar"));
		assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(local.toPath()));
	}

	@Test
	public void missingJarOrUnreachableServerGivesFalse() throws Exception {
		JarDownloader downloader = new JarDownloader();
		// no local copy: the download gets 404
		assertFalse(downloader.refreshJar(codebase, jarDir, "missing.jar"));
		// a local copy: the If-Modified-Since request gets 404
		Files.write(new File(dir, "missing.jar").toPath(), new byte[1]);
		assertFalse(downloader.refreshJar(codebase, jarDir, "missing.jar"));

		// With the server stopped, no request can connect, and refreshJar must give false whether
		// or not a local copy exists: fxtrade.jar has none here, missing.jar has one.
		server.stop(0);
		assertFalse(downloader.refreshJar(codebase, jarDir, "fxtrade.jar"));
		assertFalse(downloader.refreshJar(codebase, jarDir, "missing.jar"));
	}

	@Test
	public void packGzNameIsFetchedAsThePlainJarWithoutUnpack200() throws Exception {
		// The test is skipped where the JRE ships bin/unpack200; it covers only the JRE without
		// it, where a .pack.gz name must come down as the plain jar.
		assumeFalse(new File(System.getProperty("java.home"), "bin/unpack200").exists());

		assertTrue(new JarDownloader().refreshJar(codebase, jarDir, "fxtrade.jar.pack.gz"));

		// File.list has no fixed order, so the names are sorted first; exactly the plain jar and
		// its date file may remain, with no .pack.gz file.
		String[] files = dir.list();
		Arrays.sort(files);
		assertArrayEquals(new String[] { "fxtrade.jar", "lastModified-fxtrade.jar.dat" }, files);
	}
}
