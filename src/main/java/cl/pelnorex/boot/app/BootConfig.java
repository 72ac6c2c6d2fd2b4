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
 * <li>{@code --boot.name=<name>} name of the saved URL list</li>
 * <li>{@code --boot.title=<title>} window title</li>
 * <li>{@code --boot.url=<url>} codebase URL (repeatable)</li>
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
	 * Name of the saved URL list, or {@code null} when missing.
	 */
	private final String listName;
	/**
	 * Resolved window title.
	 */
	private final String title;
	/**
	 * Ordered, immutable list of codebase URLs.
	 */
	private final List<String> urls;

	/**
	 * Creates the configuration from startup arguments.
	 *
	 * @param args startup arguments
	 */
	BootConfig(String[] args) {
		this.args = args;
		String parsedListName = null;
		String parsedTitle = null;
		final List<String> parsedUrls = new ArrayList<>(args.length);
		for (String arg : args) {
			if (arg == null) {
				continue;
			}
			if (arg.startsWith("--boot.name=")) {
				final String value = arg.substring(12).trim();
				if (!value.isEmpty()) {
					parsedListName = value;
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

		this.listName = parsedListName;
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
	 * Returns the name of the saved URL list.
	 *
	 * @return URL list name, or {@code null}
	 */
	final String getListName() {
		return this.listName;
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
	 * Returns the number of configured codebase URLs.
	 *
	 * @return URL count
	 */
	final int getUrlCount() {
		return this.urls.size();
	}

	/**
	 * Indicates whether exactly one codebase URL is configured.
	 *
	 * @return {@code true} when a single URL is present
	 */
	final boolean hasSingleUrl() {
		return (getUrlCount() == 1);
	}

	/**
	 * Returns the ordered list of codebase URLs.
	 *
	 * @return unmodifiable URL list
	 */
	final List<String> getUrls() {
		return this.urls;
	}
}
