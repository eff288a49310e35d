/*
 * Runs a short chain of steps, each a StateStep executed on its own TaskThread, and reports the
 * outcome once to a listener. begin aborts any earlier run, resets the counters and starts a
 * thread that calls step. Each later onMove callback adds the reported counts and calls step
 * again, unless the reporting step was cancelled. State changes happen under stateLock, and both
 * abort and the final phase deliver the single onMove notification through wakeWaiters.
 */
package unnamed;

public final class TaskRunner implements InputListener, Toggle {
    private CancellableTask currentStep;
    private InputListener listener;
    private Object stateLock = new Object();
    private boolean cancelled = false;
    private int phase;
    private Object target;
    /**
     * Read once from the ftmd.support setting, defaulting to true. It selects which step type
     * phase 1 starts and whether phase 2 does any work.
     */
    private boolean useFtmd = AppConfig.getInstance().getBoolean("ftmd.support", true);
    private int progressCount;
    private int progressTotal;
    /**
     * Guards notifyListener, so the listener hears onMove at most once per run.
     */
    private boolean notified;
    private int mode;

    public final void start2(boolean localItems, Object target, InputListener listener) {
        begin(-1, target, listener);
    }

    /**
     * Closes the record store if its cache slot is filled, then adds the counts. A null source,
     * which phase 2 sends when it has nothing to do, always advances the chain.
     */
    public final void onMove(Object source, int count, int total, boolean cancelled) {
        RecordStoreBase rsCache = (RecordStoreBase) CacheManager.peekCache(2);
        if (rsCache != null) {
            rsCache.closeStore();
        }
        progressCount += count;
        progressTotal += total;

        CancellableTask stepInfo = (CancellableTask) source;
        if (stepInfo == null || !stepInfo.isCancelled()) {
            if (mode != -1) {
                phase = 3;
            }
            step();
        }
    }

    public final void cancel() {
        abort();
    }

    public final void setChecked(boolean checked) {
        abort();
    }

    private void notifyListener() {
        if (!notified) {
            notified = true;
            if (listener != null) {
                listener.onMove(target, progressCount, progressTotal, cancelled);
            }
        }
    }

    /**
     * abort runs while the old listener is still set, so an unfinished run reports to its own
     * listener as cancelled before the fields are reset.
     */
    private void begin(int mode, Object target, InputListener listener) {
        synchronized (stateLock) {
            abort();
            this.listener = listener;
            this.target = target;
            this.mode = mode;
            cancelled = false;
            notified = false;
            phase = mode;
            progressCount = 0;
            progressTotal = 0;
            if (this.listener != null) {
                this.listener.onSelect(this.target);
            }

            Thread thread = new Thread() {
                public final void run() {
                    TaskRunner.advance(TaskRunner.this);
                }
            };
            thread.start();
        }
    }

    private void advanceState() {
        step();
    }

    private static boolean isDirectMode() {
        return false;
    }

    private void launchWorker() {
        TaskThread worker = new TaskThread(this, currentStep);
        worker.start();
    }

    /**
     * With start2 the mode is -1, so each call raises phase by one. From -1, phase 0 recurses
     * straight to 1, which starts a type 2 step (type 3 when ftmd support is off). Its callback
     * leads to phase 2, which either starts a type 1 step on the pending entries or moves on to 3.
     * At 3, the default case notifies the listener.
     */
    private void step() {
        try {
            synchronized (stateLock) {
                StateStep completedStep = null;
                if (!cancelled) {
                    if (phase == 1) {
                        // Only the phase 1 step is kept, because phase 2 reads its pendingEntries
                        // and extra values.
                        completedStep = (StateStep) currentStep;
                    }
                    currentStep = null;
                    if (mode == -1) {
                        phase = phase + 1;
                    }

                    switch (phase) {
                        case -11: {
                            currentStep = new StateStep(this, 3, null);
                            launchWorker();
                            return;
                        }
                        case -10: {
                            currentStep = new StateStep(this, 0, null);
                            launchWorker();
                            return;
                        }
                        case 0: {
                            step();
                            return;
                        }
                        case 1: {
                            int type = 2;
                            if ((isDirectMode() || !useFtmd) && mode == -1) {
                                type = 3;
                            }
                            currentStep = new StateStep(this, type, null);
                            launchWorker();
                            return;
                        }
                        case 2: {
                            if (!isDirectMode() && useFtmd) {
                                IntHashMap entries = completedStep.pendingEntries;
                                if (entries.isEmpty()) {
                                    // With no pending entries, zero progress is reported so the
                                    // chain moves on to the final phase.
                                    onMove(null, 0, 0, false);
                                    return;
                                } else {
                                    StateStep stepInfo = new StateStep(this, 1, entries);
                                    currentStep = stepInfo;
                                    stepInfo.extraA = completedStep.extraA;
                                    stepInfo.extraB = completedStep.extraB;
                                    launchWorker();
                                    return;
                                }
                            } else {
                                step();
                                return;
                            }
                        }
                        default: {
                            wakeWaiters();
                            return;
                        }
                    }
                }
            }
            return;
        } catch (ErrorCodeException e) {
            // An ErrorCodeException cancels the run and is passed to the midlet's error handler;
            // other exceptions are dropped.
            cancel();
            GameMidlet.getInstance().onError(e);
            return;
        } catch (Exception e2) {
            return;
        }
    }

    /**
     * Setting cancelled makes any later step call do nothing. The current step gets await called
     * on it and is cleared before the listener is notified.
     */
    private void abort() {
        synchronized (stateLock) {
            cancelled = true;
            if (currentStep != null) {
                currentStep.await();
                currentStep = null;
            }
            wakeWaiters();
        }
    }

    private void wakeWaiters() {
        synchronized (stateLock) {
            notifyListener();
            // notify wakes a single thread waiting on stateLock.
            stateLock.notify();
        }
    }

    public final void onSelect(Object target) {
    }

    public final void onKey(int key, int modifiers, int scanCode) {
        if (listener != null) {
            listener.onKey(key, modifiers, scanCode);
        }
    }

    /**
     * Static entry point used by the thread started in begin.
     */
    public static void advance(TaskRunner runner) {
        runner.advanceState();
    }
}
