/*
 * Turns raw key and pointer callbacks into Event objects, queues them in a circular doubly linked
 * list guarded by queueLock, and hands them out through pollEvent. Key codes are mapped to virtual
 * codes using configured soft, back, volume, shift and backspace codes, the input method's
 * printable set and the canvas game actions, while pointer moves feed a 20-slot history used to
 * compute release speed. postEvent filters by a per-type bit mask and may merge drag events or
 * neutralize a pair of -5 key events before linking. A second part, guarded by timerLock, holds
 * PendingTimer tasks whose deadlines count from lastEventTime and runs them from onFrame through a
 * TimedEntry inserted into timerService.
 */
package unnamed;

public final class KeyInputHandler implements FrameListener {
    private ScreenCanvas canvas;
    private DeviceProfile keyboardInfo;
    public TimerQueue timerService;
    private Event emptyEvent;
    // Sentinel of the circular event list: next is the oldest event, prev the newest.
    private final Event eventQueue;
    private Object queueLock;
    /**
     * One bit per event type (1 << type); postEvent discards events whose bit is clear.
     */
    private int eventMask;
    private int lastPointerX;
    private int lastPointerY;
    private int leftSoftKey;
    private int rightSoftKey;
    private int volumeUpKey;
    private int volumeDownKey;
    private int backSoftKey;
    private int qwertyShiftKey;
    private int qwertyBackspaceKey;
    /**
     * Single-entry translation cache: lastKeyCode is the raw code, lastKeyResult its translation
     * and lastKeyResultCache[0] its flags.
     */
    private int lastKeyCode;
    private int lastKeyResult;
    private int[] lastKeyResultCache;
    /**
     * Reused out-parameter that receives the translation flags of the key being posted.
     */
    private int[] scratchResult;
    /**
     * Ring buffer of the last 20 pointer samples; pointerIndex is the slot of the newest one.
     */
    private byte pointerIndex;
    private long[] pointerTimes;
    private int[] pointerXs;
    private int[] pointerYs;
    /**
     * True between a pointer press and its release; a drag or release without it synthesizes a
     * press first.
     */
    private boolean pointerDragging;
    private boolean dropEnabled;
    private ObjectVector pendingTimers;
    /**
     * Smallest positive pending deadline, in milliseconds after lastEventTime, or Long.MAX_VALUE
     * when there is none.
     */
    private long nextDeadline;
    /**
     * Set while a TimedEntry is pending in timerService, so markEventTime does not insert a second
     * one.
     */
    private boolean timerScheduled;
    private long lastEventTime;
    private TimedEntry scheduledTask;
    private final Object timerLock;

    public KeyInputHandler() {
        this.leftSoftKey = -6;
        this.rightSoftKey = -7;
        this.volumeUpKey = 0;
        this.volumeDownKey = 0;
        this.backSoftKey = 0;
        this.qwertyShiftKey = 0;
        this.qwertyBackspaceKey = 0;
        this.lastKeyCode = 0;
        this.lastKeyResult = 0;
        this.lastKeyResultCache = new int[1];
        this.scratchResult = new int[1];
        this.pointerTimes = new long[20];
        this.pointerXs = new int[20];
        this.pointerYs = new int[20];
        this.dropEnabled = true;
        // 15873 is 0x3E01, admitting only types 0 and 9 to 13 until bindCanvas widens the mask to
        // 16383, types 0 to 13.
        this.eventMask = 15873;
        this.emptyEvent = new Event(0);
        this.eventQueue = new Event(0);
        // An empty queue is the sentinel linked to itself, which pollEvent and the queue walks
        // test for.
        this.eventQueue.prev = this.eventQueue;
        this.eventQueue.next = this.eventQueue;
        this.queueLock = new Object();
        this.timerLock = new Object();
        this.pendingTimers = new ObjectVector();
        this.nextDeadline = Long.MAX_VALUE;
    }

