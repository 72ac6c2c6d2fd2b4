/*
 * Class loader for applications split into PAR files: it starts with no URLs and gains jars as
 * scanDirectory walks installed directories. scanDirectory adds each jar to the search path,
 * records native libraries for the current OS, and reads catalog.txt files mapping package
 * prefixes to PAR names. When a class is missing, findClass finds the PAR owning its package,
 * installs it and retries. Archives are kept one per file name and are released together by
 * closeArchives. Action is implemented only for setEnabled, which releases the launcher frame
 * once; the other Action methods do nothing.
 */
package cl.pelnorex.boot.app;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.swing.Action;

/**
 * Class loader for PAR files. Classes not found in the loaded files are looked up
 * in the PAR file that owns their package.
 *
 */
final class ParClassLoader extends URLClassLoader implements Action {
    private final HttpPropsClient fetcher;
    /**
     * One archive per PAR file name, created on first request by archiveFor.
     */
    private final ConcurrentHashMap<String, ParArchive> archives;
    /**
     * Keys are package names with a trailing dot, matching the entries of packagePrefixes.
     */
    private final ConcurrentHashMap<String, ParArchive> packageOwners;
    /**
     * Keys are lowercased file names; values are the file paths as strings.
     */
    private final ConcurrentHashMap<String, String> nativeLibraries;
    /**
     * Sorted so findClass can use floor to find the longest matching prefix.
     */
    private final ConcurrentSkipListSet<String> packagePrefixes;
    private final Path cacheDir;
    private final URI baseUri;

    /**
     * Nulled on the first setEnabled call so the frame is released once.
     */
    private volatile LaunchThread launcher; // Access from multiple threads

    ParClassLoader(ClassLoader parent, HttpPropsClient fetcher, URI baseUri, Path cacheDir, LaunchThread launcher) {
        // With no initial URLs, classes become visible only after scanDirectory calls addURL.
        super("pelnorex.boot", new URL[0], parent);
        this.fetcher = fetcher;
        this.baseUri = baseUri;
        this.cacheDir = cacheDir;
        this.launcher = launcher;
        this.nativeLibraries = new ConcurrentHashMap<>();
        this.archives = new ConcurrentHashMap<>();
        this.packageOwners = new ConcurrentHashMap<>();
        this.packagePrefixes = new ConcurrentSkipListSet<>();
    }

    @Override
    protected final String findLibrary(String libraryName) {
        if (libraryName != null && !libraryName.isEmpty()) {
            String filename = System.mapLibraryName(libraryName);
            String fullPath = nativeLibraries.get(filename.toLowerCase());
            if (fullPath != null) {
                return fullPath;
            }
        }
        return super.findLibrary(libraryName);
    }

    @Override
    protected final Class<?> findClass(String name) throws ClassNotFoundException {
        try {
            return super.findClass(name);
        } catch (ClassNotFoundException cnfe) {
            try {
                ParArchive archive = null;
                // Find the package mapping that matches this class
                // Prefixes end in ".", so "com.acme." sorts before "com.acme.Foo" and floor
                // returns it. A neighbour that is not a real prefix, such as "com.acme.b." for
                // "com.acme.c.Foo", is stepped over to the next lower entry.
                String matchingPackage = packagePrefixes.floor(name);
                while (matchingPackage != null && !name.startsWith(matchingPackage)) {
                    matchingPackage = packagePrefixes.lower(matchingPackage);
                }
                if (matchingPackage != null) {
                    archive = packageOwners.get(matchingPackage);
                }
                if (archive == null) {
                    throw new IllegalArgumentException("No PAR file for class: " + name);
                }
                // Install the PAR archive before retrying the findClass call
                archive.install(null);
            } catch (Throwable cause) {
                throw new ClassNotFoundException("Class not found: " + name, cause);
            }
            // A second miss, when the installed PAR lacks the class, throws ClassNotFoundException
            // to the caller.
            return super.findClass(name);
        }
    }

