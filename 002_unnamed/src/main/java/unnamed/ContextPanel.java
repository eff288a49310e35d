package unnamed;

/**
 * Top-level panel shown above the screen: dialogs, frames, menus and overlays. A panel pushed with
 * showScreen is registered as the top panel until hideScreen. A modal panel has a backdrop panel
 * shown just below it while it is up. The panel's commands are either shown as a button bar
 * (isButtonsEnabled, built by the subclasses) or as its soft-key controls.
 */
public class ContextPanel extends Window {
    /**
     * Layer of panels that give none: above the screen (1000) and below the soft keys (4000).
     */
    private static final int DEFAULT_LAYER = 2000;

    /**
     * Commands of the panel, MenuItems in the order added.
     */
    public ObjectVector commands;
    /**
     * True for a modal panel, which then has the backdrop panel.
     */
    public boolean panelOpen;
    public PlaceholderPanel panel;
    /**
     * Registration with the widget manager while pushed by showScreen.
     */
    private ItemHolder entry;

    public ContextPanel(int flags) {
        this(flags, DEFAULT_LAYER);
    }

    /**
     * Flag 256 marks a panel that is no popup; flags 1 and 2 are those of Window.
     */
    public ContextPanel(int flags, int layer) {
        super(flags, layer);
        this.commands = new ObjectVector();
        // isModal is overridable and runs from this constructor, so an override must not rely on
        // fields of a subclass, which are not set yet.
        if (isModal()) {
            this.panel = new PlaceholderPanel();
            // The backdrop goes one layer below the panel, so it is drawn just beneath it.
            this.panel.setHeight(layer - 1);
            this.panelOpen = true;
        }
    }

    /**
     * Config "com.mobile.ui.panel.commands.as.buttons": panel commands become buttons inside the
     * panel instead of soft keys.
     */
    public static boolean isButtonsEnabled() {
        return AppConfig.getInstance().getBoolean("com.mobile.ui.panel.commands.as.buttons", true);
    }

    /**
     * Full-screen panels need no backdrop; the others are modal unless they say otherwise.
     */
    public boolean isModal() {
        // Flag 1 marks a full-screen panel.
        return (this.styleFlags & 1) == 0;
    }

    /**
     * Only popups take the key focus, whose controls the soft keys show; bars and overlays (flag
     * 256, e.g. the soft keys themselves) leave it to the window below.
     */
    public boolean takesFocus() {
        return isPopup();
    }

    public boolean isActivatable() {
        return takesFocus();
    }

    public boolean isPopup() {
        // Flag 256 marks a panel that is no popup.
        return (this.styleFlags & 256) == 0;
    }

    /**
     * Also a soft-key control of the panel; returns the command's index.
     */
    public final int addCommand(MenuItem command) {
        this.commands.add(command);
        addControl(command);
        // The index is the command's position in commands.
        return this.commands.count - 1;
    }

    /**
     * Lays the view out again on the next paint, when the panel's size is known.
     */
    public final void postLayout(BaseWidget view) {
        view.requestLayout();
        requestLayout();
    }

    /**
     * Sizes the panel to the main area's width and the measured height, at most the area's
     * height, centred vertically.
     */
    public final void refreshBounds() {
        Rect area = ScreenLayout.getInstance().getMainArea();
        Padding insets = getInsets();
        // Math.max keeps the content size from going negative when the insets are larger than the
        // area.
        Rect content = new Rect(0, 0, Math.max(area.width - insets.getWidth(), 0),
                Math.max(area.height - insets.getHeight(), 0));
        int height = Math.min(measureContent(content) + insets.getHeight(), area.height);
        // For example, an area at y 20 with height 300 and a panel height of 200 gives y = 20 + 50
        // = 70. Because height is capped at the area's height, the offset is never negative.
        setBounds(area.x, area.y + (area.height - height) / 2, area.width, height);
    }

    /**
     * Height of the content for the given content bounds; by default the present one.
     */
    public int measureContent(Rect bounds) {
        return getContentBounds().height;
    }

    /**
     * Called when the widget manager registers the panel: it goes on the display with key focus.
     */
    public void open() {
        setHidden(false, true);
    }

    /**
     * Pushes the panel as the top panel and brings it up.
     */
    public void showScreen() {
        this.entry = GameMidlet.getInstance().pushScreen(this);
        dismiss();
    }

    public void hideScreen() {
        reveal();
        // A second hideScreen finds entry null and does not remove the panel again.
        if (this.entry != null) {
            GameMidlet.getInstance().removeScreen(this.entry);
            this.entry = null;
        }
    }

    public void close(boolean force) {
        hideScreen();
    }

    /**
     * Brings the panel up: its backdrop goes on the display and the panel above the others of
     * its layer.
     */
    public void dismiss() {
        if (this.panelOpen) {
            this.panel.dismiss();
        }
        bringToFront();
    }

    /**
     * Takes the panel and its backdrop off the display.
     */
    public void reveal() {
        setHidden(true);
        if (this.panelOpen) {
            this.panel.reveal();
        }
    }

    public final void setLayer(int layer) {
        setHeight(layer);
    }

    /**
     * Re-adds the panel to the display, which puts it after the others of the same layer.
     */
    public final void bringToFront() {
        // A hidden panel is not re-added.
        if (!this.hidden) {
            WidgetManager display = GameMidlet.getInstance().screens;
            // Key status is read before the panel is removed and re-added, and focus is given back
            // afterwards when it had it.
            boolean key = isKey();
            display.removeWidget(this);
            display.addWidget(this);
            if (key) {
                display.setPointerFocus(this);
            }
        }
    }

    /**
     * The widget that gets the keys; before the panel has key focus it takes them on becoming key.
     */
    public final void setFocusWidget(BaseWidget widget) {
        if (isKey()) {
            setKeyView(widget);
        } else {
            setPendingView(widget);
        }
    }

    /**
     * Places the panel on the side area, where the soft keys go.
     */
    public void applySideArea(Rect area) {
        setBounds(area);
    }
}
