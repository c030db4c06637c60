package com.solnofen.launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpsServer;

import acme.AcmeServer;

/**
 * Starts the stand-in server on a free port with its own codebase folder, and points user.home
 * at a temporary folder.
 */
public abstract class ServerTestCase {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	protected File codebaseDir;
	protected File home;
	protected String codebase;
	protected HttpsServer server;
	private String savedHome;

	@Before
	public void startServer() throws Exception {
		codebaseDir = temp.newFolder("codebase");
		home = temp.newFolder("home");
		server = AcmeServer.start(0, codebaseDir);
		codebase = "https://localhost:" + server.getAddress().getPort() + "/";
		savedHome = System.getProperty(Main.USER_HOME);
		System.setProperty(Main.USER_HOME, home.getPath());
		// set by the stand-in platform when the launcher calls its main
		System.clearProperty("acme.platform.args");
	}

	@After
	public void stopServer() {
		server.stop(0);
		System.setProperty(Main.USER_HOME, savedHome);
	}

	/** The bundled settings pointed at this server, as ~/.acme/launcher-stg.properties. */
	protected void writeUserSettings(String username, String token) throws Exception {
		Properties settings = new Properties();
		settings.load(getClass().getResourceAsStream("/launcher.properties"));
		settings.setProperty("codebase", codebase);
		settings.setProperty("reportAProblem", codebase + "reportAProblem");
		settings.setProperty("username", username);
		settings.setProperty("client-opensso-token", token);
		new File(home, ".acme").mkdirs();
		try (OutputStream out = new FileOutputStream(new File(home, ".acme/launcher-stg.properties"))) {
			settings.store(out, null);
		}
	}
}
