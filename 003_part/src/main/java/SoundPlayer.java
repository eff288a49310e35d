/*
 * Animates a sprite per instance and, through static state, queues sound commands for two channels
 * played with the Sprint media Player. An instance holds a sprite sheet, a position and a
 * sequence: setSequence starts it, update advances frames by elapsed time, draw paints the current
 * frame and isFinished reports completion. playSound, stopClip, pauseClip and resumeClip only
 * append events to a channel queue; the Player is driven only when processEvents drains both
 * queues in order. init must run first, since queueing, loading and draining return early until it
 * sets isInitialized, and loadClip fills the clip table that play events index.
 */
import com.sprintpcs.media.Clip;
import com.sprintpcs.media.Player;

// 스프라이트 애니메이션 상태와 Sprint 사운드 채널별 이벤트 큐를 함께 다루는 클래스
final class SoundPlayer implements Runnable {

    /**
     * Multiplier from a sheet frame time to update units: a frame time of 3 lasts 120 of the
     * deltaTime units passed to update.
     */
    private static int frameTime = 40;

    /**
     * Size of each per-channel array; processEvents and stopAll loop to a literal 2, so they
     * depend on this value.
     */
    private static final int CHANNELS = 2;
    /**
     * Clip bound to each channel, set by startEvent and released by stopChannel.
     */
    private static Clip[] loadedClips;

    private static int clipCount;
    private static boolean isInitialized = false;
    private static byte[][] soundData;
    private static int[] soundFormats;
    private static Clip[] clips;
    private static int[] channelSound = null;
    private static int[] channelLoop = null;
    /**
     * 0 means nothing bound, 1 bound but not played, 2 after Player.play, 3 after Player.pause.
     * channelSound starts at -1 for no sound.
     */
    private static int[] channelState = null;
    private static int[] channelVolume = null;
    private static int[] channelOffset = null;
    private static int[] eventQueue = null;
    /**
     * Oldest pending slot and number of pending events per channel; the next free slot is head
     * plus count, wrapped to 0..6.
     */
    private static int[] queueHead = null;
    private static int[] queueCount = null;

  SpriteSheet spriteSheet;
  int posX;
  int posY;
  /**
   * -1 means no sequence: draw paints nothing and isFinished returns true.
   */
  int sequenceIndex;
  private int frameIndex;
  /**
   * Repeats left after the current pass: 0 stops at the last frame, positive counts down, negative
   * loops without end.
   */
  private int repeatCount;
  private int frameTimer;
  private int totalTime;
  private boolean isPaused;

  SoundPlayer() {
    this.setDefaults();
  }

  SoundPlayer(SpriteSheet spriteSheet, int x, int y) {
    this.setDefaults();
    this.posX = x;
    this.posY = y;
    this.setSpriteSheet(spriteSheet);
  }

  private void setDefaults() {
    this.posX = 0;
    this.posY = 0;
    this.sequenceIndex = -1;
    this.frameIndex = 0;
    this.spriteSheet = null;
    this.frameTimer = 0;
    this.totalTime = 0;
    this.repeatCount = 1;
    // Starting paused lets the first setSequence call take effect even for the current sequence
    // index.
    this.isPaused = true;
  }

  final void setSpriteSheet(SpriteSheet spriteSheet) {
    this.spriteSheet = spriteSheet;
    // A new sheet shows nothing until setSequence picks a sequence in it.
    this.setSequence(-1, -1);
  }

  final void setSequence(int sequenceIndex, int repeatCount) {
    // A call naming the sequence already running is ignored, so calling this every frame does not
    // restart the animation.
    if (this.isPaused || sequenceIndex != this.sequenceIndex) {
      this.sequenceIndex = sequenceIndex;
      int frame = 0;
      if (this.sequenceIndex >= 0) {
        int frameCount = this.spriteSheet.getFrameCount(this.sequenceIndex);

        for(frame = 0; frame > frameCount; frame -= frameCount) {
        }

        this.frameIndex = frame;
        this.frameTimer = 0;
      }

      // The argument counts passes: 3 is stored as 2 and plays three passes, 1 stops after one,
      // and 0 or any negative count stores a negative value that loops.
      this.repeatCount = repeatCount - 1;
      this.isPaused = false;
    }

  }

