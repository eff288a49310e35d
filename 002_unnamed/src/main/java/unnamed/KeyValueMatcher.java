package unnamed;

/**
 * Interface for key-value search predicate.
 */
public interface KeyValueMatcher {

	/**
	 * Each method receives the candidate text together with the element it belongs to.
	 */
	boolean matchesKey(String key, Actionable el);
	boolean matchesValue(String value, Actionable el);
}
