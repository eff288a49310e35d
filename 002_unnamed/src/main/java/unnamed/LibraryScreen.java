/*
 * Builds the library menu. When any library or ringtone content exists, it shows counted link
 * rows; otherwise it shows explanatory text plus store and ringback links. onEnter builds the rows
 * and records whether content was present. On resume, setRunning subscribes to library, player and
 * last-played events, reloads the page if content presence changed, refreshes the last-played row
 * and the counts, and rebinds config URLs. On pause, it unsubscribes and stores the player change
 * counter. Incoming events trigger either throttled count refreshes on the UI thread or
 * last-played updates.
 */
package unnamed;

public final class LibraryScreen extends LibraryBrowser implements Committable, EventListener {
	private boolean libraryLoaded;

	private TitleBarItem artistsItem;
	private TitleBarItem albumsItem;
	private TitleBarItem tracksItem;
	private TitleBarItem genresItem;
	private TitleBarItem playlistsItem;
	private TitleBarItem musicStoreItem;
	private TitleBarItem ringbackLibraryItem;
	private TitleBarItem ringbackSettingsItem;
	private TitleBarItem ringtoneItem;
	/**
	 * Read once from config, defaulting to true. It gates ringtone row creation, ringtone counting
	 * and matching of the ringtone row.
	 */
	private boolean ringtonesEnabled;

	private Request playerState;
	private DualLabelRow lastPlayedTrack;
	private Backdrop trackHeader;

	/**
	 * Snapshot of playerState.changeCounter taken on pause. On resume, a different counter means
	 * the last-played row is refreshed.
	 */
	private int lastPlayedIndex;
	/**
	 * Time of the last count refresh. Event-driven refreshes use it to run at most once per second
	 * unless forced.
	 */
	private long lastRefreshTime;

	public LibraryScreen(String title, Request playerState) {
		super(title);
		setShown(true);
		this.playerState = playerState;
		
		AppConfig config = AppConfig.getInstance();
		ringtonesEnabled = config.getBoolean("enable.ringtones", true);
	}
	
	private void addRingtoneList(FilterableListScreen list, String title) {
		// When ringtones are disabled, no row is created and ringtoneItem stays null.
		if (ringtonesEnabled) {
			ringtoneItem = list.addLinkWithIcon("rn1://ringtoneLib/list", title, 276);
			list.addSeparator();
		}
	}
	
	private void addRingbackLinks(FilterableListScreen list, String libraryTitle, String settingsTitle) {
		AppConfig config = AppConfig.getInstance();
		
		// Each ringback link is added only when its config URL is non-empty, so either reference
		// can remain null; bind checks both.
		String url;
		url = config.getString("server.ringbacktonelibrary");
		if (StringUtils.isNotEmpty(url)) {
			ringbackLibraryItem = list.addLinkWithIcon(url, libraryTitle, 323);
		}
		
		url = config.getString("server.ringbacktonesettings");
		if (StringUtils.isNotEmpty(url)) {
			ringbackSettingsItem = list.addLinkWithIcon(url, settingsTitle, 324);
		}
	}
	
	public final void onLoad() {
		// The update-library command is offered only when storage roots exist; the memory-info
		// command is always added.
		if (!StorageUtil.getRoots().isEmpty()) {
			MenuItem item = new MenuItem(LocaleManager.getTextSafe(59), 7, -69);
			ThemeImages.loadImages("touch/footer_update_library", null, item);
			item.hint = item.getTitle();
			item.action = "com.altarel.mozart.update.library";
			item.listener = this;
			addCommand(item);
		}

		MenuItem item = new MenuItem(LocaleManager.getTextSafe(108), 7, -68);
		ThemeImages.loadImages("touch/footer_memory_info", null, item);
		item.hint = item.getTitle();
		item.action = "com.altarel.mozart.memory.info";
		item.listener = this;
		addCommand(item);
	}
	