  private int getFrameDuration() {
    // Current frame length in update units; 0 when no sequence is set.
    return this.sequenceIndex >= 0 ? this.spriteSheet.getFrameTime(this.sequenceIndex, this.frameIndex) * frameTime : 0;
  }

  final boolean isFinished() {
    if (this.sequenceIndex < 0) {
      return true;
    } else {
      // A looping sequence never finishes; a counted one finishes once update has paused it at its
      // last frame.
      return this.repeatCount < 0 ? false : this.isPaused;
    }
  }

  final void draw() {
    if (this.sequenceIndex >= 0) {
      this.spriteSheet.drawFrame(ResourceLoader.graphics, this.sequenceIndex, this.frameIndex, this.posX, this.posY, 0, 0, 0);
    }

  }

  final void update(int deltaTime) {
    if (!this.isPaused && this.sequenceIndex >= 0) {
      this.frameTimer += deltaTime;
      // Time is consumed frame by frame, so one large delta can skip frames: with 80-unit frames
      // and delta 200, two frames advance and 40 carries over.
      for(int duration = this.getFrameDuration(); this.frameTimer >= duration; duration = this.getFrameDuration()) {
        this.frameTimer -= duration;
        if (this.frameIndex >= this.spriteSheet.getFrameCount(this.sequenceIndex) - 1) {
          // Stopping keeps the last frame shown, and isPaused then lets setSequence restart even
          // the same sequence.
          if (this.repeatCount == 0) {
            this.isPaused = true;
            return;
          }

          if (this.repeatCount > 0) {
            --this.repeatCount;
          }

          this.frameIndex = 0;
        } else {
          ++this.frameIndex;
        }
      }
    }

  }
    
    
    // 채널마다 7칸짜리 원형 큐(circular queue)를 고정된 크기의 버퍼로 사용
    
    // 값을 0~6 범위로 감쌈 (예: 7 -> 0, -1 -> 6)
    private static int wrapMod7(int v) {
        while (v >= 7)
            v -= 7;
        while (v < 0)
            v += 7;
        return v;
    }
    
    // 큐 슬롯 하나에 5개 속성이 들어감
    private static int eventIndex(int channel, int slot) {
        // Each channel owns 7 * 5 = 35 ints. A slot holds type, sound, priority, volume and loop in
        // that order; channel 1, slot 2 starts at 35 + 10 = 45.
        return channel * 7 * 5 + slot * 5;
    }

    // 특정 채널의 큐 맨 앞 이벤트의 필드 값을 읽는 함수
    private static int getEventField(int channel, int field) {
        return eventQueue[eventIndex(channel, queueHead[channel]) + field];
    }

    private static void addEvent(int channel, int type, int soundIdx, int priority, int volume, int loop) {
        if (!isInitialized)
            return;
        // 처음에는 head 0, count 0 따라서 tail 0 처음 큐에는 0번 자리에 들어감
        int head = queueHead[channel];
        int count = queueCount[channel];
        // The tail wraps around: head 5 with 3 pending gives slot (5+3) mod 7 = 1.
        int tail = wrapMod7(head + count);

        // count (큐의 크기)가 0이면 실행X
        for (int n = 0; n < count; n++) {
            // Pending events are scanned newest first. An older event of the same type is
            // cancelled by setting its type to 0, which no case in processEvents handles. For
            // types 1 and 3, it is cancelled only when its priority is at least the new one's.
            int idx = eventIndex(channel, wrapMod7(tail - n - 1));
            if (eventQueue[idx] == type
                && (type != 3 && type != 1 || eventQueue[idx + 2] >= priority))
                eventQueue[idx] = 0;
        }

        // The new event is always written and count grows by one; cancelled slots stay queued and
        // are popped as no-ops by processEvents.
        int idx = eventIndex(channel, tail);
        eventQueue[idx] = type;
        eventQueue[idx + 1] = soundIdx;
        eventQueue[idx + 2] = priority;
        eventQueue[idx + 3] = volume;
        eventQueue[idx + 4] = loop;
        queueCount[channel]++;
    }

