/*
 * Shows the download queue as one row per download task, with update and pause/resume buttons, and
 * turns menu commands into download-manager calls. Rows are rebuilt from the manager's task list
 * each time the screen starts running, and the screen registers itself as an event sink at that
 * point. Manager events pass through onEvent, are reposted through runOnUi, and dispatchEvent then
 * adds, removes or rebuilds rows and refreshes the resume button. matchesKey decides whether each
 * command is enabled and matchesValue carries it out. When the screen stops running it records the
 * focused download id, so focusDefault can restore focus later.
 */
package unnamed;

public final class DownloadsScreen extends LibraryBrowser implements EventListener
{
	/**
	 * Static because the static getItemDetail reads it. It stays null until a screen has been
	 * constructed, and in that case track downloads fall through to the ringtone URL.
	 */
	private static PlayQueue mediaTypeCatalog;

	private DownloadManager downloadManager;
	
	private MenuItem deleteButton;

	private TitledItem downloadUpdateItem;
	private TitledItem resumeItem;

	private FlowPanel downloadGroup;
	private Menu contextMenu;
	/**
	 * One-shot flag that is consumed on the first activation.
	 */
	private boolean pendingAutoUpdate;
	/**
	 * Only a value greater than 0 counts as pending. focusDefault resets it to -1 after one
	 * attempt.
	 */
	private long pendingSelectId;

	/**
	 * Constructor
	 * 
	 */
	public DownloadsScreen(String title, boolean autoUpdate)
	{
		super(title);

		setShown(true);
		
		downloadManager = (DownloadManager)CacheManager.getOrCreateCache(0);
		mediaTypeCatalog = (PlayQueue)CacheManager.getOrCreateCache(5);

		pendingAutoUpdate = autoUpdate;
	}

	/*
	 * Load components
	 */
	final public void onEnter()
	{
		FilterableListScreen menuBar = getMenuBar();
		
		navigateToIndex(38);

		FlowPanel group;
		(group = new FlowPanel()).setStyle(IdCodec.packToken("now-downloading-button-group"));
		menuBar.addChild(group);

		//Button
		downloadUpdateItem = group.addIconItem("download_update", 0x141, "com.altarel.mozart.downloads.updatedownloads", this);
		downloadUpdateItem.setStyle(IdCodec.packToken("now-downloading-button-item"));

		resumeItem = group.addDualIconItem("resume_downloads", "pause_downloads", 0x9b, 0x9a, "com.altarel.mozart.downloads.suspendresume", this);
		resumeItem.setStyle(IdCodec.packToken("now-downloading-button-item"));

		// findItemById casts every child of this panel to TrackGroupWidget, so only download rows
		// may be added to it.
		downloadGroup = new FlowPanel();
		downloadGroup.setStyle(menuBar.styleId);
		menuBar.addChild(downloadGroup);
	}

	/*
	 * Load components
	 */
	final public void onLoad()
	{
		// These items exist mainly to supply titles and actions to the context menu. deleteButton
		// is kept because a row with no URL forwards the delete listener through the soft keys.
		deleteButton = new MenuItem(LocaleManager.getTextSafe(0xaf), 0x7, -0x1f, "com.altarel.mozart.downloads.delete", this);
		MenuItem moveToTop = new MenuItem(LocaleManager.getTextSafe(0xb0), 0x7, -0x1f, "com.altarel.mozart.downloads.movetotop", this);
		MenuItem moveToBot = new MenuItem(LocaleManager.getTextSafe(0xb1), 0x7, -0x1f, "com.altarel.mozart.downloads.movetobot", this);

		deleteButton.setFlagBits(0, 2);
		moveToTop.setFlagBits(0, 2);
		moveToBot.setFlagBits(0, 2);
		
		Menu menu;
		(menu = new Menu()).setStyle(-1064304635);
		menu.createItem(deleteButton.getTitle(), deleteButton.action, this);
		menu.createItem(moveToTop.getTitle(), moveToTop.action, this);
		menu.createItem(moveToBot.getTitle(), moveToBot.action, this);

		contextMenu = menu;
	}

