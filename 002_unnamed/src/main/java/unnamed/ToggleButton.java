package unnamed;

import javax.microedition.lcdui.Graphics;

public class ToggleButton extends TitleBarItem implements EventListener {
    // button state
    private static final int STATE_ACTIVATED = 1 << 0;
    private static final int STATE_SELECTED = 1 << 1;
    private static final int STATE_LISTENING = 1 << 2;
    private static final int STATE_HIGHLIGHTED = 1 << 3;
    private volatile byte buttonFlags;

    public MediaPlayer model;
    public Bitmap unselectedIcon;
    public Bitmap selectedIcon;
    private MarqueeText label;

    // button text, if any
    private String text;

    // color palette
    private ColorTable palette2;

    // style binder
    private StyleResolver binder;

    /**
     * id of data item the button is associated with, if any
     */
    public volatile int dataId;

    /**
     * Removes this button from the player and record-store listener lists. It checks the same
     * flags that onShow uses to add them, so every add has a matching remove.
     */
    public void onHide() {
        // unregister for events
        if (isActivated()) {
            model.removeListener(this);
        }

        if (isListening()) {
            RecordStoreBase recordStore =
                    (RecordStoreBase) CacheManager.getOrCreateCache(2);
            recordStore.removeListener(this);
        }
    }

    /**
     * Registers for player and record-store events and then syncs the state at once. Without the
     * sync, the button would show stale state until the next event arrives.
     */
    public void onShow() {
        // register for events
        if (isActivated()) {
            model.addListener(this);
            // update button state to match player state
            refreshState(model.getState());
        }

        if (isListening()) {
            RecordStoreBase recordStore =
                    (RecordStoreBase) CacheManager.getOrCreateCache(2);
            recordStore.addListener(this);
            loadDataState(recordStore);
        }
    }

    /**
     * Applies a new alignment to the title and text labels
     *
     * @param align
     *            new alignment value
     */
    public final void onSpacingChanged(int align) {
        // update text alignment
        if (titleLabel != null)
            titleLabel.setOverflowMode(align);
        if (label != null)
            label.setOverflowMode(align);

        // Focus goes to the title label first. The text label gets focus only when selectTask
        // returns false for the title.
        if (align == 9 && root != null && !root.selectTask(titleLabel))
            root.selectTask(label);
    }

    /**
     * Invoked when controlled is resized
     *
     * @param width
     *            new width of control
     * @param height
     *            new height of control
     */
    public void onStateBitsChanged(int stateBits, int change) {
        // base class first
        super.onStateBitsChanged(stateBits, change);

        // update text color to match background
        if (hasText())
            label.setColor(resolvePaletteColor(stateBits));

    }

    /**
     * Sets the button text
     *
     * @param text
     *            button text
     */
    public final void setText(String text) {
        // This is a reference comparison, not String.equals. Passing an equal but distinct string
        // still relabels the button and requests a layout.
        if (this.text != text) {
            this.text = text;

            label.setText(text);
            requestLayout();
        }
    }

    public final void setPalette2(ColorTable palette) {
        this.palette2 = palette;

        // The label color is taken from the new palette using the current state bits.
        label.setColor(this.palette2.getColor(stateBits, true));
    }



    /**
     * Sets the button icon
     *
     * @param icon
     *            button icon
     * @param state
     *            256 sets the selected icon, any other value the unselected icon
     */
    public final void setIcon(Bitmap icon, int state) {
        // Only 256 picks the selected slot. Every other state value, including 0, replaces the
        // unselected icon.
        if (state == 256)
            this.selectedIcon = icon;
        else
            this.unselectedIcon = icon;

        requestLayout();
    }

    /**
     * Returns width of icon for currently active button state
     *
     * @return button icon width
     */
    public final int getIconWidth() {
        // Returns 0 while the button is not selected. When selected, it returns the wider of the
        // two icons, so the layout does not shift when the icons swap.
        return (buttonFlags & STATE_SELECTED) == 0 ? 0 : Math.max(unselectedIcon != null ? unselectedIcon.width : 0, selectedIcon != null ? selectedIcon.width : 0);
    }

    /**
     * Returns height of icon for currently active button state
     *
     * @return button icon height
     */
    public final int getIconHeight() {
        return (buttonFlags & STATE_SELECTED) == 0 ? 0 : Math.max(unselectedIcon != null ? unselectedIcon.height : 0, selectedIcon != null ? selectedIcon.height : 0);
    }

    /**
     * Returns preferred button width
     *
     * @return preferred button width
     */

