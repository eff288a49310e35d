/*
 * Loads an image for a MemberInfo on one shared background thread and hands it to deliver or
 * notifyError. onActivate queues the task and starts the thread on first use. The thread takes
 * tasks in turn, loads each from the cache CacheManager returns for 2, and pauses 200 ms between
 * loads. The state field goes from 0 (idle) to 1 (queued) to 2 (loaded) or 3 (failed).
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageLoadTask extends ImageTask {
 private MemberInfo source;
 private short state;
 private static LoaderThread loaderThread;
 private static Object loaderLock = new Object();

 public ImageLoadTask(MemberInfo source) {
  this.source = source;
  this.state = 0;
 }

 /**
  * Only a queued task is skipped, so a task in state 2 or 3 is queued again and reloaded.
  */
 public final synchronized void onActivate(boolean flag) {
  if (this.state == 1) {
   return;
  }
  this.state = 1;
  // The lock keeps more than one loader thread from being created when tasks activate at once;
  // after shutdown clears the field, the next activation starts a new one.
  synchronized (loaderLock) {
   if (loaderThread == null) {
    loaderThread = new LoaderThread();
    loaderThread.start();
   }
  }
  loaderThread.enqueue(this);
 }

 public final synchronized void cancel() {
  switch (this.state) {
  case 0:
  case 2:
  case 3:
   return;
  }
  this.state = 0;
  synchronized (loaderLock) {
   if (loaderThread != null) {
    loaderThread.dequeue(this);
   }
  }
 }

 /**
  * Runs on the loader thread; a null image counts as a failure with error code 4, and both paths
  * set the final state before calling back.
  */
 public final void load(RecordStoreBase store) {
  try {
   Image image = store.loadImage(this.source);
   if (image == null) {
    throw new ErrorCodeException(4);
   }
   synchronized (this) {
    this.state = 2;
   }
   deliver(image);
  } catch (Exception e) {
   synchronized (this) {
    this.state = 3;
   }
   notifyError(e, true);
  }
 }

    public static LoaderThread setLoaderThread(LoaderThread loaderThread) {
        ImageLoadTask.loaderThread = loaderThread;
        return loaderThread;
    }

    static final class LoaderThread extends Thread implements Committable {
        private CircularBuffer queue = new CircularBuffer();
        private volatile boolean running;

        public LoaderThread() {
            EventBus.getInstance().addListener(this, "mobile.ui.willTerminate");
        }

        public final void enqueue(ImageLoadTask task) {
            this.queue.put(task);
        }

        public final void dequeue(ImageLoadTask task) {
            synchronized (this.queue) {
                for (int i = this.queue.size() - 1; i >= 0; i--) {
                    ImageLoadTask candidate = (ImageLoadTask) this.queue.get(i);
                    if (candidate == task) {
                        this.queue.removeAt(i);
                        break;
                    }
                }
            }
        }

        public final void onNotification(String key, Object sender, Object data) {
            if ("mobile.ui.willTerminate" == key) {
                this.shutdown();
            }

        }

        /**
         * The null put wakes a thread blocked in take, and run returns when it dequeues that null;
         * clearing the static field lets a later onActivate start a fresh thread.
         */
        private void shutdown() {
            this.running = false;
            this.queue.put((Object) null);
            this.interrupt();
            synchronized (ImageLoadTask.loaderLock) {
                ImageLoadTask.setLoaderThread((ImageLoadTask.LoaderThread) null);
            }
        }

        public final void run() {
            RecordStoreBase recordStoreBase = (RecordStoreBase) CacheManager.getOrCreateCache(2);

            this.running = true;

            while (this.running) {
                ImageLoadTask loadTask = null;

                try {
                    loadTask = (ImageLoadTask) this.queue.take();
                } catch (InterruptedException e) {
                    continue;
                }

                if (loadTask == null) {
                    return;
                }

                loadTask.load(recordStoreBase);
                StringUtils.sleep(200L);
            }

        }
    }
}
