package cl.pelnorex.boot.app;

/**
 * Minimal immutable holder for a string value.
 */
final class ValueHolder {

	/**
	 * Stored value.
	 */
	private final String value;

	/**
	 * Creates a new holder with the provided value.
	 *
	 * @param value stored value
	 */
	ValueHolder(String value) {
		super();
		this.value = value;
	}

	/**
	 * Returns the stored value.
	 *
	 * @return value content
	 */
	final String getValue() {
		return this.value;
	}
}
