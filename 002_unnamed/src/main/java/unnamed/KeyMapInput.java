/*
 * Implements multi-tap text entry for the inherited editor. Per input mode, each key maps to a
 * list of one-character candidates, and repeated releases of the same key cycle through them as a
 * selected insertion. A different key, a navigation or command key, hiding, or a 750 ms timer
 * commits the pending candidate first. Mode 0 maps each key to its own character; modes 1 and 2
 * take their characters from configuration and are rebuilt on the UI thread on every configuration
 * event.
 */
package unnamed;

import java.util.Enumeration;

public final class KeyMapInput extends CommandBar2 implements EventListener, FrameListener {
    
    /**
     * Candidate tables indexed by input mode; the shown code fills 0 to 2 and looks up mode 3 as
     * 2.
     */
    private IntHashMap[] keyMaps = new IntHashMap[4];
    /**
     * Milliseconds after the last release before a pending candidate is committed.
     */
    private long commitDelay;
    private TimedEntry commitTimer;
    /**
     * Index of the candidate the next release of lastKey inserts; each commit resets it.
     */
    private int cycleIndex;
    private int lastKey;
    /**
     * Key whose candidate cycle awaits commit, or 0.
     */
    private int pendingKey;
    /**
     * Candidates of the pending key, or null when nothing awaits commit.
     */
    private String[] cycleChars;
    /**
     * Chosen in onShow. When true, keys are matched by character instead of key code.
     */
    private boolean predictive;
    private StyleResolver mapping;
    private static CommandBar2 instance;
    
    public KeyMapInput() {
        setInputMode(1);
        commitDelay = 750L;
        mapping = new StyleResolver();
        mapping.fallbackProperties = loadResource(0xc0000009);
        rebuildMap();
        AppConfig.getInstance().addListener(this);
    }
    
    /**
     * Creates one instance on the first call and returns it afterwards.
     */
    public static CommandBar2 getInstance() {
        if (instance == null) {
            instance = new KeyMapInput();
        }
        return instance;
    }
    
    private static PropertyBag loadResource(int resourceId) {
        PropertyBag resource = ThemeManager.getInstance().current
            .properties.getRule(resourceId);
        return resource;
    }
    
    /**
     * The rebuild is posted through runOnUi instead of running in this callback, whatever event
     * arrived.
     */
    public final void onEvent(int eventId, Flag event, Object param1,
        Object param2) {
        GameMidlet.getInstance().runOnUi(new Runnable() {
            
            private final KeyMapInput owner;
            
            {
                owner = KeyMapInput.this;
            }
            
            public final void run() {
                owner.refreshMap();
            }
        });
    }
    
    public final void refreshMap() {
        rebuildMap();
    }
    
    /**
     * Covers the character keys '0' to '9', then '#' and '*', then the space key. Old entries are
     * not cleared, so a key whose configured value became empty keeps its earlier candidates.
     */
    private void rebuildMap() {
        AppConfig config = AppConfig.getInstance();
        for (int key = 48; key <= 57; key++) {
            addCharMappings(config, key);
        }
        addCharMappings(config, 35);
        addCharMappings(config, 42);
        addSpaceMappings();
    }
    
    /**
     * For key 50, mode 0 gets "2", and modes 1 and 2 read char.map.lower.2 and char.map.upper.2.
     */
    private void addCharMappings(AppConfig config, int keyCode) {
        char ch = (char) keyCode;
        addMapping(0, keyCode, String.valueOf(ch));
        addMapping(1, keyCode,
            config.getString(new StringBuffer().append("char.map.lower.")
                .append(ch).toString()));
        addMapping(2, keyCode,
            config.getString(new StringBuffer().append("char.map.upper.")
                .append(ch).toString()));
    }
    
