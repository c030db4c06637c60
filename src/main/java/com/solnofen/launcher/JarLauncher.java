/*
 * Starts the application by loading its main jar through a class loader and invoking the main
 * method named in that jar's manifest. launch first refreshes the optional platform browser jar
 * and then the main jar through JarDownloader. After a successful refresh it tries a loader over
 * the local files, forces one re-download if that fails, and finally falls back to a loader that
 * reads the main jar from the codebase. Each loader is created at most once and cached, so every
 * later attempt reuses the same instance. Before the application starts, the javax.net.debug
 * property is cleared and System.out and System.err are reset to the process's raw descriptors.
 */
package com.solnofen.launcher;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.Attributes;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Launches the latest available java executable, e.g. jar
 * For eligible jars, it will download and cache the latest version of the jar. 
 */
public class JarLauncher {

    private static Logger logger = Logger.getLogger(JarLauncher.class.getName());

    // Class loaders for the locally cached jars and for the jar on the codebase,
    // created lazily
    private URLClassLoader localClassLoader = null;
    private URLClassLoader remoteClassLoader = null;

    // Parent of the class loaders created for the launched jars
    private ClassLoader parentLoader;

    private String codebase;
    private String jarDir;
    private String mainJarFilename;
    private String jxBrowserJarFilename; //platform-specific browser component

    private JarDownloader jarDownloader;

    public JarLauncher(ClassLoader parentLoader, String codebase, String jarDir,
                       String mainJarFilename, String jxBrowserJarFilename) {
        this.codebase = codebase;
        this.jarDir = jarDir;
        this.mainJarFilename = mainJarFilename;
        this.jxBrowserJarFilename = jxBrowserJarFilename;
        this.parentLoader = parentLoader;
        // The downloader looks for unpack200 once, here, and keeps that result for every jar.
        this.jarDownloader = new JarDownloader();
    }

    /**
     * A null browser jar name means no browser jar is fetched or put on the class path.
     */
    private boolean shouldLoadJxBrowser() {
        return jxBrowserJarFilename != null;
    }

    /**
     * The URLs use names with the pack200 extension stripped, matching the jar that unpack200
     * writes. If URL creation fails the field stays null, the launch attempt counts as failed, and
     * the next call tries again.
     */
    private URLClassLoader getLocalClassLoader() {

        if (localClassLoader == null) {
            try {
                URL[] urls;
                if (shouldLoadJxBrowser()) {
                    urls = new URL[] {
                            new File(jarDir + Utils.stripPack200Extension(mainJarFilename)).toURI().toURL(),
                            new File(jarDir + Utils.stripPack200Extension(jxBrowserJarFilename)).toURI().toURL()
                    };
                } else {
                    urls = new URL[] {
                            new File(jarDir + Utils.stripPack200Extension(mainJarFilename)).toURI().toURL()
                    };
                }
                localClassLoader = new URLClassLoader(urls, parentLoader);
            } catch (MalformedURLException e) {
                logger.log(Level.WARNING, "Could not create local class loader", e);
            }
        }

        return localClassLoader;
    }

    /**
     * The main jar is read straight from the codebase, while the browser jar still comes from
     * jarDir, even when its refresh failed.
     */
    private URLClassLoader getRemoteClassLoader() {

        if (remoteClassLoader == null) {
            try {
                URL[] urls;
                if (shouldLoadJxBrowser()) {
                    urls = new URL[] {
                            new URL(codebase + Utils.stripPack200Extension(mainJarFilename)),
                            new File(jarDir + Utils.stripPack200Extension(jxBrowserJarFilename)).toURI().toURL()
                    };
                } else {
                    urls = new URL[] {
                        new URL(codebase + Utils.stripPack200Extension(mainJarFilename))
                    };
                }
                remoteClassLoader = new URLClassLoader (urls, parentLoader);
            } catch (MalformedURLException e) {
                logger.log(Level.WARNING, "Could not create remote class loader", e);
            }
        }

        return remoteClassLoader;
    }

    private boolean refreshJar(String jarFilename) {
        return jarDownloader.refreshJar(codebase, jarDir, jarFilename);
    }

    /**
     * Downloads unconditionally, without the If-Modified-Since check that refreshJar makes.
     */
    private boolean downloadJar (String jarFilename) {
        return jarDownloader.downloadJar(codebase, jarDir, jarFilename);
    }

