/*
 * Runs configureRuntime on a separate "init" thread so the UI thread keeps processing events, then
 * hands control back to the UI thread. On failure it posts a callback that releases the splash and
 * reports the error, and then stops. On success, while a splash is shown, it pads the elapsed time
 * up to getInitTimeout() and then posts onLaunchComplete.
 */
package unnamed;

public final class StartupThread extends Thread {
    private GameMidlet app;

    public StartupThread(GameMidlet instance) {
        super("init");
        app = instance;
    }

    public final void run() {
        long start = System.currentTimeMillis();
        try {
            GameMidlet.configureStatic(app);
        } catch(Exception err) {
            app.runOnUi(new Runnable() {
                private final Exception error;
                private final StartupThread startup;
                {
                    startup=StartupThread.this;
                    error=err;
                }

                public final void run() {
                    getApp(startup).releaseSplash();
                    getApp(startup).onError(error);
                }
            });
            return;
        }
        // Example: if setup took 300 ms and the timeout is 1000 ms, the thread sleeps 700 ms. With
        // no splash it does not wait.
        long desiredLoadTime = GameMidlet.getInitTimeout();
        long loadTime;
        // keep the splash visible for at least the minimum load time
        if(GameMidlet.getSplash(app) != null && desiredLoadTime > 0L && (loadTime = System.currentTimeMillis() - start) < desiredLoadTime)
            StringUtils.sleep(desiredLoadTime - loadTime);
        app.runOnUi(new Runnable() {
            private final StartupThread startup;
            {
                startup=StartupThread.this;
            }

            public final void run() {
                getApp(startup).onLaunchComplete();
            }
        });
    }

    public static GameMidlet getApp(StartupThread startup) {
        return startup.app;
    }
}
