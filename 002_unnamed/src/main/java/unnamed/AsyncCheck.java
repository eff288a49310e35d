/*
 * Extends Toggle with a readiness check that may throw and a retry count.
 */
package unnamed;

public interface AsyncCheck extends Toggle {
	public boolean isReady() throws Exception;

	public int getRetryCount();
}
