package cl.pelnorex.boot.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Properties;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Shared HTTP client for boot metadata and PAR downloads.
 * <p>
 * The underlying {@link HttpClient} is thread-safe, while request methods
 * synchronize on the client instance to provide an explicit serialised
 * execution boundary around outbound requests.
 * </p>
 */
final class HttpPropsClient {

	/**
	 * Pre-built {@code User-Agent} header for every request.
	 */
	private final String userAgent;
	/**
	 * Request timeout duration.
	 */
	private final Duration timeout;
	/**
	 * Shared HTTP client instance.
	 */
	private final HttpClient client;

	/**
	 * Creates a new HTTP client with version/OS user-agent header and configured
	 * timeouts.
	 *
	 * @param suffix optional suffix appended to the user-agent
	 * @see BootSupport#getAppVersion()
	 */
	HttpPropsClient(String suffix) {
		super();

		// Pre-build User-Agent header
		final StringBuilder sb = new StringBuilder(100);
		sb.append("AcmeBoot/").append(BootSupport.getAppVersion());
		sb.append(" (").append(System.getProperty("os.name"));
		sb.append("; ").append(System.getProperty("os.arch"));
		if (suffix != null) {
			sb.append("; ").append(suffix.toUpperCase());
		}
		sb.append(")");
		this.userAgent = sb.toString();

		// Request timeout duration (default 30s)
		final Integer requestTimeout = Integer.getInteger("boot.request.timeout");
		this.timeout = Duration.ofSeconds((requestTimeout != null && requestTimeout.intValue() > 0) ? requestTimeout.intValue() : 30);

		// HTTP client with a default 10s connect timeout
		final HttpClient.Builder clientBuilder = HttpClient.newBuilder();
		final Integer connectTimeout = Integer.getInteger("boot.connect.timeout");
		clientBuilder.connectTimeout(Duration.ofSeconds((connectTimeout != null && connectTimeout.intValue() > 0) ? connectTimeout.intValue() : 10));

		// When hostname verification is disabled, also disable full certificate
		// chain verification
		final String disableHostNameVerification = System.getProperty("jdk.internal.httpclient.disableHostnameVerification");
		if (Boolean.parseBoolean(disableHostNameVerification) || "".equals(disableHostNameVerification)) {
			clientBuilder.sslContext(createTrustAllSslContext());
		}

		this.client = clientBuilder.build();
	}

	private static SSLContext createTrustAllSslContext() {
		try {
			final SSLContext ctx = SSLContext.getInstance("TLS");
			final TrustManager[] trustAllCerts = new TrustManager[] { new TrustAllManager() };
			ctx.init(null, trustAllCerts, null);
			return ctx;
		} catch (Throwable tr) {
			throw new IllegalStateException(tr);
		}
	}

	/**
	 * Downloads metadata properties from a URI.
	 *
	 * <p>
	 * The response is expected to be a deflate-compressed Java serialized
	 * {@link java.util.Properties} object.
	 * </p>
	 *
	 * @param uri metadata endpoint URI
	 * @return downloaded properties
	 * @throws Exception when metadata cannot be fetched, decompressed, or
	 *                   deserialized
	 */
	final Properties fetchProperties(URI uri) throws Exception {
		// Create a new request
		final HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(uri).GET();
		requestBuilder.setHeader("User-Agent", this.userAgent);
		requestBuilder.setHeader("Cache-Control", "no-cache");
		requestBuilder.setHeader("Pragma", "no-cache");
		requestBuilder.timeout(this.timeout);

		// Execute the request
		synchronized (this.client) {
			final HttpRequest request = requestBuilder.build();
			final HttpResponse<InputStream> response = this.client.send(request, HttpResponse.BodyHandlers.ofInputStream());
			final int statusCode = response.statusCode();
			if (statusCode == 200 || statusCode == 201) {
				// Success
				try (final InputStream in = response.body()) {
					try (final InflaterInputStream inf = new InflaterInputStream(in); final ObjectInputStream ois = new ObjectInputStream(inf)) {
						ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.util.Properties;java.util.Hashtable;java.util.Map$Entry;java.lang.String;!*"));
						return (Properties) ois.readObject();
					} catch (Throwable tr) {
						throw new IOException(Messages.formatMessage("props.decode.error"));
					}
				}
			} else if (statusCode == 404) {
				// Metadata not found
				response.body().close();
				throw new IOException(Messages.formatMessage("props.not.found"));
			} else {
				// Error performing the request
				response.body().close();
				throw new IOException(Messages.formatMessage("props.http.error", statusCode));
			}
		}
	}

