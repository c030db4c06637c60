package com.solnofen.launcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

/**
 * General utility methods for the launcher.
 */
public class Utils {

    private static Logger logger = Logger.getLogger(Utils.class.getName());

    /**
     * Read once at class load and lowercased, so the checks below are case-insensitive substring
     * tests.
     */
    private static final String OS = System.getProperty("os.name").toLowerCase();
    private static final String ARCH = System.getProperty("os.arch").toLowerCase();
    private static final String FRAME_ICON_PATH = "resources/solnofen/launcher/images/frameicon.gif";
    private static final String EXT_PACK_GZ = ".pack.gz";

    /**
     * Is the OS windows and is it 32 bit?
     * @return true if the machine is running windows 32 bit
     */
    public static boolean isWindows32() {
        // Any Windows arch without "64" counts as 32-bit, e.g. "x86" gives true and "amd64" false.
        return (OS.indexOf("win") != -1) && (ARCH.indexOf("64") == -1);
    }

    /**
     * Is the OS windows and is it 64 bit?
     * @return true if the machine is running windows 64 bit
     */
    public static boolean isWindows64() {
        return (OS.indexOf("win") != -1) && (ARCH.indexOf("64") != -1);
    }

    /**
     * Is the OS linux and is it 64 bit?
     * @return true if the machine is running linux 64 bit
     */
    public static boolean isLinux64() {
        return (OS.indexOf("linux") != -1) && (ARCH.indexOf("64") != -1);
    }

    /**
     * Is the OS mac?
     * @return true if the machine is running mac
     */
    public static boolean isMac() {
        // Substring match, so "mac os x" qualifies; the architecture is not checked.
        return OS.indexOf("mac") != -1;
    }

    /**
     * Check if the string has the ".pack.gz" extension
     * @param localJarPath the path to check
     * @return true if the string has the ".pack.gz" extension
     */
    public static boolean hasPack200Extension(String localJarPath) {
        // Case-sensitive; a null path throws NullPointerException.
        return localJarPath.endsWith(EXT_PACK_GZ);
    }

    /**
     * remove the ".pack.gz" extension from the string if present
     * @param localJarPath the string to remove the extension from
     * @return the string without the ".pack.gz" extension
     */
    public static String stripPack200Extension(String localJarPath) {
        // Removes every occurrence, not only a trailing one, e.g. "lib/a.jar.pack.gz" becomes
        // "lib/a.jar".
        return localJarPath.replace(EXT_PACK_GZ, "");
    }

    /**
     * Log the error stream for a request.
     * Served to log the HTTP response body when the server returns an error.
     * @param con a http url connection
     */
    public static void logErrorStream(HttpURLConnection con) {
        try {
            // Null when there is no error body, and then nothing is logged.
            InputStream errorStream = con.getErrorStream();
            if (errorStream != null) {
                BufferedReader errorReader = new BufferedReader(new InputStreamReader(errorStream));
                logger.info("----- Error stream start -----");
                String line;
                try {
                    while ((line = errorReader.readLine()) != null) {
                        logger.info(line);
                    }
                } finally {
                    errorReader.close();
                }
                logger.info("----- Error stream end -----");
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Exception while trying to log error stream", e);
        }
    }

    /**
     * Returns null if the icon cannot be loaded, so callers must handle null.
     */
    public static ImageIcon loadImageIcon() {
        ImageIcon frameIcon = null;
        try {
            // A missing resource gives a null URL, which makes the constructor throw into the
            // catch below.
            frameIcon = new ImageIcon(Utils.class.getClassLoader().getResource(FRAME_ICON_PATH));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not find frame icon at " + FRAME_ICON_PATH);
        }
        return frameIcon;
    }

    /**
     * Returns true only when the Desktop call returns without throwing.
     */
    public static boolean openBrowser(String url) {
        // java.awt.Desktop is looked up by reflection so that a missing class
        // only makes this method return false.
        try {
            Class<?> desktopClass = Class.forName("java.awt.Desktop");
            Method isDesktopSupported = desktopClass.getMethod("isDesktopSupported");
            Method getDesktop = desktopClass.getMethod("getDesktop", new Class[] {});
            // An unsupported desktop returns false without logging.
            boolean success = (Boolean) isDesktopSupported.invoke(null);
            if (!success) {
                return false;
            } else {
                try {
                    Object desktop = getDesktop.invoke(null);
                    Method method;
                    // Case-sensitive: only lowercase "mailto" URLs go to the mail client.
                    if (url.startsWith("mailto")) {
                        method = desktopClass.getMethod("mail", new Class[] { URI.class });
                    } else {
                        method = desktopClass.getMethod("browse", new Class[] { URI.class });
                    }
                    // A malformed URL throws URISyntaxException here, before anything is opened.
                    method.invoke(desktop, new URI(url));
                    return true;
                } catch (URISyntaxException e) {
                    logger.log(Level.SEVERE, "", e);
                    return false;
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "", e);
                    return false;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "", e);
        }
        return false;
    }
}
