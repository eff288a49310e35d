/*
 * Builds the main menu from configuration on entry and dispatches its command ids. onEnter adds
 * icon items and config-driven links to the menu bar; matchesKey decides whether a command is
 * enabled and matchesValue runs it, and both pass unknown ids up to LibraryBrowser. The playback
 * settings command opens a new page whose shuffle and repeat toggles are seeded from the shared
 * play queue that CacheManager returns for id 5, and toggling them writes back to that queue.
 */
package unnamed;

public final class MainMenuScreen extends LibraryBrowser {
  public MainMenuScreen(String title) {
    super(title);
    setActive(true);
  }

  public final void onEnter() {
    FilterableListScreen menu = getMenuBar();
    boolean loggedIn = AppConfig.getInstance().getBoolean("mode.store", true);
    AppConfig config = AppConfig.getInstance();
    boolean phoneActivated =
        config.getBoolean("phone.activated", false);
    navigateToIndex(27);
    // The menu items added here have their enabled state and actions handled in matchesKey
    // and matchesValue.
    menu.addIconItem("track", 288, "com.altarel.mozart.settings.playback", this);
    menu.addIconItem("setup", 289, "com.altarel.mozart.setupphone", this);
    // The account and newsletter links appear only when their address setting is non-empty.
    String myAccount = config.getString("server.myaccount.address");
    if (StringUtils.isNotEmpty(myAccount)) {
      menu.addLinkWithIcon(myAccount, "my_account", 21);
    }
    String stayUpToDate = config.getString("server.stayuptodate.address");
    if (StringUtils.isNotEmpty(stayUpToDate)) {
      menu.addLinkWithIcon(stayUpToDate, "newsletter_mobile", 209);
    }
    menu.addTitleById(11);
    menu.addLinkWithIcon("rn1://localLib/about", "about", 20);
    // Help is always shown; an empty help address falls back to the local help link.
    String help = config.getString("server.help.address");
    if (!StringUtils.isNotEmpty(help)) {
      help = "rn1://localLib/help";
    }
    menu.addLinkWithIcon(help, "help", 17);
  }

  private void syncToggleStates(FilterableListScreen menu) {
    PlayQueue player2 = (PlayQueue) CacheManager.getOrCreateCache(5);
    FormItem item;
    // Each toggle's state is 1 when the queue reports the feature on and 0 otherwise; setShuffle
    // and setRepeat read the state back the same way.
    item = menu.addItemWithIcon("shuffle", 22, "com.altarel.mozart.shuffle", this);
    if (player2.hasAutoContinue()) {
      item.setState(1);
    } else {
      item.setState(0);
    }
    item = menu.addItemWithIcon("repeat", 23, "com.altarel.mozart.loop", this);
    if (player2.isRepeat()) {
      item.setState(1);
    } else {
      item.setState(0);
    }
  }

  public final boolean matchesKey(String commandId, Actionable actionItem) {
    // Commands are compared by reference, so commandId must be the same string instance, such as
    // the interned literal registered in onEnter.
    if ("com.altarel.mozart.setupphone" == commandId) {
      String address = AppConfig.getInstance().getString("server.setup.phone.address");
      actionItem.setEnabled(StringUtils.isNotEmpty(address));
    } else if ("com.altarel.mozart.loop" == commandId || "com.altarel.mozart.shuffle" == commandId
        || "com.altarel.mozart.settings.playback" == commandId) {
      actionItem.setEnabled(true);
    } else {
      return super.matchesKey(commandId, actionItem);
    }
    return true;
  }

  public final boolean matchesValue(String commandId, Actionable actionItem) {
    if ("com.altarel.mozart.setupphone" == commandId) {
      openPhoneSetup();
    } else if ("com.altarel.mozart.loop" == commandId) {
      setRepeat(actionItem);
    } else if ("com.altarel.mozart.shuffle" == commandId) {
      setShuffle(actionItem);
    } else if ("com.altarel.mozart.settings.playback" == commandId) {
      openSettings();
    } else {
      return super.matchesValue(commandId, actionItem);
    }
    return true;
  }

  private void openPhoneSetup() {
    String address = AppConfig.getInstance().getString("server.setup.phone.address");
    host.navigate(address, null, 0);
  }

  private static void setRepeat(Actionable item) {
    boolean state = (((TitledItem) item).getState() == 1);
    PlayQueue player = (PlayQueue) CacheManager.getOrCreateCache(5);
    // The new state reaches the queue only while it is playing in play mode 0; otherwise only the
    // toggle changes.
    if (player.isPlaying() && player.getPlayMode() == 0) {
      player.setRepeat(state);
    }
  }

  private void openSettings() {
    BrowserPage2 screen = new BrowserPage2();
    screen.navigateToIndex(288);
    FilterableListScreen menu = screen.getMenuBar();
    syncToggleStates(menu);
    host.openScreen(screen, 0);
  }

  private static void setShuffle(Actionable item) {
    boolean enabled = (((TitledItem) item).getState() == 1);
    PlayQueue player = (PlayQueue) CacheManager.getOrCreateCache(5);
    if (player.isPlaying() && player.getPlayMode() == 0) {
      player.setShuffle(enabled);
    }
  }
}
