/*
 * Callbacks receiving a coded result with data, text messages and percent progress.
 */
package unnamed;

public interface StatusListener {
	public void onResult(int rsp, ObjectVector data);
	public void onMessage(String text);
	public void onProgress(int percents);
}