	final public void bind(AppConfig c)
	{
		String downloadUpdate = c.getString("server.updatedownloads");

		if (downloadUpdateItem != null)
		{
			boolean isSet = StringUtils.isNotEmpty(downloadUpdate);
			downloadUpdateItem.setSubtitleText(downloadUpdate);
			// The item shows only while an update URL is configured; the subtitle is set either
			// way.
			downloadUpdateItem.setHidden(!isSet);
		}
		
		// The subclass state is updated before the inherited binding runs.
		super.bind(c);
	}

	private TrackGroupWidget getCurrentDownloadItem()
	{
		SizedWidget s;
		// Returns null when focus sits on a button or any other non-row widget.
		if ((s = focused) != null && s instanceof TrackGroupWidget) return (TrackGroupWidget)s;
		return null;
	}

	private long getCurrentDownloadId()
	{
		TrackGroupWidget item;
		// The "id" of a download row is the first track's expiry field, matching the downloadId
		// passed when the row is built; -1 means no download row is focused.
		return ((item = getCurrentDownloadItem()) != null)? item.getFirstTrack().expiry : -1;
	}

	/*
	 * Get the selected download
	 */
	private DownloadTask getSelectedDownload()
	{
		// With no row focused, this asks the manager for id -1.
		return downloadManager.findById(getCurrentDownloadId());
	}

	/*
	 * Find matching item
	 */
	private TrackGroupWidget findItemById(long id)
	{
		// Rows are searched from the last one back, so if two rows match, the later row wins.
		if (id == -1) return null;

		ObjectVector items = downloadGroup.getChildren();

		for (int i = items.size() - 1; i >= 0; i--)
		{
			TrackGroupWidget item = (TrackGroupWidget)items.get(i);

			if (item.hasTrackWithId(id)) return item;
		}

		return null;
	}
	
	private static String buildItemTitle(DownloadItem p)
	{
		int type = p.type;
		String rightsId;

		StringBuffer sbuffer = new StringBuffer();
		// For a type 0 item with key "Song" and rightsId "X", the title is "Song - X". Every other
		// case gives the key alone.
		sbuffer.append(p.key);

		if (type == 0 && StringUtils.isNotEmpty(rightsId = p.rightsId))
		{
			sbuffer.append(" - ");
			sbuffer.append(rightsId);
		}
		
		return sbuffer.toString();
	}

	private TrackGroupWidget addDownloadItem(DownloadTask task)
	{
		DownloadItem p = task.descriptor;
		
		String thisA = buildItemTitle(p);

		ValueSelector selector = new ValueSelector(p);

		// The first slot stays null and every other slot holds the title. The detail URL goes only
		// into slot 3 of the second array.
		String[] data = new String[]{ null, thisA, thisA, thisA, thisA, thisA };
		String size = formatSize(task.getDownloadId());
		String[] dataB = new String[]{ null, size, size, getItemDetail(p), size, size };

		TrackGroupWidget item;
		(item = downloadGroup.createTrackListItem(dataB, -1, p.downloadId, null, data, true)).setAction("com.altarel.mobile.ui.downloads.select");
		item.setCommand(this);
		item.setTrack(selector);
		item.setHandler(contextMenu);
		downloadGroup.addChild(item);

		return item;
	}

	private static String formatSize(long size)
	{
		return DownloadDetailsPage.detailsUrl(size);
	}

