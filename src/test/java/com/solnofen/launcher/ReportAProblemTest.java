/*
 * Checks that ReportAProblem posts the launcher log and the ping output as one multipart body to
 * the report URL, and returns the URL the server redirects to.
 */
package com.solnofen.launcher;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ReportAProblemTest extends ServerTestCase {

	@Test
	public void uploadsTheLogAndPingOutputAndReturnsTheRedirect() throws Exception {
		File log = temp.newFile("fxTradeLauncher.log");
		Files.write(log.toPath(), "a line of the launcher log".getBytes("UTF-8"));
		// The log path is passed in directly, so the upload reads this temporary file.
		ReportAProblem reporter = new ReportAProblem(codebase + "reportAProblem", log.getPath());

		String location = reporter.postUserDataGetRedirectURL();

		// The server stores each report as a report- file in the codebase folder and answers 307
		// with that file's URL as the Location.
		assertTrue(location, location.startsWith(codebase + "report-"));
		// Removing the codebase prefix from the URL leaves the stored file's name inside
		// codebaseDir.
		String stored = new String(Files.readAllBytes(new File(codebaseDir, location.substring(codebase.length())).toPath()), "UTF-8");
		// The body must open with two dashes, the boundary from getMultipartBoundry and CRLF.
		assertTrue(stored.startsWith("--" + reporter.getMultipartBoundry() + "\r\n"));
		assertTrue(stored.contains("a line of the launcher log"));
		// the server keeps the body up to the closing delimiter, which must come after the ping part
		assertTrue(stored.contains("name=\"pingOutput\"; filename=\"pingOutput.txt\""));
	}
}
