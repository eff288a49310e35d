package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Arranges action items along the toolbar. Items that do not fit, or that go beyond the
 * per-orientation maximum, go into an overflow popup menu.
 */
public final class Toolbar extends ToggleableFrame implements ResultListener {
    private static final int BUTTON_VISIBLE = 0x02;

    private Menu painter;
    private final MenuPopupController[] items;
    private ObjectVector items2;
    private MenuPopupController buttonPopup;

    /**
     * visible item views
     */
    private CaptionedItem[] buttons;

    private int[] layoutMetrics;
    private int[] layoutDeltas;

    private int visibleCount;

    /**
     * client-defined visible items, not including the overflow button
     */
    private ActionItem[] clientItems;
    private ActionItem selectedItem;

    private final int[] maxItems;

    private int tooltipIndex = -1;
    private int selectedIndex = -1;
    private TextPanel2 tooltip;

    private int color = 0;

    private boolean showSeparators;

    public Toolbar(int portraitMaxItems, int landscapeMaxItems) {
        // create tooltip
        ensureTooltip();
        items2 = new ObjectVector();

        // create toolbar items
        items = new MenuPopupController[2];
        // There is one overflow toggle per orientation state, indexed like maxItems.
        items[0] = createToggle(0);
        items[1] = createToggle(1);

        // initialize max items for portrait and landscape orientations
        maxItems = new int[2];
        maxItems[0] = portraitMaxItems;
        maxItems[1] = landscapeMaxItems;

        // create popup
        painter = UiFactory.createMenu();

        // The arrays are sized for the larger of the two limits, so each orientation fits without
        // reallocation.
        int maxLength = Math.max(landscapeMaxItems, portraitMaxItems);
        clientItems = new ActionItem[maxLength];
        buttons = new CaptionedItem[clientItems.length];
        layoutMetrics = new int[clientItems.length];
        layoutDeltas = new int[clientItems.length];
        setPaintsOverlay(true);
    }

    public final void setItems(ObjectVector items) {
        this.items2 = items;
        selectedIndex = -1;
        // Passing null clears the selected item and restores its unselected size hint.
        handleEvent((Object) null);
        hideTooltip();
        requestLayout();
        repaint();
        deselectOverflow();
    }

    private void setShowSeparators(boolean value) {
        if (showSeparators != value) {
            showSeparators = value;
            setPaintsOverlay(value);
            repaint();
        }
    }

    private void setColor(int value) {
        if (value != color) {
            color = value;
            repaint();
        }
    }

    /**
     * Called when popup is dismissed
     */

    public final void onDone(Menu m) {
        // disable the selected item's menu entry
        if (selectedItem != null)
            selectedItem.getItem().setEnabled(false);
    }

    /**
     * Invoked when item is selected
     *
     * @param m
     *            popup instance
     * @param index
     *            index of currently selected item
     */

    public final void onProgress(Menu m, int index) {
    }

    /**
     * Updates the selected item
     */

    public final void handleEvent(Object eventData) {
        ActionItem item = (ActionItem) eventData;
        // Repeat calls with the same item do nothing, so styles are not reapplied.
        if (selectedItem == item)
            return;

        int state = getState();

        if (selectedItem != null) {
            if (state == 1)
                selectedItem.getNativeItem().setStyle(0xc1800000);
            else
                selectedItem.getNativeItem().setStyle(0xc1b00000);
        }

        selectedItem = item;

        if (selectedItem != null) {
            if (state == 1)
                selectedItem.getNativeItem().setStyle(0xc1900000);
            else
                selectedItem.getNativeItem().setStyle(0xc1c00000);
        }
    }

    private MenuPopupController createToggle(int state) {
        MenuPopupController toggle = BaseWidget.getThemeManager().createMenuPopup(state);
        toggle.action = "com.altarel.mobile.ui.toolbar.toggle";
        toggle.target = this;
        toggle.setEnabled(true);
        toggle.setSelectable(true);
        toggle.owner = this;
        return toggle;
    }

    /**
     * Lays out the toolbar buttons. Items that don't fit are moved into the overflow menu.
     */