    /**
     * Walks the directory recursively. Names are lowercased, so "Catalog.TXT" and ".JAR" match
     * too; files of other types are ignored.
     */
    final void scanDirectory(Path dir) throws IOException {
        try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(dir)) {
            for (Path file : dirStream) {
                if (Files.isDirectory(file)) {
                    scanDirectory(file);
                    continue;
                }
                Path fileName;
                if ((fileName = file.getFileName()) != null) {
                    String filename = fileName.toString().toLowerCase();
                    if (filename.equals("catalog.txt")) {
                        Properties catalog = new Properties();
                        // Close the input stream after reading the catalog
                        try (FileInputStream stream = new FileInputStream(file.toFile())) {
                            catalog.load(stream);
                        }
                        // Add package-file mappings
                        for (Map.Entry<Object, Object> prop : catalog.entrySet()) {
                            String key;
                            String packageName;
                            String parName;
                            // "package." has eight characters, so "package.com.acme=lib.par" maps
                            // prefix "com.acme." to the archive for lib.par; the same package
                            // listed again for the same PAR is accepted.
                            if ((key = (String) prop.getKey()).startsWith("package.")
                                    && !(packageName = key.substring(8)).isEmpty()
                                    && (parName = (String) prop.getValue()) != null
                                    && !parName.isEmpty()) {
                                // Package file mapping found
                                String pkg = packageName + ".";
                                // Every mapping uses this loader's base URI.
                                ParArchive newArchive = archiveFor(parName, baseUri);
                                ParArchive archive;
                                if ((archive = packageOwners.putIfAbsent(pkg, newArchive)) == null) {
                                    // New package
                                    packagePrefixes.add(pkg);
                                } else if (!archive.getName().equals(parName)) {
                                    // Duplicate package spreading two PAR files
                                    throw new IllegalArgumentException(
                                            "Package [%s] in different PAR files: [%s] and [%s]".formatted(
                                                    packageName, archive.getName(), parName));
                                }
                            }
                        }
                    } else if (filename.endsWith(".jar")) {
                        // Jars become searchable by the next findClass call.
                        addURL(file.toUri().toURL());
                    } else if (filename.endsWith(".dll")) {
                        if (BootSupport.osType == BootSupport.OS_WINDOWS) {
                            // putIfAbsent keeps the first library found under a name; directory
                            // stream order is not specified.
                            nativeLibraries.putIfAbsent(filename, file.toString());
                        }
                    } else if (filename.endsWith(".dylib")) {
                        if (BootSupport.osType == BootSupport.OS_MAC) {
                            nativeLibraries.putIfAbsent(filename, file.toString());
                        }
                    } else if (filename.endsWith(".so") && BootSupport.osType == BootSupport.OS_LINUX) {
                        nativeLibraries.putIfAbsent(filename, file.toString());
                    }
                }
            }
        }
    }

    /**
     * computeIfAbsent creates at most one archive per name even across threads. Requesting an
     * existing name with a different base URI throws instead of returning the archive bound to the
     * other URI.
     */
    final ParArchive archiveFor(String filename, URI baseUri) {
        ParArchive archive = archives.computeIfAbsent(filename, (String name) -> {
            return new ParArchive(this, fetcher, baseUri, cacheDir, name);
        });
        if (!archive.getUri().equals(baseUri)) {
            throw new IllegalArgumentException("PAR [%s] with URI [%s] expecting [%s]".formatted(
                    filename, baseUri, archive.getUri()));
        }
        return archive;
    }

    /**
     * Each call adds another hook; LaunchThread calls it once, after the main class loads.
     */
    final void registerShutdownHook() {
        Thread release = new Thread(this::closeArchives);
        Runtime.getRuntime().addShutdownHook(release);
    }

    // Run from the shutdown hook, or after a launch that failed before main
    final void closeArchives() {
        // Iterates over a snapshot, so archives added while closing are not visited.
        for (ParArchive archive : new ArrayList<>(archives.values())) {
            archive.release();
        }
    }

    @Override
    public final boolean isEnabled() {
        return true;
    }

    // Releases the launcher frame on the first call
    @Override
    public final void setEnabled(boolean b) {
        LaunchThread current;
        if ((current = launcher) != null) {
            launcher = null; // Only once
            current.releaseFrame();
        }
    }

    @Override
    public final Object getValue(String key) {
        return null;
    }

    @Override
    public final void putValue(String key, Object value) {
        // Empty method
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // Empty method
    }

    @Override
    public final void addPropertyChangeListener(PropertyChangeListener listener) {
        // Empty method
    }

    @Override
    public final void removePropertyChangeListener(PropertyChangeListener listener) {
        // Empty method
    }
}
