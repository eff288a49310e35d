/*
 * Runs startup, error handling and the volume overlay for the application's main screen.
 * onLaunchSetup works in a fixed order: it shows an optional version dialog, prepares the storage
 * roots, sets a global cache header and creates the numbered caches, then wires a MainScreen page
 * controller and its frame listeners. onError maps a Throwable to a dialog code and a localized
 * message, and adds buttons that carry rn1 URLs; handle then exits, restarts the library or opens
 * the chosen URL. Restarting clears the caches and starts TaskRunner 11, whose StartCallback runs
 * onLaunchSetup again on the UI thread. Volume events on port 612 and screen notifications show,
 * hide or drop a centered volume overlay.
 */
package com.altarel.mobile.client.mozart;

import unnamed.AnimatedSplash;
import unnamed.AppConfig;
import unnamed.MainScreen;
import unnamed.AppInfo;
import unnamed.ObjectVector;
import unnamed.DownloadManager;
import unnamed.DialogCommandListener;
import unnamed.ConnectionManager;
import unnamed.MediaLibraryStore;
import unnamed.MediaPlayer;
import unnamed.DetailedException;
import unnamed.UiFactory;
import unnamed.DialogForm;
import unnamed.DownloadController;
import unnamed.DownloadException;
import unnamed.ErrorCodeException;
import unnamed.Flag;
import unnamed.HttpHeaders;
import unnamed.IdCodec;
import unnamed.InputListener;
import unnamed.ItemRecord;
import unnamed.Labeled;
import unnamed.TaskRunner;
import unnamed.LocaleManager;
import unnamed.MenuItem;
import unnamed.ModuleFactory;
import unnamed.NowPlayingCommands;
import unnamed.GameMidlet;
import unnamed.RecordStoreCache;
import unnamed.EventFilter;
import unnamed.Request;
import unnamed.Rect;
import unnamed.RuntimeFault;
import unnamed.ScreenLayout;
import unnamed.ServerUrls;
import unnamed.CacheManager;
import unnamed.StorageAwareScreen;
import unnamed.StorageUtil;
import unnamed.MemberInfo;
import unnamed.UiException;
import unnamed.UpgradePage;
import unnamed.VersionBar;
import unnamed.VolumeWindow;
import unnamed.Window;

public final class MozartMidlet extends StorageAwareScreen implements EventFilter, DialogCommandListener {
	/**
	 * isSplashing reports true only while this is 1.
	 */
	private int splashState = 0;
	/**
	 * Set only when "show.anim.splash" is on; dismissSplashDialog clears it.
	 */
	private VersionBar splashDialog;
	/**
	 * Built lazily by showVolumeOverlay and set to null on a theme change, so the next volume
	 * event builds a new one.
	 */
	private VolumeWindow volumeOverlay;
	/**
	 * Holds the overlay's visibility from a bounds willChange notification until the matching
	 * didChange.
	 */
	private boolean overlayWasVisible;
	
	public final String defaultTheme() {
		return "res://sprint_touch.thm";
	}
	
	public final UiFactory createResources() {
		return new NowPlayingCommands();
	}
	
	public final CacheManager createPlatform() {
		return new ModuleFactory();
	}
	
	public final Window createSplash() {
		AnimatedSplash animatedSplash;
		boolean skipAnimation;
		// The flag defaults to true, so by default false is passed; only an explicit false setting
		// passes true.
		skipAnimation = AppConfig.getInstance().getBoolean("show.anim.splash", true) == false;
		return animatedSplash = new AnimatedSplash(skipAnimation);
	}
	
	/**
	 * Also run a second time by StartCallback after restartLibrary. initCoreModules can throw
	 * ErrorCodeException(68888), which stops the remaining steps.
	 */
	public final void onLaunchSetup() {
		super.onLaunchSetup();
		AppInfo.setSessionToken("MMC/" + AppInfo.getVersion());
		showSplashDialog();
		StorageUtil.getDbRoot();
		StorageUtil.getMusicRoot();
		startLibrary();
		initCoreModules();
		initRuntime();
		finishStartup();
	}
	