	/**
	 * Download details URL
	 * @return  URL or null if no details available
	 */
	public static String getItemDetail(DownloadItem item)
	{
		String url = null;

		switch (item.type)
		{
		case 4: // wallpaper
			String URLs[] = item.getResolvedUrls();
			// An empty URL array passes null on to the wallpaper URL builder.
			String URL = (URLs.length >= 1)? URLs[0] : null;
			url = MainScreen.wallpaperDetailUrl(item.key, URL);
			break;
		case 3: // theme
			url = ServerUrls.getThemeUrl(item.signature);
			break;
		case 0: // track
			if (mediaTypeCatalog != null)
			{
				// The catalog's store mode picks the URL builder: mode 0 builds an album sid URL,
				// mode 1 a track URL, and anything else a native-player URL.
				switch (mediaTypeCatalog.getStoreMode(item.contentId))
				{
				case 0:
					url = AlbumPage.buildSidUrl(item.mediaId);
					break;
				case 1:
					url = ServerUrls.getTrackUrl(item.serviceId);
					break;
				default:
					url = ServerUrls.getNativePlayerUrl(item.serviceId);
					break;
				}
				break;
			}
			// without a catalog, falls through to the ringtone case
		case 2: // ringtone
			// Ringtone URLs are built only while "enable.ringtones" is on, which is the default.
			// Otherwise, and for video or unknown types, the method returns null.
			if (AppConfig.getInstance().getBoolean("enable.ringtones", true))
				url = RingtoneScreen.sidUrl(item.serviceId);
			break;
		case 1: // video
			break;
		}

		return url;
	}

	/**
	 * Get download type name
	 */
	public static String getTypeName(DownloadItem item)
	{
		switch (item.type)
		{
		case 1:
			return "video_store";
		case 0:
			return "track";
		case 3:
			return "theme";
		case 4:
			return "wallpaper";
		case 2:
			return "ringtone";
		default:
			return "missing";
		}
	}

	private void removeItem(TrackGroupWidget item)
	{
		if (item == null) return;

		// Focus moves before the row is removed: to the next row, else the previous one, else the
		// resume button. For example, with rows A, B, C and C focused (index 2 of 3), focus goes
		// to B.
		if (focused == item)
		{
			ObjectVector items = downloadGroup.getChildren();
			int count = items.size();
			int index = items.identityIndexOf(item);

			SizedWidget next;

			if (index < count - 1)
				next = (SizedWidget)items.get(index + 1);
			else if (index - 1 >= 0)
				next = (SizedWidget)items.get(index - 1);
			else
				next = resumeItem;

			focusItem(next, false);
		}

		downloadGroup.removeChild(item);
	}

	/**
	 * Clear item list
	 */
	private void clearDownloadItems()
	{
		downloadGroup.removeAllChildren2();
	}

	private boolean isDeletable(DownloadTask task)
	{
		if (task == null) return false;
		
		// A task the manager can no longer find by its download id cannot be deleted.
		DownloadTask selected = downloadManager.findById(task.descriptor.downloadId);
		if (selected == null) return false;

		// While paused any found task may be deleted. Otherwise the task currently being
		// downloaded may not.
		if (downloadManager.isPaused()) return true;
		
		if (downloadManager.getCurrent() == task) return false;
		
		return true;
	}

	private boolean canMoveUp(DownloadTask task)
	{
		if (task == null) return false;
		int state;
		// Only tasks in state 0 or 4 can move. The task's predecessor must also be in one of those
		// states.
		if ((state = task.state) != 0 && state != 4) return false;
		
		ObjectVector tasks = downloadManager.getAllTasks();
		DownloadTask previous = null;
		
		for (int i = 0; i < tasks.count; i++)
		{
			DownloadTask item = (DownloadTask)tasks.get(i);
			
			if (item == task && i > 0)
			{
				previous = (DownloadTask)tasks.get(i-1);
				break;
			}
		}

		// The first task, or a task missing from the list, has no predecessor and cannot move up.
		if (previous == null) return false;
		
		return ((state = previous.state) == 0 || state == 4);
	}

	private boolean canMoveDown(DownloadTask task)
	{
		if (task == null) return false;
		if (task.state != 0 && task.state != 4) return false;
		
		ObjectVector tasks = downloadManager.getAllTasks();

		DownloadTask lastTask;
		// Only the task's own state is checked here. The task just has to be somewhere other than
		// last.
		if ((lastTask = (DownloadTask)tasks.last()) == null || task == lastTask) return false;
		
		return true;
	}

