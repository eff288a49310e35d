/*
 * Stand-in for the phone's media player, handed out by the stand-in Manager: it reads the data it
 * is given (at the pace of play where the byte rate of WAV or MP3 data is known), keeps media time,
 * honours the loop count and volume, and sends the player events, making no sound.
 */
package javax.microedition.media;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;
import javax.microedition.media.protocol.SourceStream;

final class SilentPlayer implements Player, VolumeControl {
    private static final int HEADER = 4096;
    private static final Vector EVENTS = new Vector();
    private static Thread dispatcher;

    private final SourceStream stream;
    private final String contentType;
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;
    private int loopCount = 1;
    private long duration = TIME_UNKNOWN;
    private long mediaTime;
    private long dataStart;
    private int byteRate;
    private int level = 100;
    private boolean muted;
    private Thread clock;

    SilentPlayer(SourceStream stream, String contentType) {
        this.stream = stream;
        this.contentType = contentType;
    }

    public synchronized void realize() throws MediaException {
        checkOpen();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state != REALIZED) {
            return;
        }
        if (stream != null) {
            try {
                readHeader();
            } catch (IOException e) {
                throw new MediaException(e.toString());
            }
        }
        state = PREFETCHED;
    }

    /** Reads the start of the data for its byte rate; data of unknown length is read whole. */
    private void readHeader() throws IOException {
        byte[] head = new byte[HEADER];
        int n = 0, r;
        while (n < head.length && (r = stream.read(head, n, head.length - n)) > 0) {
            n += r;
        }
        long length = stream.getContentLength();
        if (length < 0) {
            length = n;
            byte[] rest = new byte[HEADER];
            while ((r = stream.read(rest, 0, rest.length)) > 0) {
                length += r;
            }
        }
        if (n >= 44 && head[0] == 'R' && head[1] == 'I' && head[2] == 'F' && head[3] == 'F') {
            byteRate = (head[28] & 0xff) | (head[29] & 0xff) << 8 | (head[30] & 0xff) << 16 | (head[31] & 0xff) << 24;
            dataStart = 44;
        } else {
            readMp3Header(head, n);
        }
        // Where no byte rate is found, as may happen for MIDI, AMR or tone data, duration stays
        // TIME_UNKNOWN. Such a player then runs until stopped and never posts END_OF_MEDIA, unlike
        // a real player, which ends after the clip's length.
        if (byteRate > 0) {
            duration = (length - dataStart) * 1000000L / byteRate;
        }
    }

    private void readMp3Header(byte[] head, int n) {
        int at = 0;
        if (n >= 10 && head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
            at = 10 + ((head[6] & 0x7f) << 21 | (head[7] & 0x7f) << 14 | (head[8] & 0x7f) << 7 | (head[9] & 0x7f));
        }
        for (int i = at; i >= 0 && i + 3 < n; i++) {
            if ((head[i] & 0xff) == 0xff && (head[i + 1] & 0xe6) == 0xe2) {
                boolean mpeg1 = (head[i + 1] & 0x08) != 0;
                int index = (head[i + 2] >> 4) & 0x0f;
                int[] kbps = mpeg1
                        ? new int[] {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0}
                        : new int[] {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};
                if (kbps[index] > 0) {
                    byteRate = kbps[index] * 125;
                    dataStart = i;
                }
                return;
            }
        }
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == STARTED) {
            return;
        }
        state = STARTED;
        post(PlayerListener.STARTED, new Long(mediaTime));
        clock = new Thread() {
            public void run() {
                tick(this);
            }
        };
        clock.setDaemon(true);
        clock.start();
    }

    private void tick(Thread self) {
        long last = System.currentTimeMillis();
        while (true) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                if (clock != self || state != STARTED) {
                    return;
                }
                long now = System.currentTimeMillis();
                mediaTime += (now - last) * 1000;
                last = now;
                consume();
                if (duration != TIME_UNKNOWN && mediaTime >= duration) {
                    mediaTime = duration;
                    post(PlayerListener.END_OF_MEDIA, new Long(mediaTime));
                    if (loopCount > 0 && --loopCount == 0) {
                        loopCount = 1;
                        state = PREFETCHED;
                        clock = null;
                        return;
                    }
                    rewind(0);
                }
            }
        }
    }

    /** Reads what has been played so far. */
    private void consume() {
        if (stream == null || byteRate <= 0 || stream.getContentLength() < 0) {
            return;
        }
        long target = dataStart + mediaTime / 1000000L * byteRate + (mediaTime % 1000000L) * byteRate / 1000000L;
        byte[] buf = new byte[HEADER];
        try {
            long at;
            while ((at = stream.tell()) < target) {
                if (stream.read(buf, 0, (int) Math.min(buf.length, target - at)) <= 0) {
                    duration = mediaTime;
                    return;
                }
            }
        } catch (IOException e) {
            post(PlayerListener.ERROR, e.toString());
        }
    }

    private void rewind(long time) {
        mediaTime = time;
        if (stream != null && byteRate > 0 && stream.getSeekType() == SourceStream.RANDOM_ACCESSIBLE) {
            try {
                stream.seek(dataStart + time * byteRate / 1000000L);
            } catch (IOException e) {
                post(PlayerListener.ERROR, e.toString());
            }
        }
    }

    public synchronized void stop() throws MediaException {
        checkOpen();
        if (state == STARTED) {
            state = PREFETCHED;
            clock = null;
            post(PlayerListener.STOPPED, new Long(mediaTime));
        }
    }

    public synchronized void deallocate() {
        checkOpen();
        if (state == STARTED) {
            clock = null;
            post(PlayerListener.STOPPED, new Long(mediaTime));
        }
        if (state >= PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        if (state == CLOSED) {
            return;
        }
        state = CLOSED;
        clock = null;
        post(PlayerListener.CLOSED, null);
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        checkOpen();
        if (state == UNREALIZED) {
            throw new IllegalStateException();
        }
        long time = Math.max(0, now);
        if (duration != TIME_UNKNOWN) {
            time = Math.min(time, duration);
        }
        rewind(time);
        return mediaTime;
    }

    public synchronized long getMediaTime() {
        checkOpen();
        return mediaTime;
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized long getDuration() {
        checkOpen();
        return duration;
    }

    /**
     * Only a closed player is rejected here. JSR 135's getContentType also throws
     * IllegalStateException while the player is UNREALIZED.
     */
    public String getContentType() {
        checkOpen();
        return contentType;
    }

    public synchronized void setLoopCount(int count) {
        checkOpen();
        if (count == 0 || state == STARTED) {
            throw count == 0 ? (RuntimeException) new IllegalArgumentException() : new IllegalStateException();
        }
        loopCount = count;
    }

    public void addPlayerListener(PlayerListener listener) {
        checkOpen();
        if (listener != null && !listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener) {
        checkOpen();
        listeners.removeElement(listener);
    }

    /**
     * The volume control is handed out in any open state here, whereas JSR 135 throws
     * IllegalStateException for getControls or getControl on an UNREALIZED player.
     */
    public Control[] getControls() {
        checkOpen();
        return new Control[] {this};
    }

    public Control getControl(String controlType) {
        checkOpen();
        return "VolumeControl".equals(controlType)
                || "javax.microedition.media.control.VolumeControl".equals(controlType) ? this : null;
    }

    public synchronized void setMute(boolean mute) {
        if (mute != muted) {
            muted = mute;
            post(PlayerListener.VOLUME_CHANGED, this);
        }
    }

    public synchronized boolean isMuted() {
        return muted;
    }

    public synchronized int setLevel(int newLevel) {
        int l = Math.max(0, Math.min(100, newLevel));
        if (l != level) {
            level = l;
            post(PlayerListener.VOLUME_CHANGED, this);
        }
        return level;
    }

    public synchronized int getLevel() {
        return level;
    }

    private void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("Player is closed");
        }
    }

    /** Events reach the listeners in order on one thread, never inside the caller's call. */
    private void post(String event, Object data) {
        synchronized (EVENTS) {
            for (int i = 0; i < listeners.size(); i++) {
                EVENTS.addElement(new Object[] {listeners.elementAt(i), this, event, data});
            }
            if (dispatcher == null) {
                dispatcher = new Thread("player events") {
                    public void run() {
                        dispatch();
                    }
                };
                dispatcher.setDaemon(true);
                dispatcher.start();
            }
            EVENTS.notifyAll();
        }
    }

    private static void dispatch() {
        while (true) {
            Object[] e;
            synchronized (EVENTS) {
                while (EVENTS.isEmpty()) {
                    try {
                        EVENTS.wait();
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
                e = (Object[]) EVENTS.elementAt(0);
                EVENTS.removeElementAt(0);
            }
            try {
                ((PlayerListener) e[0]).playerUpdate((Player) e[1], (String) e[2], e[3]);
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }
    }
}