	private void showSplashDialog() {
		VersionBar dialog;
		int busyIndicatorId;
		if (AppConfig.getInstance().getBoolean("show.anim.splash", true)) {
			busyIndicatorId = 1;
			splashDialog = dialog = new VersionBar(busyIndicatorId);
			// The id passed to the constructor (1) is reused here for the packed busy-indicator
			// token.
			busyIndicatorId = IdCodec.packToken("splash-screen-busy-indicator");
			dialog.setBusyText(busyIndicatorId);
			dialog.setTitle(LocaleManager.getTextSafe(73));
			dialog.appendMessage(LocaleManager.getTextSafe(343));
			dialog.setVersion(AppInfo.getVersion());
			dialog.showLater();
		}
	}
	
	public final void releaseSplash() {
		dismissSplashDialog();
		super.releaseSplash();
	}
	
	/**
	 * The dismiss is posted to the UI thread, but the field is cleared at once, so a second call
	 * posts nothing.
	 */
	private void dismissSplashDialog() {
		VersionBar dialog;
		dialog = splashDialog;
		if (dialog != null) {
			runOnUi(new Runnable() {
				private final VersionBar dialogRef;
				{
					dialogRef = dialog;
				}
				
				public final void run() {
					dialogRef.dismiss();
				}
			});
		}
		splashDialog = null;
	}
	
	private void startLibrary() {
		setCacheHeaders();
		ConnectionManager connectionManager;
		// Cache 1 is a ConnectionManager; resetting its connection type follows setCacheHeaders,
		// so the "no-transform" header is in place first.
		connectionManager = (ConnectionManager)CacheManager.getOrCreateCache(1);
		connectionManager.resetConnectionType();
	}
	
	/**
	 * Creates caches 2 and 0. A RuntimeFault with code 60000 is rethrown unchanged, and
	 * errorCodeOf later maps it to 69999. Any other failure becomes code 68888, whose dialog
	 * offers recover or exit.
	 */
	private static void initCoreModules() {
		try {
			CacheManager.getOrCreateCache(2);
			CacheManager.getOrCreateCache(0);
		} catch (Exception ex) {
			if (ex instanceof RuntimeFault && ((RuntimeFault)ex).getErrorCode() == 60000) {
				throw (RuntimeFault) ex;
			}
			throw new ErrorCodeException(68888);
		}
	}
	
	private void initRuntime() {
		MainScreen pageController;
		pageController = new MainScreen();
		// Registers this midlet as the filter for the "rn1:" prefix used by the URLs queued in
		// buildContent and attached to the error buttons.
		pageController.addFilter(this, "rn1:");
		pageController.midlet = this;
		addFrameListener(pageController);
		// handle, addErrorButtons and ensureVolumeOverlay all read this field.
		super.pageController = pageController;
		
		DownloadController downloadController = new DownloadController(pageController);
		pageController.activeScreen = downloadController;
		addFrameListener(downloadController);
		
		UpgradePage upgradePage = new UpgradePage(pageController);
		// The upgrade page is also kept as the launch hook, besides listening to frames.
		launchHook = upgradePage;
		addFrameListener(upgradePage);
		
		Request requestHandler = new Request(pageController, this);
		addFrameListener(requestHandler);
		// The media player's volume changes (612) show the volume overlay.
		((MediaPlayer)CacheManager.getOrCreateCache(6)).addListener(this);
		
		((ModuleFactory)CacheManager.getInstance()).setOwner(pageController);
	}
	
	public final void onTerminate() {
		super.onTerminate();
	}
	
	/**
	 * Queued in order: fetch the startup deep links, run the first-time upgrade check, then
	 * process the deep links.
	 */
	public final void buildContent() {
		queueAction("rn1://localLib/fetchStartupDeepLinks");
		queueAction("rn1://firstTimeUpgradeCheck");
		queueAction("rn1://localLib/processStartupDeepLinks");
	}
	
	private void finishStartup() {
		LocaleManager.setCacheSize(410);
		syncStatus();
	}
	
	/**
	 * Started after the user picks recover on a 68888 dialog. The StartCallback reruns
	 * onLaunchSetup once the runner calls onMove.
	 */
	private void restartLibrary()
	{
		clearCaches();
		Request.deleteLastPlayedStore();
		TaskRunner libraryService = (TaskRunner)CacheManager.getOrCreateCache(11);
		libraryService.start2(true, null, new StartCallback());
	}
	
	private static void setCacheHeaders()
	{
		HttpHeaders.setGlobalHeader("Cache-Control", "no-transform");
	}
	