    public final void layout() {
        // get content bounds
        Rect bounds = getContentBounds();
        boolean isVertical;
        // In compact mode the buttons stack vertically and the height is the space used up.
        // Otherwise they run horizontally along the width.
        int measurement = (isVertical = isCompact()) ? bounds.height : bounds.width;
        int state = getState();
        int maxItems = this.maxItems[state];

        // reset button layout
        removeAllChildren();

        // All per-slot state is cleared because the slots are refilled from index 0 below.
        for (int i = 0; i < clientItems.length; i++) {
            clientItems[i] = null;
            buttons[i] = null;
            layoutMetrics[i] = 0;
        }
        visibleCount = 0;

        // reset overflow button
        if (buttonPopup != null) {
            buttonPopup.setMenuView((Menu) null);
            buttonPopup = null;
        }

        // check for empty items
        int count = items2.count;
        // An empty list or a limit of 0 leaves the toolbar with no buttons and no overflow.
        if (count == 0 || maxItems == 0)
            return;

        // create button size request object
        Dimension sizeRequest;
        if (isVertical)
            sizeRequest = new Dimension(bounds.width, 0);
        else
            sizeRequest = new Dimension(0, bounds.height);

        // add buttons to layout, one button at a time
        int size = 0;
        int buttonCount = 0;
        for (int i = 0, state2; i < count; i++) {
            ActionItem buttonInfo = (ActionItem) items2.get(i);
            // Items without the BUTTON_VISIBLE bit never get a toolbar slot and always end up in
            // the menu.
            if (((state2 = buttonInfo.opacity) & BUTTON_VISIBLE) == 0)
                continue;

            // get the button view
            CaptionedItem button = buttonInfo.getNativeItem();

            // set button style and color
            styleItem(buttonInfo, button, state);

            // add button to layout
            addChild(button);
            // A button is added as a child before it is measured. It is removed again if it does
            // not fit.
            Dimension contentSize = button.constrainSize(sizeRequest);

            // check if button can be added to layout
            if (isVertical) {
                if (size + contentSize.height > measurement) {
                    // remove button and exit layout loop
                    removeChild(button);
                    break;
                }

                layoutMetrics[buttonCount] = contentSize.height;
            } else {
                if (size + contentSize.width > measurement) {
                    // remove button and exit layout loop
                    removeChild(button);
                    break;
                }

                layoutMetrics[buttonCount] = contentSize.width;
            }

            // set button info
            clientItems[buttonCount] = buttonInfo;
            buttons[buttonCount] = button;

            // update layout size and continue
            size += layoutMetrics[buttonCount++];
            if (buttonCount == maxItems)
                break;
        }

        // add overflow button
        if (buttonCount < count) {
            // set overflow button alignment
            buttonPopup = items[state];
            buttonPopup.setMenuView(painter);
            applyOverflowAlignment();

            // add buttonPopup button to layout
            addChild(buttonPopup);
            Dimension contentSize = buttonPopup.constrainSize(sizeRequest);

            // update buttonPopup and layout size
            int contentSize2 = isVertical ? contentSize.height : contentSize.width;

            // check if layout needs to be reconfigured to accommodate buttonPopup button
            if (buttonCount > maxItems - 1) {
                // remove last button
                buttonCount--;
                removeChild(buttons[buttonCount]);
                size -= layoutMetrics[buttonCount];
                clientItems[buttonCount] = null;
                buttons[buttonCount] = null;
                layoutMetrics[buttonCount] = 0;
            }
            // check if extra buttons need to be removed to make room for buttonPopup button
            for (int i = buttonCount - 1; i >= 0; i--) {
                // check if layout size is big enough
                if (measurement - size >= contentSize2)
                    break;

                // remove button from view and decrement count
                removeChild(buttons[i]);

                // update layout size
                size -= layoutMetrics[i];

                // reset layout metadata
                clientItems[i] = null;
                buttons[i] = null;
                layoutMetrics[i] = 0;

                buttonCount--;
            }

            // update layout size to account for buttonPopup button width
            size += contentSize2;
            // The overflow slot has a null client item, so its entries stay in the menu below.
            clientItems[buttonCount] = null;
            buttons[buttonCount] = buttonPopup;
            layoutMetrics[buttonCount] = contentSize2;
            buttonCount++;
        }

        // fill extra layout space
        if (buttonCount == 2 && fitsHalf(layoutMetrics[0], measurement / 2)
                && fitsHalf(layoutMetrics[1], measurement / 2)) {
            // give each button half of the space, remainder goes to the last button
            int half = measurement / 2;
            int temp = measurement - half * 2;
            layoutDeltas[0] = half - layoutMetrics[0];
            layoutDeltas[1] = half - layoutMetrics[1];
            layoutDeltas[1] += temp;
        } else {
            // divide spacing among buttons, remainder goes to the last button
            int freeSpace = measurement - size;
            // The free space is spread evenly and the last button takes the remainder. For
            // example, 10 spare pixels over 3 buttons gives 3, 3 and 4. buttonCount is non-zero
            // here, because the first fitting item or the overflow button always fills a slot.
            int equalDiff = freeSpace / buttonCount;
            int remaining = freeSpace - equalDiff * buttonCount;

            // update button sizes to take up available content space
            for (int i = 0; i < buttonCount; i++) {
                layoutDeltas[i] = equalDiff;
                if (i == buttonCount - 1)
                    layoutDeltas[i] += remaining;
            }
        }

        // position itemInfo
        int x = bounds.x, y = bounds.y;
        int width = 0, height = 0;
        if (isVertical) {
            width = bounds.width;
            x = bounds.x;
            y = bounds.y;
        } else {
            height = bounds.height;
            y = bounds.y;
            x = bounds.x;
        }

        int dx = 0, dy = 0;
        for (int i = 0; i < buttonCount; i++) {
            BaseWidget child = buttons[i];
            int size2 = layoutMetrics[i];

            if (isVertical) {
                height = size2 + layoutDeltas[i];
                dy = height;
                dx = 0;
            } else {
                width = size2 + layoutDeltas[i];
                dx = width;
                dy = 0;
            }

            child.setBounds(x, y, width, height);
            x += dx;
            y += dy;
        }

        // populate menu with popup items
        painter.removeAllItems();

        // Every item without a toolbar slot is put into the overflow menu, preserving list order.
        for (int i = 0; i < count; i++) {
            ActionItem buttonInfo = (ActionItem) items2.get(i);
            boolean found = false;
            for (int j = 0; j < buttonCount; j++) {
                if (buttonInfo == clientItems[j]) {
                    found = true;
                    break;
                }
            }

            if (!found) {
				CaptionedItem item = buttonInfo.getItem();
                painter.addItem(item);
            }
        }

        visibleCount = buttonCount;
    }

