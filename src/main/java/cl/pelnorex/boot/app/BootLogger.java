package cl.pelnorex.boot.app;

import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Bootstrap file logger.
 * <p>
 * Writes to a rotating file in the temporary directory using a
 * {@link FileHandler} configured with a custom {@link LogFormatter}.
 * </p>
 */
final class BootLogger {

	/**
	 * Singleton logger instance.
	 */
	private static Logger logger;

	/**
	 * Returns the singleton logger, creating it on first access.
	 *
	 * @return bootstrap logger instance
	 */
	private static Logger getLogger() {
		if (logger == null) {
			logger = Logger.getLogger("cl.pelnorex.boot");
			try {
				final FileHandler handler = new FileHandler("%t/acme-boot-app-%u-%g.txt", 100000, 10, true);
				handler.setFormatter(new LogFormatter());
				logger.addHandler(handler);
			} catch (Throwable tr) {
				// Discard
			}
		}
		return logger;
	}

	/**
	 * Formats a message with optional arguments.
	 * <p>
	 * Uses {@link String#format(String, Object...)} semantics.
	 * </p>
	 *
	 * @param message operation message
	 * @param args    format arguments
	 * @return rendered message text
	 */
	private static String formatArgs(String message, Object... args) {
		if (message != null && args != null && args.length > 0) {
			try {
				return String.format(message, args);
			} catch (Throwable tr) {
				// Discard
			}
		}
		return message;
	}

	/**
	 * Logs a severe message.
	 *
	 * @param message message text, optionally with format placeholders
	 * @param args    optional placeholder values
	 */
	static synchronized void logSevere(String message, Object... args) {
		getLogger().severe(formatArgs(message, args));
	}

	/**
	 * Logs a throwable with formatted message.
	 *
	 * @param t       throwable to log
	 * @param message message text, optionally with format placeholders
	 * @param args    optional placeholder values
	 */
	static synchronized void logThrowable(Throwable t, String message, Object... args) {
		getLogger().log(Level.SEVERE, formatArgs(message, args), t);
	}
}