    public int computePreferredWidth() {
        int width = 0;
        int iconWidth = getIconWidth();
        // The 5 pixels are the gap between the state icon and the next element.
        if (iconWidth != 0)
            width += iconWidth + 5;
        // The 6-pixel gap is added only when the icon columns give a positive width.
        if (hasIcon() && (width += icon.getMinimumWidth()) > 0)
            width += 6;
        int titleWidth = 0;
        if (hasTitle())
            titleWidth += titleLabel.font.stringWidth(title);

        int labelWidth = 0;
        if (hasText())
            labelWidth += label.font.stringWidth(text);
        // Title and text are stacked vertically, so only the wider of the two adds to the width.
        return width + Math.max(titleWidth, labelWidth);
    }

    /**
     * Returns preferred button height
     *
     * @param width
     *            available width
     * @return preferred button height
     */

    public int computePreferredHeight(int width) {
        int iconHeight = 0;
        if (hasIcon())
            iconHeight = icon.getMinimumHeight();

        int titleHeight = 0;
        if (hasTitle())
            titleHeight += titleLabel.font.getHeight();

        int labelHeight = 0;
        if (hasText())
            labelHeight += label.font.getHeight();
        // Title and text heights add up because they are stacked. The result is at least the
        // taller of the state icon and the main icon.
        return Math.max(Math.max(getIconHeight(), iconHeight), titleHeight + labelHeight);
    }

    public void setBounds2(Rect bounds) {
        boolean hasTitle = hasTitle();
        boolean hasText = hasText();
        boolean hasIcon = hasIcon();

        // These metrics are read without checking hasIcon or hasText. The title label, text label
        // and icon must all be non-null here.
        int titleHeight = titleLabel.font.getHeight();
        int labelHeight = label.font.getHeight();
        int iconWidth = icon.getMinimumWidth();
        int iconHeight = icon.getMinimumHeight();
        int selectedIconWidth = getIconWidth();

        // position selected and unselected icons
        int x, y, width, height;
        x = y = width = height = 0;
        if (hasIcon) {
            x = bounds.x;
            // The main icon starts after the state icon plus a 5-pixel gap. The gap applies only
            // when the main icon has width.
            if (selectedIconWidth > 0) {
                x += selectedIconWidth;
                if (iconWidth > 0)
                    x += 5;
            }

            width = iconWidth;
            height = iconHeight;
            y = (bounds.height - height) / 2 + bounds.y;
            // With no title, the main icon and state icon are centred together in the bounds.
            if (!hasTitle)
                x = (bounds.width - width - selectedIconWidth) / 2 + bounds.x;
        }
        // An absent icon still gets empty bounds, so it takes no space.
        actionBar.setBounds(x, y, width, height);

        // position text
        x = bounds.x;
        if (selectedIconWidth > 0) {
            x += selectedIconWidth;
            if (iconWidth > 0)
                x += 5;
        }

        // The text starts past both icons. An extra 5-pixel gap is added only if something was
        // placed before it.
        x += iconWidth;
        if (x > bounds.x)
            x += 5;

        int x2, y2, width2, height2;
        x2 = y2 = width2 = height2 = 0;
        if (hasTitle) {
            x2 = x;
            height2 = titleHeight;

            // A lone title is centred vertically. With text below it, the title is pinned to the
            // top.
            if (!hasText && bounds.height > height2)
                y2 = (bounds.height - height2) / 2 + bounds.y;
            else
                y2 = bounds.y;
            // Clamped at 0 so a narrow bounds never gives a negative width.
            width2 = Math.max(bounds.width - (x2 - bounds.x), 0);
        }
        titleLabel.setBounds(x2, y2, width2, height2);
        int x3, y3, width3, height3;
        x3 = y3 = width3 = height3 = 0;
        if (hasText) {
            height3 = labelHeight;

            if (!hasTitle && bounds.height > height3)
                y3 = (bounds.height - height3) / 2 + bounds.y;
            else if (hasTitle) {
                // The text sits directly under the title line.
                y3 = bounds.y + titleHeight;
            } else {
                y3 = bounds.y;
            }

            x3 = x;
            width3 = Math.max(bounds.width - (x3 - bounds.x), 0);
        }

        label.setBounds(x3, y3, width3, height3);
    }

    public final void setActive(boolean activated) {
        if (activated) {
            buttonFlags |= STATE_ACTIVATED;
            // Reactivating syncs the selection with the player's current state right away.
            refreshState(model.getState());
        } else {
            buttonFlags &= ~STATE_ACTIVATED;
            deactivate();
        }
    }

