/*
 * Plays one media item at a time through the MIDP Player API, doing every player operation on a
 * single background thread that takes commands from a queue. Public methods post commands to that
 * queue: String tokens compared by identity, MediaPlayback requests, Long seek targets, or Player
 * objects to finish. Starting a request spawns a creation thread that opens and realizes the
 * Player while the player thread waits on stateLock, and the wait is abandoned if a newer request,
 * a stop or a shutdown is queued; a generation counter makes late players get closed. Player
 * callbacks, audio-focus and app-suspend notifications, and a 500 ms timer also feed the queue,
 * and results go to registered listeners as numbered events. Volume is persisted in AppConfig
 * under volumeLock, and buffered-range updates arrive through onEvent and are stored under this
 * object's monitor.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MediaPlayer
        implements Channel, Runnable, PlayerListener, EventListener, Committable
{

    /**
     * Range returned by getPlayableRange when there is no current request.
     */
    private static final long[] ZERO_PAIR = new long[] { 0L, 0L };
    /**
     * Range given to a request as it becomes current. Its elements differ, so nothing counts as
     * available until a range event replaces it.
     */
    private static final long[] ONE_ZERO_PAIR = new long[] { 1L, 0L };
    /**
     * Complete range (equal elements), sent to onEvent when the player itself owns range
     * reporting.
     */
    private static final long[] ONE_PAIR = new long[] { 1L, 1L };

    /**
     * Groups of interchangeable content types. resolveContentType swaps an unsupported type for
     * the first supported member of its group.
     */
    private static final String[][] CONTENT_TYPE_ALIASES = new String[][]
        {
            { "audio/mpeg", "audio/mp3" },
            { "audio/3gpp", "audio/3gp", "audio/mp4", "audio/mp4a-latm", "video/3gpp" },
        };

    private final AppConfig settings;

    /**
     * Receives every numbered event this player fires; setChecked clears it.
     */
    private final ListenerList dispatcher = new ListenerList();

    /**
     * Volatile because the resolver is set from a caller's thread and read while a request is
     * prepared.
     */
    private volatile PlayQueue sourceResolver = null;

    /**
     * Command queue consumed by run(). Producers lock it when several steps must be atomic, such
     * as drain-then-put or put-token-then-player, so nothing can slip in between.
     */
    private final CircularBuffer commandQueue = new CircularBuffer();

    private final Thread playerThread;

    /**
     * Drives the periodic TIME_UPDATE ticks; cancelled in onShutdown.
     */
    private final Timer timer = new Timer();

    /**
     * Milliseconds the player thread sleeps after each handled command.
     */
    private final int commandDelay; // 100

    private final Object stateLock = new Object();
    private final Object volumeLock = new Object();

    /**
     * A counter that's increased when a player creation is started or cancelled. If it differs
     * from the value the creation was started with, the created player is closed.
     * Access only when synchronized on {@link #stateLock}.
     */
    private int creationCount = 0;
    /** Access only when synchronized on {@link #stateLock}. */
    private Player createdPlayer = null;
    /** Access only when synchronized on {@link #stateLock}. */
    private Throwable creationError = null;
    /** Access only when synchronized on {@link #stateLock}. */
    private boolean playerReady = false;


    /** Access only from the player thread. */
    private Player currentPlayer = null;
    /** Access only from the player thread. */
    private TimerTask timeUpdateTask = null;

    /**
     * Request being played; getters read it under this, and replaceRequest and handleError swap it
     * under this.
     */
    private MediaPlayback currentRequest = null;
    /**
     * Player visible to other threads. It is set only after prefetch succeeds, so while a request
     * is still being created getState reports 1.
     */
    private Player activePlayer = null;

    private volatile boolean playing = false;

    /** Access from both threads. */
    private volatile boolean resumeAfterInterrupt = false;

    /**
     * Only range events whose source is this object are accepted by onEvent; the creation thread
     * sets it.
     */
    private volatile Object rangeOwner = null;
    /** Access only when synchronized on "this" */
    private long[] mediaTimeRange = null;
    /**
     * True between beginSeek and the end of seekPlayer or endSeek.
     */
    private volatile boolean seeking = false;

    /**
     * Volume last stored, or −1 while unknown; applyVolume ignores −1.
     */
    private int savedVolume;
    /**
     * Last volume reported to listeners. While it is −1, the next change does not fire event 612.
     */
    private int lastVolume;

    private DeviceProfile controller;
    /**
     * Created on the first downloaded request; see initMemoryCache.
     */
    private MemoryReserve memoryPool = null;

    /**
     * Prepared request waiting for start(); guarded by this.
     */
    private MediaPlayback nextRequest = null;
    /**
     * Request handed to the queue but not yet made current by replaceRequest. While it is set,
     * nextRequest is not prepared early.
     */
    private MediaPlayback startedRequest = null;

    /**
     * Position to restore on the next resume. Only values above zero are used; −1 clears it.
     */
    private volatile long savedMediaTime;
    /**
     * Last positive media time read in getMediaTime, used by the getLastReportedMediaTime
     * device-unavailable action.
     */
    private volatile long lastReportedMediaTime;

    /**
     * Cached VolumeControl class, filled lazily through class$ on first use.
     */
    public static Class volumeControlClass;

    public MediaPlayer()
    {
        AppConfig cfg = AppConfig.getInstance();
        settings = cfg;
        // A saved volume is used unless player.volume.nostore is true. Otherwise −1 means the
        // volume is unknown and is later read from the first player.
        savedVolume = !cfg.getBoolean("player.volume.nostore", false)
                ? cfg.getInt("player.volume", 80) : -1;

        // Matching lastVolume to the stored value means the first setVolume to that value fires
        // nothing.
        lastVolume = savedVolume;
        // Default pause after each command is 100 ms.
        commandDelay = cfg.getInt("player.delay.between.commands", 100);

        EventBus notificationBus = EventBus.getInstance();
        // Suspension is watched only when configured; onNotification turns it into an
        // APP_SUSPENDED command.
        if (cfg.getBoolean("player.stop.if.paused.and.suspended", false)) {
            notificationBus.addListener(this, "mobile.ui.willResignActive");
        }
        notificationBus.addListener(this, "masf.components.deviceapis.audioFocusChanged");

        // The thread runs until it takes a SHUTDOWN command.
        playerThread = new Thread(this, "PlayerThread");
        playerThread.start();
    }


    /**
     * Stops the player thread.
     *
     * @param noWait if false, waits until the thread has actually terminated
     */
    public final void setChecked(boolean noWait)
    {
        // The queue is drained and SHUTDOWN added under its lock, so no other command can get
        // ahead of it. Queued requests are closed by drainCommands.
        synchronized (this) {
            synchronized (commandQueue) {
                drainCommands();
                commandQueue.put("SHUTDOWN");
            }
            // Wakes startRequest if it is waiting on a player creation, so it sees SHUTDOWN at the
            // head and cancels.
            synchronized (stateLock) {
                stateLock.notifyAll();
            }
            MediaPlayback request;
            if ((request = nextRequest) != null) {
                request.close();
            }
            // Clearing listeners means nothing is delivered during or after shutdown.
            dispatcher.clear();
        }
        // With noWait false, the caller blocks until run() has returned from onShutdown.
        if (!noWait) {
            try { playerThread.join(); }
            catch (InterruptedException e) { }
        }
    }

    /**
     * Adds an event listener.
     *
     * @param l the listener
     */
    public final void addListener(EventListener l)
    {
        dispatcher.add(l);
    }

    /**
     * Removes the listener if registered.
     *
     * @param l the listener
     */
    public final void removeListener(EventListener l)
    {
        dispatcher.remove(l);
    }

    /**
     * Sets the object that provides the media sources.
     *
     * @param sourceResolver
     */
    public final void setSourceResolver(PlayQueue sourceResolver)
    {
        this.sourceResolver = sourceResolver;
    }

    private void initMemoryCache()
    {
        // Default reserve is 2000000 when the setting is missing or not positive; 85 is passed as
        // given.
        if (memoryPool == null) {
            memoryPool = new MemoryReserve();
            int reserve = settings.getInt("playermemory.max.size", -1);
            if (reserve <= 0) {
                reserve = 2000000;
            }
            memoryPool.reserve(reserve, 85);
        }
    }

    private ConnectionTask createPlayerSource(ByteSourceStream source, boolean isVideo,
            boolean isMpegTS)
    {
        // Video modes are rejected, so a prepareRequest with both bit 8 and bit 0x10 throws.
        if (isVideo) {
            throw new IllegalArgumentException();
        }
        ContentDownloader downloader = new ContentDownloader(source, memoryPool, isMpegTS);
        return downloader;
    }

    private MediaPlayback createRequest(ByteSourceStream source, int mode, Object item)
    {
        // Bit 0x10 marks video and bit 4 marks an MPEG transport stream.
        boolean isVideo = (mode & 0x10) != 0;
        boolean isMp2TS = (mode & 4) != 0;
        initMemoryCache();
        ConnectionTask downloader = createPlayerSource(source, isVideo, isMp2TS);
        MediaPlayback request = new MediaPlayback(mode, downloader, item);
        // Registering here routes the downloader's range events to onEvent.
        downloader.addListener(this);
        return request;
    }

    /**
     * Prepares the given item for playing.
     *
     * @param modeFlags flags that determine the remote source
     */
    private void enqueue(int modeFlags, Object item)
    {
        // Long.MAX_VALUE means no time limit, because onTimeUpdate checks the limit only below
        // that value.
        prepareRequest(modeFlags, item, Long.MAX_VALUE);
    }

    /**
     * Prepares a player for the given item, or replaces the one being prepared.
     * If the item is the same, only its maximum duration is changed. Otherwise, a new
     * request for the new item is prepared.
     */
    public synchronized final void prepareRequest(int modeFlags, Object item, long maxDuration)
    {
        // A null item would make the identity check below match nothing and the resolver lookups
        // fail, so it is rejected first.
        if (item == null) {
            throw new NullPointerException();
        }
        MediaPlayback previous;
        if ((previous = nextRequest) != null) {
            // The same item, compared by identity, keeps the prepared request and only updates its
            // limit.
            if (item == previous.context) {
                previous.maxDuration = maxDuration;
                return;
            }
            previous.close();
            nextRequest = null;
        }

        ByteSourceStream source;
        // Mode bit 1 skips the stream lookup and plays the item through its locator name.
        source = (modeFlags & 1) != 0 ? null
                : sourceResolver.getSource(item);
        MediaPlayback request;
        if (source != null) {
            // Bit 8 puts the stream behind a ContentDownloader with the shared memory pool;
            // without it the stream is used directly.
            if ((modeFlags & 8) != 0) {
                request = createRequest(source, modeFlags, item);
            }
            else {
                request = new MediaPlayback(modeFlags, source, item);
            }
        }
        else {
            String locator = sourceResolver.getItemName(item);
            request = new MediaPlayback(locator, item);
        }
        request.maxDuration = maxDuration;
        long[] range;
        // Prepares at once only when nothing is starting and the current range is complete (equal
        // elements). Otherwise onEvent prepares it when the range completes.
        if (startedRequest == null && (range = mediaTimeRange) != null && range[0] == range[1]) {
            request.prepare();
        }
        nextRequest = request;
    }

    /**
     * Starts the request that was previously prepared.
     *
     * @throws IllegalStateException if there's no prepared request
     */
    public synchronized final void start()
    {
        MediaPlayback request = nextRequest;
        if (request == null) {
            throw new IllegalStateException();
        }
        // Moving the request to startedRequest stops prepareRequest and onEvent from preparing
        // anything early until replaceRequest takes it.
        nextRequest = null;
        startedRequest = request;
        synchronized (commandQueue) {
            // Draining drops pending commands, closing any older queued request, so the new
            // request is handled next.
            drainCommands();
            commandQueue.put(request);
        }
        synchronized (stateLock) {
            // Wakes a startRequest still waiting on its player, which then sees the new request
            // and cancels.
            stateLock.notifyAll();
        }
    }

    /**
     * Resumes the current item if paused.
     */
    public final void resume()
    {
        // Not drained, so run() drops it if a PAUSE or RESUME follows.
        commandQueue.put("RESUME");
    }

    /**
     * If playing, pauses the current item.
     */
    public final void pause()
    {
        // Clearing the flag keeps a later audio-focus gain or device return from resuming
        // playback.
        resumeAfterInterrupt = false;
        commandQueue.put("PAUSE");
    }

    /**
     * If there's a current item, stops it.
     */
    public final void stop()
    {
        // An explicit stop also cancels any pending resume after an interruption.
        resumeAfterInterrupt = false;
        synchronized (commandQueue) {
            drainCommands();
            commandQueue.put("STOP");
        }
        synchronized (stateLock) {
            stateLock.notifyAll();
        }
    }

    /**
     * Returns the state of the current item.
     *
     * @return <ul><li>0 if there's no current item</li>
     *         <li>1 if there is a current item but no player yet</li>
     *         <li>2 if the item is playing</li>
     *         <li>3 if the item has a player but it's not currently playing</li></ul>
     */
    public synchronized final int getState()
    {
        if (currentRequest == null) {
            return 0;
        }
        return (activePlayer == null) ? 1
                : (playing ? 2 : 3);
    }

    public final synchronized long getDuration()
    {
        MediaPlayback request;
        // Player.TIME_UNKNOWN when there is no current request.
        return ((request = currentRequest) == null) ? Player.TIME_UNKNOWN : request.duration;
    }

    public final long getMediaTime()
    {
        Player player;
        long time = 0;
        // Reads the volatile field without locking, so it works from any thread.
        if ((player = activePlayer) != null) {
            try {
                // State 0 is Player.CLOSED. The time is returned even when negative, but only
                // positive values are kept in lastReportedMediaTime; failures give 0.
                if (player.getState() != 0
                        && (time = player.getMediaTime()) > 0) {
                    lastReportedMediaTime = time;
                }
            }
            catch (Exception e) { }
        }
        return time;
    }

    /**
     * Returns the playable range of the current item.
     * @return
     *         <ul><li>Zero length range if there's no current item.</li>
     *         <li>Zero to twice the media time if the duration is not known.</li>
     *         <li>Zero to the downloaded part of the duration, less a margin, if the item is
     *         being downloaded.</li>
     *         <li>Zero to the duration otherwise.</li>
     *         </ul>
     */
    public final synchronized long[] getPlayableRange()
    {
        MediaPlayback request;
        if ((request = currentRequest) == null) {
            return ZERO_PAIR;
        }
        // Without a known duration, twice the current position is reported, e.g. 10 s played gives
        // 0 to 20 s.
        if (request.duration <= 0) {
            return new long[] { 0, getMediaTime() * 2 };
        }
        if (request.source instanceof ByteSourceStream
                || request.source instanceof ContentDownloader) {
            long[] range = mediaTimeRange;
            long endTime;
            long startTime;
            long duration;
            long playable;
            // Equal elements mean the range is complete. Otherwise the fraction range[1]/range[0]
            // of the duration, less 6 s, is playable: with range {100, 50} and 200000000 µs this
            // gives 100000000 − 6000000 = 94000000 µs, never below 0.
            if ((endTime = range[1]) == (startTime = range[0])) {
                playable = (duration = request.duration);
            }
            else {
                duration = request.duration;
                playable = Math.max(0, endTime * duration / startTime
                        - 6000000L);
            }
            return new long[] { 0, playable };
        }
        return new long[] { 0, request.duration };
    }

    public final synchronized String getContentType()
    {
        MediaPlayback request;
        // Returns the request's locator field, or null without a current request.
        return ((request = currentRequest) == null) ? null : request.locator;
    }

    public final synchronized Object getMediaObject()
    {
        MediaPlayback request;
        return ((request = currentRequest) == null) ? null : request.context;
    }

    public final void requestSeek(long newPosition)
    {
        // A Long in the queue is handled as a seek in run(); the position is in the player's
        // microseconds.
        commandQueue.put(new Long(newPosition));
    }

    public final void beginSeek(long newPosition)
    {
        // Only marks seeking and announces the target; the player is not moved until requestSeek
        // is processed.
        seeking = true;
        fire(610, new Long(newPosition));
    }

    public final void endSeek()
    {
        // seekPlayer clears the flag, so after a completed seek endSeek fires nothing.
        if (seeking) {
            seeking = false;
            fireEvent(611);
        }
    }

    /**
     * Returns the state the player was left in, so callers can chain switches. Pausing uses notify
     * false, which leaves the playing flag and listeners untouched.
     */
    private boolean switchPlayingState(boolean oldState, boolean newState)
    {
        if (oldState != newState) {
            if (newState) {
                resumePlayback();
            }
            else {
                pausePlayback(false);
            }
        }
        return newState;
    }

    /**
     * Seeks the player to the given position and fires a seek completion event
     * after that if <code>notify</code> is true. If seeking fails, attempts
     * {@link javax.microedition.media.Player#setMediaTime(long)} with the opposite playing
     * state.
     */
    private void seekPlayer(long seekPosition, boolean notify)
    {
        if (currentPlayer == null) {
            return;
        }
        boolean wasPlaying = playing;
        boolean oldState = wasPlaying;
        boolean newState;
        // player.setmediatime2 picks the state for seeking: 400 seeks while started, 1 keeps the
        // current state, anything else seeks while stopped.
        switch (settings.getInt("player.setmediatime2", -1)) {
            case 400:
                newState = true;
                break;

            case 1:
                newState = wasPlaying;
                break;

            default:
                newState = false;
        }
        long oldPosition = currentPlayer.getMediaTime();
        oldState = switchPlayingState(oldState, newState);
        try {
            currentPlayer.setMediaTime(seekPosition);
        }
        catch (Exception e) {
            // On failure the seek is retried once in the opposite state; a second failure is
            // ignored.
            oldState = switchPlayingState(oldState, !newState);
            try {
                currentPlayer.setMediaTime(seekPosition);
            }
            catch (Exception e2) { }
        }
        // Returns the player to the state it had before the seek.
        switchPlayingState(oldState, wasPlaying);
        long newPosition = currentPlayer.getMediaTime();
        long diff = newPosition - oldPosition;
        // Moving the metering origin by the jump keeps seeks out of the time reported by
        // reportMeteredTime. Example: position 0, seek from 30 s to 90 s, so position becomes 60
        // s; stopping at 100 s then reports 40 s.
        currentRequest.position += diff;
        new StringBuffer().append("Metering correction: ").append(diff)
            .append(", mediatime before: ").append(oldPosition)
            .append(", mediatime after: ").append(newPosition);
        // A seek to 0 that leaves the player past 1 s (1000000 µs) is reported as error 11.
        if (seekPosition == 0 && newPosition > 1000000) {
            fireError(11);
        }
        seeking = false;
        if (notify) {
            fire(609, new Long(newPosition));
        }
    }

    private boolean isPlayerActive()
    {
        return currentPlayer != null && currentPlayer.getState() != 0;
    }

    public final void setVolume(int volume)
    {
        // Clamped to 0..100: 120 becomes 100 and −5 becomes 0.
        volume = Math.max(0, Math.min(100, volume));
        boolean change;
        Player player;
        // volumeLock keeps storing, applying and comparing atomically against onVolumeChanged on
        // the player's event thread.
        synchronized (volumeLock) {
            storeVolume(volume);
            if ((player = activePlayer) != null) {
                applyVolume(volume, player);
            }
            // Fires only on a real change from a known level: lastVolume 80 set to 85 fires 612
            // with 85, while lastVolume −1 fires nothing.
            change = (lastVolume != volume) && (lastVolume != -1);
            lastVolume = volume;
        }
        if (change) {
            fire(612, new Integer(volume));
        }
    }

    public final void adjustVolume(int direction)
    {
        // A negative volume (unknown) makes the adjustment a no-op; otherwise the step is added
        // and clamped, e.g. 80 with −5 gives 75.
        int volume = getVolume();
        if (volume >= 0) {
            setVolume(volume + direction);
        }
    }

    public final int getVolume()
    {
        // Prefers the active player's live level and falls back to the stored value when there is
        // no player, no control, or a failure.
        int volume = savedVolume;
        Controllable player = activePlayer;
        if (player != null) {
            try {
                VolumeControl vc = (VolumeControl) player.getControl(
                        (volumeControlClass == null ? (volumeControlClass = class$(
                                "javax.microedition.media.control.VolumeControl")) : volumeControlClass).getName());
                if (vc != null) {
                    volume = vc.getLevel();
                }
            }
            catch (Exception e) { }
        }
        return volume;
    }

    private static void applyVolume(int volume, Player player)
    {
        // Out-of-range values, including the unknown −1, are ignored. A failing control is ignored
        // too.
        if (volume < 0 || volume > 100) {
            return;
        }
        try {
            VolumeControl vc = (VolumeControl) ((Controllable) player)
                .getControl((volumeControlClass == null
                        ? (volumeControlClass = class$("javax.microedition.media.control.VolumeControl"))
                        : volumeControlClass).getName());
            if (vc != null) {
                vc.setLevel(volume);
            }
        }
        catch (Exception e) { }
    }

    /**
     * Called for volumeChanged player events, so changes made outside this class are stored and
     * announced like setVolume.
     */
    private void onVolumeChanged(VolumeControl vc)
    {
        boolean change;
        int newVolume;
        try {
            synchronized (volumeLock) {
                newVolume = vc.getLevel();
                storeVolume(newVolume);
                change = (lastVolume != newVolume) && (lastVolume != -1);
                lastVolume = newVolume;
            }
            if (change) {
                fire(612, new Integer(newVolume));
            }
        }
        catch (Exception e) { }
    }

    private void storeVolume(int newVolume)
    {
        // Writes the setting only when the value changes.
        if (newVolume != savedVolume) {
            savedVolume = newVolume;
            settings.putInt("player.volume", savedVolume);
        }
    }

    public final void run()
    {
        // Any Throwable from a command is swallowed, and the thread sleeps commandDelay after each
        // command except SHUTDOWN.
        for (;;) {
            try {
                // The inner loop only lets continue skip a superseded command without sleeping;
                // every handled command breaks out.
                for (;;) {
                    Player aFinished = null;
                    Object command;
                    synchronized (commandQueue) {
                        Object nextCommand;
                        command = takeCommand();
                        // Tokens are string literals, so identity comparison works. Example: with
                        // PAUSE then RESUME queued, PAUSE is dropped and RESUME runs.
                        if ((command == "RESUME" || command == "PAUSE" || command == "STOPPED_RECEIVED")
                                && ((nextCommand = commandQueue.peek()) == "RESUME"
                                || nextCommand == "PAUSE")) {
                            // A following pause or resume supersedes this command.
                            continue;
                        }
                        if (command == "DEVICE_UNAVAILABLE") {
                            // DEVICE_UNAVAILABLE is always queued together with its Player, so
                            // that Player is taken here under the same lock.
                            aFinished = (Player) commandQueue.remove();
                        }
                    }

                    if (command instanceof MediaPlayback) {
                        startRequest((MediaPlayback) command);
                        // Each command ends the inner loop, so one command is handled per outer
                        // pass.
                        break;
                    }
                    if (command instanceof Long) {
                        seekPlayer(((Long) command).longValue(), true);
                        break;
                    }
                    if (command instanceof Player) {
                        // Queued players come from endOfMedia or from error events that did not
                        // count as device unavailability.
                        onEndOfMedia((Player) command);
                        break;
                    }

                    if (command == "RESUME") {
                        if (resumePlayback()) {
                            // The playing flag and event 603 are set only when the player actually
                            // started.
                            playing = true;
                            fire(603, null);
                        }
                        break;
                    }
                    if (command == "PAUSE") {
                        pausePlayback(true);
                        break;
                    }
                    if (command == "STOPPED_RECEIVED") {
                        onStoppedReceived();
                        break;
                    }
                    if (command == "STOP") {
                        // Replacing with null closes the current player and request.
                        replaceRequest(null);
                        break;
                    }
                    if (command == "TIME_UPDATE") {
                        onTimeUpdate();
                        break;
                    }
                    if (command == "APP_SUSPENDED") {
                        onAppSuspended();
                        break;
                    }
                    if (command == "DEVICE_UNAVAILABLE") {
                        handleDeviceUnavailable(aFinished);
                        break;
                    }
                    if (command == "SHUTDOWN") {
                        onShutdown();
                        // Returns without sleeping, which ends the thread.
                        return;
                    }
                    break;
                }
            }
            catch (Throwable e) { }
            StringUtils.sleep(commandDelay);
        }
    }

    private Object takeCommand()
    {
        // An interrupted wait is turned into a shutdown.
        Object command = "SHUTDOWN";
        try {
            command = commandQueue.take();
        }
        catch (InterruptedException e) { }
        return command;
    }

    /**
     * Callers hold the commandQueue lock. Every command is dropped and queued requests are closed,
     * but one pending SHUTDOWN is put back so a shutdown is never lost.
     */
    private void drainCommands()
    {
        boolean shutdownPending = false;
        Object command;
        while ((command = commandQueue.poll()) != null) {
            if (command == "SHUTDOWN") {
                shutdownPending = true;
            }
            else if (command instanceof MediaPlayback) {
                ((MediaPlayback) command).close();
            }
        }
        if (shutdownPending) {
            commandQueue.put("SHUTDOWN");
        }
    }

    private int getCreationCount()
    {
        // creationCount is shared with the creation thread, so it is read only under stateLock.
        synchronized (stateLock) {
            return creationCount;
        }
    }

    public static void closePlayer(Player player)
    {
        if (player != null) {
            // Close failures are swallowed.
            try { player.close(); }
            catch (Throwable e) { }
        }
    }

    private void startRequest(final MediaPlayback request)
    {
        // The previous request is closed by replaceRequest only after this one is prepared.
        request.prepare();
        replaceRequest(request);
        // Start time used below to space out back-to-back cancelled starts by at least 1 s.
        final long startTime = System.currentTimeMillis();
        seeking = false;
        fire(600, request.context);

        int count;
        synchronized (stateLock) {
            // Starting a new generation invalidates any creation still running and clears its
            // results.
            count = ++creationCount;
            playerReady = false;
            createdPlayer = null;
            creationError = null;
        }
        // The creation is done in another thread because it may take a while.
        final int generation = count;
        new Thread(new StringBuffer()
                    .append("PlayerCreationThread").append("-").append(generation).toString()) {

            public final void run() {
                Throwable ex = null;
                try {
                    Object playerObject = request.getPlayerObject();
                    // Range events are then accepted from the request's own player object, or, if
                    // it has none, from this player, which later sends itself ONE_PAIR.
                    rangeOwner = playerObject != null ? playerObject : MediaPlayer.this;
                    request.addListener(MediaPlayer.this);

                    Player player;
                    try {
                        player = request.open();
                    }
                    catch (RedirectException ex2) {
                        request.close();
                        request.source = ex2.target;
                        player = request.open();
                    }
                    synchronized (stateLock) {
                        // Published only for the current generation, so a cancelling wait can take
                        // and close it.
                        if (generation == creationCount) {
                            createdPlayer = player;
                        }
                    }
                    try {
                        // Each step checks the generation again so a cancelled creation stops
                        // early.
                        if (generation == getCreationCount()) {
                            player.addPlayerListener(MediaPlayer.this);
                            player.realize();
                        }
                        if (generation == getCreationCount()) {
                            // A known volume is applied; otherwise the player's own level is
                            // adopted, or −1 without a VolumeControl.
                            if (savedVolume >= 0) {
                                applyVolume(savedVolume, player);
                            }
                            else {
                                int level = -1;
                                VolumeControl vc = (VolumeControl) ((Controllable) player).getControl(
                                        (volumeControlClass == null
                                        ? (volumeControlClass = MediaPlayer.class$(
                                                "javax.microedition.media.control.VolumeControl"))
                                        : volumeControlClass).getName());
                                if (vc != null) level = vc.getLevel();
                                savedVolume = level;
                                lastVolume = level;
                            }
                        }
                        // Cancelled during realize: the player is closed here, since nobody will
                        // take it.
                        if (generation != getCreationCount()) {
                            closePlayer(player);
                        }
                    }
                    catch (Throwable e) {
                        closePlayer(player);
                        throw e;
                    }
                }
                catch (Throwable e) {
                    ex = e;
                }
                synchronized (stateLock) {
                    // Only the current generation reports. Example: generation 3 cancelled makes
                    // the count 4, so thread 3 finishes silently and cannot wake the wait of
                    // generation 4.
                    if (getCreationCount() == generation) {
                        playerReady = true;
                        creationError = ex;
                        stateLock.notifyAll();
                    }
                }
            }
        }.start();

        // Wait for the creation thread, giving up when a new request, a stop or a shutdown
        // is queued.
        Player player;
        Throwable creationException;
        boolean ready;
        synchronized (stateLock) {
            // Woken by the creation thread, start, stop or setChecked. Only the head of the queue
            // is checked for a cancelling command.
            while (!playerReady) {
                Object nextCommand;
                if ((nextCommand = commandQueue.peek()) instanceof MediaPlayback
                        || nextCommand == "STOP" || nextCommand == "SHUTDOWN") {
                    // A newer command cancels the creation.
                    creationCount++;
                    break;
                }
                try {
                    stateLock.wait();
                }
                catch (InterruptedException e) {
                    creationCount++;
                    break;
                }
            }
            // Results are taken and cleared together, so a later generation starts from empty
            // values.
            player = createdPlayer;
            creationException = creationError;
            ready = playerReady;
            creationError = null;
            createdPlayer = null;
        }
        if (!ready) {
            if (player != null) {
                final Player closing = player;
                // A player published before cancellation is closed on its own thread so the player
                // thread can move on.
                new Thread("ClosePlayerThread") {
                    public final void run() {
                        closePlayer(closing);
                    }
                }.start();
            }
            long timeToSleep;
            // When a new request is next, at least 1000 ms pass since this start began. Example:
            // cancelled after 300 ms gives a 700 ms sleep.
            if (commandQueue.peek() instanceof MediaPlayback
                    && (timeToSleep = startTime + 1000 - System.currentTimeMillis()) > 0) {
                StringUtils.sleep(timeToSleep);
            }
            return;
        }
        if (creationException != null) {
            // handleError closes the request and reports the error.
            handleError(creationException, "Player creation failed");
            return;
        }
        try {
            player.prefetch();
        }
        catch (Throwable e) {
            closePlayer(player);
            handleError(e, "Player.prefetch() failed");
            return;
        }
        request.updateDuration(player);
        // With no range source of its own, the request is marked as fully available.
        if (rangeOwner == this) {
            onEvent(500, Flag.ON, ONE_PAIR, this);
        }

        // currentPlayer is set before activePlayer, so other threads see the player only once the
        // player thread owns it.
        currentPlayer = player;
        synchronized (this) {
            activePlayer = player;
            playing = true;
        }
        // Prefetch is done; for downloaded sources, starting waits briefly for buffered media.
        waitForDuration(request);
        // Clears any stale restore position so resume does not seek.
        savedMediaTime = -1;
        if (resumePlayback()) {
            request.updateDuration(player);
            // Event 601 carries the duration, refreshed after starting.
            fire(601, new Long(request.duration));
        }
    }

    private void waitForDuration(MediaPlayback request)
    {
        long duration;
        // A negative (unknown) duration skips the wait.
        if ((duration = request.duration) < 0) {
            return;
        }
        if (!(request.source instanceof ByteSourceStream)
                && !(request.source instanceof ContentDownloader)) {
            return;
        }
        // Waits up to four seconds until six seconds of the media have been downloaded.
        final long waitEndTime = System.currentTimeMillis() + 4000;
        long[] range;
        long startTime;
        long endTime;
        synchronized (this) {
            // Stops once the range is complete or range[1]·duration/range[0] reaches 6000000 µs.
            // Example: duration 180000000 with {1000, 20} gives 3600000 and keeps waiting, while
            // {1000, 40} gives 7200000 and proceeds. onEvent's notifyAll wakes it.
            while (((range = mediaTimeRange)[1]) != (startTime = range[0])
                    && ((endTime = range[1]) * duration / startTime
                            < 6000000L)) {
                long waitTime = waitEndTime - System.currentTimeMillis();
                if (waitTime > 0) {
                    try { wait(waitTime); }
                    catch (InterruptedException e) { break; }
                }
                else {
                    break;
                }
            }
        }
    }

    private void handleError(Throwable e, String errorMessage)
    {
        MediaPlayback request;
        // The request is detached under this, so getters stop seeing it before it is closed.
        synchronized (this) {
            request = currentRequest;
            currentRequest = null;
            rangeOwner = null;
            mediaTimeRange = null;
        }
        request.close();
        try {
            // Rethrowing lets the catch clauses pick the error code: codes carried by the two
            // error exceptions, else 2.
            throw e;
        }
        catch (DetailedStoreException e2)     { fireError(e2.errorCode); }
        catch (ErrorCodeException e2)           { fireError (e2.errorCode); }
        catch (Exception e2)                    { fireError(2); }
        catch (Throwable e2) {
            e2 = new Exception(e2.toString());
            fireError(2);
        }
        // Event 606 follows the error, carrying the message given by the caller.
        fire(606, errorMessage);
    }

    /**
     * Returns true if the player was started, otherwise false.
     */
    private boolean resumePlayback()
    {
        if (isPlayerActive()) {
            ensureController(true);
            try {
                try {
                    // With this setting, the player is first seeked to its own position; a failure
                    // there is ignored.
                    if (settings.getBoolean("player.resume.workaround.s60.3.1", false)) {
                        currentPlayer.setMediaTime(currentPlayer.getMediaTime());
                    }
                }
                catch (Exception e) { }
                currentPlayer.start();
                // May drop the request and throw for locator-based items without a duration.
                verifyDuration();
                startTimeUpdates();
                // A position saved by suspension or device loss is restored after starting,
                // without a seek-complete event.
                long time = savedMediaTime;
                savedMediaTime = -1;
                if (time > 0) {
                    seekPlayer(time, false);
                }
                return true;
            }
            catch (Exception e) {
                // Failure to start is reported as error 3 and returns false.
                fireError(3);
            }
        }
        return false;
    }

    private void pausePlayback(boolean notify)
    {
        if (isPlayerActive()) {
            try {
                stopTimeUpdates();
                currentPlayer.stop();
                ensureController(false);
                // Only user pauses and interruptions (notify true) clear playing and fire 602;
                // seek switching leaves both unchanged.
                if (notify) {
                    playing = false;
                    fireEvent(602);
                }
            }
            catch (MediaException e) {
                // If the stop failed and the player is still started, the time ticks resume.
                if (currentPlayer.getState() == Player.STARTED) {
                    startTimeUpdates();
                }
            }
        }
    }

    private void handleDeviceUnavailable(Player aFinished)
    {
        if (!isPlayerActive()) {
            return;
        }

        stopTimeUpdates();
        // Remembers whether playback should continue when the device returns.
        resumeAfterInterrupt = playing;
        playing = false;

        String actions;
        // player.device.unavailable.actions defaults to stop.
        if (!StringUtils.isNotEmpty(actions
                = settings.getString("player.device.unavailable.actions"))) {
            actions = "stop";
        }
        DelimitedTokenizer tok = new DelimitedTokenizer(actions, ",");
        String action;
        try {
            Player player = aFinished;
            // Actions run in order on the player that raised the event. Example:
            // getMediaTime,deallocate saves the position, then frees the player. Unknown tokens
            // are ignored.
            while ((action = tok.nextToken()) != null) {
                if (action.equals("stop")) {
                    player.stop();
                }
                else if (action.equals("deallocate")) {
                    player.deallocate();
                }
                else if (action.equals("getMediaTime")) {
                    savedMediaTime = player.getMediaTime();
                }
                else if (action.equals("getLastReportedMediaTime")) {
                    savedMediaTime = lastReportedMediaTime;
                }
                else if (action.equals("nop")) {
                    // Do nothing
                }
                else if (action.equals("recreate")) {
                    // Recreating is done when device availability is regained, see playerUpdate.
                }
            }
            // If it was playing, listeners get the pause event 602.
            if (resumeAfterInterrupt) {
                ensureController(false);
                fireEvent(602);
            }
        }
        catch (Exception e) { }
    }

    private void onStoppedReceived()
    {
        // The player stopped on its own while marked playing, so this is treated as an
        // interruption that may resume later.
        if (isPlayerActive() && playing && currentPlayer.getState() != Player.STARTED) {
            resumeAfterInterrupt = true;
            pausePlayback(true);
        }
    }

    private void replaceRequest(MediaPlayback request)
    {
        boolean hasNew = request != null;
        boolean hasCurrent;
        MediaPlayback previous;
        // The old player's time is metered before it is closed.
        if (currentPlayer != null) {
            stopTimeUpdates();
            reportMeteredTime();
        }

        synchronized (this) {
            activePlayer = null;
            previous = currentRequest;
            rangeOwner = null;
            currentRequest = request;
            // A new request starts with an incomplete range until its source reports; without one
            // the range is null.
            mediaTimeRange = hasNew ? ONE_ZERO_PAIR : null;
            // The started request is now current, so early preparation of nextRequest may happen
            // again.
            if (startedRequest == request) {
                startedRequest = null;
            }
            lastReportedMediaTime = 0;
            hasCurrent = previous != null;
        }
        if (currentPlayer != null) {
            closePlayer(currentPlayer);
            currentPlayer = null;
            if (!hasNew) {
                ensureController(false);
            }
        }
        // The previous request is closed and event 606 fires once for it.
        if (hasCurrent) {
            previous.close();
            fireEvent(606);
        }
        // The controller is fetched only when going between having and not having a request.
        if (hasCurrent != hasNew) {
            getController();
        }
    }

    private void onEndOfMedia(final Player aFinished)
    {
        // A player that is no longer current is just closed.
        boolean requestFinished = aFinished == currentPlayer;
        if (requestFinished) {
            finishAtLimit();
        }
        else {
            closePlayer(aFinished);
        }
    }

    private void finishAtLimit()
    {
        // Marked paused so reportMeteredTime counts the full duration if the player reports no
        // time.
        currentRequest.paused = true;
        fireEvent(604);
        // A queued new request takes over directly; otherwise playback is stopped.
        if (!(commandQueue.peek() instanceof MediaPlayback)) {
            ensureController(false);
            stop();
        }
    }

    private void onAppSuspended()
    {
        // Only a paused player (state 3) that is not awaiting an interruption resume is freed; its
        // position is saved for the next resume.
        if (getState() == 3 && !resumeAfterInterrupt) {
            savedMediaTime = currentPlayer.getMediaTime();
            currentPlayer.deallocate();
        }
    }

    private void onShutdown()
    {
        replaceRequest(null);
        // Cancelling the timer ends its thread and any time ticks.
        timer.cancel();
    }

    private void onTimeUpdate()
    {
        Player player = currentPlayer;
        if (player == null || !playing) {
            return;
        }
        long maxDur = currentRequest.maxDuration;
        long time;
        // Enforces the time limit. Example: maxDuration 30000000 and media time 30500000 end the
        // item; −1 (unknown time) does not.
        if (maxDur < Long.MAX_VALUE && (time = getMediaTime()) != -1 && time > maxDur) {
            finishAtLimit();
        }
        // Event 607 fires on every tick while playing.
        fireEvent(607);
    }

    private void reportMeteredTime()
    {
        long mediaTime;
        MediaPlayback request = currentRequest;
        try {
            // A finished request whose player reports no time is counted at its full duration.
            if ((mediaTime = currentPlayer.getMediaTime()) <= 0 && request.paused) {
                mediaTime = request.duration;
            }
        }
        catch (Exception e) {
            mediaTime = 0;
        }
        // Reports time played since the metering origin. Example: position 0, duration 200 s,
        // finished with time 0 gives 605 with 200 s.
        long diff = mediaTime - request.position;
        if (diff > 0) {
            fire(605, new Long(diff));
        }
    }

    private void fireError(int reason)
    {
        // Event 613 carries the numeric reason.
        dispatcher.dispatch(613, Flag.ON, new Integer(reason),
                this, 3);
    }

    private void fire(int eventType, Object data)
    {
        dispatcher.dispatch(eventType, Flag.ON, data, this, 3);
    }

    private void fireEvent(int eventType)
    {
        fire(eventType, null);
    }

    /**
     * Called by the platform on its own thread; all player work is handed to the command queue.
     */
    public final void playerUpdate(Player player, String event, Object eventData)
    {
        Player currentPlayer = activePlayer;

        // Volume changes are handled from any player.
        if (event == "volumeChanged") {
            if (eventData instanceof VolumeControl) {
                onVolumeChanged((VolumeControl)eventData);
            }
            return;
        }

        if (event == "endOfMedia") {
            // End of media is queued even for stale players, so onEndOfMedia can close them.
            commandQueue.put(player);
        }

        // Ignore events from players other than the active one.
        if (currentPlayer != player) {
            // activePlayer was read once on entry, so a player swapped meanwhile is ignored.
            return;
        }

        if (event != "error" && event != "deviceUnavailable"
                && !event.equalsIgnoreCase("ACM_ERROR")) {
            if (event == "deviceAvailable") {
                if (resumeAfterInterrupt) {
                    resumeAfterInterrupt = false;

                    String actions;
                    if (!StringUtils.isNotEmpty(actions = settings
                            .getString("player.device.unavailable.actions"))) {
                        actions = "stop";
                    }
                    // A recreate action restarts the item with the same mode, then seeks to the
                    // saved position. Holding both locks queues the request and the seek together.
                    if (actions.indexOf("recreate") >= 0) {
                        Object media = getMediaObject();
                        int mode = currentRequest.mode;
                        long mediaTime = savedMediaTime;
                        synchronized (this) {
                            synchronized (commandQueue) {
                                enqueue(mode, media);
                                start();
                                requestSeek(mediaTime);
                            }
                        }
                    }
                    else {
                        resume();
                    }
                }
            }
            else if (event == "stopped") {
                synchronized (commandQueue) {
                    // Queued only when the queue is empty, so a stop caused by a pending command
                    // is not treated as an interruption.
                    if (commandQueue.isEmpty()) {
                        commandQueue.put("STOPPED_RECEIVED");
                    }
                }
            }
            else if (event == "durationUpdated") {
                long duration = ((Long) eventData).longValue();
                synchronized (this) {
                    if (player == activePlayer) {
                        // The new duration is capped at the request's time limit.
                        currentRequest.duration = Math.min(currentRequest.maxDuration, duration);
                    }
                }
            }
        }
        else {
            String condition;
            if (!StringUtils.isNotEmpty(condition = settings
                    .getString("player.device.unavailable.condition"))) {
                // All comma-separated terms must hold, defaulting to getMediaTimeValid. Unknown
                // terms are skipped.
                condition = "getMediaTimeValid";
            }
            DelimitedTokenizer tok = new DelimitedTokenizer(condition, ",");
            String term;
            boolean conditionMatches = true;
            while ((term = tok.nextToken()) != null) {
                if ("true".equals(term)) {
                    continue;
                }
                if ("false".equals(term)) {
                    conditionMatches = false;
                    break;
                }
                if ("eventIsDeviceUnavailable".equals(term)) {
                    if (event == "deviceUnavailable") {
                        continue;
                    }
                    conditionMatches = false;
                    break;
                }
                if ("eventIsDeviceUnavailableOrACMError".equals(term)) {
                    if (event == "deviceUnavailable") {
                        continue;
                    }
                    if (event.equalsIgnoreCase("ACM_ERROR")) {
                        continue;
                    }
                    conditionMatches = false;
                    break;
                }
                if ("stateGeqPrefetched".equals(term)) {
                    int newState = player.getState();
                    if (newState >= Player.PREFETCHED) {
                        continue;
                    }
                    conditionMatches = false;
                    break;
                }
                if ("getMediaTimeValid".equals(term)) {
                    long mediaTime = getMediaTime();
                    if (mediaTime <= 0) {
                        conditionMatches = false;
                        break;
                    }
                    continue;
                }
            }
            // Example: eventIsDeviceUnavailable on an error event fails, so the player is queued
            // as if at end of media and the item finishes.
            if (conditionMatches) {
                synchronized (commandQueue) {
                    // Queued as a pair under the lock so run() can take the player right after the
                    // token.
                    commandQueue.put("DEVICE_UNAVAILABLE");
                    commandQueue.put(player);
                }
            }
            else {
                commandQueue.put(player);
            }
        }
    }

    public final void onEvent(int eventType, Flag recentness,
            Object eventData, Object source)
    {
        // Range events are accepted only from the current range owner.
        if (eventType == 500
                && source == rangeOwner && eventData instanceof long[]) {
            synchronized (this) {
                long[] range = (long[]) eventData;
                mediaTimeRange = range;
                // Wakes waitForDuration to check the new range.
                notifyAll();

                // A complete range allows the waiting next request to be prepared, as in
                // prepareRequest.
                if (nextRequest != null && startedRequest == null
                        && range[0] == range[1]) {
                    nextRequest.prepare();
                }
            }
            // Forwarded to listeners as event 608 with the same pair.
            fire(608, eventData);
        }
    }

    private void verifyDuration()
    {
        long duration;
        // Only locator-based requests are checked, and only when no.excp.missing.ro is set.
        if (currentRequest.source instanceof String
                && settings.getBoolean("no.excp.missing.ro", false)
                && (duration = getDuration()) <= 0) {
            String locator = currentRequest.locator;
            // The request is dropped before the exception with code 3 is thrown.
            replaceRequest(null);
            throw new DetailedStoreException(3, locator,
                    "W910 bug detected, no duration is coming from the player.", null);
        }
    }

    private void startTimeUpdates()
    {
        if (timeUpdateTask == null) {
            final TimerTask task = new TimerTask() {
                public final void run() {
                    // Ticks are added only to an empty queue, so they never pile up behind slow
                    // commands.
                    if (commandQueue.isEmpty()) {
                        commandQueue.put("TIME_UPDATE");
                    }
                }
            };
            // First tick after 500 ms, then every 500 ms.
            timer.schedule(task, 500, 500);
            timeUpdateTask = task;
        }
    }

    private void stopTimeUpdates()
    {
        if (timeUpdateTask != null) {
            timeUpdateTask.cancel();
            timeUpdateTask = null;
        }
    }

    /**
     * Maps the content type to a configured or supported one.
     *
     * @param contentType the content type
     */
	public static String resolveContentType(String contentType)
    {
		// A configured player.contentype.<type> entry replaces the type first.
		AppConfig cfg = AppConfig.getInstance();
		String remapped;
		if (StringUtils.isNotEmpty(
				remapped = cfg.getString("player.contentype." + contentType))) {
			contentType = remapped;
		}
		// Types supported for the file protocol decide whether a swap is needed.
		String[] types = Manager.getSupportedContentTypes("file");
		if (StringUtils.indexOfStringFrom(contentType, types, 0) >= 0) {
			return contentType;
		}
		int start = 0, matchIndex = 0;
		// Only the first group containing the type is used; it becomes the first supported member
		// in group order. Example: unsupported audio/mp3 with supported audio/mpeg gives
		// audio/mpeg. With no supported member, the type is unchanged.
		for (int group = 0; group < CONTENT_TYPE_ALIASES.length; group++) {
			String[] aliases = CONTENT_TYPE_ALIASES[group];
			if ((start = StringUtils.indexOfStringFrom(contentType, aliases, 0)) < 0) {
				continue;
			}
			for (int i = 0; i < aliases.length; i++) {
				if ((matchIndex = StringUtils.indexOfStringFrom(aliases[i], types, 0)) >= 0) {
					contentType = types[matchIndex];
					break;
				}
			}
			break;
		}
		return contentType;
	}

    private DeviceProfile getController()
    {
        if (controller == null) {
            // Fetched once and cached.
            controller = (DeviceProfile) CacheManager.getOrCreateCache(10);
        }
        return controller;
    }

	/**
     * Only makes sure that the controller exists; the argument is ignored.
     *
     * @param activate
     */
    private void ensureController(boolean activate)
    {
        getController();
    }

    public final void onNotification(String type, Object eventData, Object source)
    {
        // Notification types are compared by identity, like the command tokens.
        if (type == "mobile.ui.willResignActive") {
            commandQueue.put("APP_SUSPENDED");
            return;
        }
        if (type == "masf.components.deviceapis.audioFocusChanged") {
            boolean gained;
            if (gained = ((Boolean) eventData).booleanValue()) {
                // Focus gain resumes only after an interruption.
                if (resumeAfterInterrupt) {
                    resumeAfterInterrupt = false;
                    resume();
                }
            }
            else {
                if (playing) {
                    // PAUSE is queued directly rather than through pause(), so the resume flag set
                    // here survives.
                    resumeAfterInterrupt = true;
                }
                commandQueue.put("PAUSE");
            }
        }
    }

	/**
	 * Required for same-class Class.forName(). 
	 */
	public static Class class$(String className)
	{
		// Loads the class by name and turns ClassNotFoundException into NoClassDefFoundError.
		try {
			return java.lang.Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