    /**
     * Does nothing unless qwerty.space.code is set. In modes 1 and 2 a space is put first in that
     * key's candidates unless one is present; configured "xy" becomes " xy", and no value becomes
     * " ".
     */
    private void addSpaceMappings() {
        int spaceKey = AppConfig.getInstance().getInt("qwerty.space.code", 0);
        if (spaceKey == 0) {
            return;
        }
        String[] lowerChars = findChars(1, spaceKey);
        if (lowerChars == null || !containsChar(lowerChars, ' ')) {
            addMapping(1, spaceKey, new StringBuffer().append(" ")
                .append(joinStrings(lowerChars)).toString());
        }
        String[] upperChars = findChars(2, spaceKey);
        if (upperChars == null || !containsChar(upperChars, ' ')) {
            addMapping(2, spaceKey, new StringBuffer().append(" ")
                .append(joinStrings(upperChars)).toString());
        }
    }
    
    private static boolean containsChar(String[] chars, char target) {
        for (int i = 0; i < chars.length; i++) {
            if (chars[i].indexOf(target) != -1) {
                return true;
            }
        }
        return false;
    }
    
    private static String joinStrings(String[] strings) {
        if (strings == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < strings.length; i++) {
            sb.append(strings[i]);
        }
        return sb.toString();
    }
    
    /**
     * Splits chars into one-character strings, so "abc" becomes {"a", "b", "c"}, and replaces any
     * earlier list for the key. An empty or null value is skipped.
     */
    private void addMapping(int mode, int keyCode, String chars) {
        if (!StringUtils.isNotEmpty(chars)) {
            return;
        }
        if (keyMaps[mode] == null) {
            keyMaps[mode] = new IntHashMap();
        }
        String[] entries = new String[chars.length()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = chars.substring(i, i + 1);
        }
        keyMaps[mode].put(keyCode, entries);
    }
    
    /**
     * Returns null when the mode has no table or nothing matches. In predictive mode the key code
     * is read as a character and compared, ignoring case, with the first candidate of each list;
     * the first matching list the enumeration yields wins.
     */
    private String[] findChars(int mode, int keyCode) {
        IntHashMap map = keyMaps[mode];
        if (map == null) {
            return null;
        }
        String[] result = null;
        if (predictive) {
            // Match by the first character of each entry, ignoring case
            Enumeration entries = map.elements();
            while (entries.hasMoreElements()) {
                String[] entry = (String[]) entries.nextElement();
                char targetLower = Character.toLowerCase((char) keyCode);
                char firstChar = Character.toLowerCase(entry[0].charAt(0));
                if (targetLower == firstChar) {
                    result = entry;
                    break;
                }
            }
        } else {
            result = (String[]) map.getValue2(keyCode);
        }
        if (result == null) {
            return null;
        }
        return result;
    }
    
    public final boolean isActive() {
        return false;
    }
    
    /**
     * Pool sizes 1 and 5 use direct key lookup and 6 uses character matching; any other size
     * throws ErrorCodeException. isFocusable accepts exactly these sizes.
     */
    public final void onShow() {
        cycleIndex = 0;
        switch (getPoolSize()) {
            case 1:
            case 5:
                predictive = false;
                break;
            case 6:
                predictive = true;
                break;
            default:
                throw new ErrorCodeException(101001);
        }
    }
    
    public final void onHide() {
        commitCurrent();
    }
    