    private static boolean fitsHalf(int value, int half) {
        // Pads the value by 10%, rounded up, on each side. For example, 40 becomes 40 + 2·4 = 48.
        int value2 = value + 2 * (int) Math.ceil(value * 0.1f);
        if (value2 <= half)
            return true;
        return false;
    }

    private void styleItem(ActionItem buttonInfo, CaptionedItem button, int state) {
        // button: a tab acts once, on release (a selectable item repeats its action while held,
        // which opened a tab's page, or a dialog that kept the release from it, again and again)
        button.setSelectable(false);

        // background
        if (state == 1) {
            // Styles depend on the orientation state and on whether the item is the selected
            // one. They match the values handleEvent switches between.
            int bgColor;
            if (buttonInfo == selectedItem)
                bgColor = 0xc1900000;
            else
                bgColor = 0xc1800000;

            button.setLayoutMode(0);
            button.setStyle(bgColor);
        } else {
            int bgColor;
            if (buttonInfo == selectedItem)
                bgColor = 0xc1c00000;
            else
                bgColor = 0xc1b00000;

            button.setLayoutMode(1);
            button.setStyle(bgColor);
        }
    }

    /**
     * Disables visible items whose command cannot be dispatched
     */
    public final void onShow2() {
        GameMidlet app = GameMidlet.getInstance();
        if (enabled == false)
            return;

        // fire handlers
        validateLayout();
        for (int i = 0; i < visibleCount; i++) {
            ActionItem buttonInfo = clientItems[i];
            if (buttonInfo == null)
                continue;

            // Items whose command cannot be dispatched are disabled.
            if (app.dispatchCommand(buttonInfo.icon, buttonInfo, null) == false)
                buttonInfo.setEnabled(false);
        }
    }