	final public boolean matchesKey(String command, Actionable item)
	{
		// Commands are compared by reference, so a string built at run time with the same text
		// will not match these literals.
		if ("com.altarel.mozart.downloads.updatedownloads" == command)
		{
			item.setEnabled(true);
		}
		else if ("com.altarel.mozart.downloads.suspendresume" == command)
		{
			item.setEnabled(!downloadManager.getAllTasks().isEmpty());
		}
		else if ("com.altarel.mozart.downloads.clearHistory" == command)
		{
			item.setEnabled(!isHistoryEmpty());
		}
		else if ("com.altarel.mozart.downloads.movetotop" == command)
		{
			item.setEnabled(canMoveUp(getSelectedDownload()));
		}
		else if ("com.altarel.mozart.downloads.movetobot" == command)
		{
			item.setEnabled(canMoveDown(getSelectedDownload()));
		}
		else if ("com.altarel.mozart.downloads.delete" == command)
		{
			DownloadTask selectedDownload;
			FormItem item2 = null;

			if ((selectedDownload = getSelectedDownload()) != null)
				item.setEnabled(isDeletable(selectedDownload));
			else
				item.setEnabled((item2 = getCurrentDownloadItem()) != null && item2.getState() == 5);
		}
		else if (item instanceof TrackGroupWidget)
		{
			// Any other row is always enabled, which lets the select action reach matchesValue.
			item.setEnabled(true);
		}
		else
		{
			return super.matchesKey(command, item);
		}

		// Returning true means this screen handled the command.
		return true;
	}

	private boolean isHistoryEmpty()
	{
		ObjectVector tasks = downloadManager.getAllTasks();

		if (tasks.isEmpty()) return true;

		int n = tasks.count;

		for (int i = 0; i < n; i++)
		{
			DownloadTask t = (DownloadTask)tasks.get(i);

			// History counts as non-empty as soon as any task is in state 5, 6 or 7.
			switch (t.state)
			{
			case 7:
			case 5:
			case 6:
				return false;
			default:
				break;
			}
		}

		return true;
	}

	//#region Operations

	final public boolean matchesValue(String command, Actionable item)
	{
		String url;
		
		if ("com.altarel.mozart.downloads.updatedownloads" == command)
		{
			checkForUpdates();
		}
		else if ("com.altarel.mozart.downloads.suspendresume" == command)
		{
			toggleSuspendResume();
		}
		else if ("com.altarel.mozart.downloads.clearHistory" == command)
		{
			clearHistory();
		}
		else if ("com.altarel.mozart.downloads.movetotop" == command)
		{
			moveToTop();
		}
		else if ("com.altarel.mozart.downloads.movetobot" == command)
		{
			moveToBottom();
		}
		else if ("com.altarel.mozart.downloads.delete" == command)
		{
			deleteSelected();
		}
		else if ("com.altarel.mobile.ui.downloads.select" == command)
		{
			// A row whose payload holds a URL opens that URL. Otherwise the delete item's listener
			// is handed to the soft-key frame.
			if ((url = (String)item.getPayload()) != null)
			{
				Navigator.openUrl(url);
			}
			else
			{
				GameMidlet mainInstance = GameMidlet.getInstance();
				MenuBuilder menuBuilder = mainInstance.stateTracker;
				ToggleableFrame frame = mainInstance.getSoftKeys();

				if (this.deleteButton != null && null != frame) frame.handleMessage(this.deleteButton.firstListener);
			}
		}
		else
		{
			return super.matchesValue(command, item);
		}

		return true;
	}

	private void checkForUpdates()
	{
		String downloadUpdateUrl = AppConfig.getInstance().getString("server.updatedownloads");
		// Also runs once on the first activation when the screen was built with autoUpdate.
		Navigator.openUrl(downloadUpdateUrl);
	}

	//#region Downloads

	private void toggleSuspendResume()
	{
		if (downloadManager.isPaused())
		{
			// While paused, the queue resumes only when this check passes. Otherwise the dialog is
			// shown and the manager stays paused.
			if (shouldShowCleanupWarning())
			{
				downloadManager.resume2();
			}
			else 
			{
				showCleanupDialog();
			}
		}
		else
		{
			downloadManager.pause(false);
		}
	}

	private void clearHistory()
	{
		downloadManager.clearFinished();
		// The list is rebuilt because rows mirror the manager's task list.
		resetDownloadList();
	}

	//#endregion

