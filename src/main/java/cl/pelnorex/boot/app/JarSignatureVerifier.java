package cl.pelnorex.boot.app;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Checks the signatures of the launcher jar and of the PAR entries.
 * <p>
 * The certificates that sign the launcher jar become the trusted ones: a PAR
 * entry is trusted only when one of them signs it too.
 * </p>
 */
final class JarSignatureVerifier {

	/**
	 * Signer certificates of the launcher jar, empty until it has been verified.
	 */
	private static volatile Set<Certificate> trusted = Set.of();

	private JarSignatureVerifier() {
	}

	/**
	 * Verifies the jar that holds the given class: every entry outside
	 * {@code META-INF} that is not a folder must be signed and intact. On success
	 * its signer certificates become the trusted ones.
	 *
	 * @param type class whose code source is verified
	 * @return {@code true} when the jar is signed and intact
	 */
	static boolean isJarTrusted(Class<?> type) {
		try {
			final CodeSource source = type.getProtectionDomain().getCodeSource();
			final Set<Certificate> signers = new HashSet<>();
			try (JarFile jar = new JarFile(Path.of(source.getLocation().toURI()).toFile(), true)) {
				final Enumeration<JarEntry> entries = jar.entries();
				while (entries.hasMoreElements()) {
					final JarEntry entry = entries.nextElement();
					if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
						continue;
					}
					// Signers are known, and digests checked, only once the entry is read whole
					try (InputStream in = jar.getInputStream(entry)) {
						in.transferTo(OutputStream.nullOutputStream());
					}
					final CodeSigner[] codeSigners = entry.getCodeSigners();
					if (codeSigners == null) {
						return false;
					}
					for (CodeSigner signer : codeSigners) {
						signers.add(signer.getSignerCertPath().getCertificates().get(0));
					}
				}
			}
			if (signers.isEmpty()) {
				return false;
			}
			trusted = Set.copyOf(signers);
			return true;
		} catch (Throwable tr) {
			// Not a jar, unreadable, or an altered entry
			BootLogger.logThrowable(tr, "Could not verify [%s]", type.getName());
			return false;
		}
	}

	/**
	 * Tells whether a fully read entry is signed by a trusted certificate.
	 *
	 * @param entry jar entry, already read to its end
	 * @return {@code true} when one of its signers is trusted
	 */
	static boolean isEntryTrusted(JarEntry entry) {
		final CodeSigner[] codeSigners = entry.getCodeSigners();
		if (codeSigners != null) {
			for (CodeSigner signer : codeSigners) {
				if (trusted.contains(signer.getSignerCertPath().getCertificates().get(0))) {
					return true;
				}
			}
		}
		return false;
	}
}
