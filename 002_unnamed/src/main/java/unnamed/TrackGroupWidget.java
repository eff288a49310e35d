/*
 * Shows a group of downloadable tracks as one toggle widget whose state number sums up their
 * download status. setSlot stores a title, left and right images, a value and a flag per state
 * slot, and onStateBitsChanged swaps them in for the current state bits. applyMode adds a progress
 * bar in states 2 and 4 and removes it otherwise. onShow registers with the DownloadManager under
 * each track's expiry and folds every track's state into one, and onHide unregisters. Download
 * callbacks come through onProgressAsync, onStateAsync and handleEvent. All three drop tasks for
 * other tracks and, for kind-0 tracks, tasks failing the filter mode or selection.
 */
package unnamed;

import java.io.IOException;

public final class TrackGroupWidget extends ToggleButton {
    private StringList titleStore;
    private ImagePanel rightPanel;
    private LayoutGrid rightIcons;
    /**
     * Bit n set means slot n is flagged; applyMode hides the widget while its mode's bit is set.
     */
    private short slotFlags;
    private SlideShow progressBar;
    /**
     * Never null: setTracks stores an empty array in place of null.
     */
    public ValueSelector[] tracks = new ValueSelector[0];
    /**
     * Together with hasSelection and selectedId, restricts kind-0 tracks to tasks whose
     * segmentIndex and byteOffset match.
     */
    public int selectedIndex = -1;
    public long selectedId;
    private Object[] slotData = new Object[6];
    /**
     * 0 applies no filter; 1 keeps only offline-only tasks, items and interface members; 2 keeps
     * only the others.
     */
    private byte filterMode;
    public boolean hasSelection;
    private DownloadManager trackRegistry;
    /**
     * Tracks counted as loaded; reset in registerAndRefresh and incremented on each task state 5.
     */
    private short loadedCount;

    public TrackGroupWidget() {
        super(6, 0);
        filterMode = 0;
        titleStore = new StringList(6);
        actionBar = new ImagePanel();
        addChild(actionBar);
        rightPanel = new ImagePanel();
        addChild(rightPanel);
        rightIcons = new LayoutGrid(6);
        trackRegistry = (DownloadManager) CacheManager.getOrCreateCache(0);
        setActive(false);
    }

    /**
     * Cell keys combine the slot with 0 for the first image and 0x100 for the second, so slot 3
     * stores keys 3 and 259. The images shown are then picked from the current stateBits, not from
     * this slot.
     */
    public final void setSlot(int slot, ItemSlot data) {
        int state = stateBits;
        slotData[slot] = data.value;
        titleStore.addItem(data.text, slot);
        titleLabel.setText(titleStore.getString(state, true));
        if (data.box != null) {
            icon.setCell(data.box.getCell(0, false), slot | 0);
            icon.setCell(data.box.getCell(256, true), slot | 0x100);
            actionBar.setImage(icon.getCell(state, true));
        }
        if (data.extraBox != null) {
            rightIcons.setCell(data.extraBox.getCell(0, false), slot | 0);
            rightIcons.setCell(data.extraBox.getCell(256, true), slot | 0x100);
            rightPanel.setImage(rightIcons.getCell(state, true));
        }
        // The flag bit is only ever set here, never cleared.
        if (data.flagged) {
            slotFlags |= 1 << slot;
        }
    }

    public final boolean handleKey(String query, int flags) {
        // Matches the query against the title of the current state, using the given flags.
        return StringUtils.indexOfWithFlags(query, titleStore.getString(stateBits, true), flags) != -1;
    }

    public final boolean hasTitle() {
        return !titleStore.isEmpty();
    }

    private boolean hasIcons() {
        return !rightIcons.isEmpty();
    }

    public final void setTitle(String text) {
        setTitleText(text, 0);
    }

    private void setTitleText(String text, int state) {
        // The text is stored even when empty, but the label is refreshed only for non-empty text,
        // and then from the current state's entry.
        titleStore.addItem(text, state);
        if (StringUtils.isNotEmpty(text)) {
            titleLabel.setText((String) titleStore.get(stateBits, true));
        }
        requestLayout();
    }

    public final void setTracks(ValueSelector[] newTracks) {
        if (newTracks != null) {
            // Copies the array so later writes to the caller's array don't change the group.
            // Callbacks are not re-registered here; that happens in onShow.
            tracks = new ValueSelector[newTracks.length];
            System.arraycopy(newTracks, 0, tracks, 0, tracks.length);
        } else {
            tracks = new ValueSelector[0];
        }
        // Only a single kind-0 track feeds its intValue into dataId; an empty group or any other
        // case deactivates the widget.
        if (tracks.length == 1 && tracks[0].kind == 0) {
            dataId = tracks[0].intValue;
        } else {
            deactivate();
        }
    }

