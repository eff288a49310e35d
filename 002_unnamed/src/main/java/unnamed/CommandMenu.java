package unnamed;

public final class CommandMenu extends MenuBuilder implements KeyValueMatcher {
    /**
     * These slot numbers come from config. The flipped ones are the opposite of slots 0 and 1: 0
     * maps to 1, and any other value maps to 0.
     */
    private byte menuPosition;
    private byte menuYesPosition;
    private byte flippedYesPosition;
    private byte flippedPosition;

    /**
     * Scratch lists that are filled and emptied within each buildItems call.
     */
    private ObjectVector primaryCommands = new ObjectVector();
    private ObjectVector secondaryCommands = new ObjectVector();
    private ObjectVector tertiaryCommands = new ObjectVector();

    /**
     * One Menu for each slot index, reused across builds.
     */
    private Menu[] menuPool;
    private Menu overflowMenu;
    /**
     * The last build's inputs, kept only when collapse is enabled so restoreMenus can rebuild.
     */
    private boolean[] savedSelection;
    private ObjectVector savedCommands;

    private boolean collapsedInLandscape;
    private GameMidlet menuHost = GameMidlet.getInstance();

    private int savedState;

    public CommandMenu() {
        this(8);
    }

    private CommandMenu(int capacity) {
        super(capacity);
        this.menuPool = new Menu[3];
        this.savedSelection = new boolean[8];
        loadSettings(AppConfig.getInstance());
        createMenuPool();
    }

    public Object getValue(MenuItem item) {
        return item.firstListener;
    }

    public void buildItems(ObjectVector commands, boolean[] selection, int state) {
        overflowMenu = null;

        if (collapsedInLandscape) {
            // This copies savedSelection.length entries, so selection needs at least eight. The
            // new vector holds the same items, so later adds or removals in the caller's vector do
            // not change what is rebuilt.
            System.arraycopy(selection, 0, savedSelection, 0, savedSelection.length);
            savedCommands = new ObjectVector(commands.size());
            for (int i = 0; i < commands.size(); i++) {
                savedCommands.add(commands.get(i));
            }
            savedState = state;
        }

        for (int i = 0, s = commands.size(); i < s; i++) {
            MenuItem item = (MenuItem) commands.get(i);
            // Slot 1 goes to the tertiary list and slot 2 to the secondary list, matching the
            // positions passed to createMenu. A result of -1 matches no case, so the command is
            // dropped.
            switch (resolvePosition(item, s, selection)) {
                case 0: primaryCommands.add(item); break;
                case 1: tertiaryCommands.add(item); break;
                case 2: secondaryCommands.add(item); break;
            }
        }

        if (collapsedInLandscape) {
            ScreenLayout layout = ScreenLayout.getInstance();
            if (layout.isAlternateMode()) {
                // In alternate mode the slot 1 commands join slot 0, so slot 1 is built empty and
                // its soft key gets null.
                for (int i = 0; i < tertiaryCommands.count; i++) {
                    primaryCommands.add(tertiaryCommands.get(i));
                }
                tertiaryCommands.clear();
            }
        }

        Menu primaryMenu = createMenu(primaryCommands, 0);
        Menu secondaryMenu = createMenu(secondaryCommands, 2);
        Menu tertiaryMenu = createMenu(tertiaryCommands, 1);

        // This assumes the host's soft keys are a SoftKeyMenu.
        SoftKeyMenu softKeyMenu = (SoftKeyMenu) menuHost.getSoftKeys();
        softKeyMenu.setItem(primaryMenu, 0);
        softKeyMenu.setItem(secondaryMenu, 2);
        softKeyMenu.setItem(tertiaryMenu, 1);

        primaryCommands.clear();
        secondaryCommands.clear();
        tertiaryCommands.clear();
    }

    public void restoreMenus() {
        // This relies on buildItems having run once with collapsedInLandscape set. Until then
        // savedCommands is null.
        buildItems(savedCommands, savedSelection, savedState);
    }

