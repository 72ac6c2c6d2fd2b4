package cl.pelnorex.boot.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * Update file download and the dates of the PAR cache requests.
 */
class HttpPropsClientTest {

	@Test
	void readsUpdateFileOrNamesWhyNot() throws Exception {
		final Path root = TestSupport.DIR.resolve("props");
		final Properties props = new Properties();
		props.setProperty("boot.update.hello.dev.version", "9.0");
		TestSupport.writeUpdate(root.resolve("update.bin"), props);
		Files.writeString(root.resolve("plain.bin"), "not deflated");
		final URI codebase = TestSupport.CODEBASE.resolve("props/");
		final HttpPropsClient client = new HttpPropsClient("test");
		assertEquals(props, client.fetchProperties(codebase.resolve("update.bin")));
		assertFailure("props.not.found", client, codebase.resolve("missing.bin"));
		assertFailure("props.decode.error", client, codebase.resolve("plain.bin"));
		assertEquals(Messages.formatMessage("props.http.error", 500),
				assertThrows(IOException.class, () -> client.fetchProperties(codebase.resolve("error/update.bin"))).getMessage());
	}

	@Test
	void lastModifiedRoundTripsAcrossTheYearEnd() throws Exception {
		final Path file = Files.createTempFile(TestSupport.DIR, "par", ".par");
		final Instant stamp = Instant.parse("2026-12-28T10:00:00Z");
		Files.setLastModifiedTime(file, FileTime.from(stamp));
		assertEquals(stamp.toEpochMilli(), BootSupport.parseHttpDate(BootSupport.formatLastModified(file)));
	}

	private static void assertFailure(String key, HttpPropsClient client, URI uri) {
		assertEquals(Messages.formatMessage(key), assertThrows(IOException.class, () -> client.fetchProperties(uri)).getMessage());
	}
}
