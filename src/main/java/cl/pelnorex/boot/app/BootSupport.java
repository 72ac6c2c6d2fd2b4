package cl.pelnorex.boot.app;

import java.awt.Component;
import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.swing.JOptionPane;

/**
 * Static properties and utility methods used by the loader.
 */
final class BootSupport {
    static final int OS_UNKNOWN = 0;
    static final int OS_LINUX = 1;
    static final int OS_MAC = 2;
    static final int OS_WINDOWS = 3;
    private static final DateTimeFormatter HTTP_DATE_FORMATTER;

    static {
        int osType = OS_UNKNOWN;
        String str;
        if ((str = System.getProperty("os.name")) != null && !str.isEmpty()) {
            if ((str = str.toLowerCase()).startsWith("windows"))
                osType = OS_WINDOWS;
            else if (str.startsWith("mac"))
                osType = OS_MAC;
            else if (str.startsWith("linux"))
                osType = OS_LINUX;
        }
        BootSupport.osType = osType;
        // Locale.US keeps day and month names in English, and the GMT zone makes the offset print
        // as "GMT", e.g. "Tue, 05 Mar 2024 14:07:09 GMT".
        HTTP_DATE_FORMATTER = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss O").withLocale(Locale.US)
                .withZone(ZoneId.of("GMT"));
    }
    /**
     * This field has no initializer on purpose: the static block above assigns it first, and an
     * initializer here would run after that block and overwrite the detected value.
     */
    static int osType;

    /**
     * Obtain a {@code String} representation of the OS type and architecture. Examples: {@code windows_x86_64},
     * {@code linux_arm}
     * 
     * @return The platform id
     */
    static String platformId() {
        String type;
        switch (osType) {
            case OS_WINDOWS:
                type = "windows";
                break;
            case OS_MAC:
                type = "macos";
                break;
            case OS_LINUX:
                type = "linux";
                break;
            default:
                type = "unknown";
                break;
        }
        String arch;
        // Lowercased as reported by the JVM, e.g. "windows_amd64".
        if ((arch = System.getProperty("os.arch")) == null)
            arch = "unknown";
        else
            arch = arch.toLowerCase();
        return type + '_' + arch;
    }

    /**
     * Obtain the application name as configured at installation time (property {@code boot.app.name}). See also
     * {@link #getEnvName()}.
     * <p>
     * If the application name property has not been set, this method returns {@code null}.
     * </p>
     * 
     * @return The trimmed application name, or {@code null}.
     */
    static String getAppName() {
        String info;
        if ((info = System.getProperty("boot.app.name")) != null)
            info = info.trim();
        return info;
    }

    /**
     * Obtain the application environment name as configured at installation time (property {@code boot.env.name}).
     * See also {@link #getAppName()}.
     * <p>
     * If the environment name property has not been set, this method returns {@code null}.
     * </p>
     * 
     * @return The trimmed environment name, or {@code null}.
     */
    static String getEnvName() {
        String info;
        if ((info = System.getProperty("boot.env.name")) != null)
            info = info.trim();
        return info;
    }

    /**
     * Obtain the application codebase as configured at installation time (property {@code boot.codebase}).
     * <p>
     * If the codebase property has not been set, this method returns {@code null}.
     * </p>
     * 
     * @return The trimmed codebase, or {@code null}.
     */
    static String getCodebase() {
        String info;
        if ((info = System.getProperty("boot.codebase")) != null)
            info = info.trim();
        return info;
    }

    /**
     * Obtain the application update URI as configured at installation time (property {@code boot.update.uri}).
     * <p>
     * If the update URI property has not been set, this method returns {@code null}.
     * </p>
     * 
     * @return The trimmed update URI, or {@code null}.
     */
    static String getUpdateUri() {
        String info;
        if ((info = System.getProperty("boot.update.uri")) != null)
            info = info.trim();
        return info;
    }

    /**
     * Obtain the application version (as set by {@code jpackage}). If not available, use the package version
     * instead.
     * 
     * @return The version string (e.g.: {@code "1.0"}).
     */
    static String getAppVersion() {
        String version;
        // A blank jpackage version is treated the same as a missing one.
        if ((version = System.getProperty("jpackage.app-version")) == null || version.isBlank())
            version = getPackageVersion();
        return version;
    }

    /**
     * Obtain the specification version of this package.
     * 
     * @return The specification version (e.g.: {@code "1.0"})
     */
    static String getPackageVersion() {
        Package thisPackage;
        String specVersion;
        if ((specVersion = ((thisPackage = Main.class.getPackage()) == null) ? null
                : thisPackage.getSpecificationVersion()) == null || specVersion.isBlank())
            specVersion = "1.1";
        return specVersion;
    }