	public final void onEnter() {
		AppConfig config = AppConfig.getInstance();
		FilterableListScreen list = getMenuBar();
		boolean hasContent = hasAnyContent();
		
		navigateToIndex(67);
		
		if (hasContent) {
			// The last-played row and its separator start hidden; updateLastPlayed reveals them
			// once there is a track to show.
			lastPlayedTrack = UiFactory.createDualLabelRow();
			lastPlayedTrack.setHidden(true);
			list.addChild(lastPlayedTrack);

			trackHeader = list.addSeparator();
			trackHeader.setHidden(true);
			
			// These links are created without titles; refreshCounts fills in titles with counts
			// and sets their enabled state.
			artistsItem = list.addLinkWithIcon("rn1://localLib/artists", null, 0);
			albumsItem = list.addLinkWithIcon("rn1://localLib/albums", null, 0);
			tracksItem = list.addLinkWithIcon("rn1://localLib/tracks", null, 0);
			genresItem = list.addLinkWithIcon("rn1://localLib/genres", null, 0);
			playlistsItem = list.addLinkWithIcon("rn1://localLib/playlists", null, 0);
			list.addSeparator();
			
			addRingtoneList(list, null);
			addRingbackLinks(list, null, null);
		} else {
			list.addTextItemById(178);
			// With storage roots present, a second text item by id follows; without them, a
			// localized string takes its place.
			if (!StorageUtil.getRoots().isEmpty()) {
				list.addTextItemById(179);
			} else {
				list.addTextItemByString(LocaleManager.getTextSafe(350));
			}
			String taf = config.getString("ringtone.lib.override");
			// A ringtone override in config shows the ringtone row even when there is no content.
			if (StringUtils.isNotEmpty(taf)) {
				addRingtoneList(list, null);
			}
			addRingbackLinks(list, null, null);
			
			if (!config.getBoolean("mode.preinstall.nostore", false)) {
				FilterableListScreen group = new FlowPanel();
				group.setStyle(IdCodec.packToken("my-library-link-group"));
				list.addChild(group);
	
				// The link has no URL yet; bind sets it from "server.musicstore".
				musicStoreItem = group.addLinkWithIcon(null, null, 201);
				musicStoreItem.setStyle(IdCodec.packToken("my-library-link-item"));
			}

		}
		
		// Recorded so setRunning can detect when content appears or disappears and rebuild the
		// page.
		libraryLoaded = hasContent;
	}

	/**
	 * Builds "caption (count)". For example, "Albums" with 12 gives "Albums (12)"; a non-null
	 * emptyLabel replaces the number. The item is enabled only when count is above zero and its
	 * payload string is non-empty.
	 */
	private static void setCountItemTitle(TitleBarItem item, int count, String emptyLabel, String caption) {
		StringBuffer sb = new StringBuffer();
		sb.append(caption);
		sb.append(" (");
		if (emptyLabel != null) {
			sb.append(emptyLabel);
		} else {
			sb.append(count);
		}
		sb.append(")");
		item.setTitle(sb.toString());
		item.setEnabled(count > 0 && StringUtils.isNotEmpty((String) item.getPayload()));
	}

	/**
	 * Starts at 2, adds 1 if rating is supported, then adds 1 unconditionally, then adds 1 per
	 * record that is not a mobile playlist and has non-empty ids. With rating support and 2
	 * qualifying records out of 5, the result is 2 + 1 + 1 + 2 = 6.
	 */
	private int countTrackItems() {
		int count = 2;
		if (LibraryBrowseCommand.supportsRating()) {
			count += 1;
		} 
		count += 1;
		
		MediaLibraryStore library = (MediaLibraryStore) CacheManager.getOrCreateCache(2);
		ObjectVector tracks = library.listAllRecords();
		for (int i = 0; i < tracks.count; i++) {
			PersistentRecord record = (PersistentRecord) tracks.get(i);
			ObjectVector ids = record.ids;
			if (!isMobilePlaylist(record)) {
				if (!ids.isEmpty()) {
					count += 1;
				}
			}
		}
		return count;
	}

	/**
	 * The item references are cleared before the base handling, so refreshCounts treats the menu
	 * as unbuilt until onEnter builds it again.
	 */
	public final void open(SizedWidget target, boolean active) {
		artistsItem = null;
		albumsItem = null;
		tracksItem = null;
		genresItem = null;
		playlistsItem = null;
		ringtoneItem = null;
		
		super.open(target, active);
	}

