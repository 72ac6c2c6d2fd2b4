/*
 * Starts a PAR application on its own non-daemon thread and reports progress and failures to the
 * launcher window. The constructor derives the PAR base URI and a per-codebase cache directory,
 * then creates a ParClassLoader that becomes this thread's context class loader. run() optionally
 * wipes the cache, installs the application PAR, reads Main-Class from its manifest and loads that
 * class through the loader. It then registers the archive-closing shutdown hook, publishes launch
 * settings as system properties, drops its own references and invokes main. The finally block
 * always clears the frame's loading flag so another launch can start.
 */
package cl.pelnorex.boot.app;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Starts the launching process on a new thread.
 *
 */
final class LaunchThread extends Thread {
    /**
     * Fields are volatile because run() uses them on this thread, while releaseFrame can also be
     * reached through the loader from other threads.
     */
    private volatile ParClassLoader loader;
    private volatile LauncherFrame frame;
    private volatile URI codebase;
    private volatile String appName;
    private volatile String[] args;
    private volatile Path appHome;
    private volatile Path parDir;
    private volatile String uuid;
    private volatile URI parBaseUri;
    private final boolean clearAll;

    LaunchThread(LauncherFrame frame, HttpPropsClient fetcher, String[] args, String uuid,
                 URI codebase, boolean clearAll) throws Exception {
        this.codebase = codebase;
        this.frame = frame;
        this.clearAll = clearAll;
        this.args = args;
        this.uuid = uuid;
        this.appName = BootSupport.getAppName();
        setName(this.appName);
        setDaemon(false);
        this.parBaseUri = codebase.resolve("pars/");
        // Each codebase gets its own cache under <app data>/<appName>/<safe codebase name>, so two
        // servers never share installed files.
        this.appHome = BootSupport.getAppDataDir().resolve(appName).resolve(BootSupport.toSafeFileName(codebase));
        this.parDir = appHome.resolve(appName);

        ClassLoader parent = getClass().getClassLoader();
        // The loader receives this thread so it can release the frame later through setEnabled.
        loader = new ParClassLoader(parent, fetcher, parBaseUri, appHome, this);
        // Code in the application that uses the context class loader will then find classes from
        // the PAR files.
        setContextClassLoader(loader);
    }

    @Override
    public final void run() {
        try {
            if (clearAll) {
                // Wiping the cache first makes the install below download everything again.
                BootSupport.deleteParApps(appHome);
            }
            // Install the application PAR file
            loader.archiveFor(appName, parBaseUri).install(frame);
            // readMainClass expects the installed file at parDir/<appName>.par.
            ValueHolder main = readMainClass();

            Method method = loader.loadClass(main.getValue()).getMethod("main", String[].class);
            // The hook is registered only once the main class has resolved; earlier failures close
            // the archives in the Throwable handler instead.
            loader.registerShutdownHook();

            frame.showIndeterminate();
            // The application reads these properties under its own name; they must be set before
            // the fields below are nulled.
            System.setProperty(appName + ".apphome", appHome.toString());
            System.setProperty(appName + ".codebase", codebase.toString());
            System.setProperty(appName + ".clearall", Boolean.toString(clearAll));
            System.setProperty(appName + ".uuid", uuid);

            // Release resources before calling main method
            loader = null;
            codebase = null;
            appName = null;
            appHome = null;
            parDir = null;
            parBaseUri = null;
            uuid = null;

            Messages.resetBundle();
            // Wrapping args in an Object[] passes the String[] as main's single argument instead
            // of spreading it as varargs.
            method.invoke(null, new Object[]{args});
            releaseFrame(); // Release the frame after main returns
        } catch (InvocationTargetException e) {
            LauncherFrame target;
            // The frame may already be null once it has been released.
            if ((target = frame) != null) {
                target.reportFailure(e.getCause());
            }
        } catch (Throwable e) {
            ParClassLoader failed;
            if ((failed = loader) != null) {
                // Failed before main: free the PAR locks, so another launch can take them
                failed.closeArchives();
            }
            LauncherFrame target;
            if ((target = frame) != null) {
                target.reportFailure(e);
            }
        } finally {
            LauncherFrame target;
            if ((target = frame) != null) {
                target.clearLoading();
            }
        }
    }

    /**
     * Returns the manifest's Main-Class. The existence and readability checks throw before the try
     * and leave parDir in place. Any IOException inside the try, such as a corrupt jar, a missing
     * manifest or a blank Main-Class, deletes parDir so the next launch downloads it again; a
     * deletion failure is attached as suppressed.
     */
    private ValueHolder readMainClass() throws IOException {
        String filename = appName + ".par";
        File par = parDir.resolve(filename).toFile();
        if (!par.exists()) {
            throw new FileNotFoundException("File does not exist: " + filename);
        }
        if (!par.canRead()) {
            throw new FileNotFoundException("File cannot be read: " + filename);
        }
        try (JarFile jar = new JarFile(par)) {
            Manifest manifest;
            if ((manifest = jar.getManifest()) == null) {
                throw new IOException("Missing MANIFEST in file: " + filename);
            }
            String main;
            if ((main = manifest.getMainAttributes().getValue(Attributes.Name.MAIN_CLASS)) == null || main.isBlank()) {
                throw new IOException("Missing Main-Class in file: " + filename);
            }
            return new ValueHolder(main);
        } catch (IOException e) {
            try {
                //  The downloaded PAR file cannot be a valid application
                BootSupport.deleteTree(parDir, null);
            } catch (IOException suppressed) {
                e.addSuppressed(suppressed);
            }
            throw e;
        }
    }

    /**
     * Taking the frame into a local and nulling the field first makes later calls do nothing; the
     * frame then saves the URL history and closes on the event thread.
     */
    final void releaseFrame() {
        LauncherFrame current = frame;
        frame = null; // Only once
        args = null;
        if (current != null) {
            current.saveUrlsAndClose();
        }
    }
}