    public final ValueSelector getFirstTrack() {
        if (tracks.length > 0) {
            return tracks[0];
        }
        return null;
    }

    public final void setTrack(ValueSelector selector) {
        ValueSelector[] newTracks = null;
        if (selector != null) {
            newTracks = new ValueSelector[1];
            newTracks[0] = selector;
        }
        setTracks(newTracks);
    }

    public final boolean hasTrackWithId(long playlistId) {
        return findTrack(playlistId) != null;
    }

    public final void setFilterMode(int mode) {
        switch (mode) {
            case 0:
            case 1:
            case 2:
                filterMode = (byte) mode;
                return;
            default:
                // Any mode outside 0–2 throws and leaves filterMode unchanged.
                throw new IllegalArgumentException();
        }
    }

    private boolean isSelectionChanged(DownloadTask task) {
        // True only with an active selection that the task's segmentIndex or byteOffset fails to
        // match; such tasks are ignored.
        return hasSelection && selectedIndex != -1 &&
                (task.descriptor.segmentIndex != selectedIndex ||
                        task.descriptor.byteOffset != selectedId);
    }

    private boolean isFilterMismatch(DownloadTask task) {
        if (filterMode != 0) {
            // For example, mode 2 with an offline-only task gives true, so the task is filtered
            // out.
            return task.descriptor.offlineOnly != (filterMode == 1);
        }
        return false;
    }

    private boolean isMemberFilterMismatch(MemberInfo info) {
        if (filterMode != 0) {
            return info.isInterface() != (filterMode == 1);
        }
        return false;
    }

    private boolean isItemFilterMismatch(DownloadItem item) {
        if (filterMode != 0) {
            return item.offlineOnly != (filterMode == 1);
        }
        return false;
    }

    /**
     * Resolves a kind-0 track in order: a missing selection record gives 1. A live task gives 4
     * when it or the registry is paused, else 2. A registry record gives 5 when maxRetries is
     * above -1, else 2. A member whose label the store supports gives 3. Anything else gives 1, as
     * does a filter mismatch at any step.
     */
    private int computeTrackState(ValueSelector track) {
        RecordStoreBase persistentStore = (RecordStoreBase) CacheManager.getOrCreateCache(2);
        int prop_id = track.intValue;
        long trackId = track.expiry;
        PersistentRecord record;
        if (hasSelection && selectedIndex != -1) {
            record = persistentStore.findByOwnerAndTime(selectedIndex, selectedId);
            if (record == null) {
                return 1;
            }
        }
        DownloadTask task = trackRegistry.findById(trackId);
        if (task != null) {
            if (isFilterMismatch(task)) {
                return 1;
            }
            int state = (task.isPaused() || trackRegistry.isPaused())
                    ? 4 : 2;
            return state;
        }
        DownloadItem item = persistentStore != null
                ? trackRegistry.getRecord(prop_id)
                : null;
        if (item != null) {
            if (isItemFilterMismatch(item)) {
                return 1;
            }
            int state = item.maxRetries > -1
                    ? 5 : 2;
            return state;
        }
        MemberInfo info = persistentStore != null
                ? persistentStore.findTrackById(prop_id)
                : null;
        if (info != null) {
            if (isMemberFilterMismatch(info)) {
                return 1;
            }
            if (persistentStore.isSupportedName(info.getLabel())) {
                return 3;
            }
        }
        return 1;
    }

    private int computeTrackStateType3(ValueSelector track) throws IOException {
        String name = track.stringValue;
        int version = track.intValue;
        // Only when no download task exists (1) is the ThemeManager consulted.
        int state = computeTrackStateType1(track);
        if (state == 1) {
            ThemeManager themeManager = ThemeManager.getInstance();
            ThemeRef ref;
            ThemeRef theme = ref = themeManager.getTheme(name);
            if (theme == null) {
                return 1;
            }
            // The installed theme must be at least the track's version: a track asking for 3
            // against an installed 2 gives 1.
            if (version > ref.version) {
                return 1;
            }
            state = 3;
        }
        return state;
    }