    public final void bindCanvas(final ScreenCanvas canvas) {
        this.canvas = canvas;
        // Key translation reads keyboardInfo and canvas, so translated keys can be posted only
        // after this runs; the mask is widened last, once setup is done.
        this.keyboardInfo = (DeviceProfile)CacheManager.getOrCreateCache(10);
        Event.setTrackpadFlag(canvas.getColorDepth() == 1);
        this.loadKeyCodes();
        this.setEventMask(16383);
    }

    public final void setEventMask(final int eventMask) {
        synchronized (this.queueLock) {
            this.eventMask = eventMask;
        }
    }

    public final void releaseTimerService() {
        this.timerService = null;
    }

    /**
     * Removes every occurrence of task, duplicates included, stepping i back after each removal so
     * the element shifted into slot i is still checked. If no remaining task has a positive
     * deadline, the scheduled entry is invalidated and cleared.
     */
    public final void removeTimer(final PendingTimer task) {
        synchronized (this.timerLock) {
            int removed = 0;
            for (int i = 0; i < this.pendingTimers.count; ++i) {
                if (task == this.pendingTimers.get(i)) {
                    ++removed;
                    this.pendingTimers.removeAt(i);
                    --i;
                }
            }
            if (removed > 0) {
                this.nextDeadline = this.nextTimerDeadline();
                if (this.nextDeadline == Long.MAX_VALUE) {
                    this.scheduledTask.invalidate();
                    this.scheduledTask = null;
                    this.timerScheduled = false;
                }
            }
        }
    }

    /**
     * True for every code other than the five virtual codes below; for those it is true only when
     * the matching raw code was configured nonzero.
     */
    public final boolean isKeyBound(final int keyCode) {
        boolean bound = true;
        switch (keyCode) {
            case -10004: {
                bound = (this.backSoftKey != 0);
                break;
            }
            case -10002: {
                bound = (this.volumeDownKey != 0);
                break;
            }
            case -10001: {
                bound = (this.volumeUpKey != 0);
                break;
            }
            case -10000: {
                bound = (this.qwertyShiftKey != 0);
                break;
            }
            case 8: {
                bound = (this.qwertyBackspaceKey != 0);
                break;
            }
        }
        return bound;
    }

    /**
     * Restarts the timer clock; with tasks pending and no entry scheduled, one is inserted due at
     * lastEventTime + nextDeadline, e.g. 5000 + 300 = 5300.
     */
    public final void markEventTime() {
        this.lastEventTime = System.currentTimeMillis();
        if (this.nextDeadline != Long.MAX_VALUE) {
            this.scheduleTimerTask();
        }
    }

    /**
     * Needs timerService to be set before any task is scheduled.
     */
    private void scheduleTimerTask() {
        if (this.timerScheduled) {
            return;
        }
        synchronized (this.timerLock) {
            this.scheduledTask = new TimedEntry(this.lastEventTime + this.nextDeadline, this, true);
            this.timerService.insert(this.scheduledTask);
            this.timerScheduled = true;
        }
    }

    /**
     * Runs the tasks whose deadline has passed relative to lastEventTime and reschedules for the
     * earliest one left. Example: lastEventTime 1000 and now 1500 give elapsed 500; a task with
     * deadline 300 runs, one with 800 stays, and the next entry is due at 1800.
     */
    public final void onFrame(final TimedEntry entry, final long now) {
        final ObjectVector due = new ObjectVector(2);
        final long elapsed = now - this.lastEventTime;
        long earliest = Long.MAX_VALUE;
        synchronized (this.timerLock) {
            for (int i = 0; i < this.pendingTimers.count; ++i) {
                final PendingTimer task = (PendingTimer)this.pendingTimers.get(i);
                final long deadline;
                if ((deadline = task.getDeadline()) <= elapsed) {
                    due.add(task);
                    this.pendingTimers.removeAt(i);
                    // Stepping back keeps the element shifted into slot i from being skipped.
                    --i;
                }
                else {
                    if (deadline >= earliest) {
                        continue;
                    }
                    earliest = deadline;
                }
            }
            // With nothing left, timerScheduled is cleared so the next markEventTime can schedule
            // again.
            if (earliest != Long.MAX_VALUE) {
                this.scheduledTask = new TimedEntry(this.lastEventTime + earliest, this, true);
                this.timerService.insert(this.scheduledTask);
            }
            else {
                this.timerScheduled = false;
            }
            // nextDeadline is recomputed only when some task ran.
            if (!due.isEmpty()) {
                this.nextDeadline = this.nextTimerDeadline();
            }
        }
        // Due tasks are collected under the lock and run outside it.
        for (int i = 0; i < due.count; ++i) {
            ((PendingTimer)due.get(i)).run();
        }
    }