    private static void addSimpleEvent(int c, int type) {
        // Events without sound data fill every field with -1; a new stop, pause or resume
        // therefore cancels any older pending event of the same type.
        addEvent(c, type, -1, -1, -1, -1);
    }

    /**
     * Allocates every channel and clip table and resets both queues; calling it again discards
     * loaded clips and pending events. Clip indexes given to loadClip and unloadClip must be below
     * maxSounds, or the array access throws.
     */
    static void init(int maxSounds) {
        System.out.println("start SPRINT sound");
        loadedClips = new Clip[CHANNELS];
        clips = new Clip[maxSounds];
        channelSound = new int[CHANNELS];
        channelLoop = new int[CHANNELS];
        channelState = new int[CHANNELS];
        channelVolume = new int[CHANNELS];
        channelOffset = new int[CHANNELS];
        eventQueue = new int[CHANNELS * 7 * 5];
        queueHead = new int[CHANNELS];
        queueCount = new int[CHANNELS];
        for (int c = 0; c < CHANNELS; c++) {
            channelSound[c] = -1;
            queueHead[c] = 0;
            queueCount[c] = 0;
        }

        clipCount = maxSounds;
        soundData = new byte[clipCount][];
        soundFormats = new int[clipCount];
        isInitialized = true;
    }

    static void loadClip(String s, int clipIndex) {
        if (isInitialized && clipIndex >= 0) {
            ResourceLoader.openPack(s);
            byte[] data = ResourceLoader.readEntry(clipIndex);
            // lastEntryFormat is read right after readEntry and stored beside the data;
            // ResourceLoader.formatType turns it into the type argument of the Clip constructor.
            int fmt = ResourceLoader.lastEntryFormat;
            if (isInitialized) {
                soundData[clipIndex] = data;
                soundFormats[clipIndex] = fmt;
                clips[clipIndex] = new Clip(soundData[clipIndex], ResourceLoader.formatType(soundFormats[clipIndex]), 0, 0);
            }
        }
    }

    static void unloadClip(int clipIndex) {
        if (!isInitialized)
            return;
        // Only the table entries are dropped; a channel that already bound this clip in
        // loadedClips keeps it until stopChannel releases it.
        soundData[clipIndex] = null;
        clips[clipIndex] = null;
        System.gc();
    }

    static void playSound(int channel, int soundIdx, int loop, int volume, int priority) {
        if (soundIdx < 0)
            return;
        // The argument order differs from addEvent's: the event stores sound, priority, volume and
        // loop in fields 1 to 4. A negative sound index queues nothing.
        addEvent(channel, 3, soundIdx, priority, volume, loop);
    }

    static final void stopClip(int channel) {
        addSimpleEvent(channel, 4);
    }

    static final void pauseClip(int channel) {
        addSimpleEvent(channel, 5);
    }

    static final void resumeClip(int channel) {
        addSimpleEvent(channel, 6);
    }

    // 큐 맨 앞 이벤트의 사운드를 채널에 준비
    private static void startEvent(int c) {
        int soundIdx = getEventField(c, 1);
        int loop = getEventField(c, 2);
        // A playing sound is kept when the new event's priority value is higher than the current
        // one's, and the same sound is kept when it is still loaded.
        if (channelState[c] == 2 && channelLoop[c] < loop)
            return;
        if (channelSound[c] == soundIdx && channelState[c] != 0)
            return;
        // Otherwise the channel is cleared and the clip bound at state 1; if the clip was never
        // loaded the channel stays at state 0 and the play case skips it.
        stopChannel(c);
        loadedClips[c] = clips[soundIdx];
        if (loadedClips[c] == null)
            return;
        channelState[c] = 1;
        channelSound[c] = soundIdx;
    }

