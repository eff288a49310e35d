/*
 * Schedules HttpTask requests on one worker thread: submit inserts tasks into a pending queue
 * ordered by channel, and run repeatedly takes the first task that the current state and
 * per-channel limits allow, then starts it and tracks it in activeRequests until release. A
 * watchdog thread rescans active tasks every five seconds and finishes terminal or expired ones.
 * An integer state, changed under queueLock, gates the work: states 1, 2, 3 and 5 restrict which
 * tasks run, and 6 ends everything. The manager also keeps cookies in a record store, rotates
 * through configured connection types for acquireChannel, and shuts down through setChecked.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ConnectionManager implements SupportMarker, Runnable, EventListener {

    /**
     * Scheduler state: -1 until the constructor sets 0, 0 lets every task run, and 6 is final once
     * setChecked has run; takeNextRequest and run treat the other values as restrictions. Every
     * write goes through setState under queueLock.
     */
    private volatile int state;

    /**
     * Tasks waiting to start, kept in ascending channel order by enqueue; guarded by queueLock.
     */
    private ObjectVector pendingQueue;

    /**
     * Monitor guarding pendingQueue, activeRequests and state changes; the worker waits on it in
     * takeNextRequest, and changes that can let a task start notify it.
     */
    private Object queueLock;

    /**
     * Started tasks keyed by threadName; its size is compared with the profile limit, and a task
     * with a threadName already present replaces the earlier entry.
     */
    private Hashtable activeRequests;

    private Messenger handler;

    private Object cookieLock;

    /**
     * Cookie list read and pruned by attachCookies and merged by restoreCookies, both holding
     * cookieLock.
     */
    private ObjectVector cookies;

    /**
     * Released by setPaused; dispatchMessage blocks on it after asking the handler for a
     * connection.
     */
    private CountingSemaphore stateSignal;

    /**
     * Row of RingtoneUtil.HANDLE_LAYOUTS whose columns give the active-request limit for each
     * channel band; set in onEvent.
     */
    private int profileIndex;

    private Thread worker;

    private WatchdogThread watchdog;

    private boolean keepAliveStarted;

    private KeepAliveThread keepAliveThread;

    /**
     * Guards owner, ownerCount and lastConnectionType; non-owners in acquireChannel wait on it
     * until owner is cleared.
     */
    private Object ownerLock;

    private HttpTask owner;

    /**
     * Connection type in use when the present owner took over; tryConnectionTypes stops its
     * rotation on reaching it.
     */
    private String lastConnectionType;

    private String connectionType;

    /**
     * Ordered candidate list built by loadConnectionTypes and cycled by nextConnectionType.
     */
    private String[] connectionTypes;

    private int ownerCount;

    /**
     * Copied into header flag 0 of each request by startRequest; set by setHeld.
     */
    private boolean held;

    private boolean closing;
    private AppConfig config;

    /**
     * Fields are set before either thread starts, and config is fetched before the direct
     * onEvent(901) call because onEvent reads it; that call computes profileIndex and
     * connectionTypes just as a later config change would.
     */
    public ConnectionManager() {
        pendingQueue = new ObjectVector();
        queueLock = new Object();
        activeRequests = new Hashtable();
        state = -1;
        stateSignal = new CountingSemaphore(0);
        cookies = new ObjectVector();
        cookieLock = new Object();
        profileIndex = 2;
        keepAliveStarted = false;
        ownerLock = new Object();
        closing = false;
        // Moves -1 to 0; the queue is still empty, so nothing is notified.
        setState(0);
        config = AppConfig.getInstance();
        config.addListener(this);
        onEvent(901, Flag.ON, null, config);
        // Cookies load before the worker starts, so the first request already sees saved cookies.
        loadCookies();
        watchdog = new WatchdogThread();
        watchdog.start();
        worker = new Thread(this, "CM");
        worker.start();
    }

    /** Periodically aborts finished or timed-out requests until the manager shuts down. */
    private final class WatchdogThread extends Thread {

        final ConnectionManager manager;

        WatchdogThread() {
            super("WatchDog");
            manager = ConnectionManager.this;
        }

        /**
         * Each pass calls pollRequests through keepRunning, which finishes stale tasks and returns
         * false only once state is 6, and then sleeps up to five seconds or until wake. An
         * interrupt ends the thread.
         */
        public final void run() {
            while (ConnectionManager.keepRunning(manager)) {
                synchronized (this) {
                    try {
                        wait(5000L);
                    } catch (InterruptedException _ex) {
                        return;
                    }
                }
            }
        }

        /**
         * Cuts the current five second wait short; by Java monitor rules a wake sent while the
         * thread is scanning rather than waiting has no effect, so that pass waits the full
         * period.
         */
        public final synchronized void wake() {
            notifyAll();
        }
    }

    /** Holds a server socket open on port 8888 while it exists. */
    private final class KeepAliveThread extends Thread {

        private ServerSocketConnection serverSocket;

        private StreamConnection stream;

        KeepAliveThread() {
            super("keep_alive");
        }

        /**
         * Blocks in acceptAndOpen until one client connects; the thread then ends while
         * serverSocket and stream stay open. Any failure ends the thread quietly, keeping whatever
         * was opened.
         */
        public final void run() {
            try {
                serverSocket = (ServerSocketConnection) Connector.open("socket://:8888");
                stream = ((StreamConnectionNotifier) serverSocket).acceptAndOpen();
            } catch (Exception _ex) {
                return;
            }
        }

        /**
         * Closes the accepted stream and then the listening socket; called from setChecked.
         */
        public final void shutdown() {
            FileUtil.closeConnection(stream);
            FileUtil.closeConnection(serverSocket);
        }
    }

    /**
     * Only event 901 is handled: it reloads the profile row and the connection types from config.
     */
    public final void onEvent(int i, Flag flag, Object obj, Object obj1) {
        if (i == 901) {
            profileIndex = config.getInt("conn.profile", 2);
            // The cap is at least 2: max.http.connections of 1 gives 2, and an unset value leaves
            // Integer.MAX_VALUE, so no row is skipped.
            int j = Math.max(2, config.getInt("max.http.connections", Integer.MAX_VALUE));
            // Steps down to lower rows until the row's first column, the limit for channels up to
            // 2, fits under the cap.
            while (RingtoneUtil.HANDLE_LAYOUTS[profileIndex][0] > j) {
                profileIndex--;
            }
            connectionTypes = loadConnectionTypes();
        }
    }

    /**
     * Reads every record of an existing Cookies store into cookies; if the store is absent or a
     * record fails, loading stops quietly and the cookies read so far are kept. The store is
     * closed in every case.
     */
    private void loadCookies() {
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore("Cookies", false);
            RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null, false);
            while (recordenumeration.hasNextElement()) {
                int i = recordenumeration.nextRecordId();
                byte abyte0[] = recordstore.getRecord(i);
                Cookie cookie = Cookie.fromBytes(abyte0);
                cookies.add(cookie);
            }
        } catch (Exception _ex) {
            return;
        } finally {
            FileUtil.closeRecordStore(recordstore);
        }
    }

    /**
     * Rewrites the store from scratch: the old store is deleted first, a missing one being
     * ignored, and then only persistent, unexpired cookies are added. A failure stops writing and
     * leaves the records added so far.
     */
    private void saveCookies() {
        try {
            RecordStore.deleteRecordStore("Cookies");
        } catch (RecordStoreException _ex) {
        }
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore("Cookies", true);
            for (int i = 0; i < cookies.count; i++) {
                Cookie cookie = (Cookie) cookies.get(i);
                if (cookie.persistent && !cookie.isExpired()) {
                    byte abyte0[] = cookie.toBytes();
                    recordstore.addRecord(abyte0, 0, abyte0.length);
                }
            }
        } catch (Exception _ex) {
            return;
        } finally {
            FileUtil.closeRecordStore(recordstore);
        }
    }

    /**
     * Shuts the manager down. setState(6) returns the old state: a second call sees 6 and returns
     * at once, and when the old state was 1 the worker may be blocked in dispatchMessage, so
     * setPaused releases it; its setState(0) is ignored because 6 is final.
     */
    public final void setChecked(boolean flag) {
        ObjectVector objectvector = null;
        config.removeListener(this);
        switch (setState(6)) {
            case 1:
                setPaused(false);
                break;
            case 6:
                return;
        }
        if (keepAliveThread != null) {
            keepAliveThread.shutdown();
            keepAliveThread = null;
        }
        // Under queueLock each active task is cancelled and pending tasks are dropped; notifyAll
        // wakes takeNextRequest, which then sees state 6 and leaves its loop.
        synchronized (queueLock) {
            // When flag is false the active tasks are copied before cancelling, so their threads
            // can be awaited below.
            if (!flag && !activeRequests.isEmpty()) {
                objectvector = new ObjectVector(activeRequests.size());
                objectvector.addEnumeration(activeRequests.elements());
            }
            Enumeration enumeration = activeRequests.elements();
            while (enumeration.hasMoreElements()) {
                HttpTask httptask = (HttpTask) enumeration.nextElement();
                httptask.cancel();
            }
            pendingQueue.clear();
            queueLock.notifyAll();
        }
        // Lets the watchdog rescan now; pollRequests returns false once no stale task remains and
        // state is 6.
        watchdog.wake();
        // Only when flag is false does the caller wait for the worker, the watchdog and each
        // copied task's thread; an interrupt stops the waiting early.
        if (!flag) {
            try {
                worker.join();
                watchdog.join();
                if (objectvector != null) {
                    for (int i = 0; i < objectvector.count; i++) {
                        ((HttpTask) objectvector.get(i)).awaitThread();
                    }

                }
            } catch (InterruptedException _ex) {
            }
        }
        saveCookies();
        config = null;
    }

    /**
     * Returns column i of the current profile row; any failure, such as an index out of range,
     * yields 0, and a limit of 0 keeps a task queued because activeRequests.size() < 0 never
     * holds.
     */
    private int getProfileLimit(int i) {
        try {
            return RingtoneUtil.HANDLE_LAYOUTS[profileIndex][i];
        } catch (Exception _ex) {
            return 0;
        }
    }

    /**
     * Maps channel bands to profile columns: up to 2 uses column 0, 3 to 5 column 1, 6 and 7
     * column 2, and 8 or more column 3; channel 4, for example, reads column 1.
     */
    private int pickLimit(HttpTask httptask) {
        int i;
        if (httptask.channel <= 2) {
            i = getProfileLimit(0);
        } else
            if (httptask.channel <= 5) {
                i = getProfileLimit(1);
            } else
                if (httptask.channel <= 7) {
                    i = getProfileLimit(2);
                } else {
                    i = getProfileLimit(3);
                }

        return i;
    }

    /**
     * Returns the index of the first pending task that may start, or -1. A task without cache may
     * start at once; a task with cache is held back while an active task with cache has the same
     * URL, so one URL is not fetched into cache twice at a time. Callers hold queueLock.
     */
    private int findRunnableIndex() {
        if (pendingQueue.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < pendingQueue.count; i++) {
            HttpTask httptask = (HttpTask) pendingQueue.get(i);
            if (!httptask.hasCache()) {
                return i;
            }
            String s = httptask.getURL();
            boolean flag = false;
            Enumeration enumeration = activeRequests.elements();
            while (enumeration.hasMoreElements()) {
                HttpTask httptask1 = (HttpTask) enumeration.nextElement();
                if (httptask1.getURL().equals(s) && httptask1.hasCache()) {
                    flag = true;
                }
            }
            if (!flag) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Waits under queueLock until the first runnable pending task is allowed by the state and the
     * active-request limit, then removes and returns it; it leaves the loop once state is 6. Only
     * that first runnable task is checked, so while it is over its limit later tasks wait as well.
     */
    private HttpTask takeNextRequest() {
        HttpTask httptask = null;
        synchronized (queueLock) {
            do {
                int i = getState();
                if (i == 6) {
                    break;
                }
                int j;
                if ((j = findRunnableIndex()) >= 0) {
                    httptask = (HttpTask) pendingQueue.get(j);
                    // Priority 2 tasks pass in states 1 and 3, where others wait; state 5 lets
                    // none pass.
                    boolean flag = httptask.getPriority() == 2;
                    boolean flag1 = true;
                    switch (i) {
                        case 1:
                        case 3:
                            flag1 = flag;
                            break;
                        case 5:
                            flag1 = false;
                            break;
                    }
                    if (flag1) {
                        int k;
                        // In state 2, tasks other than priority 2 run only while no request is
                        // active.
                        if (i == 2 && !flag) {
                            k = 1;
                        } else {
                            k = pickLimit(httptask);
                        }
                        if (activeRequests.size() < k) {
                            pendingQueue.removeAt(j);
                            break;
                        }
                    }
                }
                try {
                    // Woken by notifyAll in submit, release, setHeld, setState and setChecked.
                    queueLock.wait();
                } catch (InterruptedException _ex) {
                }
            } while (true);
            return httptask;
        }
    }

    /**
     * Drops the task after shutdown or when attachListener refuses it; otherwise inserts it.
     * submit calls this with queueLock held.
     */
    private void enqueue(HttpTask httptask) {
        if (getState() == 6) {
            return;
        }
        if (!httptask.attachListener(this)) {
            return;
        }
        // binary search keeps the queue ordered by channel, new tasks after equal ones
        ObjectVector objectvector = pendingQueue;
        // Example: channels 1, 3, 3, 5 and a new task of channel 3: mid 2 holds 3, so i becomes 3;
        // mid 3 holds 5, so j becomes 3; the task goes in at index 3, after both 3s.
        int i = 0;
        int j = objectvector.count;
        for (int k = httptask.channel; i < j;) {
            int l = i + j >>> 1;
            HttpTask httptask1 = (HttpTask) objectvector.get(l);
            if (k >= httptask1.channel) {
                i = l + 1;
            } else {
                j = l;
            }
        }

        objectvector.insert(i, httptask);
    }

    /**
     * notifyAll makes the worker re-check the queue with the new task in it.
     */
    public final void submit(HttpTask httptask) {
        synchronized (queueLock) {
            enqueue(httptask);
            queueLock.notifyAll();
        }
    }

    /**
     * Cookies and the held flag are set before the task is registered and started; once shutdown
     * has begun the task is neither registered nor started.
     */
    private void startRequest(HttpTask httptask) {
        attachCookies(httptask);
        httptask.setHeaderFlag(0, held);
        synchronized (queueLock) {
            if (getState() == 6) {
                return;
            }
            activeRequests.put(httptask.threadName, httptask);
        }
        httptask.start();
    }

    /**
     * With no handler the manager goes to state 2. Otherwise it enters state 1, asks the handler
     * for a connection using s, and lets setPaused decide between 0 and 2. Any throwable,
     * including one from the handler, resets the state to 0.
     */
    private void dispatchMessage(String s) {
        if (handler == null) {
            setState(2);
            return;
        }
        setState(1);
        try {
            handler.requestConnection(s);
            // blocks until setPaused releases the signal
            stateSignal.acquire();
        } catch (Throwable _ex) {
            setState(0);
        }
    }

    /**
     * true sets state 2 and false sets 0; the signal is released either way, so a waiting
     * dispatchMessage resumes.
     */
    public final void setPaused(boolean flag) {
        if (flag) {
            setState(2);
        } else {
            setState(0);
        }
        stateSignal.release();
    }

    /**
     * State 2 becomes 4 inside the lock, so the check and the change are one step. The keep-alive
     * socket and the handler notice happen at most once, because nothing in this class clears
     * keepAliveStarted; exceptions from the handler are ignored.
     */
    public final void handleStall() {
        synchronized (queueLock) {
            if (getState() == 2) {
                setState(4);
            }
        }
        if (getState() == 4 && !keepAliveStarted) {
            keepAliveStarted = true;
            startKeepAlive();
            try {
                if (handler != null) {
                    handler.notifyConnectionStalled();
                }
            } catch (Exception _ex) {
                return;
            }
        }
    }

    public final void suspend() {
        setState(3);
    }

    /**
     * Holding sets state 4 and then runs handleStall; releasing returns to state 0. held reaches
     * only requests started later, through startRequest.
     */
    public final void setHeld(boolean flag) {
        synchronized (queueLock) {
            if (flag) {
                held = true;
                setState(4);
            } else {
                held = false;
                setState(0);
            }
            queueLock.notifyAll();
        }
        if (getState() == 4) {
            handleStall();
        }
    }

    /**
     * Worker loop that ends when takeNextRequest yields null. In state 0, tasks other than
     * priority 2 first try execute, and true ends their handling. On failure a task that is not
     * cacheable is cancelled if a handler exists; otherwise the handler is asked for a connection,
     * and if state is 0 afterwards only tasks with cache version 1 retry execute(true). All other
     * paths start the task as a request. An exception from one task is dropped so the loop goes
     * on.
     */
    public final void run() {
        HttpTask httptask = null;
        while ((httptask = takeNextRequest()) != null) {
            try {
                boolean flag = httptask.getPriority() == 2;
                if (getState() == 0 && !flag) {
                    boolean flag2 = httptask.getCacheVersion() == 1;
                    boolean flag3;
                    if (flag3 = httptask.execute(!httptask.isCacheable())) {
                        continue;
                    }
                    if (!httptask.isCacheable() && handler != null) {
                        httptask.onCancelled();
                        continue;
                    }
                    dispatchMessage(httptask.userAgent);
                    if (getState() == 0) {
                        if (flag2) {
                            if (!(flag3 = httptask.execute(true))) {
                                httptask.onCancelled();
                            }
                        } else {
                            httptask.onCancelled();
                        }
                        continue;
                    }
                }
                startRequest(httptask);
                continue;
            } catch (Exception _ex) {
            }
        }
    }

    /**
     * Releases channel ownership so waiters in acquireChannel wake and return true, and saves the
     * current connectionType as connection.type.last for resetConnectionType.
     */
    public final void resetConnection() {
        synchronized (ownerLock) {
            ownerCount = 0;
            if (owner != null) {
                lastConnectionType = null;
                owner = null;
                ownerLock.notifyAll();
            }
        }
        config.putString("connection.type.last", connectionType);
    }

    /**
     * The first caller while no owner exists becomes owner and moves to the next connection type;
     * on failure ownership is dropped, waiters are woken and false is returned. A task that is not
     * owner waits until owner is cleared and then returns true. After success the owner stays set
     * until resetConnection.
     */
    public final boolean acquireChannel(HttpTask httptask) {
        boolean flag;
        boolean flag1 = false;
        synchronized (ownerLock) {
            if (ownerCount++ < 0) {
                return false;
            }
            if (owner == null) {
                owner = httptask;
                lastConnectionType = connectionType;
            }
            flag1 = owner == httptask;
        }
        if (flag = flag1) {
            owner = httptask;
            String s;
            // Example: with types A, B, C and connectionType A, the owner tries B, then C, and
            // stops before A. With a single type the next type equals the stop type, so the result
            // is false at once.
            if ((s = nextConnectionType(connectionType)) == null || !tryConnectionTypes(s, lastConnectionType)) {
                synchronized (ownerLock) {
                    owner = null;
                    lastConnectionType = null;
                    flag = false;
                    ownerLock.notifyAll();
                    return flag;
                }
            }
        } else {
            synchronized (ownerLock) {
                while (owner != null) {
                    try {
                        ownerLock.wait();
                    } catch (InterruptedException _ex) {
                    }
                }
            }
            flag = true;
        }
        return flag;
    }

    /**
     * Builds the candidates from the comma-separated connection.types setting, keeping only "any"
     * and entries found in the profile's getSupportedLocales list. "any", or an empty result,
     * appends every supported entry not yet listed. Example: "x,any,q" with supported x and y
     * drops q and appends y, giving x, y.
     */
    private String[] loadConnectionTypes() {
        ObjectVector objectvector;
        String s;
        if (!StringUtils.isNotEmpty(s = config.getString("connection.types"))) {
            objectvector = new ObjectVector();
        } else {
            objectvector = StringUtils.split(s, ',');
        }
        String[] enumeration = getConfig().getSupportedLocales();
        for (int j = 0; j < objectvector.count; j++) {
            String s1 = (String) objectvector.get(j);
            if (!"any".equals(s1) && StringUtils.indexOfStringFrom(s1, enumeration, 0) == -1) {
                objectvector.remove(s1);
                // j-- re-checks the index that the next entry shifted into.
                j--;
            }
        }

        if (objectvector.contains("any") || objectvector.isEmpty()) {
            for (int i = 0; i < enumeration.length; i++) {
                if (!objectvector.contains(enumeration[i])) {
                    objectvector.add(enumeration[i]);
                }
            }

            objectvector.remove("any");
        }
        String[] as;
        as = StringUtils.toStringArray(objectvector);
        return as;
    }

    /**
     * Returns the entry after s, wrapping round, or the first entry when s is null or not listed,
     * since index -1 gives 0; with three entries, s at index 2 gives index 0. An empty list gives
     * null.
     */
    private String nextConnectionType(String s) {
        String as[];
        if ((as = connectionTypes).length > 0) {
            int i;
            if (s == null) {
                i = 0;
            } else {
                int j = StringUtils.indexOfStringFrom(s, as, 0);
                i = (j + 1) % as.length;
            }
            return as[i];
        }
        return null;
    }

    /**
     * Restores the saved type if it is still a candidate, else the first candidate; with a null
     * stop value tryConnectionTypes makes one full round from there.
     */
    public final void resetConnectionType() {
        String s = config.getString("connection.type.last");
        if (StringUtils.indexOfStringFrom(s, connectionTypes, 0) == -1) {
            s = null;
        }
        if (s == null) {
            s = nextConnectionType(null);
        }
        tryConnectionTypes(s, null);
    }

    /**
     * Walks the rotation from s until it reaches s1; when the profile's isTouchEnabled check
     * succeeds, the candidate under test becomes connectionType and true is returned, and an
     * exception counts as failure. With s1 null the first candidate becomes the stop value, so one
     * full round is tried, and a null s gives false; if s equals s1 nothing is tried.
     */
    private boolean tryConnectionTypes(String s, String s1) {
        String s2 = s1;
        for (String s3 = s; s2 == null || !s2.equals(s3); s3 = nextConnectionType(s3)) {
            try {
                if (getConfig().isTouchEnabled()) {
                    connectionType = s3;
                    return true;
                }
            } catch (Exception _ex) {
            }
            if (s2 == null) {
                s2 = s3;
                if (s3 == null) {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Read under queueLock so it agrees with queue checks made under the same lock.
     */
    public final int getState() {
        int i;
        synchronized (queueLock) {
            i = state;
        }
        return i;
    }

    /** Returns the previous state; state 6 is final and is never left. */
    private int setState(int i) {
        synchronized (queueLock) {
            int j = state;
            // Setting the current state again changes nothing and notifies nobody.
            if (state == i) {
                return state;
            }
            if (j == 6) {
                return state;
            }
            state = i;
            // Any state change can let work start, so any waiting takeNextRequest is woken.
            if (!pendingQueue.isEmpty()) {
                queueLock.notifyAll();
            }
            return j;
        }
    }

    /**
     * Called when a task ends: removes it from both collections and wakes the worker only when an
     * active slot was freed. A flagged end of a priority 0 task not served from cache is treated
     * as a stall.
     */
    public final void release(HttpTask httptask, boolean flag) {
        synchronized (queueLock) {
            String s = httptask.threadName;
            pendingQueue.removeIdentity(httptask);
            if (activeRequests.remove(s) != null) {
                queueLock.notifyAll();
            }
        }
        if (flag && !httptask.servedFromCache && httptask.getPriority() == 0) {
            handleStall();
        }
    }

    /**
     * Builds the Cookie header under cookieLock, removing expired cookies during the scan and
     * joining matching cookies' toString forms with "; ". With no cookies the header is left as it
     * was; an exception also leaves it unset.
     */
    private void attachCookies(HttpTask httptask) {
        synchronized (cookieLock) {
            StringBuffer stringbuffer = new StringBuffer();
            if (cookies.count == 0) {
                return;
            }
            try {
                UrlUtil urlutil = httptask.getUrlInfo();
                for (int i = 0; i < cookies.count; i++) {
                    Cookie cookie = (Cookie) cookies.get(i);
                    if (cookie.isExpired()) {
                        // i-- keeps the scan on the entry that moved into this index.
                        cookies.removeAt(i);
                        i--;
                        continue;
                    }
                    if (cookie.matchesRequest(urlutil)) {
                        String s = cookie.toString();
                        if (stringbuffer.length() > 0) {
                            stringbuffer.append("; ");
                        }
                        stringbuffer.append(s);
                    }
                }

                httptask.cookieHeader = stringbuffer.toString();
            } catch (Exception _ex) {
            }
        }
    }

    /**
     * Merges cookies into the list: each replaces a stored cookie with the same name, domain and
     * path, while a maxAge of 0 only removes. The changes reach the record store when saveCookies
     * runs at shutdown.
     */
    public final void restoreCookies(ObjectVector objectvector) {
        synchronized (cookieLock) {
            int i = objectvector.count;
            for (int j = 0; j < i; j++) {
                Cookie cookie = (Cookie) objectvector.get(j);
                if (cookie.maxAge == 0) {
                    removeCookie(cookie);
                    continue;
                }
                removeCookie(cookie);
                cookies.add(cookie);
            }

        }
    }

    /**
     * Removes the first stored cookie equal in name, path and domain, if any.
     */
    private void removeCookie(Cookie cookie) {
        String s = cookie.name;
        String s1 = cookie.path;
        String s2 = cookie.domain;
        for (int i = 0; i < cookies.count; i++) {
            Cookie cookie1 = (Cookie) cookies.get(i);
            String s3 = cookie1.name;
            String s4 = cookie1.path;
            String s5 = cookie1.domain;
            if (s.equals(s3) && s2.equals(s5) && s1.equals(s4)) {
                cookies.removeAt(i);
                return;
            }
        }

    }

    /**
     * An offline handler moves the manager to state 2 at once.
     */
    public final void setHandler(Messenger messenger) {
        handler = messenger;
        if (handler != null && handler.isOffline()) {
            setState(2);
        }
    }

    /**
     * Starts the keep-alive socket only when connection.keep.alive is true; the default is false.
     */
    private void startKeepAlive() {
        if (config.getBoolean("connection.keep.alive", false)) {
            keepAliveThread = new KeepAliveThread();
            keepAliveThread.start();
        }
    }

    /**
     * A task still pending is taken out of the queue and started directly, outside the limit
     * checks and without an activeRequests entry; otherwise the watchdog is woken to rescan.
     */
    public final void retryRequest(HttpTask httptask) {
        boolean flag;
        synchronized (queueLock) {
            flag = pendingQueue.removeIdentity(httptask);
        }
        if (flag) {
            httptask.start();
        } else {
            watchdog.wake();
        }
    }

    /**
     * Finishes one stale active task per pass and then rescans: a task is stale when terminal or,
     * in any state but 0, when expired before now. With none left it returns true to keep the
     * watchdog running, or false once state is 6.
     */
    private boolean pollRequests() {
        do {
            HttpTask httptask = null;
            int i = getState();
            long l = System.currentTimeMillis();
            synchronized (queueLock) {
                for (Enumeration enumeration = activeRequests.elements(); enumeration.hasMoreElements();) {
                    HttpTask httptask1 = (HttpTask) enumeration.nextElement();
                    if (httptask1.isTerminal() || i != 0 && httptask1.isExpiredBefore(l)) {
                        httptask = httptask1;
                        break;
                    }
                }

            }
            if (httptask == null) {
                if (i != 6) {
                    return true;
                } else {
                    return false;
                }
            }
            httptask.finish(6);
        } while (true);
    }

    /**
     * Fetches the DeviceProfile from cache slot 10 on each call.
     */
    private static DeviceProfile getConfig() {
        DeviceProfile deviceprofile;
        deviceprofile = (DeviceProfile) CacheManager.getOrCreateCache(10);
        return deviceprofile;
    }

    public final boolean isClosing() {
        return closing;
    }

    public final void markClosing() {
        closing = true;
    }

    /**
     * Loop condition of WatchdogThread; each check also runs a cleanup pass.
     */
    public static boolean keepRunning(ConnectionManager connectionmanager) {
        return connectionmanager.pollRequests();
    }

}