    /**
     * Build a string consisting of all error messages under the given root throwable. Duplicate, successive messages
     * are excluded.
     * 
     * @param exc
     *            The base throwable.
     * @return The nested messages, one per line, or {@code "null"} if there are none.
     */
    private static String describeThrowable(Throwable exc) {
        StringBuilder nestedList = new StringBuilder(128);
        String previous = null;
        for (; exc != null; exc = exc.getCause()) {
            String message;
            // Blank messages fall back to toString, so each level still contributes a line naming
            // its class.
            if ((message = exc.getLocalizedMessage()) == null || message.isBlank())
                message = exc.toString();
            // Only successive repeats are skipped, such as a wrapper that reuses its cause's
            // message. Repeats further apart are listed again.
            if (previous == null || !previous.equals(message)) {
                if (nestedList.length() > 0)
                    nestedList.append(System.lineSeparator());
                previous = message;
                nestedList.append(message);
            }
        }
        return (!nestedList.isEmpty()) ? nestedList.toString() : "null";
    }

    /**
     * Delete every subdirectory of the given directory that contains an eponymous PAR file
     * ({@code <name>/<name>.par}), together with its contents.
     * 
     * @param startDir
     *            The parent directory to search for candidate subdirectories.
     * @throws IOException
     *             Thrown by failed file access operation.
     */
    static void deleteParApps(final Path startDir) throws IOException {
        // Candidates are collected first so nothing is deleted while the directory stream is still
        // open. A match looks like "app/app.par"; a directory without its eponymous PAR file is
        // left alone.
        final List<Path> topLevelDirs = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(startDir)) {
            for (final Path topLevelDir : stream) {
                if (Files.isDirectory(topLevelDir) && Files
                    .isRegularFile(topLevelDir.resolve(topLevelDir.getFileName().toString() + ".par"))) {
                    topLevelDirs.add(topLevelDir);
                }
            }
        }
        for (final Path topLevelDir : topLevelDirs)
            deleteTree(topLevelDir, null);
    }

    /**
     * Delete everything under the given start directory recursively; optionally, leave the specified file untouched.
     * The start directory itself is deleted only when no exception is given.
     * 
     * @param topLevelDir
     *            The top-level directory for that storage area (starting point).
     * @param exceptFile
     *            The file that should not be deleted (or {@code null}).
     * @throws IOException
     *             Thrown by failed file access operation.
     */
    static void deleteTree(Path topLevelDir, final Path exceptFile) throws IOException {
        clearDirectory(topLevelDir, exceptFile);
        if (exceptFile == null) {
            // The start directory is kept whenever an exception is given, since it still holds the
            // kept file. File.delete reports failure only through its return value, which is
            // ignored here.
            topLevelDir.toFile().delete();
        }
    }

    /**
     * Delete everything under the given start directory recursively; optionally, leave the specified file untouched.
     * <p>
     * Subdirectories are cleared recursively with the same exception and then deleted. A non-directory entry equal to
     * the exception is kept.
     * </p>
     * <p>
     * <strong>NOTE:</strong> This method only deletes files and sub-directories. The topmost directory itself remains
     * and need to be handled separately.
     * </p>
     * 
     * @param startDir
     *            The directory to scan for deletion.
     * @param exceptFile
     *            The file that should not be deleted (or {@code null}).
     * @throws IOException
     *             Operation was unsuccessful.
     */
    private static void clearDirectory(final Path startDir, final Path exceptFile) throws IOException {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(startDir)) {
            for (final Path path : stream) {
                if (Files.isDirectory(path)) {
                    clearDirectory(path, exceptFile);
                    // Runs after the recursive clear because a directory can only be deleted once
                    // empty. A subdirectory still holding the excepted file stays, as this delete
                    // then fails quietly.
                    path.toFile().delete();
                } else {
                    // Path.equals compares paths textually, so the exception must be built the
                    // same way as the entries here, e.g. resolved from the same start directory.
                    if (exceptFile != null && path.equals(exceptFile)) {
                        continue;
                    }
                    path.toFile().delete();
                }
            }
        }
    }

    /**
     * Create an HTTP date string suitable for a {@code Last-Modified} header.
     * 
     * @param file
     *            The file whose last modified time makes for the {@code Last-Modified} value.
     * @return Corresponding date string, or {@code null} if the time is unavailable.
     */
    static String formatLastModified(final Path file) {
        final long lastModified;
        // File.lastModified gives 0 when the file is missing or unreadable, so no header is
        // produced then. A file truly stamped at the epoch is treated the same way.
        if ((lastModified = file.toFile().lastModified()) == 0) {
            return null;
        }
        return HTTP_DATE_FORMATTER.format(Instant.ofEpochMilli(lastModified));
    }

    /**
     * Process an RFC 1123 HTTP date and get the epoch time from it (milliseconds, whole seconds).
     * 
     * @param httpDate
     *            Date as received via an {@code If-Modified-Since} or similar HTTP header.
     * @return Epoch time in milliseconds.
     */
    static long parseHttpDate(final String httpDate) {
        // Whole seconds only, so "Tue, 05 Mar 2024 14:07:09 GMT" gives 1709647629000 and compares
        // equal to a file time of 1709647629750 cut to the second. Input that does not parse
        // throws DateTimeParseException.
        return ZonedDateTime.parse(httpDate, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().getEpochSecond() * 1000L;
    }

    /**
     * Convert a provided codebase string into a URI that can be used to access files thereunder. The URI must be
     * absolute; query and fragment are dropped and the path is made to end with a slash.
     * <p>
     * For example, the following is acceptable as a codebase: {@code https://apps.example/portal}. It serves as a base
     * that can be safely combined with a file name.
     * </p>
     * 
     * @param codebase
     *            The codebase (base for relative URIs).
     * @return The corresponding URI ending with a slash.
     * @throws IllegalArgumentException
     *             Invalid code base.
     */
    static URI toCodebaseUri(final String codebase) {
        URI uri;
        final URI rawUri;
        try {
            if (!(rawUri = new URI(codebase)).isAbsolute())
                throw new IllegalArgumentException("URI missing protocol");
            String filePath;
            // Opaque URIs such as "mailto:x" have no path, so the root path is used instead.
            if ((filePath = rawUri.getPath()) == null)
                filePath = "/";
            else if (!filePath.endsWith("/"))
                filePath = filePath + '/';
            uri = new URI(rawUri.getScheme(), rawUri.getAuthority(), filePath, null, null);
        } catch (final Throwable exc) {
            // Both a syntax error and a relative URI end up here with the same message.
            throw new IllegalArgumentException(Messages.formatMessage("invalid.codebase", codebase));
        }

        return uri;
    }

    /**
     * Obtain the directory that contains the application data. It is named after the root home (property
     * {@code boot.root.home}), which has a default value.
     * <p>
     * Per OS, this is as follows:
     * <ul>
     * <li><strong>Windows</strong> (or unknown OS name): {@code %LOCALAPPDATA%\<root.home>}, else
     * {@code %APPDATA%\<root.home>}, else {@code <user.home>\<root.home>}</li>
     * <li><strong>Others:</strong> {@code <user.home>/.<root.home>.lower().replace(' ','_')}</li>
     * </ul>
     * </p>
     * 
     * @return The path to the application data root directory.
     */
    static Path getAppDataDir() {
        String rootHome;
        if ((rootHome = System.getProperty("boot.root.home")) == null || rootHome.isBlank())
            rootHome = "PELNOREX Software";
        String osName;
        // Unlike the static block, this test is case-sensitive and treats a missing os.name as
        // Windows.
        if ((osName = System.getProperty("os.name")) == null || osName.startsWith("Windows")) {
            // Look for a LOCALAPPDATA or APPDATA environment variable first.
            String appDataPath;
            Path appData;
            if ((appDataPath = System.getenv("LOCALAPPDATA")) != null && !appDataPath.isBlank()
                    && Files.isDirectory(appData = Path.of(appDataPath))) {
                return appData.resolve(rootHome);
            }
            if ((appDataPath = System.getenv("APPDATA")) != null && !appDataPath.isBlank()
                    && Files.isDirectory(appData = Path.of(appDataPath))) {
                return appData.resolve(rootHome);
            }

            // No APPDATA: fall back to user home.
            return Path.of(System.getProperty("user.home")).resolve(rootHome);
        }
        final Path appDataHome;
        // For example, "PELNOREX Software" becomes ".pelnorex_software" under the user home.
        rootHome = '.' + rootHome.toLowerCase().replace(' ', '_');
        appDataHome = Path.of(System.getProperty("user.home"));

        // Linux, Mac
        return appDataHome.resolve(rootHome);
    }

    /**
     * Convert the given URI into a string usable as a file name within the files area.
     * <p>
     * Unsupported characters are replaced with a tilde {@code ('~')}. The slash separator is replaced with an
     * underscore {@code ('_')}. A trailing underscore is removed.
     * </p>
     * 
     * @param uri
     *            The URI from which to obtain the file name.
     * @return The corresponding, supported version of the file name obtained from the URI.
     */
    static String toSafeFileName(final URI uri) {
        String name;
        // A URI without authority contributes the text "null" here, by string concatenation.
        final StringBuilder result = new StringBuilder((name = uri.getAuthority() + uri.getPath()).length());
        for (final char ch : name.toCharArray()) {
            switch (ch) {
                case '/':
                    result.append('_');
                    break;
                default:
                    result.append(ch);
                    break;
                case '\\':
                case '<':
                case '>':
                case ':':
                case '*':
                case '?':
                case '|':
                case '"':
                    result.append('~');
                    break;
            }
        }
        if (!(name = result.toString()).endsWith("_"))
            return name;
        return name.substring(0, name.length() - 1);
    }

    /**
     * Return an ID made from the host name, user name, user home, OS architecture and OS name. The value is a
     * name-based version 3 UUID.
     * 
     * @return The machine instance ID.
     */
    static String computeMachineId() {
        String name;
        try {
            name = InetAddress.getLocalHost().getHostName();
        } catch (Throwable exc) {
            name = "hname";
        }
        String uname = System.getProperty("user.name", "uname");
        String uhome = System.getProperty("user.home", "uhome");
        final String arch = System.getProperty("os.arch", "oarch");
        final String oname = System.getProperty("os.name", "oname");
        // The parts are joined without separators, so the ID stays the same only while all five
        // values stay the same. Missing properties fall back to fixed placeholder words.
        final ByteArrayOutputStream uniqueName = new ByteArrayOutputStream(90);
        uniqueName.writeBytes(name.toLowerCase().getBytes(StandardCharsets.UTF_8));
        uniqueName.writeBytes(uname.toLowerCase().getBytes(StandardCharsets.UTF_8));
        uniqueName.writeBytes(uhome.toLowerCase().getBytes(StandardCharsets.UTF_8));
        uniqueName.writeBytes(arch.toLowerCase().getBytes(StandardCharsets.UTF_8));
        uniqueName.writeBytes(oname.toLowerCase().getBytes(StandardCharsets.UTF_8));
        // nameUUIDFromBytes yields a version 3 UUID from the MD5 hash, so the same input always
        // gives the same ID.
        return UUID.nameUUIDFromBytes(uniqueName.toByteArray()).toString();
    }

    /**
     * Display an {@code OK} only error dialog box with the message built from the given throwable, on the event
     * dispatch thread. The message is logged before the dialog is shown.
     * 
     * @param parent
     *            The parent frame that owns the dialog.
     * @param exc
     *            The throwable for which details are to be displayed.
     * @param title
     *            The dialog title.
     * @param exit
     *            {@code true} to exit the process with status 1 once the dialog is closed.
     */
    static void showErrorDialog(final Component parent, final Throwable exc, final String title,
            final boolean exit) {
        // Swing dialogs must be shown on the event dispatch thread. Calls from elsewhere are
        // queued and return at once.
        if (EventQueue.isDispatchThread()) {
            showErrorDialogNow(parent, exc, title, exit);
            return;
        }
        EventQueue.invokeLater(() -> showErrorDialogNow(parent, exc, title, exit));
    }

    private static void showErrorDialogNow(final Component parent, final Throwable exc, final String title,
            final boolean exit) {
        try {
            String nestedMessage;
            BootLogger.logSevere(nestedMessage = describeThrowable(exc));
            final int length;
            int i = 0;
            // Break long messages into lines of at most 135 characters.
            if ((length = nestedMessage.length()) > 135) {
                final StringBuilder formatted = new StringBuilder(length + 20);
                while (i < length) {
                    if (formatted.length() > 0)
                        formatted.append('\n');
                    if (length - i > 135) {
                        formatted.append(nestedMessage.substring(i, i + 135));
                        i += 135;
                    } else {
                        formatted.append(nestedMessage.substring(i));
                        i = length;
                    }
                }
                nestedMessage = formatted.toString();
            }
            JOptionPane.showMessageDialog(parent, nestedMessage, title, JOptionPane.ERROR_MESSAGE);
        } finally {
            // Being in finally, the exit happens even if logging or the dialog throws.
            if (exit)
                System.exit(1);
        }
    }
}
