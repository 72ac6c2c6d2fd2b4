/*
 * Checks JarSignatureVerifier on jars built by TestSupport, and BootConfig's fallbacks for the
 * title, the URLs and the list name. A jar is accepted only when it is signed and unaltered. An
 * entry is accepted only when the key of the last accepted jar signs it.
 */
package cl.pelnorex.boot.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;

/**
 * Start job: the signature check that guards the window, and the argument rules.
 */
class StartTest {

	@Test
	void trustsOnlySignedIntactJarsAndEntriesOfTheirSigner() throws Exception {
		final Object[] entries = { "s/Signed.class", TestSupport.compile("s.Signed", "package s; public class Signed {}"), "a.txt", "a" };
		final Path signed = TestSupport.jar("signed.jar", null, "boot", entries);
		// The altered copy fails on a digest mismatch. The added b.txt has no signers, which alone
		// makes the check return false.
		assertFalse(trusted(TestSupport.alter(signed, "altered.jar", "a.txt")));
		assertFalse(trusted(TestSupport.alter(signed, "added.jar", "b.txt")));
		// Main is loaded from a classes folder, not a jar, so opening it as a JarFile throws and
		// the catch returns false.
		assertFalse(JarSignatureVerifier.isJarTrusted(Main.class), "classes folder");
		// Only this success sets the trusted key to "boot"; the failed checks above left it
		// unchanged, and the entry checks below depend on it.
		assertTrue(trusted(signed));
		assertTrue(entryTrusted(signed));
		assertFalse(entryTrusted(TestSupport.jar("other.jar", null, "other", entries)));
		assertFalse(entryTrusted(TestSupport.jar("plain.jar", null, null, entries)));
	}

	@Test
	void resolvesTitleAndUrlFallbacks() {
		try {
			System.setProperty("codebase", "http://c/");
			// A blank title falls back to the default. With no URL arguments, the codebase
			// property supplies the only URL.
			final BootConfig none = new BootConfig(new String[] { "--boot.name=n", "--boot.title= " });
			assertEquals("Acme Soft", none.getTitle());
			assertEquals(List.of("http://c/"), none.getUrls());
			assertEquals("n", none.getListName());
			System.setProperty("boot.title", "Sys");
			// The blank URL argument is dropped.
			final BootConfig two = new BootConfig(new String[] { "--boot.url=a", "--boot.url= ", "--boot.url=b" });
			assertEquals("Sys", two.getTitle());
			assertEquals(List.of("a", "b"), two.getUrls());
			assertFalse(two.hasSingleUrl());
			// A title argument wins over the boot.title property.
			assertEquals("T", new BootConfig(new String[] { "--boot.title=T" }).getTitle());
		} finally {
			System.clearProperty("codebase");
			System.clearProperty("boot.title");
		}
	}

	private static boolean trusted(Path jar) throws Exception {
		// A null parent makes s.Signed come from this jar rather than the test class path.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { jar.toUri().toURL() }, null)) {
			return JarSignatureVerifier.isJarTrusted(loader.loadClass("s.Signed"));
		}
	}

	private static boolean entryTrusted(Path path) throws Exception {
		try (JarFile jar = new JarFile(path.toFile())) {
			final JarEntry entry = jar.getJarEntry("a.txt");
			// An entry's signers are known only after it has been read to the end.
			jar.getInputStream(entry).readAllBytes();
			return JarSignatureVerifier.isEntryTrusted(entry);
		}
	}
}