	private static boolean shouldShowCleanupWarning()
	{
		// Fetches the same cache entry that the constructor stores, because this method is static.
		DownloadManager manager = (DownloadManager)CacheManager.getOrCreateCache(0);
		ObjectVector tasks = manager.getAllTasks();

		if (tasks.isEmpty()) {
			return true;
		}

		DownloadTask head = (DownloadTask)tasks.get(0);
		DownloadItem item = head.descriptor;
		long remaining = item.totalSize() - head.getProgress();

		if (remaining <= 0)
		{
			return true;
		}

		long now = StringUtils.timeSinceStart();
		// For example, with remaining 500 and now 800, diff is 300 and the method returns true.
		// With now 200, diff is -300, and the config flags and the retention estimate decide
		// instead.
		long diff = now - remaining;
		boolean positive = diff > 0;

		if (!positive)
		{
			boolean enabled = AppConfig.getInstance().getBoolean("enable.cleanup.manager", false);
			boolean ayce = AppConfig.getInstance().getBoolean("ayce.support", false);
			boolean isStore = AppConfig.getInstance().getBoolean("mode.store", true);

			if (
				!enabled ||
				!ayce ||
				isStore)
			{
				return false;
			}

			RetentionEstimator estimator = RetentionEstimator.getInstance();
			diff = Math.abs(diff);
			long retention = estimator.computeFor(diff);

			// Even when all three flags allow cleanup, the estimate for |diff| must be at least
			// |diff| for the method to return true.
			if (retention < diff)
			{
				return false;
			}

			return true;
		}

		return true;
	}

	private void showCleanupDialog()
	{
		// The dialog does not resume anything, so the manager stays paused after it is shown.
		DialogForm dialog = UiFactory.createDialog(3);

		dialog.setTitle(LocaleManager.getTextSafe(0x134));
		dialog.setMessage(LocaleManager.getTextSafe(0xac));
		dialog.addButton(LocaleManager.getTextSafe(0x57), 4, 0);

		dialog.show2();
	}

	/**
	 * Delete selected
	 */
	private void deleteSelected()
	{
		DownloadTask t;

		// A row that has no task in the manager is removed directly. A row with a task is
		// cancelled through the manager instead.
		if ((t = getSelectedDownload()) != null)
			downloadManager.cancelTask(t, false);
		else
			removeItem(getCurrentDownloadItem());

		if (!downloadManager.hasWork() && downloadManager.isPaused()) {
			// resume2 is called repeatedly until the manager no longer reports paused, so an
			// emptied queue is not left paused.
			while (downloadManager.isPaused()) {
				downloadManager.resume2();
			}
		}
	}

	private void moveToTop()
	{
		DownloadTask t = getSelectedDownload();
		// The two moves differ only in the last argument, 0 here and 1 in moveToBottom. matchesKey
		// enables each one through canMoveUp or canMoveDown.
		downloadManager.move(t, null, 0);
	}

	private void moveToBottom()
	{
		DownloadTask t = getSelectedDownload();
		downloadManager.move(t, null, 1);
	}

	//#endregion

	//#region Events

	final public void focusDefault(boolean forward)
	{
		if (pendingSelectId > 0)
		{
			TrackGroupWidget item = findItemById(pendingSelectId);
			// The pending id is cleared whether or not the row still exists, so restoration is
			// tried only once.
			pendingSelectId = -1;
			if (item != null) { focusItem(item, false); return; }
		}

		super.focusDefault(forward);
	}

	final public void setRunning(boolean running)
	{
		super.setRunning(running);
		
		// On each start the config is re-applied, the button is refreshed and every row is
		// rebuilt, so the list reflects changes made while the screen was away.
		if (running)
		{
			bind(AppConfig.getInstance());
			updateResumeButton();
			reloadItems();
		}
		else
		{
			// The focused id is saved here because deactivation clears the rows.
			pendingSelectId = getCurrentDownloadId();
		}
	}

	final public void setActivated(boolean activated)
	{
		super.setActivated(activated);

		if (activated)
		{
			// Deactivation drops the sink and all rows, while activation alone rebuilds nothing.
			// Rows come back in setRunning(true).
			if (pendingAutoUpdate)
			{
				pendingAutoUpdate = false;
				checkForUpdates();
			}
		}
		else
		{
			detachListener();
		}
	}

