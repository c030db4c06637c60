/*
 * Runs launcher start-up: opens a status window, sets up file logging under the user's home, loads
 * the launcher properties, fetches the minimum launcher version from the codebase URL and compares
 * it with VERSION. If the version passes, a JarLauncher is built and started. A false result or a
 * thrown error leads to one retry after emptying the local jar directory, and a second failure
 * offers to upload the log through ReportAProblem. logPath is static state written by initLogger
 * and read by showErrorMessage, so initLogger must run first. Any throwable reaching main ends in
 * the error dialog, and the status window is closed in the finally block.
 */
package com.solnofen.launcher;

import com.solnofen.launcher.logging.LogFormatter;

import java.awt.Cursor;
import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class Main {
	private static Logger logger = Logger.getLogger(JarLauncher.class.getName());

	public static final String VERSION					= "5.1.22-0";
	public static final String USER_HOME				= "user.home";
	public static final String WINDOW_TITLE				= "Acme Launcher";

	private static final String ERROR_MESSAGE_REDIRECT  = "Unable to launch the fxTrade platform. Would you like to report this problem?";
	private static final String ERROR_MESSAGE_CX		= "Unable to launch the fxTrade platform. Please contact Acme Customer Support.";
	private static final String LOGFILE_NAME			= "fxTradeLauncher.log";

	/**
	 * Log file path, set by initLogger before the FileHandler is built. It stays null if the home
	 * or log directory could not be made, and it is the file ReportAProblem uploads.
	 */
	private static String logPath;

	/**
	 * Reads the given file if it exists, otherwise the bundled launcher.properties resource. If
	 * the file cannot be opened, p is still null and null is returned; an IOException from load
	 * returns the partly filled object.
	 */
	private static Properties loadProperties(File externalLocation) {
		Properties p = null;
		InputStream in = null;
		try {
			if(externalLocation != null && externalLocation.exists()){
				in = new FileInputStream(externalLocation);
			}
			else {
				in = Main.class.getClassLoader().getResourceAsStream("launcher.properties");
			}

			p = new Properties();
			p.load(in);
		} catch (FileNotFoundException e) {
			logger.log(Level.SEVERE, "Failed to find the properties file", e);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "", e);
		} finally {
			// clean up resources
			try{
				if (in != null) {
					in.close();
				}
			}
			catch(IOException e){
				logger.log(Level.WARNING, "Error ocurred when attempting to close the input stream.", e);
			}
		}
		return p;
	}

	/**
	 * A launcher-stg.properties file in the same home subdirectory as the log takes precedence;
	 * when it is absent, null makes the overload read the classpath copy.
	 */
	private static Properties loadProperties() {
		String launcherLoc = System.getProperty(USER_HOME) + File.separator + ".acme" + File.separator + "launcher-stg.properties";
		File alternateProperties = new File(launcherLoc);
		if(alternateProperties.exists()) {
			logger.info("Using alternative properties file: " + launcherLoc);
			return loadProperties(alternateProperties);
		}
		return loadProperties(null);
	}

	private static void initLogger() {
		try {
			// Log SSL handshake events
			System.setProperty("javax.net.debug", "ssl:handshake");

			// Builds the path one level at a time, creating each missing directory. If either
			// mkdirs fails, it prints to stderr and returns with no file handler and logPath
			// unset.
			String logfilePath = System.getProperty(USER_HOME) + File.separator;
			File logfile = new File(logfilePath);
			if (!logfile.exists()){
				if (!logfile.mkdirs()){
					System.err.println("Failed to locate the user home directory");
					return;
				}
			}

			logfilePath = logfilePath + ".acme";
			logfile = new File(logfilePath);
			if (!logfile.exists()){
				if (!logfile.mkdirs()){
					System.err.println("Failed to make directory: " + logfilePath);
					return;
				}
			}

			logfilePath = logfilePath + File.separator + LOGFILE_NAME;
			System.out.println("Logfile: " + logfilePath);
			// Assigned before the FileHandler is built, so logPath is set even if creating the
			// handler throws.
			logPath = logfilePath;
			FileHandler handler = new FileHandler(logfilePath);
			handler.setFormatter(new LogFormatter());
			logger.addHandler(handler);
			// From here on, System.err and System.out writes go through Interceptor objects that
			// hold this logger.
			System.setErr(new Interceptor(System.err, logger));
			System.setOut(new Interceptor(System.out, logger));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With no properties there is no report URI, so only the contact message appears. On Yes, the
	 * file at logPath is posted to the reportAProblem URI. A null redirect shows the contact
	 * message. A redirect the browser cannot open is shown as HTML text. An IOException from the
	 * upload is only logged.
	 */
	public static void showErrorMessage(Properties properties) {
		if(properties == null) {
			logger.log(Level.SEVERE, "Cannot redirect user to browser URL since properties information is missing");
			JOptionPane.showMessageDialog(null, ERROR_MESSAGE_CX);
			return;
		}

		int option = JOptionPane.showConfirmDialog(null, ERROR_MESSAGE_REDIRECT, Main.WINDOW_TITLE,
				JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);

		if(option == JOptionPane.YES_OPTION) {
			try {
				// Upload the log file and open the returned URL in the browser
				ReportAProblem reporter = new ReportAProblem(properties.getProperty("reportAProblem"), logPath);
				String redirect = reporter.postUserDataGetRedirectURL();
				logger.info(redirect);
				if(redirect == null) {
					// The upload failed, so there is no report URL to show.
					JOptionPane.showMessageDialog(null, ERROR_MESSAGE_CX);
				} else if(!Utils.openBrowser(redirect)) {
					JEditorPane messagePane = new JEditorPane();
					messagePane.setContentType("text/html");
					// Makes the HTML pane use the option-pane font and background set below
					// instead of its own defaults.
					messagePane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
					messagePane.setText("The log file has been uploaded successfuly. Please open the following URL in your preferred browser:<br>" + redirect);
					messagePane.setEditable(false);
					messagePane.setOpaque(true);
					messagePane.setBackground(UIManager.getColor("OptionPane.background"));
					messagePane.setFont(UIManager.getFont("OptionPane.font"));
					JScrollPane messageScrollPane = new JScrollPane(
						messagePane,
						JScrollPane.VERTICAL_SCROLLBAR_NEVER,
						JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
					);
					messageScrollPane.setBorder(null);
					Object[] options = {"OK"};
					JOptionPane.showOptionDialog(null, messageScrollPane, Main.WINDOW_TITLE, JOptionPane.DEFAULT_OPTION,
							JOptionPane.INFORMATION_MESSAGE, null, options, null);
				}
			} catch (IOException e) {
				logger.log(Level.SEVERE, "", e);
			}
		} else {
			logger.info("User declined to report the problem.");
		}
	}

	/**
	 * True when the server minimum is not newer than VERSION, that is, compareVersions returns -1
	 * or 0.
	 */
	private static boolean validVersion(String minVersion) {
		return compareVersions(minVersion, VERSION) <= 0;
	}

	/**
	 * Compares numeric dot-separated parts from the left and returns -1, 0 or 1. A missing or
	 * unparsable part counts as absent: the side that still has a number is greater, and two
	 * absent parts stop as equal. Example: "2.1" vs "2.1.3" gives 2=2, 1=1, then a is absent and b
	 * is 3, so -1.
	 */
	private static int compareVersions(String aVersion, String bVersion) {
		String[] as = versionComponents(aVersion);
		String[] bs = versionComponents(bVersion);
		int count = Math.max(as.length, bs.length);
		for (int i = 0; i < count; i++) {
			Integer aPart = null;
			if (i < as.length) {
				try {
					aPart = Integer.parseInt(as[i]);
				} catch (NumberFormatException e) {
					//pass						
				}
			}
			Integer bPart = null;
			if (i < bs.length) {
				try {
					bPart = Integer.parseInt(bs[i]);
				} catch (NumberFormatException e) {
					//pass
				}
			}
			if (aPart == null || bPart == null) {
				if (aPart != null) return 1;
				if (bPart != null) return -1;
				return 0;
			}
			if (!aPart.equals(bPart)) {
				return (int)Math.signum(aPart - bPart);
			}
		}
		return 0;
	}

	/**
	 * Keeps the leading run of digits and single dots, stopping at any other character or a second
	 * dot in a row, then drops a trailing dot before splitting. Example: "2.10-beta" keeps "2.10"
	 * and gives ["2","10"]; "3..4" gives ["3"]; a string not starting with a digit gives [""],
	 * which parses as absent.
	 */
	private static String[] versionComponents(String v) {
		int len = v.length();
		int i = 0;
		char last = '.';
		while (i < len) {
			char c = v.charAt(i);
			if ((c >= '0' && c <= '9') || (c == '.' && last != '.')) {
				last = c;
				i++;
			} else {
				break;
			}
		}
		if (i > 0 && last == '.') {
			i--;
		}
		String plain = v.substring(0, i);
		return plain.split("\\.");
	}

	public static void main(String[] args) {
		Properties properties = null;
		StatusWindow statusWindow = null;
		try {
			statusWindow = new StatusWindow();
			statusWindow.show();
			statusWindow.updateStatus("Starting launch ... ");

			initLogger();
			logger.info("fxTrade launcher version: " + Main.VERSION);
			dumpSystemInfo();
			// A null result from loadProperties throws on the next line and ends in the outer
			// catch with the contact message.
			properties = loadProperties();
			String codebase = properties.getProperty("codebase");
			statusWindow.updateStatus("Checking launcher version");
			// A network or read failure throws here, which skips both launch attempts.
			String minVersion = getMinVersion(codebase);
			logger.info("fxTrade launcher minVersion: " + minVersion);
			if(validVersion(minVersion)) {
				statusWindow.updateStatus("Launcher version check successful");
				boolean success;
				try {
					success = launch(properties, statusWindow);
				} catch (Throwable e) {
					logger.log(Level.SEVERE, "", e);
					success = false;
				}

				if(!success) {
					String jarDir = getJarDir(properties);
					logger.log(Level.INFO, "Cleaning " + jarDir + " and reattempting launch ... ");
					statusWindow.updateStatus("First launch attempt failed. Retrying ... ");

					// Attempt to clean up the jar directory and install from scratch
					cleanJarDir(jarDir);
					// The second attempt is not wrapped; if it throws, the outer catch shows the
					// same error dialog.
					if(!launch(properties, statusWindow)) {
						// second attempt failed, bail out with error
						showErrorMessage(properties);
					}
				}
			} else {
				showVersionError(properties, minVersion);
			}
		} catch (Throwable e) {
			logger.log(Level.SEVERE, "", e);
			showErrorMessage(properties);
		}finally {
			if (statusWindow != null) {
				statusWindow.close();
			}
		}
	}

	/**
	 * Reads the launch settings, builds the main arguments and hands them, the jar names and the
	 * local jar directory to JarLauncher. Returns the launcher's result; exceptions propagate to
	 * main.
	 */
	private static boolean launch(Properties properties, StatusWindow statusWindow) throws Exception {
		String codebase = properties.getProperty("codebase");
		String username = properties.getProperty("username");
		String token = properties.getProperty("client-opensso-token");
		String startLang = properties.getProperty("startLanguage");
		String mainJarFile = properties.getProperty("jar");
		String jxBrowserJarFile = getJxBrowserFile(properties);
		String jarDir = getJarDir(properties);

		// JVM-wide User-Agent header for URL connections opened after this point.
		System.setProperty("http.agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.138 Safari/537.36");

		logger.info("Start language is " + startLang);

		String[] mainArgs = getMainArgs(codebase, username, token, startLang);
		ClassLoader parentLoader = Thread.currentThread().getContextClassLoader();
		JarLauncher launcher = new JarLauncher(parentLoader, codebase, jarDir, mainJarFile, jxBrowserJarFile);
		logger.info("Launching the fxtrade platform...");

		statusWindow.updateStatus("Refreshing application jar files and launching... ");
		if(!launcher.launch(mainArgs)) {
			logger.info("Launch failed");
			return false;
		}
		statusWindow.updateStatus("Launch completed successfully.");
		return true;
	}

	private static String getJarDir(Properties properties) {
		String jarDir = System.getProperty(USER_HOME) + properties.getProperty("localJarPath");
		return jarDir.replace("/", File.separator);
	}

	/**
	 * Deletes only the top-level entries. The try wraps the whole loop, so the first failed
	 * delete, such as a non-empty subdirectory, ends the cleanup. listFiles returns null when
	 * jarDir is missing or not a directory.
	 */
	private static void cleanJarDir(String jarDir){
		File[] files = new File(jarDir).listFiles();
		if (files != null){
			try{
				for (File f: files) {
					logger.log(Level.INFO, "cleanJarDir: Deleting " + f.getAbsolutePath());
					Files.delete(f.toPath());
				}
			}
			catch(IOException e){
				logger.log(Level.SEVERE, "Failed to delete file", e);
			}
		}
		else {
			logger.log(Level.WARNING, "No files found in " + jarDir);
		}
	}

	/**
	 * Credentials are added only when both username and token are non-empty; the order is
	 * codebase, start language, then username and token.
	 */
	private static String[] getMainArgs(String codebase, String username, String token, String startLang) {
		String[] mainArgs;
		if (username != null && username.length() > 0 && token != null && token.length() > 0) {
			mainArgs = new String[] { codebase, startLang, username, token };
		} else {
			mainArgs = new String[] { codebase, startLang };
		}
		return mainArgs;
	}

	/**
	 * Shows the too-old message as HTML with a download link. While the pointer is over the link,
	 * the window gets a hand cursor and the URL as tooltip. Both are reset on exit, and a click
	 * opens the browser.
	 */
	private static void showVersionError(Properties properties, String minVersion) {
		String downloadUrl = properties.getProperty("downloadUrl");
		String message = 
			"Launcher version is " + VERSION + ". Minimum supported version is " + minVersion + ".<br>" +
			"Please download the latest version from <a href=" + downloadUrl + ">here</a>.";

		logger.info(message);

		JEditorPane messagePane = new JEditorPane();
		messagePane.setContentType("text/html");
		messagePane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		messagePane.setEditable(false);
		messagePane.setOpaque(true);
		messagePane.setBackground(UIManager.getColor("OptionPane.background"));
		messagePane.setFont(UIManager.getFont("OptionPane.font"));
		messagePane.setText(message);

		JScrollPane messageScrollPane = new JScrollPane(
			messagePane,
			JScrollPane.VERTICAL_SCROLLBAR_NEVER,
			JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
		);

		messageScrollPane.setBorder(null);

		messagePane.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(final HyperlinkEvent e) {
				if (e.getEventType() == HyperlinkEvent.EventType.ENTERED) {
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							SwingUtilities.getWindowAncestor(messagePane).setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
							messagePane.setToolTipText(e.getURL().toExternalForm());
						}
					});
				} else if (e.getEventType() == HyperlinkEvent.EventType.EXITED) {
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							SwingUtilities.getWindowAncestor(messagePane).setCursor(Cursor.getDefaultCursor());
							messagePane.setToolTipText(null);
						}
					});
				} else if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					String url = e.getURL().toString();
					Utils.openBrowser(url);
				}
			}
		});

		Object[] options = {"OK"};
		// Modal, so main's finally waits until the user dismisses it.
		JOptionPane.showOptionDialog(null, messageScrollPane, Main.WINDOW_TITLE, JOptionPane.DEFAULT_OPTION,
				JOptionPane.INFORMATION_MESSAGE, null, options, null);
	}

	/**
	 * Checks 32-bit Windows, 64-bit Windows, Mac, then 64-bit Linux, in that order; any other
	 * platform gets null, which launch passes on to JarLauncher.
	 */
	private static String getJxBrowserFile(Properties properties) {
		if(Utils.isWindows32()) {
			return properties.getProperty("jxbrowser-jar-win32");
		} else if(Utils.isWindows64()) {
			return properties.getProperty("jxbrowser-jar-win64");
		} else if(Utils.isMac()) {
			return properties.getProperty("jxbrowser-jar-mac");
		} else if (Utils.isLinux64()){
			return properties.getProperty("jxbrowser-jar-linux64");
		} else {
			logger.warning("Detected OS does not match any supported JxBrowser platform.");
			return null;
		}
	}

	/**
	 * Returns the first line of codebase + "minLauncherVersion", or null for an empty body. The
	 * codebase is joined with no separator, so it must end in a slash. On an IOException from an
	 * HTTP connection, the error stream is logged through Utils and the exception is rethrown.
	 */
	private static String getMinVersion(String codebase) throws IOException {
		logger.info("Checking version number...");
		URL minVersionURL = new URL(codebase + "minLauncherVersion");
		URLConnection connection = null;
		try{
			connection = minVersionURL.openConnection();
			connection.connect();
			BufferedReader minVersionReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			try {
				return minVersionReader.readLine();
			} finally {
				minVersionReader.close();
			}
		}
		catch (IOException e){
			if (connection != null && connection instanceof HttpURLConnection){
				Utils.logErrorStream((HttpURLConnection)connection);
			}
			throw e;
		}
	}

	/**
	 * Logs every system property as one "key: value" line inside a single record.
	 */
	private static void dumpSystemInfo(){
		StringBuffer propBuf = new StringBuffer("System.getProperties(): \n");
		Properties properties = System.getProperties();
		for (String key : properties.stringPropertyNames()){
			propBuf.append(key + ": " + properties.getProperty(key));
			propBuf.append("\n");
		}

		logger.info(propBuf.toString());
	}
}