    private int computeTrackStateType2(ValueSelector track) {
        int propId = track.intValue;
        int state = computeTrackStateType1(track);
        if (state == 1) {
            // The ringtone store is searched by the track's intValue; with no record the state
            // stays 1.
            RingtoneStore store = (RingtoneStore) CacheManager.getOrCreateCache(14);
            ItemRecord record = store.findByRecordId(propId);
            if (record != null) {
                String imageUrl = record.uri;
                // The record's file must be named and present for state 3.
                if (!StringUtils.isNotEmpty(imageUrl) || !FileUtil.exists2(imageUrl)) {
                    return 1;
                }
                state = 3;
            }
        }
        return state;
    }

    private int computeTrackStateType4(ValueSelector track) {
        String imageUrl = track.stringValue;
        int state = computeTrackStateType1(track);
        if (state == 1) {
            // The expected file is graphicsRoot joined with the safe file name of the URL plus its
            // extension.
            String graphicsRoot = StorageUtil.getGraphicsRoot();
            String extension = UrlUtil.fileExtension(imageUrl);
            String fileName = UrlUtil.fileName(imageUrl);
            String relativeUrl = UrlUtil.resolveRelative(fileName, "");
            relativeUrl = StringUtils.toSafeFileName(relativeUrl);
            String fullPath = UrlUtil.joinPath(graphicsRoot, new StringBuffer().append(relativeUrl).append(".").append(extension).toString());
            if (!FileUtil.exists2(fullPath)) {
                return 1;
            }
            state = 3;
        }
        return state;
    }

    /**
     * Sums the selection icon, left icon, widest title over all states and right icons, plus a 5
     * px gap between title and each non-empty icon. For example, 16 + 20 + 40 + 0 + 5 = 81.
     */
    public final int computePreferredWidth() {
        int width = 0;
        width += getIconWidth();
        int iconWidth = icon.getMinimumWidth();
        width += iconWidth;
        int titleWidth = titleStore.maxWidth(titleLabel.font);
        width += titleWidth;
        int rightWidth = rightIcons.getMinimumWidth();
        width += rightWidth;
        if (iconWidth > 0 && titleWidth > 0) {
            width += 5;
        }
        if (titleWidth > 0 && rightWidth > 0) {
            width += 5;
        }
        return width;
    }

    public final int computePreferredHeight(int maxWidth) {
        int iconHeight = icon.getMinimumHeight();
        int rightHeight = rightIcons.getMinimumHeight();
        int titleHeight = titleStore.getFirstItemHeight(titleLabel.font);
        int selectionHeight = getIconHeight();
        // The tallest of the four parts sets the height.
        return Math.max(Math.max(Math.max(iconHeight, rightHeight), titleHeight), selectionHeight);
    }

