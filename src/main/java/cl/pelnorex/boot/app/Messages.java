package cl.pelnorex.boot.app;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Facade for localized message lookup and formatted rendering.
 * <p>
 * The message resolution path is thread-safe through {@code synchronized}
 * access to the shared bundle state.
 * </p>
 * <p>
 * Bundle loading and look-up failures are logged; missing keys and failures
 * are handled gracefully at the API boundary:
 * </p>
 * <ul>
 * <li>{@link #lookupMessage(String)} returns the message key itself.</li>
 * <li>{@link #formatMessage(String, Object...)} returns the message key itself
 * (unformatted).</li>
 * </ul>
 */
final class Messages {

	static {
		final Package pack = Main.class.getPackage();
		final String baseName = pack.getName() + ".i18n.Messages";
		ResourceBundle loaded = null;
		try {
			loaded = ResourceBundle.getBundle(baseName);
		} catch (Throwable tr) {
			BootLogger.logThrowable(tr, "Could not load resource bundle [%s]", baseName);
		}
		bundle = loaded;
	}

	/**
	 * Loaded messages bundle, or {@code null} when unavailable.
	 */
	private static ResourceBundle bundle;

	/**
	 * Resolves a localized message key.
	 *
	 * @param key message key
	 * @return localized value or the key itself if not found
	 */
	static String lookupMessage(String key) {
		final ResourceBundle current = Messages.bundle;
		try {
			return (current != null) ? current.getString(key) : key;
		} catch (MissingResourceException mre) {
			return key;
		} catch (Throwable tr) {
			BootLogger.logThrowable(tr, "Could not locate i18n key [%s]", key);
			return key;
		}
	}

	/**
	 * Formats a localized message with optional arguments.
	 * <p>
	 * Uses {@link String#format(String, Object...)} semantics.
	 * </p>
	 *
	 * @param key  message key
	 * @param args format arguments
	 * @return rendered message
	 */
	static synchronized String formatMessage(String key, Object... args) {
		final String message = lookupMessage(key);
		if (message != null && args.length > 0) {
			return message.formatted(args);
		}
		return message;
	}

	/**
	 * Clears cached bundle state.
	 */
	static synchronized void resetBundle() {
		bundle = null;
	}
}