    /**
     * Invoked when control is enabled/disable
     *
     * @param enabled
     *            true to enable control
     */
    public final void onEnabledChanged(boolean enabled) {
        if (!enabled) {
            // disable buttons that are visible
            validateLayout();
            for (int i = 0; i < visibleCount; i++) {
                // This checks the array reference and not the element, so buttons[i] is assumed
                // non-null for i < visibleCount.
                if (buttons == null)
                    continue;

                buttons[i].setEnabled(false);
            }
        } else {
            // reenable toggle buttons
            items[0].setEnabled(true);
            items[1].setEnabled(true);
        }
    }

    /**
     * Selects the overflow button if the item is not visible on the toolbar
     *
     * @param eventDataObject
     *            event data
     */
    public final void handleMessage(Object eventDataObject) {
        validateLayout();

        // check if current item is visible
        for (int i = 0; i < visibleCount; i++) {
            // Only the visible client slots are checked. Anything else is treated as being inside
            // the overflow menu.
            if (eventDataObject == clientItems[i])
                return;
        }

        // item is hidden, select buttonPopup button
        selectOverflow();
    }

    private void selectOverflow() {
        if (buttonPopup == null)
            return;
        buttonPopup.setState(1);
    }

    private void deselectOverflow() {
        if (buttonPopup == null)
            return;
        buttonPopup.setState(0);
    }

    private boolean isOverflowOpen() {
        if (buttonPopup != null && buttonPopup.shown)
            return true;
        return false;
    }

    private void applyOverflowAlignment() {
        if (buttonPopup == null)
            return;

        int alignment;
        switch (this.layoutMode) {
            case 0:
                alignment = 2;
                break;

            case 1:
                alignment = 3;
                break;

            case 3:
                alignment = 1;
                break;

            default:
                alignment = 0;
                break;
        }
        buttonPopup.setAnchorSide(alignment);
    }

    public final void onHide2() {
        hideTooltip();
        super.onHide2();
    }

    public final void onHide() {
        hideTooltip();
    }

    /**
     * Selects button at provided index
     *
     * @param index
     *            button index
     */
    private void setSelectedIndex(int index) {
        // check if button is already selected
        if (visibleCount == 0 || selectedIndex == index)
            return;

        // deselect current button
        if (selectedIndex != -1) {
            CaptionedItem button = buttons[selectedIndex];
            int buttonPopupState = (buttonPopup != null ? buttonPopup.getState() : 0);
            // The overflow button keeps its background while its popup state is non-zero.
            if (button != buttonPopup ||
                    (button == buttonPopup && buttonPopupState == 0)) {
                button.setPaintBackground(false);
            }
        }

        // select new button
        selectedIndex = index;
        if (selectedIndex != -1) {
            buttons[selectedIndex].setPaintBackground(true);
        }
    }

    private void setTooltipIndex(int index) {
        // check if tooltip is visible for item
        if (visibleCount == 0 || tooltipIndex == index)
            return;
        // check if tooltip is active
        if (getState() == 1)
            return;

        hideTooltip();

        tooltipIndex = index;
        if (tooltipIndex == -1)
            return;
        // The overflow button has no tooltip because it has no client item.
        if (buttons[tooltipIndex] == buttonPopup)
            return;

        ActionItem itemInfo = clientItems[tooltipIndex];
        if (StringUtils.isNotEmpty(itemInfo.title)) {
            CaptionedItem button = buttons[tooltipIndex];
            Rect screenBounds = button.convertRect(button.getScreenBounds(), null);

            int x, y;
            // Horizontal toolbars anchor the tooltip to the top centre of the button. Compact ones
            // anchor it to the left middle.
            if (!isCompact()) {
                x = screenBounds.x + screenBounds.width / 2;
                y = screenBounds.y;
            } else {
                x = screenBounds.x;
                y = screenBounds.y + screenBounds.height / 2;
            }

            showTooltip(itemInfo.title, x, y, isCompact());
        }
    }

    private int indexOf(Point p) {
        for (int i = 0; i < visibleCount; i++) {
            CaptionedItem b = buttons[i];
            Rect bounds = b.getBounds();
            if (bounds.containsPoint(p))
                return i;
        }
        return -1;
    }

