/*
 * Lists the installed themes as selectable items, marks the current one, and switches theme when
 * another item is chosen. onEnter builds the list, and matchesKey and matchesValue handle the
 * select command, first to set an item's state and then to apply the choice. While a theme is
 * applied this screen is the ThemeManager listener, and onShow4 and onHide show and remove a
 * dialog.
 */
package unnamed;

import java.io.IOException;

public final class ThemeChooserScreen extends LibraryBrowser {
    private final ThemeManager themeStore;
    private DialogForm dialog;

    public ThemeChooserScreen() {
        super("rn1://browser/theme/choose");
        this.setShown(false);
        this.themeStore = ThemeManager.getInstance();
    }

    @Override
    public final void onEnter() {
        final FilterableListScreen menuBar = this.getMenuBar();
        final ObjectVector themeNames = this.themeStore.getThemeNames();
        final ThemeRef current = this.themeStore.current;
        final Playlist playlist = new Playlist();
        for (int i = 0; i < themeNames.size(); ++i) {
            final String themeName = (String)themeNames.get(i);
            try {
                final ThemeRef ref;
                // Each item is bound to the select command with this screen as handler; a theme
                // whose lookup throws IOException is left out of the list.
                final TitledItem titledItem = menuBar.addBrowserItem(null, (ref = this.themeStore.getTheme(themeName)).id, "com.altarel.mozart.theme.select", this);
                titledItem.setLeftImage(ref.getImage());
                titledItem.setData(ref);
                playlist.add(titledItem);
                if (themeName.equals(current.name)) {
                    titledItem.setState(1);
                }
            }
            catch (IOException ex) {}
        }
        final String address;
        // The more-themes link appears only when a themes server address is configured.
        if (StringUtils.isNotEmpty(address = AppConfig.getInstance().getString("server.themes.address"))) {
            menuBar.addSeparator();
            menuBar.addLinkWithIcon(address, "show_more", 281);
        }
        this.navigateToIndex(280);
    }

    @Override
    public final boolean matchesKey(final String command, final Actionable item) {
        // Commands are compared by reference, so only the interned literal matches; the item is
        // enabled and gets state 1 when its theme is current.
        if (command == "com.altarel.mozart.theme.select") {
            final boolean currentTheme = this.isCurrentTheme((ThemeRef)item.getPayload());
            item.setEnabled(true);
            if (currentTheme) {
                ((TitledItem)item).setState(1);
            }
            return true;
        }
        return super.matchesKey(command, item);
    }

    private boolean isCurrentTheme(final ThemeRef ref) {
        return this.themeStore.current.name.equals(ref.name);
    }

    @Override
    public final boolean matchesValue(final String command, final Actionable item) {
        // Choosing the current theme changes nothing but still counts as handled.
        if ("com.altarel.mozart.theme.select" == command) {
            final ThemeRef ref = (ThemeRef)item.getPayload();
            if (!this.isCurrentTheme(ref)) {
                this.applyTheme(ref);
            }
            return true;
        }
        return super.matchesValue(command, item);
    }

    private void applyTheme(final ThemeRef ref) {
        try {
            // The listener is set only while selectTheme runs and is cleared in finally even when
            // it throws; on IOException the screen is not disposed.
            this.themeStore.listener = this;
            this.themeStore.selectTheme(ref.name);
            this.dispose();
        }
        catch (IOException ex) {}
        finally {
            this.themeStore.listener = null;
        }
    }

    /**
     * onHide expects this to have run first, since it dismisses the stored dialog.
     */
    public final void onShow4() {
        this.dialog = UiFactory.createDialog(1);
        this.dialog.setTitle(LocaleManager.getTextSafe(313));
        this.dialog.setMessage(LocaleManager.getTextSafe(314));
        this.dialog.show2();
        GameMidlet.getInstance().screens.flushDirty();
    }

    public final void onHide() {
        this.dialog.dismiss();
        this.dialog = null;
    }
}
