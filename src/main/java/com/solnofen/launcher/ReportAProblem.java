/*
 * Uploads the launcher log and the output of a ping run as a multipart POST over HTTPS and returns
 * the URL the server redirects to. The ping runs on its own thread while the log streams and the
 * progress window shows. The ping part is written only after that thread joins. Each file part is
 * preceded by the same inlined diagnostic part, and the footer closes the body. The method returns
 * once the response arrives and at least five seconds after the timer is scheduled.
 */
package com.solnofen.launcher;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

public class ReportAProblem {

	private static Logger logger = Logger.getLogger(ReportAProblem.class.getName());

	private final LauncherProgressBar progressWindow;

	private final String reportUri;
	private final String logfile;

	public ReportAProblem(String reportUri, String logfile) {
		this.reportUri = reportUri;
		this.logfile = logfile;
		progressWindow = new LauncherProgressBar("Uploading log file...");
	}

	public String postUserDataGetRedirectURL() throws IOException {
		PingTest pingTest = new PingTest();
		Thread pingThread = new Thread(pingTest);
		pingThread.start();

		InputStream inputStream = new FileInputStream(logfile);

		String boundry = getMultipartBoundry();

		URL url = new URL(reportUri);
		HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
		// Redirects are not followed, so a 307 reply keeps its Location header for the caller.
		con.setInstanceFollowRedirects(false);
		con.setDoInput(true);
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Connection", "Keep-Alive");
		// writeData and getPayloadFooter get the same boundary from getMultipartBoundry, which
		// keeps the parts matching this header.
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundry);

		OutputStream wr = con.getOutputStream();

		writeData(inputStream, logfile, con, "attachment_data");
		inputStream.close();

		progressWindow.show();
		try {
			pingThread.join();
		} catch (InterruptedException e1) {
			logger.log(Level.WARNING, "", e1);
		}

		String pingOutput = pingTest.getPingData();

		InputStream pingInputStream = new ByteArrayInputStream(pingOutput.getBytes());
		// Ends the log part's content, since the next boundary line must start on a new line.
		wr.write("\r\n".getBytes());
		writeData(pingInputStream, "pingOutput.txt", con, "pingOutput");
		wr.write(getPayloadFooter(boundry).getBytes());

		wr.flush();

		/**
		 * Keeps the progress window up for at least 5 seconds.
		 * Marked as final because it needs to be referenced in inner class.
		 */
		final Semaphore progressLock = new Semaphore(0);
		Timer releaseTimer = new Timer("ReportAProblem");
		releaseTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				progressLock.release();
			}
		}, 5000);

		String ret = null;
		try {
			int responseCode = con.getResponseCode();
			// Blocks until the timer releases the permit, so the window stays up at least five
			// seconds after scheduling; this wait is skipped if getResponseCode throws.
			progressLock.acquire();
			// Other codes log the error body and return null; with no error stream, the connection
			// URL is returned instead.
			if (responseCode != 307) {
				logger.log(Level.WARNING, "Got response code " + responseCode);
				if (con.getErrorStream() != null) {
					BufferedReader rd = new BufferedReader(new InputStreamReader(con.getErrorStream()));
					String line;
					while ((line = rd.readLine()) != null) {
						logger.info(line);
					}
					rd.close();
				}
				else{
					ret = con.getURL().toString();
				}
			} else if (responseCode == 307) {
				ret = con.getHeaderField("Location");
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Error ocurred getting response", e);
		}
		
		releaseTimer.cancel();
		progressWindow.close();
		return ret;
	}

	/**
	 * Writes the stream after its own header, copying it in 1024-byte chunks until read returns
	 * no more data. The caller ends the body with the closing delimiter after the last part.
	 */
	private void writeData(InputStream inputStream, String filename, HttpsURLConnection con, String name) throws IOException {
		byte[] buf = new byte[1024];
		OutputStream wr = con.getOutputStream();
		wr.write(getPayloadHeader(getMultipartBoundry(), filename, name).getBytes());
		int bytesRead;
		while((bytesRead = inputStream.read(buf)) > 0) {
			wr.write(buf, 0, bytesRead);
		}
	}

	/**
	 * Runs eight pings, with -n on Windows and -c elsewhere, and keeps stdout as text, one char
	 * per byte. An IOException stores a message instead. The fields are volatile because the
	 * uploading thread reads them.
	 */
	private static class PingTest implements Runnable {
		private volatile String pingData;
		private volatile Process pingProcess;

		@Override
		public void run() {
			try {
				String os = System.getProperty("os.name");
				if(os.startsWith("Windows")) {
					pingProcess = Runtime.getRuntime().exec("ping ping.acme.example -n 8");
				} else {
					pingProcess = Runtime.getRuntime().exec("ping -c 8 ping.acme.example");
				}

				InputStream stdOut = new BufferedInputStream(pingProcess.getInputStream());

				StringBuffer buffer = new StringBuffer();
				while (true) {
					int c = stdOut.read();
					if (c == -1) {
						break;
					}
					buffer.append((char) c);
				}
				String outputText = buffer.toString();
				stdOut.close();
				pingData = outputText;
			} catch (IOException e) {
				pingData = "Unable to gather ping data " + e.getMessage();
			}
		}

		/**
		 * Waits for the ping process to exit first; if run never started one, pingData is returned
		 * as it stands.
		 */
		public String getPingData() {
			if(pingProcess != null) {
				try {
					pingProcess.waitFor();
				} catch (InterruptedException e) {
					logger.log(Level.SEVERE, "getPingData caught InterruptedException", e);
				}
			}
			return pingData;
		}

	}

	public String getMultipartBoundry() {
		return "----WebKitFormBoundarynk6ZKW4Y4iLxMXz5";
	}

	public String getDiagnosticHeader(String boundary) {
		return "--" + boundary + "\r\nContent-Disposition: form-data; name=\"inlined_data\"\r\n\r\n" + getDiagnosticString() + "\r\n";
	}

	/**
	 * Each file part header starts with a full diagnostic part, so every writeData call also adds
	 * an inlined_data field.
	 */
	public String getPayloadHeader(String boundry, String filename, String name) {
		return getDiagnosticHeader(boundry) + "--" + boundry
		       + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\"" + filename + "\"\r\n"
		       + "Content-Type: application/octet-stream\r\n\r\n";
	}

	public String getDiagnosticString(){
		return "Please see attached Java Console.";
	}

	/**
	 * The trailing "--" marks the body's closing boundary.
	 */
	public String getPayloadFooter(String boundry) {
		return "\r\n--" + boundry + "--\r\n";
	}

}