	/**
	 * Downloads a PAR file from a URI.
	 *
	 * <p>
	 * Download status is reported via
	 * {@link LauncherFrame#startProgress(int)},
	 * {@link LauncherFrame#setProgress(int)} and
	 * {@link LauncherFrame#setProgressValue(int)} on the supplied frame.
	 * </p>
	 *
	 * @param url           PAR file URI
	 * @param dst           destination path
	 * @param lastModified  optional {@code If-Modified-Since} header value
	 * @param frame         launcher window whose progress bar follows the transfer
	 * @return {@code 0} when downloaded, {@code 1} when content is not modified or
	 *         download failure is ignored for conditional request mode, {@code 2}
	 *         when not found
	 * @throws Exception when download fails
	 */
	final int downloadFile(URI url, Path dst, String lastModified, LauncherFrame frame) throws Exception {
		// Create a new request
		final HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(url).GET();
		requestBuilder.setHeader("User-Agent", this.userAgent);
		requestBuilder.setHeader("Cache-Control", "no-cache");
		requestBuilder.setHeader("Pragma", "no-cache");
		requestBuilder.timeout(this.timeout);
		final boolean hasLastModified = (lastModified != null && !lastModified.isBlank());
		if (hasLastModified) {
			requestBuilder.setHeader("If-Modified-Since", lastModified);
		}

		// Execute the request
		synchronized (this.client) {
			final HttpRequest request;
			final HttpResponse<InputStream> response;
			try {
				request = requestBuilder.build();
				response = this.client.send(request, HttpResponse.BodyHandlers.ofInputStream());
			} catch (IOException e) {
				if (!hasLastModified) {
					// No local copy to fall back on
					throw new IOException("Error downloading PAR file: " + url, e);
				}
				BootLogger.logThrowable(e, "Error downloading PAR file: %s", url);
				// Ignore failure when checking for a newer PAR file
				return 1;
			}

			if (response.statusCode() != 200) {
				// The body is not read: close it to release the connection
				response.body().close();
			}
			switch (response.statusCode()) {
			case 200:
				// Successfully found, download the PAR to local path
				final long fileSize;
				final HttpHeaders headers = response.headers();
				final String contentLengthValue = headers.firstValue("Content-Length").orElse(null);
				if (contentLengthValue != null) {
					fileSize = Long.parseLong(contentLengthValue);
				} else {
					fileSize = -1;
				}
				Files.createDirectories(dst.getParent());
				final File dstFile = dst.toFile();
				try (final FileOutputStream fos = new FileOutputStream(dstFile); final InputStream in = response.body()) {
					// Download the file
					if (frame != null) {
						frame.startProgress((int) fileSize);
					}
					int total = 0;
					final byte[] buffer = new byte[16384];
					int size;
					while ((size = in.read(buffer)) != -1) {
						fos.write(buffer, 0, size);
						if (frame != null) {
							frame.setProgress(total += size);
						}
					}
					if (frame != null) {
						frame.setProgressValue(total);
					}
				} catch (Throwable tr) {
					// A cancelled or broken download leaves no partial file to be taken for the cached copy
					dstFile.delete();
					throw tr;
				}
				// Keep the server's modification time on the local file
				final String headerLastModified = headers.firstValue("Last-Modified").orElse(null);
				if (headerLastModified != null) {
					dstFile.setLastModified(BootSupport.parseHttpDate(headerLastModified));
				}
				return 0;
			case 304:
				// File not modified
				return 1;
			case 404:
				// File not found
				return 2;
			default:
				// Error performing the request
				throw new IOException("Invalid PAR file response code: " + response.statusCode());
			}
		}
	}
}
