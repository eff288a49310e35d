/*
 * Monitor-based counting semaphore. Both acquire forms wait while the count is zero or below and
 * then decrement it. The uninterruptible form swallows interrupts and keeps waiting. Release
 * increments the count and wakes all waiters.
 */
package unnamed;

public final class CountingSemaphore {
	private int count;

	public CountingSemaphore() {
		count = 0;
	}

	public CountingSemaphore(int count) {
		this.count = count;
	}

	public final synchronized void acquire() throws InterruptedException {
		while (count <= 0) {
			wait();
		}
		count--;
	}

	public final synchronized void acquireUninterruptibly() {
		while (count <= 0) {
			try {
				wait();
			} catch (InterruptedException ex) {
			}
		}
		count--;
	}

	public final synchronized void release() {
		count++;
		notifyAll();
	}

}
