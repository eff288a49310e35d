/*
 * Thread that runs one task's release method for a TaskRunner; any Throwable cancels that runner
 * and is passed to the midlet's error handler.
 */
package unnamed;

public final class TaskThread extends Thread {
    private CancellableTask runnable;
    private final TaskRunner gameScreen;

    public TaskThread(TaskRunner taskRunner, CancellableTask cancellableTask) {
        this.gameScreen = taskRunner;
        this.runnable = cancellableTask;
    }

    public final void run() {
        try {
            this.runnable.release();
        } catch (Throwable th) {
            this.gameScreen.cancel();
            GameMidlet.getInstance().onError(th);
        }
    }
}