    public boolean launch(String[] mainArgs)
            throws IOException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException,
            ClassNotFoundException, NoSuchMethodException,
            SecurityException {

        boolean launchSuccess;
        
        // The browser jar is refreshed first so that it is on disk before either loader is built.
        if (shouldLoadJxBrowser()) {
            if (!refreshJar(jxBrowserJarFilename)) {
                // not fatal, the launch continues without a refreshed copy
                logger.info("Could not refresh " + jxBrowserJarFilename
                        + " on the local system, continuing launch. "
                        + "(Advanced charting may be affected.)");
            }
        } else {
            logger.warning("JxBrowser platform jar not being downloaded because " +
                    "it is not supported on this system.");
        }
        
        if (!refreshJar(mainJarFilename)) {
            logger.info("Could not refresh " + mainJarFilename
                    + ", attempting remote launch");
            // Reset the debug property and the standard streams before launching
            System.clearProperty ("javax.net.debug");
            System.setErr (new PrintStream (new FileOutputStream (FileDescriptor.err)));
            System.setOut (new PrintStream (new FileOutputStream (FileDescriptor.out)));
            launchSuccess = launch(mainArgs, getRemoteClassLoader());
        } else {
            logger.info("Successfully refreshed " + mainJarFilename
                    + ", attempting local launch");
            
            // New streams over the raw descriptors replace whatever streams were installed before,
            // such as an Interceptor.
            System.clearProperty ("javax.net.debug");
            System.setErr (new PrintStream (new FileOutputStream (FileDescriptor.err)));
            System.setOut (new PrintStream (new FileOutputStream (FileDescriptor.out)));
            launchSuccess = launch(mainArgs, getLocalClassLoader());
            
            // Because of the && short-circuit, the download runs only after a failed local launch.
            // If the download succeeds, local launch is tried once more; if it fails, control goes
            // straight to the remote attempt.
            if (!launchSuccess && downloadJar (mainJarFilename)) {
                logger.info("Failed to launch locally");
                logger.info("Forced download of " + mainJarFilename
                        + ", re-attempting local launch");
                // getLocalClassLoader returns the cached loader built for the first attempt.
                launchSuccess = launch(mainArgs, getLocalClassLoader());
            }
            
            if (!launchSuccess) {
                logger.info("Failed to launch locally, attempting remote launch");
                // Also reached when the forced download failed.
                launchSuccess = launch(mainArgs, getRemoteClassLoader());
            }
        }

        return launchSuccess;
    }
    
    /**
     * Returns false without invoking anything when the loader or the main method is missing. An
     * exception thrown by main arrives wrapped in InvocationTargetException and propagates to the
     * caller instead of counting as a failed attempt.
     */
    private boolean launch(String[] mainArgs, URLClassLoader loader)
            throws IOException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException,
            ClassNotFoundException, NoSuchMethodException,
            SecurityException {

        if (loader == null) {
            return false;
        }

        Method m = getMainMethod(mainArgs, loader);
        if (m == null) {
            return false;
        }

        // Set as the context class loader so that code relying on it finds the launched jar's
        // classes.
        Thread.currentThread().setContextClassLoader(loader);
        // main is static, so the target is null. The array is wrapped in Object[] so it is passed
        // as the single String[] parameter instead of being spread across parameters. The call
        // blocks until main returns.
        m.invoke(null, new Object[] { mainArgs });
        return true;
    }

    private Method getMainMethod(String[] args, URLClassLoader loader)
            throws IOException, ClassNotFoundException,
            NoSuchMethodException, SecurityException {

        String mainClass = getMainClassName(loader);
        if (mainClass == null) {
            return null;
        }

        Class<?> clazz = loader.loadClass(mainClass);

        // getMethod finds only public methods whose parameter type is exactly String[].
        Method m = clazz.getMethod("main", args.getClass());

        m.setAccessible(true);
        int mods = m.getModifiers();
        // A main that is not public, static and void is rejected by the same exception that
        // getMethod throws for a missing method.
        if (m.getReturnType() != void.class || !Modifier.isStatic(mods) ||
                !Modifier.isPublic(mods)) {
            throw new NoSuchMethodException("main");
        }

        return m;
    }

    /**
     * Returns Main-Class from the manifest of the first loader URL whose text contains the
     * stripped main jar name, or null if no such URL yields one.
     */
    private String getMainClassName(URLClassLoader loader) {

        // We must explicitly read the main classname from the jar in case this is
        // a repackaged jar w/ shared classes, in which case, a different class
        // may have been specified as the main class in an earlier version, but may
        // be different in a newer version

        URL jarUrl = null;
        for (URL url : loader.getURLs ()) {

            // Only the main jar's manifest is used for the main class
            if (url.toString ().indexOf (Utils.stripPack200Extension (mainJarFilename)) != -1) {
                try {
                    // A jar URL ending in !/ addresses the archive root, so the manifest can be
                    // read the same way for local file URLs and remote http URLs.
                    jarUrl = new URL ("jar", "", url.toString () + "!/");
                    JarURLConnection uc = (JarURLConnection) jarUrl.openConnection ();
                    // Caching is off so that a jar replaced by a re-download is read afresh rather
                    // than through a JarFile opened earlier.
                    uc.setUseCaches (false);
                    Attributes attributes = uc.getMainAttributes ();
                    uc.getJarFile ().close ();
                    return attributes != null ? attributes.getValue (Attributes.Name.MAIN_CLASS) : null;
                } catch (Exception e) {
                    // After a failure the loop goes on to later matching URLs; null is returned if
                    // none succeeds.
                    logger.log (Level.SEVERE, "Failed to get main class name from " + jarUrl, e);
                }
            }
        }

        return null;

    }

}