    /**
     * Deadlines of zero or below are skipped; an empty list gives Long.MAX_VALUE.
     */
    private long nextTimerDeadline() {
        final int count = this.pendingTimers.count;
        long min = Long.MAX_VALUE;
        for (int i = 0; i < count; ++i) {
            final PendingTimer task = (PendingTimer)this.pendingTimers.get(i);
            final long deadline;
            if ((deadline = task.getDeadline()) > 0L && deadline < min) {
                min = deadline;
            }
        }
        return min;
    }

    /**
     * Blocks on queueLock until an event is queued or the absolute deadline on the
     * System.currentTimeMillis clock passes; on timeout or interrupt it returns the shared
     * emptyEvent, never null. With remove false the oldest event is returned but stays queued.
     */
    public final Event pollEvent(final long deadline, final boolean remove) {
        synchronized (this.queueLock) {
            // Emptiness is rechecked after each wake because notifyAll wakes every waiter, and
            // remaining is recomputed so early wakes do not stretch the wait.
            while (this.eventQueue.next == this.eventQueue) {
                final long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0L) {
                    return this.emptyEvent;
                }
                try {
                    this.queueLock.wait(remaining);
                }
                catch (InterruptedException ex) {
                    return this.emptyEvent;
                }
            }
            final Event next = this.eventQueue.next;
            if (remove) {
                next.prev.next = next.next;
                next.next.prev = next.prev;
                next.prev = null;
                next.next = null;
            }
            // Pointer events restart the timer clock; this runs with queueLock held, so timerLock
            // is then taken inside queueLock.
            if (next.isPointerType()) {
                this.markEventTime();
            }
            return next;
        }
    }

    /**
     * Returns true when the event was not linked as a new entry, because its type is masked out or
     * it replaced a pending drag, and false once queued and waiters are woken.
     */
    public final boolean postEvent(final Event inputEvent, final boolean atFront) {
        synchronized (this.queueLock) {
            if ((1 << inputEvent.type & this.eventMask) == 0x0) {
                return true;
            }
            if (this.dropEnabled && this.tryCoalesce(inputEvent)) {
                return true;
            }
            // Tail insertion keeps FIFO order; atFront links the event right after the sentinel so
            // it is polled next.
            if (!atFront) {
                this.eventQueue.prev.next = inputEvent;
                inputEvent.next = this.eventQueue;
                inputEvent.prev = this.eventQueue.prev;
                this.eventQueue.prev = inputEvent;
            }
            else {
                this.eventQueue.next.prev = inputEvent;
                inputEvent.next = this.eventQueue.next;
                inputEvent.prev = this.eventQueue;
                this.eventQueue.next = inputEvent;
            }
            this.queueLock.notifyAll();
            return false;
        }
    }

    private boolean tryCoalesce(final Event inputEvent) {
        // A type 1 event for code -5 with pressed false first neutralizes an earlier -5 pair, and
        // is still queued afterwards since only type 4 can merge.
        if (inputEvent.type == 1 && inputEvent.keyCode == -5 && !inputEvent.pressed) {
            this.dropCenterPresses();
        }
        if (inputEvent.type != 4) {
            return false;
        }
        // Replace the newest pending drag event unless a press or release came after it.
        for (Event next = this.eventQueue.prev; next != this.eventQueue; next = next.prev) {
            final int type;
            if ((type = next.type) == 3 || type == 5) {
                return false;
            }
            // The new drag is spliced into the old one's position, so it is polled where the old
            // drag would have been.
            if (type == 4) {
                next.prev.next = inputEvent;
                inputEvent.prev = next.prev;
                next.next.prev = inputEvent;
                inputEvent.next = next.next;
                return true;
            }
        }
        return false;
    }

    /**
     * Searches from the newest event back for a type 2 on code -5, then keeps searching older
     * events for a type 1 on -5 with pressed false. When both exist, each is set to type 0 instead
     * of being unlinked, so the queue keeps its length.
     */
    private void dropCenterPresses() {
        Event released = null;
        Event pressed = null;
        Event prev;
        for (prev = this.eventQueue.prev; prev != this.eventQueue; prev = prev.prev) {
            if (prev.type == 2 && prev.keyCode == -5) {
                released = prev;
                break;
            }
        }
        if (released == null) {
            return;
        }
        for (; prev != this.eventQueue; prev = prev.prev) {
            if (prev.type == 1 && prev.keyCode == -5 && !prev.pressed) {
                pressed = prev;
                break;
            }
        }
        if (pressed == null) {
            return;
        }
        released.setType(0);
        pressed.setType(0);
        System.out.println("found dropable center press");
    }

    /**
     * typeMask uses the same 1 << type bits as eventMask; 0x38, for example, matches types 3, 4
     * and 5.
     */
    public final void removeEventsOfType(final int typeMask) {
        synchronized (this.queueLock) {
            Event next;
            for (Event inputEvent = this.eventQueue.prev; inputEvent != this.eventQueue; inputEvent = next) {
                next = inputEvent.prev;
                if ((1 << inputEvent.type & typeMask) != 0x0) {
                    inputEvent.prev.next = inputEvent.next;
                    inputEvent.next.prev = inputEvent.prev;
                }
            }
        }
    }

    /**
     * Translated codes go through the one-entry cache, and scratchResult[0] carries the
     * translation flags into the event.
     */
    public final void postKeyPressed(final int keyCode, final boolean pressed, final boolean translate) {
        int translated;
        if (translate) {
            translated = this.translateKeyCached(keyCode, this.scratchResult);
        }
        else {
            translated = keyCode;
        }
        this.postEvent(new Event(1, translated, this.scratchResult[0], pressed), false);
    }

    public final void postKeyReleased(final int keyCode, final boolean translate) {
        int translated;
        if (translate) {
            translated = this.translateKeyCached(keyCode, this.scratchResult);
        }
        else {
            translated = keyCode;
        }
        this.postEvent(new Event(2, translated, this.scratchResult[0], false), false);
    }

    /**
     * Resets the sample history to the press point so release speed never uses samples from an
     * earlier gesture.
     */
    public final void pointerPressed(final int x, final int y) {
        this.resetPointerHistory(x, y);
        this.lastPointerX = x;
        this.lastPointerY = y;
        this.pointerDragging = true;
        this.postEvent(new Event(3, new Point(x, y), 0, 0, 0, 0), false);
    }

    public final void pointerDragged(final int x, final int y) {
        if (!this.pointerDragging) {
            this.pointerPressed(x, y);
        }
        final int previousX = this.lastPointerX;
        final int previousY = this.lastPointerY;
        final int dx = x - previousX;
        final int dy = y - previousY;
        this.recordPointer(x, y);
        // lastPointer advances only when the drag is queued as a new entry; when it replaced a
        // pending drag or was masked, the next drag's dx and dy stay measured from the last queued
        // position. Example: last queued (10,0), then moves to (20,0) and (30,0) that both merge
        // give dx 10 and then 20.
        if (!this.postEvent(new Event(4, new Point(x, y), dx, dy, 0, 0), false)) {
            this.lastPointerX = x;
            this.lastPointerY = y;
        }
    }

    public final void pointerReleased(final int x, final int y) {
        if (!this.pointerDragging) {
            this.pointerPressed(x, y);
        }
        Point point;
        // Coordinates (-1, -1) mean the release position is unknown, so the last pointer position
        // is used and dx, dy become 0.
        if (x == -1 && y == -1) {
            point = new Point(this.lastPointerX, this.lastPointerY);
        }
        else {
            point = new Point(x, y);
        }
        final long currentTimeMillis = System.currentTimeMillis();
        final int previousX = this.lastPointerX;
        final int previousY = this.lastPointerY;
        final int releaseX = (x == -1 && y == -1) ? previousX : x;
        final int releaseY = (x == -1 && y == -1) ? previousY : y;
        final int dx = releaseX - previousX;
        final int dy = releaseY - previousY;
        // Speed is measured from the newest sample at least 25 ms older than the release to the
        // release point.
        final int recentPointer = this.findRecentPointer(currentTimeMillis);
        final int computeSpeedX = this.computeSpeedX(currentTimeMillis, recentPointer, releaseX);
        final int computeSpeedY = this.computeSpeedY(currentTimeMillis, recentPointer, releaseY);
        final Event inputEvent = new Event(5, point, dx, dy, computeSpeedX, computeSpeedY);
        this.pointerDragging = false;
        this.postEvent(inputEvent, false);
    }

    public final void postItemEvent(final int first, final int second, final CountingSemaphore semaphore) {
        this.postEvent(new Event(10, first, second, semaphore), false);
    }

    public final void postFocusGained() {
        this.postEvent(new Event(12), false);
    }

    public final void postFocusLost() {
        this.postEvent(new Event(13), false);
    }

    public final void refreshKeyCodes() {
        this.loadKeyCodes();
    }

    /**
     * Raw codes come from AppConfig, with -6 and -7 as soft-key defaults and 0 meaning not
     * configured for the rest; clearing lastKeyCode makes later keys translate again with the new
     * codes.
     */
    private void loadKeyCodes() {
        this.lastKeyCode = 0;
        this.lastKeyResult = 0;
        this.leftSoftKey = AppConfig.getInstance().getInt("left.soft.key", -6);
        this.rightSoftKey = AppConfig.getInstance().getInt("right.soft.key", -7);
        this.backSoftKey = AppConfig.getInstance().getInt("back.soft.key", 0);
        this.volumeUpKey = AppConfig.getInstance().getInt("volume.up.keycode", 0);
        this.volumeDownKey = AppConfig.getInstance().getInt("volume.down.keycode", 0);
        this.qwertyShiftKey = AppConfig.getInstance().getInt("qwerty.shiftcase.code", 0);
        this.qwertyBackspaceKey = AppConfig.getInstance().getInt("qwerty.backspace.code", 0);
    }

    /**
     * A hit needs keyCode to equal the previous raw code; the cached flags are copied into flags
     * so callers get the same result either way.
     */
    private int translateKeyCached(final int keyCode, final int[] flags) {
        if (keyCode == this.lastKeyCode) {
            flags[0] = this.lastKeyResultCache[0];
            return this.lastKeyResult;
        }
        this.lastKeyCode = keyCode;
        this.lastKeyResult = this.translateKey(keyCode, flags);
        this.lastKeyResultCache[0] = flags[0];
        return this.lastKeyResult;
    }

    /**
     * Checks run in a fixed order and the first match wins: Enter (10) becomes -5, the configured
     * codes map to their virtual codes, printable characters pass through with flag 0x1, and the
     * rest go through the canvas game action.
     */
    private int translateKey(int keyCode, final int[] flags) {
        flags[0] = 0;
        if (keyCode == 10) {
            return -5;
        }
        if (keyCode == this.leftSoftKey) {
            return -6;
        }
        if (keyCode == this.rightSoftKey) {
            return -7;
        }
        // The nonzero test keeps unconfigured entries, which hold 0, from capturing a raw code of
        // 0.
        if (keyCode == this.backSoftKey && this.backSoftKey != 0) {
            return -10004;
        }
        if (keyCode == this.volumeUpKey && this.volumeUpKey != 0) {
            return -10001;
        }
        if (keyCode == this.volumeDownKey && this.volumeDownKey != 0) {
            return -10002;
        }
        if (keyCode == this.qwertyShiftKey && this.qwertyShiftKey != 0) {
            return -10000;
        }
        if (keyCode == this.qwertyBackspaceKey && this.qwertyBackspaceKey != 0) {
            return 8;
        }
        if (this.isPrintableKey(keyCode)) {
            flags[0] |= 0x1;
            return keyCode;
        }
        int gameAction = 0;

        // A failing getGameAction leaves gameAction 0, so the raw code is returned unchanged.
        try { gameAction = this.canvas.getGameAction(keyCode); } catch (Exception ignore) { }

        // Game actions 1, 6, 2, 5 and 8 are the MIDP Canvas UP, DOWN, LEFT, RIGHT and FIRE values
        // and become -1, -2, -3, -4 and -5; a key whose game action is 5 yields -4.
        switch (gameAction) {
            case 2: {
                keyCode = -3;
                break;
            }
            case 5: {
                keyCode = -4;
                break;
            }
            case 1: {
                keyCode = -1;
                break;
            }
            case 6: {
                keyCode = -2;
                break;
            }
            case 8: {
                keyCode = -5;
                break;
            }
        }
        return keyCode;
    }

    /**
     * Only codes in the char range qualify. Input methods 1, 5 and 8 accept digits, '#' and '*';
     * 2, 4, 6 and 7 accept letters, digits and the listed punctuation, space and backspace; any
     * other method treats nothing as printable.
     */
    private boolean isPrintableKey(final int keyCode) {
        boolean printable = false;
        if (keyCode >= 0 && keyCode <= 65535) {
            final char c = (char)keyCode;
            switch (this.keyboardInfo.getInputMethod()) {
                case 1:
                case 5:
                case 8: {
                    printable = ((c >= '0' && c <= '9') || c == '#' || c == '*');
                    break;
                }
                case 2:
                case 4:
                case 6:
                case 7: {
                    printable = (Character.isLowerCase(c) || Character.isUpperCase(c) || Character.isDigit(c) || ".,?!1@'-_():;&/%*#+<=>\" \b".indexOf(c) != -1);
                    break;
                }
            }
        }
        return printable;
    }

    private void resetPointerHistory(final int x, final int y) {
        final long currentTimeMillis = System.currentTimeMillis();
        this.pointerIndex = 0;
        for (int i = 0; i < 20; ++i) {
            this.pointerTimes[i] = currentTimeMillis;
            this.pointerXs[i] = x;
            this.pointerYs[i] = y;
        }
    }

    /**
     * Advances the ring index, wrapping 19 to 0, then overwrites the oldest slot.
     */
    private void recordPointer(final int x, final int y) {
        final long currentTimeMillis = System.currentTimeMillis();
        ++this.pointerIndex;
        if (this.pointerIndex >= 20) {
            this.pointerIndex = 0;
        }
        this.pointerTimes[this.pointerIndex] = currentTimeMillis;
        this.pointerXs[this.pointerIndex] = x;
        this.pointerYs[this.pointerIndex] = y;
    }

    // Speed in pixels per second between the recorded sample and the current position.
    private int computeSpeedX(final long now, final int index, final int x) {
        // Both differences are old minus new, so the signs cancel: a sample at x 100 taken 100 ms
        // before a release at x 160 gives (100 - 160) * 1000 / -100 = 600. Equal times give 0
        // instead of dividing by zero.
        final long timeDelta = this.pointerTimes[index] - now;
        int speed;
        if (timeDelta == 0L) {
            speed = 0;
        }
        else {
            speed = (int)((this.pointerXs[index] - x) * 1000 / timeDelta);
        }
        return speed;
    }

    /**
     * Same calculation as computeSpeedX, on the y samples.
     */
    private int computeSpeedY(final long now, final int index, final int y) {
        final long timeDelta = this.pointerTimes[index] - now;
        int speed;
        if (timeDelta == 0L) {
            speed = 0;
        }
        else {
            speed = (int)((this.pointerYs[index] - y) * 1000 / timeDelta);
        }
        return speed;
    }

    /**
     * Steps back from the newest slot at most 19 times and stops at the first sample older than
     * now - 25; if none is older it ends on the oldest slot, e.g. pointerIndex 3 ends at 4.
     */
    private int findRecentPointer(final long now) {
        final long threshold = now - 25L;
        int index = this.pointerIndex;
        for (int i = 0; i < 19; ++i) {
            if (index == 0) {
                index = 19;
            }
            else {
                --index;
            }
            if (this.pointerTimes[index] < threshold) {
                break;
            }
        }
        return index;
    }
}
