package unnamed;

/**
 * Interface for key-value search predicate.
 */
public interface KeyValueMatcher {

	/**
	 * Each method receives the candidate text together with the element it belongs to.
	 */
	boolean matchesKey(String key, ActionItem2 el);
	boolean matchesValue(String value, ActionItem2 el);
}