    static void idleChannel(int channel) {
        if (!isInitialized)
            return;
    }

    /**
     * Queued commands take effect only here, oldest first per channel, and each channel's queue is
     * emptied before returning.
     */
    static void processEvents() {
        if (!isInitialized)
            return;
        for (int c = 0; c < 2; c++) {
            // A playing channel drops back to state 1 at the first play event, which bypasses
            // startEvent's keep-playing check, so a queued play event restarts the clip.
            boolean replay = true;
            while (queueCount[c] > 0) {
                try {
                    // try문에서 예외가 발생하면 catch문에서 무시하고, queueCount가 0이 될 때까지 계속 실행
                    int cmd = getEventField(c, 0);
                    switch (cmd) {
                        case 3:
                            // play
                            if (replay && channelState[c] == 2)
                                channelState[c] = 1;
                            replay = false;
                            startEvent(c);
                            // The Player gets field 4 minus one, and a loop field below 0 skips
                            // the play call while still setting state 2. Field 2, the priority,
                            // goes to channelLoop, which startEvent compares with later events.
                            if (channelState[c] == 1 && loadedClips[c] != null) {
                                int idx = getEventField(c, 1);
                                int vol = getEventField(c, 2);
                                int offset = getEventField(c, 4);
                                int clip = getEventField(c, 3);
                                if (offset >= 0)
                                    Player.play(loadedClips[c], offset - 1);
                                channelState[c] = 2;
                                channelVolume[c] = clip;
                                channelOffset[c] = offset;
                                channelLoop[c] = vol;
                                channelSound[c] = idx;
                            }
                            break;

                        case 2:
                            // 채널 비우기
                            stopChannel(c);
                            break;

                        // Stop acts only on a bound clip and leaves the channel at state 0 with
                        // its clip released.
                        case 4:
                            if (loadedClips[c] != null) {
                                Player.stop();
                                channelState[c] = 1;
                                stopChannel(c);
                            }
                            break;

                        case 5:
                            // Pause only moves state 2 to 3 and resume only 3 to 2; events
                            // arriving in other states do nothing.
                            if (channelState[c] == 2 && loadedClips[c] != null) {
                                Player.pause();
                                channelState[c] = 3;
                            }
                            break;

                        case 6:
                            if (channelState[c] == 3 && loadedClips[c] != null) {
                                Player.resume();
                                channelState[c] = 2;
                            }
                            break;

                        case 1:
                            // Binds the clip without playing it, so a later play event finds the
                            // channel at state 1.
                            startEvent(c);
                            break;
                    }
                } catch (Exception exception) {
                }
                // The head advances for every event, including cancelled type-0 slots and events
                // whose handling threw.
                queueHead[c] = wrapMod7(queueHead[c] + 1);
                queueCount[c]--;
            }
        }

    }

    public final void run() {
    }

    /**
     * channelSound is kept, but with state 0 startEvent's same-sound shortcut no longer applies,
     * so a later play of that index binds it again.
     */
    private static void stopChannel(int channel) {
        if (!isInitialized)
            return;
        if (loadedClips[channel] != null) {
            loadedClips[channel] = null;
            System.gc();
        }
        channelState[channel] = 0;
    }

    static void stopAll() {
        // A stop is queued on both channels and drained at once; events queued earlier run first,
        // and playback has halted when this returns.
        for (int c = 0; c < 2; c++) {
            addSimpleEvent(c, 4);
        }
        processEvents();
    }

    static void reset() {
    }
}