    public final void setBounds2(Rect rect) {
        boolean hasTitle = hasTitle();
        boolean hasIcon = hasIcon();
        boolean hasIcons = hasIcons();
        int titleHeight = titleLabel.font.getHeight();
        int iconWidth = icon.getMinimumWidth();
        int iconHeight = icon.getMinimumHeight();
        int rightWidth = rightIcons.getMinimumWidth();
        int rightHeight = rightIcons.getMinimumHeight();
        int selectionWidth = getIconWidth();
        int state = getState();
        int titleX = rect.x;
        int iconX = 0;
        int iconY = 0;
        int iconWidthActual = 0;
        int iconHeightActual = 0;
        if (hasIcon) {
            iconX = rect.x;
            // The left icon starts after the selection icon, with a 5 px gap when the icon has
            // width.
            if (selectionWidth > 0) {
                iconX += selectionWidth;
                if (iconWidth > 0) {
                    iconX += 5;
                }
            }
            titleX = iconX;
            iconHeightActual = iconHeight;
            iconY = rect.y + (rect.height - iconHeightActual) / 2;
            iconWidthActual = iconWidth;
            if (!hasTitle) {
                // Without a title the icon is centred: width 100, icon 20 and selection 16 give
                // rect.x + 32.
                iconX = rect.x + (rect.width - iconWidthActual - selectionWidth) / 2;
            }
        }
        actionBar.setBounds(iconX, iconY, iconWidthActual, iconHeightActual);
        int rightX = 0;
        int rightY = 0;
        int rightWidthActual = 0;
        int rightHeightActual = 0;
        if (hasIcons) {
            rightHeightActual = rightHeight;
            rightY = rect.y + (rect.height - rightHeightActual) / 2;
            // Right icons sit flush with the right edge.
            rightX = rect.x + rect.width - rightWidth;
            rightWidthActual = rightWidth;
        }
        rightPanel.setBounds(rightX, rightY, rightWidthActual, rightHeightActual);
        int progressWidth = 0;
        if (progressBar != null) {
            // The progress bar takes its preferred size, right-aligned, and is centred vertically
            // only when it fits; otherwise it is top-aligned.
            Dimension p = progressBar.constrainSize(Dimension.ZERO);
            int progressHeight = p.height;
            int progressWidthActual = p.width;
            progressWidth = p.width;
            int progressY;
            if (rect.height > progressHeight) {
                progressY = rect.y + (rect.height - progressHeight) / 2;
            } else {
                progressY = rect.y;
            }
            int progressX = rect.x + rect.width - progressWidthActual;
            progressBar.setBounds(progressX, progressY, progressWidthActual, progressHeight);
        }
        int textX = 0;
        int textY = 0;
        int textWidth = 0;
        int textHeight = 0;
        if (hasTitle) {
            textHeight = titleHeight;
            if (rect.height > textHeight) {
                textY = rect.y + (rect.height - textHeight) / 2;
            } else {
                textY = rect.y;
            }
            if (iconWidth > 0) {
                // titleX already includes the selection width, so the text starts after the left
                // icon plus a 5 px gap.
                textX = titleX + iconWidth;
                textX += 5;
            } else {
                textX = Math.max(rect.x, titleX);
            }
            // Width is what remains of the rect right of textX.
            textWidth = rect.width - (textX - rect.x);
            textWidth = textWidth - rightWidth;
            if (rightWidth > 0) {
                textWidth -= 5;
            }
            // leave room for the progress bar while downloading or paused
            if (state == 2 || state == 4) {
                textWidth -= progressWidth;
            }
            // A narrow rect can drive the width negative, so it is clamped to 0.
            if (textWidth < 0) {
                textWidth = 0;
            }
        }
        titleLabel.setBounds(textX, textY, textWidth, textHeight);
    }

    private ValueSelector findTrack(long trackId) {
        for (int i = 0; i < tracks.length; i++) {
            // Tracks are matched by expiry, which callers compare with the task's download id.
            if (tracks[i].expiry == trackId) {
                return tracks[i];
            }
        }
        return null;
    }

    public final void onProgressAsync(final DownloadTask task, final long progress, final long total) {
        // The callback only posts the work through runOnUi, so onProgress runs inside the posted
        // Runnable rather than on the caller's thread.
        GameMidlet.getInstance().runOnUi(new Runnable() {
            public final void run() {
                onProgress(task, progress, total);
            }
        });
    }

    public final void onProgress(DownloadTask task, long progress, long total) {
        ValueSelector track = findTrack(task.getDownloadId());
        if (track == null) {
            return;
        }
        if (track.kind == 0) {
            if (isFilterMismatch(task)) {
                return;
            }
            if (isSelectionChanged(task)) {
                return;
            }
        }
        // Byte progress is shown only for a single-track group; a total of 0 gives a NaN or
        // infinite float ratio rather than an exception.
        if (tracks.length == 1 && progressBar != null) {
            float ratio = (float) progress / (float) total;
            progressBar.setProgress(ratio);
        }
    }

    public final void onStateAsync(final DownloadTask task, final int taskState) {
        GameMidlet.getInstance().runOnUi(new Runnable() {
            public final void run() {
                updateState(task, taskState);
            }
        });
    }

    private void updateState(DownloadTask task, int taskState) {
        ValueSelector track = findTrack(task.getDownloadId());
        if (track == null) {
            return;
        }
        if (track.kind == 0) {
            if (isFilterMismatch(task)) {
                return;
            }
            if (isSelectionChanged(task)) {
                return;
            }
        }
        int state;
        // Task states 1–3 map to 2, unless a multi-track group is already at 5; 4 stays 4, and 6
        // and 7 give 5. Any other value throws.
        switch (taskState) {
            case 1:
            case 2:
            case 3:
                state = getState() == 5 && tracks.length > 1
                        ? 5 : 2;
                break;
            case 4:
                state = 4;
                break;
            case 5:
                // Counted even when the state stays 5. With 3 tracks, a second finish gives 2/3
                // progress, then 2 if another track has a live task or 1 if none does; the third
                // finish gives 3.
                loadedCount++;
                if (getState() == 5) {
                    state = 5;
                    break;
                }
                float progress = (float) loadedCount / (float) tracks.length;
                if (progressBar != null)
                    progressBar.setProgress(progress);
                if (loadedCount >= tracks.length) {
                    state = 3;
                    break;
                }
                if (!hasOtherTrack(task.getDownloadId())) {
                    state = 1;
                    break;
                }
                state = 2;
                break;
            case 6:
            case 7:
                state = 5;
                break;
            default:
                throw new IllegalArgumentException();
        }
        setState(state);
    }

