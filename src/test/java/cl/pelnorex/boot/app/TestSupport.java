package cl.pelnorex.boot.app;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.tools.ToolProvider;

import com.sun.net.httpserver.HttpServer;
import jdk.security.jarsigner.JarSigner;

/**
 * Test helper: two signing keys ("boot" and "other"), jars signed with them and classes compiled at
 * run time, so that they are not on the test's class path, and a codebase served on the loopback.
 */
final class TestSupport {

	/**
	 * Scratch folder of this test run.
	 */
	static final Path DIR;
	/**
	 * Key store holding both keys, made for 127.0.0.1.
	 */
	static final KeyStore KEYS;
	/**
	 * Status of each answer of the served codebase, in order.
	 */
	static final List<Integer> STATUSES = new CopyOnWriteArrayList<>();
	/**
	 * Milliseconds that the served codebase waits before each answer.
	 */
	static volatile long delay;
	/**
	 * URI of {@link #DIR} as served on the loopback, ending with a slash.
	 */
	static final URI CODEBASE;
	/**
	 * The sample application's jar, made on first use.
	 */
	private static byte[] hello;

	static {
		try {
			DIR = Files.createTempDirectory("boot-test");
			final Path store = DIR.resolve("keys.p12");
			for (String alias : new String[] { "boot", "other" }) {
				final String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
				new ProcessBuilder(keytool, "-genkeypair", "-keystore", store.toString(), "-storepass", "changeit",
						"-alias", alias, "-keyalg", "RSA", "-dname", "CN=" + alias, "-ext", "san=ip:127.0.0.1", "-validity", "30").inheritIO()
						.start().waitFor();
			}
			KEYS = KeyStore.getInstance(store.toFile(), "changeit".toCharArray());
			CODEBASE = serve(DIR);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private TestSupport() {
	}

	/**
	 * Compiles one class from its source.
	 *
	 * @param name   binary class name
	 * @param source Java source
	 * @return class file bytes
	 */
	static byte[] compile(String name, String source) throws IOException {
		final Path src = Files.createTempDirectory(DIR, "src");
		final Path file = src.resolve(name.substring(name.lastIndexOf('.') + 1) + ".java");
		Files.writeString(file, source);
		ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", src.toString(), file.toString());
		return Files.readAllBytes(src.resolve(name.replace('.', '/') + ".class"));
	}

	/**
	 * Writes a jar, signed with the given key unless it is {@code null}.
	 *
	 * @param name      file name under {@link #DIR}
	 * @param mainClass manifest Main-Class, or {@code null}
	 * @param alias     signing key, or {@code null}
	 * @param entries   pairs of entry name and content ({@code byte[]} or text), in order
	 * @return the jar
	 */
	static Path jar(String name, String mainClass, String alias, Object... entries) throws Exception {
		final Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		if (mainClass != null) {
			manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
		}
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream out = new JarOutputStream(bytes, manifest)) {
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new JarEntry((String) entries[i]));
				out.write((entries[i + 1] instanceof byte[] data) ? data : entries[i + 1].toString().getBytes());
			}
		}
		final Path jar = DIR.resolve(name);
		Files.createDirectories(jar.getParent());
		Files.write(jar, bytes.toByteArray());
		if (alias != null) {
			final Path unsigned = Files.move(jar, DIR.resolve(name + ".tmp"), StandardCopyOption.REPLACE_EXISTING);
			try (ZipFile zip = new ZipFile(unsigned.toFile()); OutputStream out = Files.newOutputStream(jar)) {
				final char[] pass = "changeit".toCharArray();
				new JarSigner.Builder((KeyStore.PrivateKeyEntry) KEYS.getEntry(alias, new KeyStore.PasswordProtection(pass)))
						.build().sign(zip, out);
			}
		}
		return jar;
	}

	/**
	 * Makes the "boot" key the trusted one, as the signed launcher jar does at start.
	 */
	static void trustBootKey() throws Exception {
		final byte[] probe = compile("t.Probe", "package t; public class Probe {}");
		final Path jar = jar("probe.jar", null, "boot", "t/Probe.class", probe);
		try (URLClassLoader loader = new URLClassLoader(new URL[] { jar.toUri().toURL() }, null)) {
			if (!JarSignatureVerifier.isJarTrusted(loader.loadClass("t.Probe"))) {
				throw new IllegalStateException("probe jar not trusted");
			}
		}
	}

	/**
	 * Publishes the sample application as {@code pars/hello.par} of a served folder, beside an update
	 * file. Its main records its arguments in "hello.args" and its class loader in "hello.loader",
	 * then closes the launcher window.
	 *
	 * @param folder served folder, ending with a slash
	 * @param update properties of the update file
	 * @return the folder's codebase
	 */
	static URI publish(String folder, Properties update) throws Exception {
		if (hello == null) {
			hello = Files.readAllBytes(jar("app.jar", null, null, "hello/Hello.class", compile("hello.Hello", """
					package hello;
					public class Hello {
						public static void main(String[] args) {
							System.setProperty("hello.args", String.join(" ", args));
							System.getProperties().put("hello.loader", Hello.class.getClassLoader());
							((javax.swing.Action) Hello.class.getClassLoader()).setEnabled(false);
						}
					}""")));
		}
		jar(folder + "pars/hello.par", "hello.Hello", "boot", "lib/", "", "lib/app.jar", hello);
		writeUpdate(DIR.resolve(folder + "update.bin"), update);
		return CODEBASE.resolve(folder);
	}

	/**
	 * Releases the PAR locks of the sample's last launch, as the shutdown hook does at exit.
	 */
	static void exit() {
		((ParClassLoader) System.getProperties().get("hello.loader")).closeArchives();
	}

	/**
	 * Waits up to 30 seconds for a condition.
	 *
	 * @param condition awaited condition
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("Timed out");
		}
	}

	/**
	 * Serves the files under a folder as a static web server does: {@code Last-Modified}, 304 on an
	 * {@code If-Modified-Since} that is not older than the file, 404 for a missing file and 500 for
	 * one under an {@code error/} folder.
	 *
	 * @param root served folder
	 * @return the codebase URI, ending with a slash
	 */
	private static URI serve(Path root) throws IOException {
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			try (exchange) {
				Thread.sleep(delay);
				final Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
				final String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
				int status = exchange.getRequestURI().getPath().contains("/error/") ? 500 : 404;
				if (Files.isRegularFile(file)) {
					final Instant modified = Files.getLastModifiedTime(file).toInstant();
					exchange.getResponseHeaders().set("Last-Modified",
							DateTimeFormatter.RFC_1123_DATE_TIME.format(modified.atOffset(ZoneOffset.UTC)));
					status = (since != null && BootSupport.parseHttpDate(since) / 1000 >= modified.getEpochSecond()) ? 304 : 200;
				}
				STATUSES.add(status);
				exchange.sendResponseHeaders(status, (status == 200) ? Files.size(file) : -1);
				if (status == 200) {
					Files.copy(file, exchange.getResponseBody());
				}
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		});
		server.start();
		return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	/**
	 * Writes an update file: the properties, serialized, then deflated.
	 *
	 * @param file  update file
	 * @param props its properties
	 */
	static void writeUpdate(Path file, Properties props) throws IOException {
		Files.createDirectories(file.getParent());
		try (ObjectOutputStream out = new ObjectOutputStream(new DeflaterOutputStream(Files.newOutputStream(file)))) {
			out.writeObject(props);
		}
	}

	/**
	 * Waits for a showing dialog.
	 *
	 * @return the dialog
	 */
	static JDialog dialog() throws InterruptedException {
		final JDialog[] found = new JDialog[1];
		await(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && w instanceof JDialog d && (found[0] = d) != null));
		return found[0];
	}

	/**
	 * Answers the option pane of the next dialog.
	 *
	 * @param option the chosen option
	 * @return the message that it showed
	 */
	static String answer(int option) throws Exception {
		final JOptionPane pane = (JOptionPane) dialog().getContentPane().getComponent(0);
		EventQueue.invokeAndWait(() -> pane.setValue(option));
		return pane.getMessage().toString();
	}

	/**
	 * Copies a jar, with one entry written anew (or added) after signing.
	 *
	 * @param jar     signed jar
	 * @param name    file name of the copy under {@link #DIR}
	 * @param changed name of the entry written anew
	 * @return the copy
	 */
	static Path alter(Path jar, String name, String changed) throws Exception {
		final Path target = DIR.resolve(name);
		Files.createDirectories(target.getParent());
		try (ZipFile zip = new ZipFile(jar.toFile()); OutputStream file = Files.newOutputStream(target);
				ZipOutputStream out = new ZipOutputStream(file)) {
			for (ZipEntry entry : Collections.list(zip.entries())) {
				if (!entry.getName().equals(changed)) {
					out.putNextEntry(new ZipEntry(entry.getName()));
					out.write(zip.getInputStream(entry).readAllBytes());
				}
			}
			out.putNextEntry(new ZipEntry(changed));
			out.write("changed".getBytes());
		}
		return target;
	}
}
