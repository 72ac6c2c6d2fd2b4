package cl.pelnorex.boot.app;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Runtime descriptor/manager for a single PAR archive.
 * <p>
 * Owns and manages a per-archive OS lock/channel lifecycle and optional install
 * behavior through {@link #install(LauncherFrame)} and cleanup through
 * {@link #release()}.
 * </p>
 */
final class ParArchive {

	/**
	 * Parent PAR cache.
	 */
	private final ParClassLoader cache;
	/**
	 * HTTP client used for downloading PAR files.
	 */
	private final HttpPropsClient client;
	/**
	 * Synchronization monitor for archive transitions.
	 */
	private final Object lock;
	/**
	 * Local PAR directory.
	 */
	private final Path dir;
	/**
	 * Archive base name (without {@code .par}).
	 */
	private final String name;
	/**
	 * Per-archive lock file path.
	 */
	private final File lockFile;
	/**
	 * Remote PAR URI.
	 */
	private final URI uri;
	/**
	 * Lock file handle.
	 */
	private volatile RandomAccessFile lockRaf;
	/**
	 * OS lock channel.
	 */
	private volatile FileChannel channel;
	/**
	 * Acquired OS lock.
	 */
	private volatile FileLock fileLock;
	/**
	 * Indicates whether install/load was completed.
	 */
	private volatile boolean loaded;

	/**
	 * Creates a PAR archive descriptor.
	 *
	 * @param parent   parent PAR cache
	 * @param client   HTTP client
	 * @param uri      base URI of the PAR files
	 * @param cacheDir base directory for the archive content
	 * @param name     PAR name
	 */
	ParArchive(ParClassLoader parent, HttpPropsClient client, URI uri, Path cacheDir, String name) {
		super();
		this.cache = parent;
		this.client = client;
		this.name = name;
		this.uri = uri;

		// Prepare content directory and lock file path
		this.lock = new Object();
		this.dir = cacheDir.resolve(name);
		// Beside the content directory, so that clearing the directory keeps it
		this.lockFile = cacheDir.resolve(name + ".par.lck").toFile();
	}

	/**
	 * Returns the PAR archive name.
	 *
	 * @return archive basename
	 */
	final String getName() {
		return this.name;
	}

	/**
	 * Returns the remote URI for this PAR.
	 *
	 * @return PAR URI
	 */
	final URI getUri() {
		return this.uri;
	}

	/**
	 * Ensures this PAR is available locally and extracted.
	 * <p>
	 * Acquires an exclusive per-archive lock to coordinate concurrent PAR
	 * downloads.
	 * </p>
	 *
	 * @param frame launcher window whose progress bar follows the download, or {@code null}
	 * @throws Exception when download, verification, extraction or load fails
	 */
	final void install(LauncherFrame frame) throws Exception {
		synchronized (this.lock) {
			if (this.loaded) {
				// Already installed
				return;
			}

			// Prepare directory to contain the PAR file content
			Files.createDirectories(this.dir);

			// Create lock file using lock/channel mechanism for "real" locking between
			// processes
			final RandomAccessFile raf = new RandomAccessFile(this.lockFile, "rw");
			try {
				final FileChannel channel = raf.getChannel();
				final FileLock fileLock = channel.tryLock();
				if (fileLock == null) {
					// Lock held elsewhere, just load the directory content
					raf.close();
					this.cache.scanDirectory(this.dir);
				} else {
					// Lock acquired, we are the thread that will download and install the PAR
					final String parFileName = this.name + ".par";
					final Path dst = this.dir.resolve(parFileName);
					final URI parUri = this.uri.resolve(parFileName);

					// Download the PAR file from the URL
					final int result = this.client.downloadFile(parUri, dst, BootSupport.formatLastModified(dst), frame);
					switch (result) {
					case 0:
						// File was found and downloaded, extract its content
						BootSupport.deleteTree(dst.getParent(), dst);
						final File dstFile = dst.toFile();
						try (final JarFile jar = new JarFile(dstFile)) {
							final Enumeration<JarEntry> files = jar.entries();
							while (files.hasMoreElements()) {
								final JarEntry entry = files.nextElement();
								final String entryName = entry.getName();
								if (!entryName.startsWith("META-INF")) {
									final Path f = dir.resolve(entryName).normalize();
									if (!f.startsWith(dir.normalize())) {
										// Entry name that climbs out of the content directory
										throw new IOException("Invalid entry name: " + entryName);
									}
									if (entry.isDirectory()) {
										Files.createDirectories(f);
									} else {
										// Native libraries are installed only for the matching OS type
										boolean install = false;
										final String lowercaseName = entryName.toLowerCase();
										if (lowercaseName.endsWith(".dll")) {
											install = (BootSupport.osType == BootSupport.OS_WINDOWS);
										} else if (lowercaseName.endsWith(".dylib")) {
											install = (BootSupport.osType == BootSupport.OS_MAC);
										} else if (lowercaseName.endsWith(".so")) {
											install = (BootSupport.osType == BootSupport.OS_LINUX);
										} else {
											install = true;
										}
										if (install) {
											// A zip may hold no entry for the folder of a file
											Files.createDirectories(f.getParent());
											try (InputStream in = jar.getInputStream(entry)) {
												Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
											}
											// Verify the signature of the file
											if (!JarSignatureVerifier.isEntryTrusted(entry)) {
												throw new IOException("File with invalid signature: " + dstFile.getName());
											}
											// Update modification time
											final FileTime filetime = entry.getLastModifiedTime();
											if (filetime != null) {
												Files.setLastModifiedTime(f, filetime);
											}
										}
									}
								}
							}
						} catch (IOException | SecurityException e) {
							// Invalid PAR file (a SecurityException tells of an altered entry), remove directory
							try {
								BootSupport.deleteTree(dst.getParent(), null);
							} catch (IOException e2) {
								e.addSuppressed(e2);
							}
							throw e;
						}
						break;
					case 1:
						// File not modified, was already installed
						break;
					default:
						// File was not found
						throw new FileNotFoundException("PAR file not found: " + parUri);
					}

					// Load the PAR file content from its directory
					this.cache.scanDirectory(this.dir);

					// Success, save channel and lock to cache
					this.channel = channel;
					this.fileLock = fileLock;
					this.lockRaf = raf;
				}
			} catch (Exception e) {
				try {
					raf.close();
				} catch (IOException e2) {
					// Append to the exception
					e.addSuppressed(e2);
				}
				throw e;
			}

			// Mark loaded
			this.loaded = true;
		}
	}

	/**
	 * Releases per-archive OS lock resources.
	 * <p>
	 * Safe to call multiple times.
	 * </p>
	 */
	final void release() {
		synchronized (this.lock) {
			// Release file locks
			final FileLock fileLock = this.fileLock;
			if (fileLock != null) {
				try {
					fileLock.release();
				} catch (Throwable tr) {
					// Discard
				}
				this.fileLock = null;
			}
			final FileChannel channel = this.channel;
			if (channel != null) {
				try {
					channel.close();
				} catch (Throwable tr) {
					// Discard
				}
				this.channel = null;
			}
			final RandomAccessFile raf = this.lockRaf;
			if (raf != null) {
				try {
					raf.close();
				} catch (Throwable tr) {
					// Discard
				}
				this.lockRaf = null;
			}

			// Remove lock file if we acquired the lock
			if (fileLock != null) {
				try {
					this.lockFile.delete();
				} catch (Throwable tr) {
					// Discard
				}
			}
		}
	}
}