    /**
     * True when any track other than the given one has a live task in the registry.
     */
    private boolean hasOtherTrack(long trackId) {
        for (int i = 0; i < tracks.length; i++) {
            long downloadId = tracks[i].expiry;
            if (downloadId == trackId) continue;
            DownloadTask task = trackRegistry.findById(downloadId);
            if (task != null) {
                return true;
            }
        }
        return false;
    }

    public final boolean acceptsEvent(int eventId) {
        if (super.acceptsEvent(eventId)) {
            return true;
        }
        switch (eventId) {
            // Adds 100, 106 and 107 to what the superclass accepts.
            case 100:
            case 106:
            case 107:
                return true;
            default:
                return false;
        }
    }

    public final void handleEvent(Object source, int eventId, Object data) {
        super.handleEvent(source, eventId, data);
        switch (eventId) {
            case 100:
                // Event 100 sets 2 for a matching task unless the widget is at 4, so a paused
                // group stays paused.
                if (getState() == 4) {
                    return;
                }
                DownloadTask task = (DownloadTask) data;
                ValueSelector track = findTrack(task.getDownloadId());
                if (track == null) {
                    return;
                }
                if (track.kind == 0) {
                    if (isFilterMismatch(task)) {
                        return;
                    }
                    if (isSelectionChanged(task)) {
                        return;
                    }
                }
                setState(2);
                break;
            case 106:
                // 106 moves 2 to 4 and 107 moves 4 to 2; other states are left as they are.
                if (getState() == 2) {
                    setState(4);
                }
                break;
            case 107:
                if (getState() == 4) {
                    setState(2);
                }
                break;
        }
    }

    private void unregisterTracks() {
        // An empty group registers nothing in registerAndRefresh, so there is nothing to remove.
        if (tracks.length == 0) {
            return;
        }
        for (int i = 0; i < tracks.length; i++) {
            long trackId = tracks[i].expiry;
            trackRegistry.removeCallback(trackId, this);
        }
        trackRegistry.removeSink(this);
    }

    // Registers for download callbacks and folds the states of all tracks into one widget state
    private void registerAndRefresh() {
        // An empty group keeps its current state.
        if (tracks.length == 0) {
            return;
        }
        trackRegistry.addSink(this);
        for (int i = 0; i < tracks.length; i++) {
            long trackId = tracks[i].expiry;
            trackRegistry.addCallback(trackId, this);
        }
        loadedCount = 0;
        int state;
        if (tracks.length == 1) {
            state = computeTrackState2(tracks[0]);
            if (state == 3) {
                // A single track that is already present counts as one loaded.
                loadedCount = 1;
            }
        } else {
            boolean hasPending = false;
            boolean hasLoading = false;
            boolean hasPaused = false;
            short loadedCounter = 0;
            for (int i = 0; i < tracks.length; i++) {
                int trackState = computeTrackState2(tracks[i]);
                switch (trackState) {
                    case 3:
                        loadedCounter++;
                        break;
                    case 2:
                        hasPending = true;
                        break;
                    case 5:
                        hasLoading = true;
                        break;
                    case 4:
                        hasPaused = true;
                        break;
                }
            }
            loadedCount = loadedCounter;
            // Precedence: all loaded gives 3, then any 5, any 4, any 2, else 1. For example, track
            // states {3, 2, 4} give 4 with loadedCount 1.
            if (loadedCount > 0 && loadedCount == tracks.length) {
                state = 3;
            } else if (hasLoading) {
                state = 5;
            } else if (hasPaused) {
                state = 4;
            } else if (hasPending) {
                state = 2;
            } else {
                state = 1;
            }
        }
        setState(state);
        if (state == 2 || state == 4) {
            if (tracks.length == 1) {
                long targetId = tracks[0].expiry;
                DownloadTask task = trackRegistry.findById(targetId);
                // Byte progress is used only when the task found really carries the track's id;
                // multi-track groups show the loaded fraction.
                if (task != null && task.descriptor.downloadId == targetId) {
                    long progress = task.getProgress();
                    long total = task.descriptor.totalSize();
                    float ratio = (float) progress / (float) total;
                    progressBar.setProgress(ratio);
                    repaint();
                }
            } else if (progressBar != null) {
                float ratio = (float) loadedCount / (float) tracks.length;
                progressBar.setProgress(ratio);
            }
        }
    }