    public final void handlePointerDown(Event event) {
        int index = indexOf(convertPointFrom(event.region, null));
        if (index != -1) {
            CaptionedItem button = buttons[index];
            if (button.isEnabled())
                setSelectedIndex(index);
            setTooltipIndex(index);
        }
    }

    /**
     * Invoked when user has performed a pointer drag action
     *
     * @param event
     *            . region touch coordinates relative to the control
     */
    public final void handlePointerMove(Event event) {
        // select button under the pointer
        int index = indexOf(convertPointFrom(event.region, null));
        if (index != -1 && buttons[index].isEnabled())
            setSelectedIndex(index);
        else
            setSelectedIndex(-1);
        // activate tooltip
        setTooltipIndex(index);
    }

    /**
     * Invoked when user has completed a touch action. Clients can override the function to handle UI rollback actions
     *
     * @param event
     *            . touch region relative to control
     */
    public final void handlePointerUp(Event event) {
        // With the trackpad flag set, a pointer release acts as a touch-up. Otherwise it only
        // clears the selection and the tooltip.
        if (Event.isTrackpadFlag())
            handlePointerFlick(event);
        else {
            setSelectedIndex(-1);
            setTooltipIndex(-1);
        }
    }

    public final void handlePointerCancel(Event event) {
        setSelectedIndex(-1);
        setTooltipIndex(-1);
    }

    public final void handlePointerFlick(Event event) {
        // hide tooltip
        setTooltipIndex(-1);
        if (selectedIndex != -1) {
            CaptionedItem b = buttons[selectedIndex];
            // The action fires only if the release lands on the button that was pressed.
            if (b.containsPoint(convertPointFrom(event.region, null))) {
                // unselect overflow button if it is not the target for the current action
                if (b != buttonPopup && isOverflowOpen())
                    deselectOverflow();
                // perform item action
                b.activate();
            }
        }
        setSelectedIndex(-1);
    }

    public final void paintOverlay(Graphics g) {
        // Separators are drawn only when enabled and when the color is opaque.
        if (showSeparators == false || !ColorUtil.isOpaque(color))
            return;
        // check if there are enough buttons to draw separators
        if (visibleCount < 2)
            return;

        Rect bounds = getContentBoundsCached();
        g.setColor(color);
        if (isCompact()) {
            int x1 = bounds.x, x2 = bounds.x + bounds.width;
            for (int i = 1; i < visibleCount; i++) {
                // Separators are drawn at each button's leading edge, starting from the second
                // button, so there are none at the outer edges.
                int y = buttons[i].y;
                g.drawLine(x1, y, x2, y);
            }
        } else {
            int y1 = bounds.y, y2 = bounds.y + bounds.height;
            for (int i = 1; i < visibleCount; i++) {
                int x = buttons[i].x;
                g.drawLine(x, y1, x, y2);
            }
        }
    }

    /**
     * Initializes tooltip if not yet done
     */
    private void ensureTooltip() {
        if (tooltip != null)
            return;

        // initialize tooltip
        tooltip = UiFactory.createTextPanel2();
    }

    private void showTooltip(String tipText, int x, int y, boolean isVertical) {
        tooltip.setString(tipText);
        tooltip.applyDefaultSize();

        int width = tooltip.width, height = tooltip.height;
        int tooltipX, tooltipY;
        if (!isVertical) {
            // The tooltip is centred above the anchor with a 4-pixel gap, or placed left of the
            // anchor when vertical.
            tooltipX = x - width / 2;
            tooltipY = y - height - 4;
        } else {
            tooltipX = x - width - 4;
            tooltipY = y - height / 2;
        }

        tooltip.setLocation(tooltipX, tooltipY);
    }

    private void hideTooltip() {
        tooltip.setHidden(true);
        tooltipIndex = -1;
    }

    public final void applyTheme() {
        hideTooltip();
        // The tooltip is recreated so that it picks up the new theme.
        tooltip = null;
        ensureTooltip();
        super.applyTheme();
    }

    public final void applyStyleState() {
        super.applyStyleState();
        setShowSeparators(styleState.getBoolean(-2147483580, false));
        if (showSeparators)
            setColor(styleState.getIntFrom(-2147483581, false));
    }

    public final void updateBackground() {
        super.updateBackground();
        applyOverflowAlignment();
    }
}