	public final void refreshCounts() {
		boolean hasContent = hasAnyContent();
		// Reopens the page when rows exist without content or content exists without rows. open
		// clears the row references, so if they are still null afterwards, the check below skips
		// the count update.
		if ((artistsItem == null && hasContent) || (artistsItem != null && !hasContent)) {
			open(null, false);
		}
		
		if (artistsItem == null) {
			return;
		}

		try {
			// check for busy state
			String emptyLabel = null;
			AsyncCheck synchronizer = (AsyncCheck) CacheManager.peekCache(16);
			// When the cached synchronizer reports a retry count of 2, every row except playlists
			// shows a localized label instead of a number.
			if (synchronizer != null && synchronizer.getRetryCount() == 2) {
				emptyLabel = LocaleManager.getTextSafe(368);
			}

			// update titles to include counts
			MediaLibraryStore library = (MediaLibraryStore) CacheManager.getOrCreateCache(2);
			setCountItemTitle(artistsItem, library.countArtistTracks(), emptyLabel, LocaleManager.getTextSafe(68));
			setCountItemTitle(albumsItem, library.countAlbumTracks(), emptyLabel, LocaleManager.getTextSafe(69));
			setCountItemTitle(tracksItem, library.countAllTracks(), emptyLabel, LocaleManager.getTextSafe(70));
			setCountItemTitle(genresItem, library.countGenreTracks(), emptyLabel, LocaleManager.getTextSafe(181));		
			// Playlists always show their number, because no label is passed.
			setCountItemTitle(playlistsItem, countTrackItems(), null, LocaleManager.getTextSafe(71));
			
			if (ringtonesEnabled) {
				String title = LocaleManager.getTextSafe(276);
				AppConfig config = AppConfig.getInstance();
				String taf = config.getString("ringtone.lib.override");
				// With the override set, the ringtone row gets a plain title and is always
				// enabled, whatever the count.
				if (StringUtils.isNotEmpty(taf)) {
					ringtoneItem.setTitle(title);
					ringtoneItem.setEnabled(true);
				} else {
					RingtoneStore library2 = (RingtoneStore) CacheManager.getOrCreateCache(14);
					setCountItemTitle(ringtoneItem, library2.getCount(), null, title);
				}
			}
		} catch (Exception ex) {
			// Any failure while counting is passed to the application's error handler rather than
			// propagating to the caller.
			GameMidlet.getInstance().onError(ex);
		}
	}
	
    private static boolean hasLibraryContent() {
    	int count = 0;

		// obtain counts
    	try {
			MediaLibraryStore library = (MediaLibraryStore) CacheManager.getOrCreateCache(2);
			// If the library cannot be opened or counted, the exception is swallowed and count
			// stays zero, so this reports no content.
			count = library.countAllTracks();
		} catch (Exception ex) {
		}		

		// look for any content
		if (count > 0) {
			return true;
		}
		return false;
	}

	private boolean hasRingtones() {
		int count = 0;
		
		if (ringtonesEnabled) {
			// ask ringtone library for number of ringtones
			RingtoneStore library = (RingtoneStore) CacheManager.getOrCreateCache(14);
			count = library.getCount();
		}
		
		// look for any content
		if (count > 0) {
			return true;
		}
		return false;
	}
	
	private static boolean hasPreinstalledContent() {
		return false;
	}
	
	private boolean hasAnyContent() {
		// true if there is library, preinstalled or ringtone content
		if (hasLibraryContent() || hasPreinstalledContent() || hasRingtones()) {
			return true;
		}
		return false;
	}

	public final void setRunning(boolean running) {
		MediaLibraryStore library = (MediaLibraryStore) CacheManager.getOrCreateCache(2);
		// Set on both resume and pause, so events arriving within one second afterwards do not
		// trigger an extra refresh unless forced.
		lastRefreshTime = System.currentTimeMillis();
		
		MediaPlayer player = (MediaPlayer) CacheManager.getOrCreateCache(6);
		
		if (running) {
	        boolean nowHasLibraryContent = hasAnyContent();

			// monitor last played changes
			EventBus.getInstance().addListener(this, "mozart.library.lastPlayedTrackDidChange");
			library.addListener(this);
			player.addListener(this);

	        // if library content state changed, rebuild menu bar upon resuming
			if (nowHasLibraryContent != libraryLoaded) {
				// Content presence differs from what onEnter built, so the menu is rebuilt.
				reloadPage();
			}

			if (nowHasLibraryContent) {
				// update track header if it has changed since last made visible
				int nowLastPlayedIndex = playerState.changeCounter;
				if (nowLastPlayedIndex != lastPlayedIndex) {
					updateLastPlayed(false);
				}
			}

			// update counts to reflect new values
			refreshCounts();

	        // reconfigure content based on most recent config data
	        bind(AppConfig.getInstance());
	
		} else {
			EventBus.getInstance().removeListener(this, "mozart.library.lastPlayedTrackDidChange");
			library.removeListener(this);
			player.removeListener(this);
			
			// update last-played state
			lastPlayedIndex = playerState.changeCounter;
		}
		
		super.setRunning(running);
	}