    public final void setListening(boolean listening) {
        if (listening)
            buttonFlags |= STATE_LISTENING;
        else
            buttonFlags &= ~STATE_LISTENING;

        // The record state is reloaded immediately only while the control is not hidden.
        if (!hidden) {
            RecordStoreBase recordStore =
                    (RecordStoreBase) CacheManager.getOrCreateCache(2);
            loadDataState(recordStore);
        }
    }

    /**
     * Selects the button only when the button is activated, the player state is 1 or 2, and the
     * current item is a Track that matches this button. In every other case the button is
     * deselected.
     */
    public final void refreshState(int playerState) {
        // update state
        if (isActivated()) {
            if (playerState != 2 &&
                    playerState != 1) {
                deactivate();
                return;
            }
            // check if current track matches this button's data item
            PlayQueue player = (PlayQueue)CacheManager.getOrCreateCache(5);
            Labeled base = player.getCurrentItem();
            if (base instanceof MemberInfo && matchesItem((MemberInfo) base)) {
                // requestLayout runs only on a real change, because the icon size depends on the
                // selected state.
                if ((buttonFlags & STATE_SELECTED) == 0) {
                    buttonFlags |= STATE_SELECTED;
                    requestLayout();
                }
                return;
            }
        }

        deactivate();
    }

    public final void deactivate() {
        if ((buttonFlags & STATE_SELECTED) != 0) {
            buttonFlags &= ~STATE_SELECTED;
            requestLayout();
        }
    }

    public final boolean isActive() {
        return (buttonFlags & STATE_SELECTED) != 0;
    }

    private boolean isActivated() {
        return (buttonFlags & STATE_ACTIVATED) != 0;
    }

    /**
     * Determines if button value is equivalent to a data item value
     *
     * @param track
     *            track that will contain the matching data item id
     * @return true if the track is equivalent to the value encoded within this button
     */
    public final boolean matchesItem(MemberInfo track) {
        int id = dataId;

        // usesDataId always returns true here, so a match is made on the record id or, failing
        // that, on the track position.
        if (usesDataId() && track.id == id)
            return true;
        if (track.position == id)
            return true;
        return false;
    }

    /**
     * Returns true if there is text to paint
     *
     * @return true if there is text to paint
     */
    private boolean hasText() {
        return StringUtils.isNotEmpty(text);
    }

    /**
     * Determines whether the button is associated with a media library id
     *
     * @return true if button is associated with a media library id
     */
    public boolean usesDataId() {
        return true;
    }

    /**
     * Invoked when the control is being painted and a clipping rectangle is required
     *
     * @return true if the control requires a clipping rectangle
     */
    public final boolean clipsChildren() {
        return true;
    }

    /**
     * Invoked repaint control
     *
     * @param g
     *            graphics context instance that a painter can draw against
     * @param visibleBounds
     *            rectangular area that needs to be redrawn
     */
    public final void paintContent2(Graphics g, Rect visibleBounds) {
        // draw button icon
        if ((buttonFlags & STATE_SELECTED) == 0)
            return;

        // The selected icon is painted only while the background is painted. Otherwise the
        // unselected icon is shown.
        Bitmap icon = isPaintBackground() ? this.selectedIcon : this.unselectedIcon;
        if (icon != null) {
            Rect contentBounds = getContentBoundsCached();
            int width = icon.width;
            int height = icon.height;
            int x = contentBounds.x;
            int y = contentBounds.y + (contentBounds.height - height) / 2;

            if (visibleBounds.intersectsRect(x, y, width, height))
                icon.paint(g, x, y);
        }
    }

    /**
     * Events can arrive off the UI thread. They are filtered here and then passed to handleEvent
     * on the UI thread.
     */
    public final void onEvent(final int code, Flag eventType, final Object data, final Object eventSource) {
        if (!acceptsEvent(code)) {
            return;
        }
        // check if event matches track associated with this button
        Object mediaObject = model.getMediaObject();
        // Player events for other tracks are dropped, unless the button is currently selected and
        // so must react to deselect itself.
        if (eventSource instanceof MediaPlayer && mediaObject instanceof MemberInfo) {
            MemberInfo track = (MemberInfo) mediaObject;
            boolean isActivated = isActive();
            if (!isActivated && !matchesItem(track))
                return;
        }
        GameMidlet.getInstance().runOnUi(new Runnable() {
            public final void run() {
                ToggleButton.this.handleEvent(eventSource, code, data);
            }
        });
    }

    /**
     * Determines if event should be forwarded to #handleEvent method
     *
     * @param code
     *            event code identifying the type of event to process
     * @return true if event should be processed
     */
    public boolean acceptsEvent(int code) {
        // Code 300 is a record-store change and is always accepted. Player codes 601, 602, 603 and
        // 606 are accepted only while activated.
        switch (code) {
            case 300:
                return true;

            case 601:
            case 602:
            case 603:
            case 606:
                return isActivated();
        }

        return false;
    }

