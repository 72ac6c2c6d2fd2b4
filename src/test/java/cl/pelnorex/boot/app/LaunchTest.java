/*
 * Runs launch jobs end to end against PARs that TestSupport builds and serves on the loopback.
 * LaunchThread installs and starts the sample application from a shown LauncherFrame and reuses
 * the cached copy on the next launch. ParClassLoader fetches a catalog package's PAR only when one
 * of its classes is first asked for. A launch is refused when its PAR is unsigned, signed with the
 * other key, altered after signing or missing Main-Class. Only the .so library of the native PAR
 * is unpacked. The "boot" key is trusted once before every test, and the application and
 * environment names are fixed as system properties.
 */
package cl.pelnorex.boot.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Launch jobs: install and run a PAR, lazy PARs, refusals, native libraries and lock files.
 */
class LaunchTest {

	@BeforeAll
	static void trustBootKey() throws Exception {
		// Must come before any install, because entry checks compare signers against the trusted
		// set, which stays empty until a signed jar has been verified.
		TestSupport.trustBootKey();
		System.setProperty("boot.app.name", "hello");
		System.setProperty("boot.env.name", "test");
	}

	@Test
	void installsRunsAndReusesTheCachedPar() throws Exception {
		final URI codebase = TestSupport.publish("run/", new Properties());
		final Path appHome = appHome(codebase);
		TestSupport.STATUSES.clear();
		// The sample's main disables its class loader through the Action interface, which the test
		// expects to close the window.
		launch(codebase, true);
		// Both launcher arguments reach the application's main unchanged and in order.
		assertEquals("--boot.url=" + codebase + " --boot.url=http://other/", System.getProperty("hello.args"));
		assertEquals(appHome.toString(), System.getProperty("hello.apphome"));
		assertEquals(codebase.toString(), System.getProperty("hello.codebase"));
		assertEquals("false", System.getProperty("hello.clearall"));
		assertEquals("uuid", System.getProperty("hello.uuid"));
		// The lock is held until exit, where the shutdown hook releases it
		assertTrue(Files.exists(appHome.resolve("hello.par.lck")));
		// Releases the PAR lock the way the shutdown hook would, so the next check sees the lock
		// file gone.
		TestSupport.exit();
		assertFalse(Files.exists(appHome.resolve("hello.par.lck")));
		System.clearProperty("hello.args");
		launch(codebase, true);
		// Exactly two PAR requests were served. The first launch downloaded the PAR whole (200);
		// the second asked with the cached copy's date and got 304, so the cached PAR was reused.
		assertEquals(List.of(200, 304), TestSupport.STATUSES);
		assertTrue(System.getProperty("hello.args").startsWith("--boot.url"));
	}

	@Test
	void loadsCatalogPackagesFromTheirOwnPar() throws Exception {
		final byte[] lazy = TestSupport.compile("lazy.Lazy", "package lazy; public class Lazy {}");
		final byte[] late = TestSupport.compile("lazy.c.Late", "package lazy.c; public class Late {}");
		// "lazy.b." sorts between "lazy." and lazy.c.Late; the folder jars/ has no entry of its own
		TestSupport.jar("lazy/pars/main.par", null, "boot", "catalog.txt", "package.lazy=extra\npackage.lazy.b=extra");
		TestSupport.jar("lazy/pars/extra.par", null, "boot", "jars/lazy.jar", Files.readAllBytes(
				TestSupport.jar("lazy.jar", null, null, "lazy/Lazy.class", lazy, "lazy/c/Late.class", late)));
		TestSupport.STATUSES.clear();
		final ParClassLoader loader = install("lazy/", "main");
		// Installing fetched main.par only; extra.par is not requested yet.
		assertEquals(1, TestSupport.STATUSES.size());
		// Package lazy.c is not in the catalog, yet Late is still found through extra.par and
		// defined by this loader rather than by a parent.
		assertSame(loader, loader.loadClass("lazy.c.Late").getClassLoader());
		assertSame(loader, loader.loadClass("lazy.Lazy").getClassLoader());
		// Loading Lazy after Late caused no third request, so extra.par was fetched once and kept.
		assertEquals(List.of(200, 200), TestSupport.STATUSES);

		// The empty sub/ entry is a folder. Its own catalog.txt maps package lazy to a different
		// PAR than the top-level catalog does, and install must reject that clash.
		TestSupport.jar("dup/pars/main.par", null, "boot", "catalog.txt", "package.lazy=extra", "sub/", "",
				"sub/catalog.txt", "package.lazy=other");
		assertTrue(assertThrows(IllegalArgumentException.class, () -> install("dup/", "main")).getMessage()
				.startsWith("Package [lazy] in different PAR files"));
	}