	/**
	 * The splash dialog is dismissed first, so the error dialog isn't left behind it.
	 */
	public final void onError(Throwable error) {
		dismissSplashDialog();
		showErrorDialog(error);
	}
	
	/**
	 * Empty while splashing; otherwise the name of record store cache 4.
	 */
	public final String getStatusText() {
		if (isSplashing()) return "";
		RecordStoreCache recordStore;
		recordStore = (RecordStoreCache)CacheManager.getOrCreateCache(4);
		return recordStore.getStoreName();
	}
	
	public final boolean isSplashing() {
		if (splashState == 1) {
			return true;
		}
		return false;
	}
	
	/**
	 * Resets record store cache 4 and clears media library cache 2 and download manager cache 0,
	 * each fetched with the false flag.
	 */
	public final void clearCaches() {
		RecordStoreCache recordStore;
		recordStore = (RecordStoreCache)CacheManager.getOrCreateCache(4, false);
		recordStore.reset();
		MediaLibraryStore dcfResolver;
		dcfResolver = (MediaLibraryStore)CacheManager.getOrCreateCache(2, false);
		dcfResolver.clear();
		DownloadManager codecFactory;
		codecFactory = (DownloadManager)CacheManager.getOrCreateCache(0, false);
		codecFactory.clear();
	}
	
	/**
	 * Returns false with no dialog when the code is -1, when storageChanged is set, or when the
	 * fallback text throws UiException. For a DownloadException with code 30000 and httpStatus
	 * 404, the message ends with "\n\n <30000-404>", while the dialog code is the mapped 19990.
	 */
	private boolean showErrorDialog(Throwable error) {
		DialogForm dialogForm;
		int errorCode;
		if ((errorCode = errorCodeOf(error)) == -1) return false;
		if (super.storageChanged) {
			return false;
		}
		String title;
		if ((title = titleFor(errorCode)) == null) {
			try {
				title = LocaleManager.getFallbackText(errorCode);
			} catch (UiException exception){
				return false;
			}
		}
		if (error instanceof RuntimeFault) {
			RuntimeFault runtimeFault;
			if ((runtimeFault = (RuntimeFault) error).errorDetails != null) {
				title = LocaleManager.formatMessage(title, runtimeFault.errorDetails);
			}
			StringBuffer buffer = new StringBuffer();
			if (error instanceof DownloadException) {
				buffer.append("-").append(((DownloadException) error).httpStatus);
			}
			title = (title = new StringBuffer().append(title).append("\n\n <").append(runtimeFault.getErrorCode()).append(buffer.toString())
							.append(">").toString());
		}
		(dialogForm = UiFactory.createDialog(4)).setTitle(LocaleManager.getTextSafe(310));
		dialogForm.callback = this;
		dialogForm.setMessage(title);
		addErrorButtons(dialogForm, errorCode, error);
		// The mapped code is the dialog's data, and handle receives it back as the Integer to
		// switch on.
		dialogForm.postShow(new Integer(errorCode));
		return true;
	}

	/**
	 * id indexes dialog.commands, and the chosen item's data is read as the target URL. Code 68888
	 * exits on the exit URL and otherwise restarts the library. Code 70000 always exits. Any other
	 * code opens the URL, or exits when there is no page controller.
	 */
	public final void handle(DialogForm dialog, int id, Object data) {
		ObjectVector arrayList;
		MenuItem menuItem;
		menuItem = (MenuItem)((arrayList = dialog.commands).get(id));
		String operation = (String)menuItem.data;
		int errorCode = ((Integer)data).intValue();
		dialog.dismiss();
		switch(errorCode)
		{
			case 68888:
				if (operation.equals("rn1://browser/exit")) {
					handleExit();
					break;
				} else {
					restartLibrary();
					break;
				}
			case 70000:
				handleExit();
				break;
			default:
				if (this.pageController != null) {
					pageController.openUrl(operation);
				} else {
					handleExit();
				}
		}
	}

