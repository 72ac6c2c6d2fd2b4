package cl.pelnorex.boot.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Bootstrap configuration parsed from the command line.
 * <p>
 * Supported arguments:
 * </p>
 * <ul>
 * <li>{@code --boot.name=<name>} logical application name</li>
 * <li>{@code --boot.title=<title>} window title</li>
 * <li>{@code --boot.url=<url>} metadata endpoint URL (repeatable)</li>
 * </ul>
 * <p>
 * Title resolution fallback order:
 * </p>
 * <ol>
 * <li>{@code --boot.title}</li>
 * <li>System property {@code boot.title}</li>
 * <li>Default title {@code "Acme Soft"}</li>
 * </ol>
 * <p>
 * If none of the {@code --boot.url} arguments are provided, the fallback value
 * from the {@code codebase} system property is used (when present).
 * </p>
 */
final class BootConfig {

	/**
	 * Original startup arguments.
	 */
	private final String[] args;
	/**
	 * Resolved logical application name, or {@code null} when missing.
	 */
	private final String name;
	/**
	 * Resolved window title.
	 */
	private final String title;
	/**
	 * Ordered, immutable list of metadata URLs.
	 */
	private final List<String> urls;

	/**
	 * Creates the configuration from startup arguments.
	 *
	 * @param args startup arguments
	 */
	BootConfig(String[] args) {
		this.args = args;
		String parsedName = null;
		String parsedTitle = null;
		final List<String> parsedUrls = new ArrayList<>(args.length);
		for (String arg : args) {
			if (arg == null) {
				continue;
			}
			if (arg.startsWith("--boot.name=")) {
				final String value = arg.substring(12).trim();
				if (!value.isEmpty()) {
					parsedName = value;
				}
				continue;
			}
			if (arg.startsWith("--boot.title=")) {
				final String value = arg.substring(13).trim();
				if (!value.isEmpty()) {
					parsedTitle = value;
				}
				continue;
			}
			if (arg.startsWith("--boot.url=")) {
				final String value = arg.substring(11).trim();
				if (!value.isEmpty()) {
					parsedUrls.add(value);
				}
			}
		}

		if (parsedUrls.isEmpty()) {
			final String codebase = System.getProperty("codebase");
			if (codebase != null && !codebase.isBlank()) {
				parsedUrls.add(codebase);
			}
		}

		if (parsedTitle == null) {
			final String systemTitle = System.getProperty("boot.title");
			parsedTitle = (systemTitle == null || systemTitle.isBlank()) ? "Acme Soft" : systemTitle;
		}

		this.name = parsedName;
		this.title = parsedTitle;
		this.urls = Collections.unmodifiableList(parsedUrls);
	}

	/**
	 * Returns the startup arguments.
	 *
	 * @return startup arguments
	 */
	final String[] getArgs() {
		return this.args;
	}

	/**
	 * Returns the resolved application name.
	 *
	 * @return application name, or {@code null}
	 */
	final String getName() {
		return this.name;
	}

	/**
	 * Returns the resolved window title.
	 *
	 * @return window title
	 */
	final String getTitle() {
		return this.title;
	}

	/**
	 * Returns the number of configured metadata URLs.
	 *
	 * @return URL count
	 */
	final int getUrlCount() {
		return this.urls.size();
	}

	/**
	 * Indicates whether exactly one metadata URL is configured.
	 *
	 * @return {@code true} when a single URL is present
	 */
	final boolean hasSingleUrl() {
		return (getUrlCount() == 1);
	}

	/**
	 * Returns the ordered list of metadata URLs.
	 *
	 * @return unmodifiable URL list
	 */
	final List<String> getUrls() {
		return this.urls;
	}
}
