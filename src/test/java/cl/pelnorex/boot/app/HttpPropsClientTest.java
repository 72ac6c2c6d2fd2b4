/*
 * Tests HttpPropsClient against TestSupport's loopback server and a throwaway HTTPS server. A
 * deflated, serialized update file comes back as equal properties, and each failed fetch raises an
 * IOException whose message is the looked-up text for that case. A file's last-modified time
 * survives being formatted as an HTTP date and parsed back.
 */
package cl.pelnorex.boot.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Update file download, the dates of the PAR cache requests, and TLS.
 */
class HttpPropsClientTest {

	@Test
	void readsUpdateFileOrNamesWhyNot() throws Exception {
		final Path root = TestSupport.DIR.resolve("props");
		final Properties props = new Properties();
		props.setProperty("boot.update.hello.dev.version", "9.0");
		TestSupport.writeUpdate(root.resolve("update.bin"), props);
		// This file is served whole with status 200 but was never deflated, so the failure comes
		// from decoding rather than from HTTP.
		Files.writeString(root.resolve("plain.bin"), "not deflated");
		final URI codebase = TestSupport.CODEBASE.resolve("props/");
		final HttpPropsClient client = new HttpPropsClient("test");
		assertEquals(props, client.fetchProperties(codebase.resolve("update.bin")));
		// No such file exists under the served folder, so the server answers 404.
		assertFailure("props.not.found", client, codebase.resolve("missing.bin"));
		assertFailure("props.decode.error", client, codebase.resolve("plain.bin"));
		// Any path containing an error/ folder makes the test server answer 500, and the message
		// carries that status code.
		assertEquals(Messages.formatMessage("props.http.error", 500),
				assertThrows(IOException.class, () -> client.fetchProperties(codebase.resolve("error/update.bin"))).getMessage());
	}

	@Test
	void lastModifiedRoundTripsAcrossTheYearEnd() throws Exception {
		final Path file = Files.createTempFile(TestSupport.DIR, "par", ".par");
		// The stamp falls in the last days of a year and has no millisecond part, so the round
		// trip must give back exactly the same epoch milliseconds.
		final Instant stamp = Instant.parse("2026-12-28T10:00:00Z");
		Files.setLastModifiedTime(file, FileTime.from(stamp));
		assertEquals(stamp.toEpochMilli(), BootSupport.parseHttpDate(BootSupport.formatLastModified(file)));
	}

	@Test
	void acceptsSelfSignedServersOnlyWithoutHostnameVerification() throws Exception {
		final KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
		keys.init(TestSupport.KEYS, "changeit".toCharArray());
		final SSLContext tls = SSLContext.getInstance("TLS");
		// The null trust managers leave the client's default trust in place, and the server's
		// self-signed certificate from the test key store is not part of it.
		tls.init(keys.getKeyManagers(), null, null);
		// Port 0 lets the system pick a free loopback port.
		final HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", exchange -> {
			// Every request gets a bodiless 404, so a handshake that succeeds shows up as
			// props.not.found rather than as a TLS error.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		final URI uri = URI.create("https://127.0.0.1:" + server.getAddress().getPort() + "/update.bin");
		try {
			assertThrows(SSLHandshakeException.class, () -> new HttpPropsClient(null).fetchProperties(uri));
			System.setProperty("jdk.internal.httpclient.disableHostnameVerification", "");
			// With the JDK HTTP client's hostname-verification property set, the same self-signed
			// server is reached and its 404 comes back.
			assertFailure("props.not.found", new HttpPropsClient(null), uri);
		} finally {
			// Cleared in finally so the property does not leak into other tests running in the
			// same JVM.
			System.clearProperty("jdk.internal.httpclient.disableHostnameVerification");
			server.stop(0);
		}
	}

	private static void assertFailure(String key, HttpPropsClient client, URI uri) {
		assertEquals(Messages.formatMessage(key), assertThrows(IOException.class, () -> client.fetchProperties(uri)).getMessage());
	}
}
