/*
 * Keeps local copies of jars from a codebase URL current, fetching a jar only when the server
 * reports a newer version through If-Modified-Since. refreshJar reads a timestamp saved in a
 * sidecar .dat file and sends a conditional request. On a 200 it delegates to downloadJar, which
 * streams the body into jarDir behind a progress window, records the server's Last-Modified, and
 * for pack200 names runs the JDK's unpack200 tool to produce the plain jar. The constructor looks
 * for unpack200 once; when it is absent, normalizeJarName drops the pack200 extension so plain
 * jars are requested. codebase and jarDir are joined to file names by plain concatenation, so both
 * must already end with a separator.
 */
package com.solnofen.launcher;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Responsible for (re)downloading jar files from the servers if need be
 * i.e. only if current local copies are outdated
 *
 */
public class JarDownloader {

    /**
     * Named after JarLauncher, so records from this class go through that logger and its
     * configuration.
     */
    private static Logger logger = Logger.getLogger (JarLauncher.class
            .getName ());

    /**
     * Absolute path of the unpack200 executable, or null when none was found; hasUnpack200 tests
     * exactly this.
     */
    private String unpack200Path;

    public JarDownloader () {
        // Must run before any jar name is normalized, because normalizeJarName depends on
        // unpack200Path.
        initUnpack200 ();
    }

    // Attempts to refresh the stored local copy of the latest jar
    // if necessary and returns boolean value indicating success
    public boolean refreshJar (String codebase, String jarDir, String jarFilename) {

        // Normalizing first means the timestamp file, the request URL and the local path all refer
        // to the name that is actually fetched.
        jarFilename = normalizeJarName (jarFilename);
        String localJarPath = jarDir + jarFilename;

        File jarFile = new File (localJarPath);

        // local copy does not exist, so just download
        if (!jarFile.exists ()) {
            return downloadJar (codebase, jarDir, jarFilename);
        }

        try {
            logger.info ("refreshJar(): jar already exists here: "
                    + localJarPath);

            // Yields 0 when the timestamp file is missing or unreadable; with that date the server
            // has no grounds for a 304, so the jar is downloaded again.
            long lastModified = readLastModified (jarDir, jarFilename);

            logger.info ("refreshJar(): lastModified: " + lastModified + ". "
                    + new Date (lastModified));

            // Built the same way as in downloadJar: codebase followed by the normalized name.
            URL url = new URL(codebase + jarFilename);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setIfModifiedSince (lastModified);

            // The first getResponseCode call sends the request; later calls below reuse the status
            // already received.
            logger.info ("refreshJar(): HTTP Response code: "
                    + con.getResponseCode ());

            // local copy is already up-to-date
            if (con.getResponseCode () == HttpURLConnection.HTTP_NOT_MODIFIED) {
                logger.info ("refreshJar(): jar has not changed since last download.");

                // If the unpacked jar is missing or older than the local pack
                // file, unpack the pack file again
                if (Utils.hasPack200Extension (localJarPath)) {
                    // strip pack200 so we can see last modified date of unpacked jar
                    File packFile = jarFile;
                    // A 304 speaks only for the pack file, so the unpacked jar beside it is
                    // checked separately. For example, if the pack was written after the jar, or
                    // the jar is missing, unpack200 runs again.
                    jarFile = new File (Utils.stripPack200Extension (localJarPath));
                    if (!jarFile.exists () || jarFile.lastModified () < packFile.lastModified ()) {
                        return unpack200 (packFile.getCanonicalPath ());
                    }
                }

                // Plain jars, and packs whose unpacked jar is at least as new as the pack, need no
                // further work.
                return true;
            } else if (con.getResponseCode () == HttpURLConnection.HTTP_OK) {
                // local copy is outdated, need to download
                return downloadJar (codebase, jarDir, jarFilename);
            } else {
                // Any other status, such as 404 or 500, leaves the local files as they are but
                // reports failure.
                logger.log (Level.SEVERE,
                        "refreshJar(): failed to download jar, return code == "
                                + con.getResponseCode ());
            }
        }catch (IOException e) {
            logger.log (Level.SEVERE,
                    "refreshJar(): caught IO exception when downloading jar.", e);
        }

        // Reached only after an unexpected status or an I/O error.
        return false;
    }