    /**
     * Type 2 events never enter characters. Keys -10003, -7, -6 and 27 go to
     * editor.performAction(6, ...). Key -10004 goes there only if Event.isKeyEnabled(8) holds, or
     * the editor is empty and the event is not a press. All other keys are dropped.
     */
    public final void onEvent(Event event) {
        if (event.type == 2) {
            pendingKey = 0;
            switch (event.keyCode) {
                case -10004:
                    if (!Event.isKeyEnabled(8)) {
                        boolean hasText = editor.getText().length() > 0;
                        if (hasText || event.pressed) {
                            return;
                        }
                    }
                    break;
                case -10003:
                case -7:
                case -6:
                case 27:
                    break;
                default:
                    return;
            }
            editor.performAction(6, event);
            return;
        }
        // Navigation and command keys commit any pending candidate before acting; key -4 calls
        // sendNone only when nothing was pending.
        int keyCode = event.keyCode;
        switch (keyCode) {
            case -10000:
                commitCurrent();
                sendMenu();
                return;
            case -10003:
            case -7:
            case -6:
            case 27:
                commitCurrent();
                showCommand(event);
                break;
            case -10004:
                commitCurrent();
                handleSelect(event);
                break;
            case -5:
            case 10:
            case 13:
                commitCurrent();
                sendBackKey();
                return;
            case -4:
                if (!commitCurrent()) {
                    sendNone();
                }
                return;
            case -3:
                commitCurrent();
                sendFire();
                return;
            case -2:
                commitCurrent();
                sendDownKey();
                return;
            case -1:
                commitCurrent();
                sendUpKey();
                return;
            case 8:
                commitCurrent();
                sendCancel();
                return;
            default:
                break;
        }
        // Character keys act on release only.
        if (event.pressed) {
            return;
        }
        int currentMode = inputMode;
        if (currentMode == 3) {
            currentMode = 2;
        }
        String[] chars = findChars(currentMode, keyCode);
        if (chars == null) {
            return;
        }
        if (keyCode != lastKey) {
            if (lastKey != 0) {
                commitCurrent();
                // Committing may have changed the input mode
                int newMode = inputMode == 3 ? 2 : inputMode;
                if (currentMode != newMode) {
                    chars = findChars(newMode, keyCode);
                    if (chars == null) {
                        return;
                    }
                }
            }
            lastKey = keyCode;
        }
        cycleChars = null;
        // With candidates {"a","b","c"}, releases show "a", "b", "c", then "a" again as the index
        // wraps, each through editor.insertSelected and each restarting the timer. A single
        // candidate is inserted directly and leaves nothing pending.
        String currentChar = chars[cycleIndex];
        if (currentChar == null || chars.length == 0) {
            return;
        }
        if (chars.length == 1) {
            editor.insert(currentChar);
            return;
        }
        cycleIndex++;
        if (cycleIndex == chars.length) {
            cycleIndex = 0;
        }
        pendingKey = keyCode;
        cycleChars = chars;
        editor.insertSelected(currentChar);
        startCommitTimer();
    }
    
    /**
     * Returns whether a candidate was pending; in input mode 3 the editor is set to mode 1 at that
     * commit. Key and timer state are reset either way.
     */
    private boolean commitCurrent() {
        boolean hadContent = false;
        cycleIndex = 0;
        if (cycleChars != null) {
            if (inputMode == 3) {
                editor.setInputMode(1);
            }
            editor.cutSelection();
            cycleChars = null;
            hadContent = true;
        }
        cancelCommitTimer();
        pendingKey = 0;
        lastKey = 0;
        return hadContent;
    }
    
    /**
     * Timers other than the current one are ignored. If a key is pending and its candidates
     * include one starting with a digit, that candidate goes into the selection before the commit.
     */
    public final void onFrame(TimedEntry timer, long elapsed) {
        if (timer == commitTimer) {
            String numericChar;
            if (pendingKey != 0
                && (numericChar = firstNumeric(cycleChars)) != null) {
                editor.insertSelected(numericChar);
            }
            commitCurrent();
        }
    }
    
    /**
     * Invalidates any earlier timer first, so only the latest release starts the commitDelay
     * countdown.
     */
    private void startCommitTimer() {
        cancelCommitTimer();
        commitTimer = new TimedEntry(commitDelay, this);
        GameMidlet.getInstance().postEvent(commitTimer);
    }
    
    private void cancelCommitTimer() {
        if (commitTimer != null) {
            commitTimer.invalidate();
            commitTimer = null;
        }
    }
    
    /**
     * Returns the first entry starting with a digit, or null for a null list or when there is
     * none.
     */
    private static String firstNumeric(String[] values) {
        if (values == null) {
            return null;
        }
        for (int i = 0; i < values.length; i++) {
            String current = values[i];
            if (current.length() > 0 && Character.isDigit(current.charAt(0))) {
                return current;
            }
        }
        return null;
    }
    
    public final boolean isFocusable() {
        switch (getPoolSize()) {
            case 1:
            case 5:
            case 6:
                return true;
            default:
                return false;
        }
    }
}