	/**
	 * Populate items
	 */
	private void reloadItems()
	{
		// The sink is re-added on every reload, and detachListener removes it again.
		downloadManager.addSink(this);

		ObjectVector tasks = downloadManager.getAllTasks();
		int n = tasks.count;

		// Clearing first means calling this twice does not duplicate rows.
		downloadGroup.removeAllChildren2();
		
		for (int i = 0; i < n; i++)
		{
			DownloadTask task = (DownloadTask)tasks.get(i);
			addDownloadItem(task);
		}
	}

	/**
	 * Remove listener
	 */
	private void detachListener()
	{
		downloadManager.removeSink(this);
		clearDownloadItems();
	}

	final public void onEvent(int type, Flag flag, Object data, Object source)
	{
		// Events from any source other than this screen's manager are ignored.
		if (source != downloadManager) return;

		switch (type)
		{
			// In decimal these are 100, 102, 103, 106, 108 and 109, the codes dispatchEvent
			// handles. Other codes are dropped before posting.
			case 0x64:
			case 0x66:
			case 0x67:
			case 0x6A:
			case 0x6C:
			case 0x6D:

				GameMidlet.getInstance().runOnUi(new Runnable()
				{
					private final int eventCode;
					private final Flag eventType;
					private final Object payload;
					private final DownloadsScreen screen;

					public void run() { screen.dispatchEvent(eventCode, eventType, payload); }

					{
						screen = DownloadsScreen.this;
						eventCode = type;
						eventType = flag;
						payload = data;
					}
				});
				
				break;

			default:
				break;
		}
	}

	private void dispatchEvent(int eventCode, Flag eventType, Object payload)
	{
		switch (eventCode)
		{
			// Task added
			case 100:
				addNewItem((DownloadTask)payload);
				break;
			// Refresh the pause/resume button
			case 102:
				refreshItems();
				break;
			// Task removed
			case 103:
				removeItemFor((DownloadTask)payload);
				break;
			// Rebuild the whole list
			case 109:
				resetDownloadList();
				break;
			// Refresh the pause/resume button
			case 106:
			case 108:
				updateResumeButton();
				break;
			default:
				break;
		}
	}

	/**
	 * Insert new task
	 * @param newTask
	 */
	private void addNewItem(DownloadTask newTask)
	{
		addDownloadItem(newTask);
		updateResumeButton();
	}
	
	/**
	 * Refresh the pause/resume button
	 */
	private void refreshItems()
	{
		updateResumeButton();
	}

	/**
	 * Remove task
	 * @param task
	 */
	private void removeItemFor(DownloadTask task)
	{
		// The row is looked up by the task's download id, which rows are keyed on.
		removeItem(findItemById(task.getDownloadId()));
		updateResumeButton();
	}

	/**
	 * Rebuild the list, keeping the focused item if possible
	 */
	private void resetDownloadList()
	{
		long id;
		// The id is read before detachListener clears the rows, so focus can return to the same
		// download after the rebuild.
		id = getCurrentDownloadId();
		detachListener();
		reloadItems();
		downloadGroup.validateLayout();
		dispose();

		FormItem match;
		
		// Focus falls back to the default when the row has gone or cannot take focus.
		if ((match = findItemById(id)) != null && match.isInteractive())
			focusItem(match, false);
		else
			focusDefault(true);
	}

	private void updateResumeButton()
	{
		TitledItem item = resumeItem;

		boolean requireAutoPause;

		// When the manager has work the button is shown and its state tracks pause: state 1
		// while paused, otherwise state 0 enabled only if pausing is allowed by config.
		if (!(requireAutoPause = downloadManager.hasWork()))
			item.setHidden(true);
		else
		{
			item.setHidden(false);

			if (downloadManager.isPaused())
			{
				item.setState(1);
				item.setEnabled(true);
			}
			else
			{
				item.setState(0);
				item.setEnabled(AppConfig.getInstance().getBoolean("download.control.pause", true));
			}
		}
	}

	//#endregion
}