    /**
     * Invoked when controlled payload has been updated
     *
     * @param eventId identifier representing the notification sent to listeners. Clients can use the value to decide how
     *          to handle the event
     * @param source the object that is the source of the event
     * @param messageData optional data that the message sender provided
     */
    public void handleEvent(Object source, int eventId, Object messageData) {
        // The casts here assume that code 300 always comes from a RecordStoreBase and codes 601
        // and 603 from a MediaPlayerAdapter.
        switch (eventId) {

            case 300:
                RecordStoreBase recordStore = (RecordStoreBase) source;
                loadDataState(recordStore);
                break;

            case 601:
            case 603:
                MediaPlayer model = (MediaPlayer) source;
                refreshState(model.getState());
                break;

            case 602:
            case 606:
                deactivate();
                break;
        }
    }

    /**
     * Invoked when the style state changes
     *
     * @param newState
     *            style state identifier
     */
    public void onStyleChanged(int newState) {
        super.onStyleChanged(newState);
        // The binder must be resolved before applyStyleState reads palettes from it.
        binder = createStyleState(styleState, newState, 2);
    }

    public void applyStyleState() {
        super.applyStyleState();

        setIcon(styleState.getUrlKeyed(-2147483588, 0), 0);
        setIcon(styleState.getUrlKeyed(-2147483588, 256), 256);

        setPalette2(binder.getColorTable(-2147483643, stateCount, true));
        label.setTextAlign(binder.getStyleFlags());
    }

    /**
     * The constructor for ToggleButton
     *
     * @param alignment
     *            text alignment
     * @param spacing
     *            spacing mode
     */
    public ToggleButton(int alignment, int spacing) {
        super(alignment, spacing);
        palette2 = new ColorTable(alignment);
        // A new button starts activated but not selected.
        buttonFlags = STATE_ACTIVATED;
        model = (MediaPlayer)CacheManager.getOrCreateCache(6);
        label = new MarqueeText();
        label.setOverflowMode(1);
        addChild(label);

    }

    public ToggleButton() {
        this(1, 0);
    }

    public final int getColorFor(int stateBits) {
        // When highlighted, state 512 replaces the caller's state bits for the color lookup.
        if (isHighlighted())
            stateBits = 512;
        return palette.getColor(stateBits, true);
    }

    public final int resolvePaletteColor(int stateBits) {
        if (isHighlighted())
            stateBits = 512;
        return palette2.getColor(stateBits, true);
    }

    public boolean handleKey(String code, int type) {
        boolean result = super.handleKey(code, type);
        if (result)
            return result;

        // check if button text contains a character that matches key code
        if (StringUtils.indexOfWithFlags(code, text, type) != -1)
            return true;
        return false;
    }

    private boolean isListening() {
        return (buttonFlags & STATE_LISTENING) != 0;
    }

    private void setHighlight(boolean highlight) {
        // The flags are volatile and this is a read, modify and write. Colors are reapplied only
        // if the highlight bit actually flipped.
        byte oldButtonFlags = buttonFlags;

        // update button state
        byte newButtonFlags;
        if (highlight)
            newButtonFlags = (byte)(oldButtonFlags | STATE_HIGHLIGHTED);
        else
            newButtonFlags = (byte)(oldButtonFlags & ~STATE_HIGHLIGHTED);

        // check if state changed
        if ((buttonFlags ^ newButtonFlags) != 0) {
            int stateBits = this.stateBits;
            buttonFlags = newButtonFlags;

            // apply color changes
            titleLabel.setColor(getColorFor(stateBits));
            label.setColor(resolvePaletteColor(stateBits));
        }
    }

    /**
     * Returns true if item is highlighted
     *
     * @return true if item is highlighted
     */
    public final boolean isHighlighted() {
        return (buttonFlags & STATE_HIGHLIGHTED) != 0;
    }

    private void loadDataState(RecordStoreBase recordStore) {
        // A dataId of -1 means the button has no data item, so there is nothing to load.
        if (dataId == -1)
            return;

        // Store errors are swallowed, so the highlight just keeps its previous value.
        try {
            boolean isRecordSet;
            if (usesDataId())
                isRecordSet = recordStore.isRecordSet(dataId);
            else {
                MemberInfo track = recordStore.findTrackById(dataId);
                isRecordSet = track.isAbstract();
            }
            setHighlight(isRecordSet);
        } catch (Exception e) {
            // ignored
        }
    }
}