    // Download the latest jar file from specified URL to localDir
    // and store the local last modified timestamp for communication
    // with the server
    public boolean downloadJar (String codebase, String jarDir, String jarFilename) {

        // Normalized again because this method is also called directly, for example by JarLauncher
        // for a forced download.
        jarFilename = normalizeJarName (jarFilename);

        File localJarDir = new File (jarDir);

        // mkdirs also creates missing parent directories; if it fails, the method stops before any
        // network access.
        if (!localJarDir.exists ()) {
            if (!localJarDir.mkdirs ()) {
                logger.log (Level.SEVERE,
                        "downloadJar(): failed to make directory: " + localJarDir);
                return false;
            }
        }

        FileOutputStream fileOutputStream = null;
        BufferedInputStream inputStream = null;
        LauncherProgressBar progressBar = null;

        HttpURLConnection con = null;

        try {

            URL url = new URL(codebase + jarFilename);
            String localJarPath = jarDir + jarFilename;

            logger.info ("downloadJar(): " + "Downloading " + url.toString ()
                    + " and storing in " + localJarPath);

            con = (HttpURLConnection) url.openConnection ();

            // Any status other than 200 fails before the local file is opened, so an existing copy
            // stays untouched.
            if (con.getResponseCode () != HttpURLConnection.HTTP_OK) {
                logger.log (Level.SEVERE,
                        "downloadJar(): failed to download jar, return code == "
                                + con.getResponseCode ());
                return false;
            }

            // getContentLength returns -1 when the server sends no length; the progress bar then
            // starts indeterminate because its maximum is not positive.
            int downloadSize = con.getContentLength ();
            progressBar = new LauncherProgressBar ("Downloading " + jarFilename
                    + " ...", downloadSize);
            progressBar.show ();

            // Opening the stream truncates any existing local copy before the new data arrives.
            fileOutputStream = new FileOutputStream (localJarPath);

            inputStream = new BufferedInputStream (con.getInputStream ());

            byte[] buf = new byte[16 * 1024];

            int bytesRead = 0;
            int totalBytesRead = 0;

            // read returns -1 at end of stream, which ends the loop.
            while ((bytesRead = inputStream.read (buf)) > 0) {
                totalBytesRead += bytesRead;
                // For example, a 1,000,000-byte jar read in 16,384-byte chunks takes at least 62
                // reads before the bar reaches its maximum.
                progressBar.updateProgress (totalBytesRead);
                fileOutputStream.write (buf, 0, bytesRead);
            }

            progressBar.makeIndeterminate ("Download finished, writing "
                    + jarFilename + " to disk ... ");

            // Closed and set to null here so the file is complete before it is unpacked and the
            // finally block does not close it a second time.
            fileOutputStream.close ();
            fileOutputStream = null;

            // save the newest Last-Modified date associated with this jar so we
            // can use If-Modified-Since for the next request
            writeLastModified (con.getLastModified (), jarDir, jarFilename);

            // A pack file still has to go through unpack200 to produce the jar that the class
            // loaders read.
            if (Utils.hasPack200Extension (localJarPath)) {

                // We are finished downloading to the target final file, now just
                // need to unpack200 and then we are done.

                progressBar.close ();
                // The one-argument constructor makes the new bar indeterminate, since unpacking
                // reports no progress.
                progressBar = new LauncherProgressBar ("Unpacking " + jarFilename);
                progressBar.show ();

                // unpack200 writes the jar next to the pack, under the name with the pack200
                // extension stripped.
                if (unpack200 (localJarPath)) {
                    // unpack200 succeeded
                    return true;
                } else {
                    progressBar.close ();

                    // failed to unpack, we should abort and download non-.pack200
                    // version
                    logger.log (Level.WARNING,
                            "downloadJar(): failed to unpack compressed jar");
                    // The retry uses the stripped name, which takes the plain-jar path, so this
                    // recursion goes only one level deep.
                    return downloadJar (codebase, jarDir, Utils.stripPack200Extension (jarFilename));
                }
            }

        } catch (IOException e) {
            // con is null if opening the connection itself failed, so Utils is asked to log only
            // for a connection that exists.
            if (con != null) {
                Utils.logErrorStream (con);
            }
            logger.log (Level.SEVERE,
                    "downloadJar(): caught IO exception when downloading jar.", e);
            return false;
        } finally {
            // Runs on every exit path, including the early returns, so whichever bar is current
            // gets closed.
            if (progressBar != null) {
                progressBar.close ();
            }

            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close ();
                }

                if (inputStream != null) {
                    inputStream.close ();
                }
            } catch (IOException e) {
                logger.log (Level.WARNING, "downloadJar(): caught IO exception", e);
            }
        }

        // Reached for plain jars after a complete copy; the pack branch always returns from inside
        // the try.
        return true;
    }

    /*
     * Configures the jar filename appropriately depending on if pack200
     * compression is supported on the system or not Basically means that if
     * unpack200 is not available, we should strip out the .pack200 extension and
     * just download the large uncompressed jar instead
     */
    private String normalizeJarName (String jarFilename) {
        // When unpack200 is present, names pass through unchanged.
        if (!hasUnpack200 () &&
                Utils.hasPack200Extension (jarFilename)) {
            jarFilename = Utils.stripPack200Extension (jarFilename);
        }
        return jarFilename;
    }

    private String getLastModifiedFilename (String localDir, String filename) {
        // The pack200 extension is stripped, so the packed and plain downloads of the same jar
        // share one timestamp file.
        return localDir + "lastModified-"
                + Utils.stripPack200Extension (filename) + ".dat";
    }

    /**
     * Writes the value as an 8-byte long that readLastModified reads back; an IOException
     * propagates so that downloadJar reports the download as failed.
     */
    private void writeLastModified (long lastModified, String localDir,
                                    String filename) throws IOException {

        DataOutputStream dos = null ;
        try {
            dos = new DataOutputStream (new FileOutputStream (
                    getLastModifiedFilename (localDir, filename)));
            dos.writeLong (lastModified);
        } finally {
            if (dos != null) {
                dos.close ();
            }
        }
    }

    /**
     * Returns 0 on any failure to open or read the file, including a file shorter than 8 bytes,
     * since an EOFException is an IOException.
     */
    private long readLastModified (String localDir, String filename) {
        DataInputStream dis = null;
        long lastModified = 0;
        String lastModifiedFilename = getLastModifiedFilename (localDir, filename);

        try {
            dis = new DataInputStream (new FileInputStream (lastModifiedFilename));
            lastModified = dis.readLong ();
        } catch (FileNotFoundException e) {
            logger.log (Level.SEVERE, "getLastModifiedDate(): the file '"
                    + lastModifiedFilename + "' doesn't exist.");
        } catch (IOException e) {
            logger
                    .log (
                            Level.SEVERE,
                            "getLastModifiedDate(): caught IO exception when reading file.",
                            e);
        } finally {
            if (dis != null) {
                try {
                    dis.close ();
                } catch (IOException e) {
                    logger.log (Level.WARNING,
                            "getLastModifiedDate(): caught IO exception", e);
                }
            }
        }

        return lastModified;
    }

    /**
     * Runs unpack200 from the pack path to the stripped jar path and reports success only when the
     * exit code is 0.
     */
    private boolean unpack200 (String localJarPath) {

        BufferedReader reader = null;

        try {

            String[] cmd = { unpack200Path, localJarPath,
                    Utils.stripPack200Extension (localJarPath) };

            // This string is built only for the log; exec receives the raw array, so escapePath's
            // quoting never reaches the process.
            String cmdline = "";
            String sep = "";
            for (String arg : cmd) {
                cmdline += sep + "[" + escapePath (arg) + "]";
                sep = " ";
            }
            logger.log (Level.INFO, "unpack200 command and arguments: " + cmdline);
            // The array form of exec passes each element as a separate argument, so the paths are
            // not split on spaces.
            Process process = Runtime.getRuntime ().exec (cmd);
            reader = new BufferedReader (new InputStreamReader (process
                    .getInputStream ()));

            // Drain the process output before waiting for it to finish
            while (reader.readLine () != null)
                ;

            // Blocks until unpack200 exits; an interrupt while waiting counts as failure.
            int rc = process.waitFor ();
            logger.info ("unpack200 finished, return code = " + rc);

            return (rc == 0);
        } catch (IOException e) {
            logger.log (Level.SEVERE, "unpack200(): failed to unpack the jar.", e);
            return false;
        } catch (InterruptedException e) {
            logger.log (Level.SEVERE,
                    "unpack200(): interrupted while unpacking the jar.", e);
            return false;
        } finally {
            if (reader != null) {
                try {
                    reader.close ();
                } catch (IOException e) {
                    logger.log (Level.SEVERE, "unpack200(): caught IO exception", e);
                }
            }
        }

    }

    /**
     * Formats a path for the logged command line only; on Windows it is wrapped in double quotes.
     */
    private static String escapePath (String path) {
        if (Utils.isWindows32 () || Utils.isWindows64 ()) {
            return "\"" + path + "\"";
        } else {
            return path.replaceAll (" ", "\\ ");
        }
    }

    private boolean hasUnpack200 () {
        return (unpack200Path != null);
    }

    /**
     * Looks only in the running Java installation's bin directory, adding .exe on Windows. When
     * nothing is found the path is cleared, which sends later names down the plain-jar route. The
     * constructor ignores the return value.
     */
    private boolean initUnpack200 () {
        String javaHome = System.getProperty ("java.home");

        if (Utils.isWindows32 () || Utils.isWindows64 ()) {
            unpack200Path = javaHome + File.separator + "bin" + File.separator
                    + "unpack200.exe";
        } else {
            unpack200Path = javaHome + File.separator + "bin" + File.separator
                    + "unpack200";
        }

        if (new File (unpack200Path).exists ()) {
            logger.info ("unpack200 location: " + unpack200Path);
            return true;
        }

        logger.info ("unpack200 NOT found, will download regular jars");

        unpack200Path = null;
        return false;
    }

}