	/**
	 * Folds several raw codes into one dialog code, so 45555 gives 19990 and 60005 gives 69900.
	 * Unlisted codes pass through unchanged, and any Throwable that is not a RuntimeFault gives
	 * 2000.
	 */
	private static int errorCodeOf(Throwable throwable) {
		int errorCode;
		if (throwable instanceof RuntimeFault) {
			errorCode = ((RuntimeFault) throwable).getErrorCode();
			switch(errorCode) {
				case 1:
					errorCode = 19999;
					break;
				case 2:
				case 30000:
				case 19899:
				case 19900:
				case 45555:
					errorCode = 19990;
					break;
				case 60004:
				case 60005:
				case 60006:
				case 60007:
					errorCode = 69900;
					break;
				case 60000:
					errorCode = 69999;
					break;
				default:
					break;
			}
		} else {
			errorCode = 2000;
		}
		return errorCode;
	}

	/**
	 * A null result makes showErrorDialog fall back to getFallbackText for the code. 69000 and
	 * 68888 share the fallback text of 69900.
	 */
	private static String titleFor(int errorCode) {
		String string;
		switch(errorCode)
		{
			case 69000:
			case 68888:
				string = LocaleManager.getFallbackText(69900);
				break;
			case 70001:
				string = LocaleManager.getTextSafe(6);
				break;
			case 29900:
				string = LocaleManager.getTextSafe(28);
				break;
			case 29992:
				string = LocaleManager.getTextSafe(166);
				break;
			case 29999:
				string = LocaleManager.getTextSafe(25);
				break;
			case 29990:
				string = LocaleManager.getTextSafe(24);
				break;
			default:
				string = null;
		}

		return string;
	}

	/**
	 * A negative primaryIndex gives an empty label. targetUrl is the last argument to
	 * addButtonWithData, and handle reads the chosen item's data as this String.
	 */
	private static void addButton(DialogForm dialog, int primaryIndex, String targetUrl, int secondaryIndex) {
		String title;

		if (primaryIndex >= 0) {
			title = LocaleManager.getTextSafe(primaryIndex);
		} else {
			title = "";
		}

		dialog.addButtonWithData(title, secondaryIndex, 0, targetUrl);
	}
	
	/**
	 * Button pairs use secondary indexes 4 and 5. Code 29990 expects the throwable to be a
	 * DetailedException. When its detail is neither a MemberInfo nor an ItemRecord, no button is
	 * added.
	 */
	private void addErrorButtons(DialogForm dialog, int errorCode, Throwable throwable) {
		String validationErrorUrl;
		Labeled labeled;
		MemberInfo trackRecord;
		switch(errorCode)
		{
			case 89999:
				addButton(dialog, 86, "rn1://browser/exit", 4);
				break;
			case 68888:
			case 69000:
				addButton(dialog, 87, new StringBuffer().append("rn1://localLib/recover|").append(ServerUrls.getHomepageUrl()).toString(), 4);
				addButton(dialog, 86, "rn1://browser/exit", 5);
				break;
			case 19990:
			case 19999:
			case 45555:
			case 45556:
			case 102001:
				String exitAction = "rn1://browser/exit";
				// With no page shown there is nothing to return to, so the only button is exit.
				if (pageController == null || pageController.currentPage == null) {
					addButton(dialog, 86, exitAction, 4);
				} else {
					addButton(dialog, 87, null, 4);
				}
				break;
			case 29900:
				addButton(dialog, 87, new StringBuffer().append("rn1://localLib/refreshLibrary|").append(ServerUrls.getHomepageUrl()).toString(), 4);
				break;
			case 89992:
				addButton(dialog, 87, ServerUrls.getHomepageUrl(), 4);
				break;
			case 69900:
				addButton(dialog, 87, new StringBuffer().append("rn1://localLib/recover|").append(ServerUrls.getHomepageUrl()).toString(), 4);
				addButton(dialog, 88, null, 5);
				break;
			case 60009:
				addButton(dialog, 87, "rn1://localLib/refreshLibrary", 4);
				addButton(dialog, 88, null, 5);
				break;
			case 29990: {
				labeled = (Labeled) ((DetailedException) throwable).detail;
				if (labeled instanceof MemberInfo) {
					trackRecord = (MemberInfo) labeled;
					validationErrorUrl = ServerUrls.getRetryDownloadUrl(trackRecord.slot, trackRecord.position, trackRecord.isInterface());
				} else if (labeled instanceof ItemRecord) {
					validationErrorUrl = ServerUrls.getRingtonePageUrl(labeled.getIndex());
				} else {
					break;
				}
				addButton(dialog, 87, validationErrorUrl, 4);
				addButton(dialog, 88, null, 5);
				break;
			}
			default:
				if (pageController == null) addButton(dialog, 86, null, 4);
				else addButton(dialog, 87, null, 4);
				break;
		}
	}
	
