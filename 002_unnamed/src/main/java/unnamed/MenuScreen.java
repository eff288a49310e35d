/*
 * Mirrors a list of menu items as commands on the application's canvas and routes command presses
 * back to those items. buildItems copies the items, makes this screen each item's secondary
 * listener and marks the screen dirty; item toggle and selection callbacks also mark it dirty.
 * refreshIfDirty then removes the old commands and adds one per item that yields a command, plus
 * the back command when shown. Presses are handed to the UI thread, where the back command exits
 * and other commands trigger their item's action.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class MenuScreen extends MenuBuilder implements NodeListener,
        CommandListener {

    private Displayable screen;
    private ObjectVector items2;
    /**
     * Maps each command added to the canvas to the item it came from; its keys are the commands
     * removed on the next rebuild.
     */
    private Hashtable commandMap;
    private boolean dirty;
    private boolean hasBackCommand;
    private boolean showBack;
    private Command backCommand;
    private GameMidlet display = GameMidlet.getInstance();
    /**
     * True while rebuildCommands runs, so markDirty calls made during the rebuild are ignored.
     */
    private boolean rebuilding;

    public MenuScreen() {
        this(1);
    }

    private MenuScreen(final int columns) {
        super(columns);
        this.screen = (Displayable)this.display.canvas;
        this.screen.setCommandListener(this);
        this.commandMap = new Hashtable();
        this.items2 = new ObjectVector();
    }

    public final Object getValue(final MenuItem item) {
        return null;
    }

    public final void buildItems(final ObjectVector items,
            final boolean[] dismiss, final int treeMode) {
        int i, s;
        MenuItem mi;
        // The back command is shown only when one exists and the second dismiss flag is false.
        if (this.hasBackCommand && !dismiss[1]) {
            this.showBack=true;
        } else {
            this.showBack=false;
        }

        this.items2.clear();

        for (i = 0, s = items.size(); i < s; i++) {
            ((MenuItem) (mi = (MenuItem) items.get(i))).secondListener = this;
            this.items2.add(mi);
        }
        this.markDirty(true);
    }

    private void rebuildCommands(final ObjectVector items) {
        MenuItem mi;
        Command p;

        // Commands from the previous build are removed first, so repeated rebuilds don't stack
        // duplicates on the canvas.
        for (Enumeration keys = (Enumeration) this.commandMap.keys(); keys.hasMoreElements();) {
            this.screen.removeCommand((Command) keys.nextElement());
        }

        this.commandMap.clear();

        for (int i = 0, s = items.size(); i < s; i++) {
            mi = (MenuItem) items.get(i);

            // Each item is passed through the midlet's dispatchCommand before its command is read.
            this.display.dispatchCommand(mi.listener, mi, null);

            if ((p = mi.toCommand()) != null) {
                this.commandMap.put(p, mi);
                this.screen.addCommand(p);
            }
        }

        if (this.hasBackCommand && this.showBack) {
            this.screen.addCommand(this.backCommand);
        }
    }

    public final void onResume() {
        
    }

    public final void commandAction(final Command c, final Displayable d) {
        // The press is queued with runOnUi rather than handled on the calling thread; the pressed
        // command is copied into the runnable.
        GameMidlet.getInstance().runOnUi(new Runnable() {

            private final Command command;

            {
                this.command = c;
            }

            public final void run() {
                final GameMidlet md = GameMidlet.getInstance();
                MenuItem mi;
                if (this.command == backCommand) {
                    md.handleExit();
                    return;
                }
                mi = (MenuItem) commandMap.get(this.command);
                // A command not in the map, for instance one dropped by a later rebuild, is
                // ignored.
                if (mi == null) {
                    return;
                }

                // Disabled items ignore presses. An exception from the action goes to the midlet's
                // onError instead of escaping the runnable.
                if (mi.enabled) {
                    try {
                        md.dispatchAction(mi.action,
                                mi.listener, mi, null);
                    } catch (Exception ex) {
                        md.onError(ex);
                    }
                }
            }
        });
    }

    private void markDirty(boolean dirt) {
        // Item callbacks fired during a rebuild would otherwise set dirty again and cause another
        // rebuild at the next refresh.
        if (this.rebuilding) {
            return;
        }
        this.dirty = dirt;
    }

    public final void refreshIfDirty() {
        if (this.dirty) {
            this.dirty = false;
            this.rebuilding = true;
            this.rebuildCommands(this.items2);
            this.rebuilding = false;
        }
    }

    public final boolean canHandle(final Event event) {
        return false;
    }

    public final void onItemToggled(final MenuItem menuItem,
            final boolean selected) {
        this.markDirty(true);
    }

    public final void onItemSelected(final MenuItem menuItem, final String str,
            final int type) {
        this.markDirty(true);
    }

    public final void onItemChanged(final MenuItem menuItem,
            final LayoutGrid data2) {
    }

    public final void onItemRemoved(final LayoutGrid data2) {
    }

}