	@Test
	void refusesForeignUnsignedOrAlteredParsAndParsWithoutMainClass() throws Exception {
		TestSupport.jar("unsigned/pars/hello.par", "hello.Hello", null, "a.txt", "a");
		TestSupport.jar("foreign/pars/hello.par", "hello.Hello", "other", "a.txt", "a");
		TestSupport.jar("nomain/pars/hello.par", null, "boot", "a.txt", "a");
		// The copy gets a.txt rewritten after signing, so its recorded digest no longer matches.
		TestSupport.alter(TestSupport.jar("hello.par", "hello.Hello", "boot", "a.txt", "a"), "altered/pars/hello.par", "a.txt");
		// Twice without Main-Class: the failed launch frees its PAR lock for the next one
		for (String name : new String[] { "unsigned/", "foreign/", "altered/", "nomain/", "nomain/", "missing/" }) {
			final URI codebase = TestSupport.CODEBASE.resolve(name);
			// Every case here fails, so the window must stay open and an error dialog waits to be
			// answered.
			launch(codebase, false);
			final String message = TestSupport.answer(JOptionPane.OK_OPTION);
			if (name.equals("missing/")) {
				// Nothing is published under missing/, so the PAR request gets a 404.
				assertEquals("PAR file not found: " + codebase.resolve("pars/hello.par"), message);
			} else {
				assertTrue(message.startsWith(name.equals("nomain/") ? "Missing Main-Class"
						: name.equals("altered/") ? "SHA-256 digest error" : "File with invalid signature"), message);
				// A refused PAR leaves no unpacked folder behind in the application home.
				assertFalse(Files.exists(appHome(codebase).resolve("hello")));
			}
		}
	}

	@Test
	void findsTheNativeLibrariesOfThisSystemOnly() throws Exception {
		// The PAR carries both a .so and a .dll form of library foo.
		TestSupport.jar("native/pars/native.par", null, "boot", "libfoo.so", "elf", "foo.dll", "pe");
		final ParClassLoader loader = install("native/", "native");
		final Path dir = TestSupport.DIR.resolve("native/cache/native");
		assertEquals(dir.resolve("libfoo.so").toString(), loader.findLibrary("foo"));
		// Only the .so form is unpacked into the cache folder; the .dll is left out.
		assertFalse(Files.exists(dir.resolve("foo.dll")));
	}

	private static Path appHome(URI codebase) {
		// Application data folder, then the application name, then the codebase made into a safe
		// file name; the tests expect the lock and unpacked files here.
		return BootSupport.getAppDataDir().resolve("hello").resolve(BootSupport.toSafeFileName(codebase));
	}

	/**
	 * Installs a PAR of the served folder into its cache/ folder, as the launcher installs the main one.
	 */
	private static ParClassLoader install(String folder, String par) throws Exception {
		final URI pars = TestSupport.CODEBASE.resolve(folder + "pars/");
		final ParClassLoader loader = new ParClassLoader(LaunchTest.class.getClassLoader(), new HttpPropsClient(null),
				pars, TestSupport.DIR.resolve(folder + "cache"), null);
		loader.archiveFor(par, pars).install(null);
		return loader;
	}

	/**
	 * Launches a codebase from a shown launcher window with two URLs, waits for the launch and
	 * checks whether the window has closed.
	 */
	private static void launch(URI codebase, boolean closes) throws Exception {
		final String[] args = { "--boot.url=" + codebase, "--boot.url=http://other/" };
		final LauncherFrame frame = new LauncherFrame(new BootConfig(args));
		EventQueue.invokeAndWait(() -> frame.setVisible(true));
		// The "uuid" argument reappears in the hello.uuid property that the sample's launch
		// records.
		final LaunchThread thread = new LaunchThread(frame, new HttpPropsClient(null), args, "uuid", codebase, false);
		thread.start();
		// Joining the thread makes the checks below see the finished launch.
		thread.join();
		// Running the check on the event thread lets any disposal the launch queued there finish
		// first.
		EventQueue.invokeAndWait(() -> assertEquals(closes, !frame.isDisplayable()));
	}
}