    /**
     * Reuses the pooled Menu for this slot and clears everything left from the last build first.
     * Returns null when there are no commands; the soft key then gets null. One command binds
     * straight to the soft key. Two or more become entries of a titled submenu, and that menu is
     * recorded as overflowMenu so applyConfig can retitle it.
     */
    private Menu createMenu(ObjectVector commands, int position) {
        Menu menu = menuPool[position];
        int count = commands.count;

        menu.action = null;
        menu.target = null;
        menu.callback = null;
        menu.data = null;
        menu.removeAllItems();

        if (count == 0) {
            return null;
        }

        if (count == 1) {
            MenuItem item = (MenuItem) commands.get(0);
            // The MenuItem keeps a back-link to the widget that shows it, and getValue
            // returns it.
            item.firstListener = menu;
            menu.setTitleText(item.getTitle(0));
            menu.setIcon(item.getImage(0));
            menu.action = "com.altarel.mobile.ui.command";
            menu.target = this;
            menu.data = item;
            menu.setEnabled(item.enabled);
        } else {
            CaptionedItem subItem;
            menu.setTitle(menuHost.resources.getSoftKeyName(-1));

            overflowMenu = menu;

            for (int i = 0; i < count; i++) {
                MenuItem item = (MenuItem) commands.get(i);
                subItem = UiFactory.createCaptionedItem2();
                item.firstListener = subItem;
                subItem.setTitle(item.getTitle(0));
                subItem.setContent(item.getImage(0), 0);
                subItem.setContent(item.getImage(256), 256);
                subItem.action = "com.altarel.mobile.ui.command";
                subItem.target = this;
                subItem.data = item;
                subItem.setEnabled(item.enabled);
                menu.addItem(subItem);
            }
        }
        return menu;
    }

    private void createMenuPool() {
        for (int i = 0; i < menuPool.length; i++) {
            menuPool[i] = UiFactory.createMenu();
        }
    }

    private void loadSettings(AppConfig config) {
        this.collapsedInLandscape = config.getBoolean("mobile.ui.menu.collapsedInLandscape", false);
        this.menuYesPosition = (byte) config.getInt("menu.yes.position", 0);
        this.menuPosition = (byte) config.getInt("menu.position", 0);

        // Example: menu.yes.position 0 gives a flipped value of 1, and 1 gives 0.
        if (menuYesPosition == 0) {
            flippedYesPosition = 1;
        } else {
            flippedYesPosition = 0;
        }

        if (menuPosition == 0) {
            flippedPosition = 1;
        } else {
            flippedPosition = 0;
        }
    }

    // soft key slot for the command; -1 leaves it out of every menu
    private int resolvePosition(MenuItem item, int totalCommands, boolean[] selection) {
        byte pos;
        byte commandType = item.type;

        // Type 6 always goes to slot 2. With more than two commands, types 0 and 5 take
        // flippedPosition. Types 1 and 2 take it too unless selection[0] or selection[5] is set,
        // in which case they are dropped. Other types take menuPosition. Example: menu.position 0
        // with three commands puts type 0 in slot 1 and type 3 in slot 0. Two or fewer commands
        // use the yes positions.
        if (commandType == 6) {
            return 2;
        }

        if (totalCommands > 2) {
            switch (commandType) {
                case 0:
                case 5:
                    pos = flippedPosition;
                    break;
                case 1:
                case 2:
                    pos = (selection[0] || selection[5]) ? -1 : flippedPosition;
                    break;
                default:
                    pos = menuPosition;
                    break;
            }
        } else {
            switch (commandType) {
                case 0:
                case 1:
                case 2:
                case 5:
                    pos = flippedYesPosition;
                    break;
                default:
                    pos = menuYesPosition;
                    break;
            }
        }
        return pos;
    }

    public boolean matchesKey(String key, Actionable activator) {
        // The activator's payload is cast to MenuItem. matchesKey sends the item to its listener
        // as a command, while matchesValue dispatches the item's action.
        MenuItem item = (MenuItem) activator.getPayload();
        return menuHost.dispatchCommand(item.listener, item, null);
    }

    public boolean matchesValue(String value, Actionable activator) {
        MenuItem item = (MenuItem) activator.getPayload();
        return menuHost.dispatchAction(item.action, item.listener, item, null);
    }

    /**
     * Only the title of the multi-item menu is refreshed here. The new positions take effect at
     * the next buildItems.
     */
    public void applyConfig(AppConfig config) {
        loadSettings(config);
        if (overflowMenu != null) {
            overflowMenu.setTitle(GameMidlet.getInstance().resources.getSoftKeyName(-1));
        }
    }
}
