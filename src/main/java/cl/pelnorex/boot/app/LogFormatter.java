package cl.pelnorex.boot.app;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Logging formatter that renders records as single-line entries optionally
 * followed by full stack trace.
 * <p>
 * This class mutates no shared state and can be safely used by multiple threads
 * concurrently.
 * </p>
 */
final class LogFormatter extends Formatter {

	/**
	 * Thread-safe timestamp formatter.
	 */
	private final DateTimeFormatter timestampFormat;

	/**
	 * Creates a formatter configured to render timestamps with the system default
	 * zone.
	 */
	LogFormatter() {
		super();
		this.timestampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSZ").withZone(ZoneId.systemDefault());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String format(LogRecord record) {
		final Throwable t = record.getThrown();
		final StringWriter sw = new StringWriter((t != null) ? 4096 : 150);
		sw.write('[');
		sw.write(this.timestampFormat.format(Instant.ofEpochMilli(record.getMillis())));
		sw.write("] [");
		sw.write(record.getLevel().getName());
		sw.write("] [");
		sw.write(record.getLoggerName());
		sw.write("] [");
		sw.write(formatMessage(record));
		sw.write(']');
		sw.write(System.lineSeparator());
		if (t != null) {
			try (PrintWriter pw = new PrintWriter(sw)) {
				t.printStackTrace(pw);
			}
		}
		return sw.toString();
	}
}
