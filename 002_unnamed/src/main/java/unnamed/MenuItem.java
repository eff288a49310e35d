/*
 * Holds one menu command: its titles, details, images, action, listener, type, priority and flag
 * bits. Changes to the title, the images, the overlay images or the enabled state are reported to
 * up to two NodeListeners. toCommand converts the item into an LCDUI Command for native menus.
 * Default flags come from platform capabilities, which are computed once and cached in static
 * fields.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class MenuItem implements Actionable {
    public StringList title;
    public StringList detail;
    public LayoutGrid images;
    public LayoutGrid overlayImages;
    public String hint;
    public String action;
    public KeyValueMatcher listener;
    public Object data;
    public boolean enabled;
    public byte type;
    public int priority;
    public byte flags;
    public NodeListener firstListener;
    public NodeListener secondListener;
    private static byte platformFlags;
    private static boolean platformFlagsReady;

    /**
     * New items get type 7 and the cached platform flags.
     */
    public MenuItem() {
        this.title = new StringList(1);
        this.detail = new StringList(1);
        this.images = new LayoutGrid(1);
        this.overlayImages = new LayoutGrid(1);
        this.type = 7;
        this.flags = (byte) computePlatformFlags();
    }

    public MenuItem(String menuKey, int type, int priority) {
        this();
        this.title.addItem(menuKey, 0);
        this.type = (byte) type;
        // The priority passes through a short, so only its low 16 bits survive: 70000 becomes
        // 4464.
        this.priority = (short) priority;
    }

    public MenuItem(String menuKey, int type, int priority, String action, KeyValueMatcher listener) {
        this(menuKey, type, priority);
        this.action = action;
        this.listener = listener;
    }

    /**
     * The copy takes the content, state, action and listener, but not the hint, data, flags or
     * NodeListeners. Its flags are the platform defaults, and it starts with no listeners.
     */
    public static MenuItem copy(MenuItem source) {
        MenuItem dest = new MenuItem();
        dest.title.copyFrom(source.title);
        dest.detail.copyFrom(source.detail);
        dest.images.copyFrom(source.images);
        dest.overlayImages.copyFrom(source.overlayImages);
        dest.enabled = source.enabled;
        dest.type = source.type;
        dest.priority = source.priority;
        dest.action = source.action;
        dest.listener = source.listener;
        return dest;
    }

    public final String getTitle() {
        return this.getTitle(0);
    }

    public final void setTitle(String title) {
        this.fireTitleChanged(title, 0);
    }

    public final String getTitle(int index) {
        return this.title.getString(index, false);
    }

    /**
     * Stores the title at the index before notifying, so listeners that read the item already see
     * the new text.
     */
    private void fireTitleChanged(String title, int index) {
        this.title.addItem(title, index);
        if (this.firstListener != null) {
            this.firstListener.onItemSelected(this, title, index);
        }
        if (this.secondListener != null) {
            this.secondListener.onItemSelected(this, title, index);
        }
    }

    public final Bitmap getImage(int index) {
        return this.images.getCell(index, false);
    }

    /**
     * Listeners receive the source grid that was passed in, not the item's own copy.
     */
    public final void setImages(LayoutGrid source) {
        this.images.copyFrom(source);
        if (this.firstListener != null) {
            this.firstListener.onItemChanged(this, source);
        }
        if (this.secondListener != null) {
            this.secondListener.onItemChanged(this, source);
        }
    }

    public final void setOverlayImages(LayoutGrid source) {
        this.overlayImages.copyFrom(source);
        if (this.firstListener != null) {
            this.firstListener.onItemRemoved(source);
        }
        if (this.secondListener != null) {
            this.secondListener.onItemRemoved(source);
        }
    }

    public final String getAction() {
        return this.action;
    }

    /**
     * Listeners are called only when the state actually changes.
     */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (this.firstListener != null) {
                this.firstListener.onItemToggled(this, enabled);
            }
            if (this.secondListener != null) {
                this.secondListener.onItemToggled(this, enabled);
            }
        }
    }

    public final Object getPayload() {
        return this.data;
    }

    public final int getKind() {
        return 0;
    }

    public final void setType(int type) {
        this.type = (byte) type;
    }

    /**
     * Disabled items produce no Command. The type maps to MIDP Command types: 0 to BACK, 1 to
     * EXIT, 3 to HELP, 4 to OK, 5 to CANCEL and 6 to ITEM; any other type becomes SCREEN.
     */
    public final Command toCommand() {
        if (!this.enabled) {
            return null;
        }
        int cmdType = 1;
        switch (this.type) {
            case 0:
                cmdType = 2;
                break;
            case 1:
                cmdType = 7;
                break;
            case 3:
                cmdType = 5;
                break;
            case 4:
                cmdType = 4;
                break;
            case 5:
                cmdType = 3;
                break;
            case 6:
                cmdType = 8;
        }
        String title = this.title.getString(0, true);
        return new Command(title, cmdType, this.priority);
    }

    public final void setFlagsRaw(int mask) {
        this.flags = (byte) mask;
    }

    /**
     * The clear mask is applied before the set mask: flags 7 with set 0 and clear 2 become 5.
     */
    public final void setFlagBits(int set, int clear) {
        this.flags = (byte) (set | this.flags & ~clear);
    }

    /**
     * Computed on the first call only. Bit 1 is set when a native menu exists, and bits 2 and 4
     * are set when a navigation bar exists.
     */
    private static int computePlatformFlags() {
        if (!platformFlagsReady) {
            boolean showNativeMenu = MenuBuilder.hasNativeMenu();
            boolean recommendKeyValue = MenuBuilder.hasNavigationBar();
            if (showNativeMenu) {
                platformFlags = (byte) (platformFlags | 1);
            }
            if (recommendKeyValue) {
                platformFlags = (byte) (platformFlags | 2);
                platformFlags = (byte) (platformFlags | 4);
            }
            platformFlagsReady = true;
        }
        return platformFlags;
    }
}