	/**
	 * A 612 event carries the volume level as an Integer. Every event, 612 included, is still
	 * passed to super.
	 */
	public final void onEvent(int messagePortId, Flag eventType, Object messageText, Object packet) {
		if (messagePortId == 612) {
			ensureVolumeOverlay();
			if (volumeOverlay != null) {
				volumeOverlay.setVolumeLevel(((Integer)messageText).intValue());
			}
		}
		super.onEvent(messagePortId, eventType, messageText, packet);
	}
	
	private void ensureVolumeOverlay() {
		// The overlay is shown only on pages that lack their own volume control (and before the
		// first page).
		if (pageController.currentPage == null || pageController.currentPage.getProperty("PAGE_CONTAINS_VOLUME") == null) {
			showVolumeOverlay();
		}
	}
	
	/**
	 * Centers the overlay in the main area: with a 240x320 area and a 100x40 overlay, it moves to
	 * (70, 140). The hide timer then restarts on each volume change.
	 */
	private void showVolumeOverlay() {
		VolumeWindow overlay;
		if ((overlay = volumeOverlay) == null) {
			overlay = UiFactory.createVolumeWindow();
			volumeOverlay = overlay;
		}
		Rect safeArea;
		safeArea = ScreenLayout.getInstance().getMainArea();
		overlay.applyDefaultSize();
		overlay.moveTo((safeArea.width - overlay.width) / 2, (safeArea.height - overlay.height) / 2);
		overlay.restartHideTimer();
	}
	
	private void hideVolumeOverlay() {
		if (volumeOverlay != null) {
			volumeOverlay.setHidden(true);
		}
	}
	
	private boolean isOverlayVisible() {
		if (volumeOverlay != null && volumeOverlay.hidden == false) {
			return true;
		}
		return false;
	}
	
	/**
	 * The message ids are compared by reference with these literals. Notifications that match none
	 * of them go to super.
	 */
	public final void onNotification(String messagePortId, Object messageText, Object subject) {
		if (messagePortId == "com.altarel.mobile.ui.themeChanged") {
			if (volumeOverlay != null) {
				volumeOverlay.setHidden(true);
				volumeOverlay = null;
			}
		} else if (messagePortId == "mobile.ui.screen.bounds.willChange") {
			overlayWasVisible = isOverlayVisible();
			hideVolumeOverlay();
		} else if (messagePortId == "mobile.ui.screen.bounds.didChange") {
			if (overlayWasVisible) {
				overlayWasVisible = false;
				showVolumeOverlay();
			}
		} else {
			super.onNotification(messagePortId, messageText, subject);
		}
	}

	/**
	 * Calls onLaunchComplete through the GameMidlet type.
	 */
	public static void completeLaunch(MozartMidlet owner)
	{
		((GameMidlet)owner).onLaunchComplete();
	}

	/**
	 * Receives callbacks from library TaskRunner 11 started by restartLibrary. Its dialog handler
	 * cancels that runner.
	 */
	private final class StartCallback implements InputListener, DialogCommandListener {
		private final MozartMidlet owner;

		private StartCallback() {
			owner = MozartMidlet.this;
		}

		public final void onSelect(Object param1) {
			owner.runLaterWith(null, this);
		}

		public final void onKey(int param1, int param2, int param3) {
		}

		/**
		 * Refreshes first, then reruns the launch setup and completes the launch on the UI thread.
		 */
		public final void onMove(Object param1, int param2, int param3, boolean param4) {
			owner.refreshAfterRequest();
			owner.runOnUi(new Runnable() {
				private final StartCallback startCallback;
				{
					startCallback = StartCallback.this;
				}
				public final void run() {
					startCallback.owner.onLaunchSetup();
					completeLaunch(startCallback.owner);
				}
			});
		}

		public final void handle(DialogForm dialog, int action, Object command) {
			TaskRunner libraryService;
			libraryService = (TaskRunner) unnamed.CacheManager.getOrCreateCache(11);
			libraryService.cancel();
		}

	}

}