    private int computeTrackState2(ValueSelector track) {
        try {
            // Dispatches on the track kind; unknown kinds and any exception, including the
            // IOException of kind 3, give 5.
            switch (track.kind) {
                case 0:
                    return computeTrackState(track);
                case 1:
                    return computeTrackStateType1(track);
                case 2:
                    return computeTrackStateType2(track);
                case 3:
                    return computeTrackStateType3(track);
                case 4:
                    return computeTrackStateType4(track);
                default:
                    return 5;
            }
        } catch (Exception e) {
            return 5;
        }
    }

    /**
     * Looks only at a live task: 4 if it or the registry is paused, 2 if it is running, and 1 when
     * none exists.
     */
    private int computeTrackStateType1(ValueSelector track) {
        long trackId = track.expiry;
        DownloadTask task = trackRegistry.findById(trackId);
        if (task != null) {
            int state = (task.isPaused() || trackRegistry.isPaused())
                    ? 4 : 2;
            return state;
        }
        return 1;
    }

    public final void onHide() {
        super.onHide();
        // Callbacks are dropped on hide and added again on show, with the state recomputed then.
        unregisterTracks();
    }

    public final void onShow() {
        super.onShow();
        registerAndRefresh();
    }

    public final void markPending() {
        // The pending mark is forwarded to the right panel too, and clearPending does the same
        // below.
        super.markPending();
        rightPanel.markPending();
    }

    public final void clearPending() {
        super.clearPending();
        rightPanel.clearPending();
    }

    public final void onStateBitsChanged(int newState, int changeMask) {
        super.onStateBitsChanged(newState, changeMask);
        // The right image follows every state change, while the mode is reapplied only when bit 4
        // of the change mask is set, using the low four bits.
        rightPanel.setImage(rightIcons.getCell(newState, true));
        if ((changeMask & 4) != 0) {
            applyMode(newState & 0xf);
        }
        if (hasTitle()) {
            titleLabel.setText(titleStore.getString(newState, true));
        }
    }

    private void applyMode(int mode) {
        setData(slotData[mode]);
        // slotData and slotFlags are indexed by this mode, so the mode doubles as the slot number.
        boolean isFlagged = (slotFlags & (1 << mode)) != 0;
        setHidden(isFlagged);
        switch (mode) {
            case 2:
            case 4:
                if (progressBar == null) {
                    // Created once per entry into state 2 or 4, styled through updateIcon, and
                    // given empty bounds until setBounds2 positions it.
                    progressBar = new SlideShow();
                    progressBar.setPaintsOverlay(true);
                    progressBar.setMode(0);
                    updateIcon();
                    progressBar.setBounds(Rect.EMPTY);
                    addChild(progressBar);
                }
                break;
            default:
                if (progressBar != null) {
                    removeChild(progressBar);
                    progressBar = null;
                }
                break;
        }
        // The parent group lays out again so the change in visibility and children takes effect.
        propagateDirty();
        requestLayout();
    }

    public final boolean usesDataId() {
        return false;
    }

    public final void applyStyleState() {
        super.applyStyleState();
        // The two icons use keys 0 and 256, matching the first and second image variants that
        // setSlot stores.
        setIcon(styleState.getUrlKeyed(-2147483631, 0), 0);
        setIcon(styleState.getUrlKeyed(-2147483631, 256), 256);
        if (progressBar != null) {
            updateIcon();
        }
    }

    private void updateIcon() {
        onStyleChanged(styleId);
    }

    public final void onStyleChanged(int styleId) {
        super.onStyleChanged(styleId);
        if (progressBar != null) {
            // The progress bar's style is derived from the widget's style id through
            // IdCodec.withSub with 10.
            progressBar.setStyle(IdCodec.withSub(styleId, 10));
        }
    }

    /**
     * Calls updateState directly, without the runOnUi hop of onStateAsync.
     */
    public static void updateStateOf(TrackGroupWidget g, DownloadTask task, int state) {
        g.updateState(task, state);
    }

    /**
     * What one state slot of the widget shows: its title, the value kept for it, the state image
     * set of the left icon and of the right icon, and whether the slot is flagged.
     */
    public static final class ItemSlot {
        public Object value;
        public String text;
        public LayoutGrid box;
        public LayoutGrid extraBox;
        public boolean flagged;
    }
}