	/**
	 * Returns true for commands handled here after setting the sender's enabled state. Setup-phone
	 * is enabled only when its address is configured. Count rows are left as refreshCounts set
	 * them. Everything else is delegated to the base class.
	 */
	public final boolean matchesKey(String command, Actionable sender) {
		if ("com.altarel.mozart.setupphone" == command) {
			sender.setEnabled(StringUtils.isNotEmpty(AppConfig.getInstance().getString("server.setup.phone.address")));
		} else if ("com.altarel.mozart.update.library" == command || "com.altarel.mozart.memory.info" == command) {
			sender.setEnabled(true);			
		} else if (sender == artistsItem || sender == genresItem || sender == albumsItem || sender == tracksItem || 
				sender == playlistsItem || (ringtonesEnabled && sender == ringtoneItem)) {
			// enabled state of these items is set by refreshCounts
		} else {
			return super.matchesKey(command, sender);
		}
		return true;
	}

	/**
	 * Performs the handled commands by opening a configured or internal URL and returns true;
	 * other commands go to the base class.
	 */
	public final boolean matchesValue(String command, Actionable sender) {
		if ("com.altarel.mozart.setupphone" == command) {
			openSetupPhone();

		} else if ("com.altarel.mozart.update.library" == command) {
			// trigger automatic library rebuild
			Navigator.openUrl("rn1://localLib/refreshLibrary");

		} else if ("com.altarel.mozart.memory.info" == command) {
			Navigator.openUrl("rn1://localLib/memoryUsage");

		} else {
			return super.matchesValue(command, sender);
		}
		return true;
	}
	
	private void openSetupPhone() {
    	String address = AppConfig.getInstance().getString("server.setup.phone.address");
		Navigator.openUrl(address);
	}
	
	/**
	 * Pushes the current configured URLs into whichever store and ringback rows exist, before the
	 * base class binds.
	 */
	public final void bind(AppConfig config) {
		String musicStoreUrl = config.getString("server.musicstore");
		String RTLUrl = config.getString("server.ringbacktonelibrary");
		String RTSUrl = config.getString("server.ringbacktonesettings");
		
		if (musicStoreItem != null) {
			musicStoreItem.setData(musicStoreUrl);
		}
		if (ringbackLibraryItem != null) {
			ringbackLibraryItem.setData(RTLUrl);
		}
		if (ringbackSettingsItem != null) {
			ringbackSettingsItem.setData(RTSUrl);
		}
		
		super.bind(config);
	}
	
	public final void onNotification(String notification, Object source, Object arg) {
		if ("mozart.library.lastPlayedTrackDidChange" == notification) {
			updateLastPlayed(true);
		} else {
			super.onNotification(notification, source, arg);
		}
	}

	private void updateLastPlayed(boolean jump) {
		if (lastPlayedTrack == null || trackHeader == null) {
			return;
		}
		populateResume(lastPlayedTrack, playerState, jump);
		// The separator follows the visibility of the last-played row. This needs onEnter to
		// have created both, which happens only when there is content.
		trackHeader.setHidden(lastPlayedTrack.hidden);
	}

	public final void onEvent(int eventType, Flag eventSubtype, Object source, Object eventInfo) {
		// For example, with lastRefreshTime at 10000, event 302 at 10800 is skipped because only
		// 800 ms have passed, while event 305 at 10800 sets forced and falls through to refresh
		// anyway.
		boolean forced = false;
		switch (eventType) {
		case 305:
		case 306:
			forced = true;
			// fall through
		case 302:
		case 304: {
			long now = System.currentTimeMillis();
			if (forced || (now - lastRefreshTime) > 1000) {
				// The timestamp is updated when the refresh is scheduled, so the one-second window
				// starts before the UI thread actually runs it.
				lastRefreshTime = now;

				// execute count refresh using UI thread
				GameMidlet.getInstance().runOnUi(new Runnable() {
					public void run() {
						refreshCounts();
					}
				});
			}
			break;
		}
		case 601:
		case 602:
		case 603:
		case 606:
			// These events update the last-played row without jumping.
			updateLastPlayed(false);
			break;
		default:
			break;
		}
	}
}
