/*
 * Builds and pre-styles the app's widgets: most static methods construct one widget, pass it a
 * fixed style id through setStyle and return it, and a few first set flags such as secure mode,
 * play/pause mode or scroll bars. Two instance methods map negative command indices to soft key
 * labels and build menu popups that reuse those labels. The largest method returns an anonymous
 * FormItem with twelve child slots that follows a media player. It takes player events, tracks
 * position, duration and a pending seek target, and lays its slots out in compact or full form.
 * AppConfig values set the navigation bar item limits, the menu text choice and whether the back
 * slot is visible.
 */
package unnamed;

public class UiFactory {
	/**
	 * Never returns: ids above -1000 throw the out-of-range message, and ids at or below -1000
	 * throw the not-found message. For example, 5 gives the first message and -1000 gives the
	 * second.
	 */
	public String getImagesetBasename(int imageType) {
		if (imageType > -1000) {
			throw new IllegalArgumentException("The framework imageset id :"
					+ imageType + " is out of range, are you trying to pass " +
					"in a named image?");
		}

		throw new IllegalArgumentException("Cannot find requested basename for " +
				"id:" + imageType);
	}

	/**
	 * Only the seven listed negative indices have labels, and any other index returns null, so
	 * callers must handle null. createMenuPopup relies on -1 mapping to "Options".
	 */
	public String getSoftKeyName(int commandIndex) {
		switch (commandIndex) {
		case -1:
			return "Options";

		case -3:
			return "Cancel";

		case -2:
			return "Select";

		case -4:
			return "Search";

		case -5:
			return "Enter";

		case -25:
			return "Close";

		case -33:
			return "Clear";

		default:
			return null;
		}
	}

	/**
	 * Returns 2 when either flag is exactly 1, otherwise 3. For example, (1, 0) gives 2 and (0, 2)
	 * gives 3.
	 */
	public static int pickLayoutMode(int player1Flags, int player2Flags) {
		return (player1Flags == 1 || player2Flags == 1) ? 2 : 3;
	}

	public static ContentPanel createProgressForm() {
		final ContentPanel widget = new ContentPanel();
		widget.setStyle(-1073741820);

		return widget;
	}

	public static DialogForm createDialog(int mode) {
		final DialogForm widget = new DialogForm(mode);
		widget.setStyle(-1073741821);

		return widget;
	}

	public static Menu createMenu() {
		final Menu widget = new Menu();
		widget.setStyle(-1064304635);

		return widget;
	}

	public static CaptionedItem createCaptionedItem2() {
		final CaptionedItem widget = new CaptionedItem(1);
		widget.setStyle(-1073741818);

		return widget;
	}

	/**
	 * Returns null when there is no navigation bar, so callers must null-check. The item limits
	 * come from two config keys, with 6 image items and 2 text items passed as the defaults.
	 */
	public static ToggleableFrame createNavBar() {
		final AppConfig ac = AppConfig.getInstance();

		if (!MenuBuilder.hasNavigationBar()) {
			return null;
		}
		final int maxItems = ac.getInt(
				"com.mobile.ui.navbar.max.items.image", 6);
		final int maxTextItems = ac.getInt(
				"com.mobile.ui.navbar.max.items.text", 2);
		final Toolbar toolbar = new Toolbar(maxItems, maxTextItems);
		toolbar.setStyle(-1073741824);

		return toolbar;
	}

	/**
	 * Returns an unstyled CaptionedItem(1), unlike createCaptionedItem2, which applies a style.
	 */
	public static CaptionedItem createCaptionedItem() {
		return new CaptionedItem(1);
	}

	public static TextPanel2 createTextPanel2() {
		final TextPanel2 widget = new TextPanel2();
		widget.setStyle(-1073741817);

		return widget;
	}

	public static VolumeWindow createVolumeWindow() {
		final VolumeWindow widget = new VolumeWindow();
		widget.setStyle(-1073741816);
		return widget;
	}

	/**
	 * An instance method because it calls getSoftKeyName. In mode 1, labels 0 and 1 both get the
	 * "Options" text and a mode-specific style. Every other mode only gets the other style.
	 */
	public final MenuPopupController createMenuPopup(int layoutMode) {
		final MenuPopupController menu = new MenuPopupController();
		switch (layoutMode) {
		case 1:
			final String option = getSoftKeyName(-1);
			menu.setLabelText(option, 0);
			menu.setLabelText(option, 1);
			menu.setStyle(-1046478848);
			break;
		default:
			menu.setStyle(-1043333120);
		}
		return menu;
	}

	public static CaptionedItem createCaptionedToggle() {
		return new CaptionedItem(1);
	}

	public static ScrollBar createScrollBar() {
		return new ScrollBar();
	}

	/**
	 * Styles the view, turns on its vertical bar and bars, then styles verticalBar separately, so
	 * that field must already be set once the constructor returns.
	 */
	public static BrowserView createBrowserView() {
		final BrowserView widget = new BrowserView();
		widget.setStyle(-2138046464);
		widget.setVerticalBarVisible(true);
		widget.setBarsEnabled(true);
		widget.setAnchor(6);
		widget.verticalBar.setStyle(-2133852160);
		return widget;
	}

	public static TitledItem createTitledItemZero() {
		final TitledItem widget = new TitledItem(0);
		widget.setStyle(-2147483625);
		return widget;
	}

	public static TitledItem createTitledItemOne() {
		final TitledItem widget = new TitledItem(1);
		widget.setStyle(-2147483624);
		return widget;
	}

	public static TitledItem createTitledItemThree() {
		final TitledItem widget = new TitledItem(3);
		widget.setStyle(-2147483642);
		return widget;
	}

	public static TitledItem createTitledItemTwo() {
		final TitledItem widget = new TitledItem(2);
		widget.setStyle(-2147483623);
		return widget;
	}

	public static IconTextLayout createIconTextLayout() {
		final IconTextLayout widget = new IconTextLayout();
		widget.setStyle(-2147483610);

		return widget;
	}

	public static TitleBarItem createTitleBarItem() {
		final TitleBarItem titleBarItem = new TitleBarItem();
		titleBarItem.setStyle(-2147483645);

		return titleBarItem;
	}

	public static DualLabelRow createDualLabelRow() {
		final DualLabelRow widget = new DualLabelRow();
		widget.setStyle(-2147483644);

		return widget;
	}

	public static AddressBar createAddressBar() {
		final AddressBar widget = new AddressBar();
		widget.setStyle(-2147483633);
		return widget;
	}

	public static Header createHeader() {
		final Header widget = new Header();
		widget.setStyle(-2147483641);
		return widget;
	}

	public static TextPanel createTextPanel() {
		final TextPanel widget = new TextPanel();
		widget.setStyle(-2147483632);
		return widget;
	}

	public static BrowserTextPanel createBrowserTextPanel() {
		final BrowserTextPanel widget = new BrowserTextPanel();
		widget.setStyle(-2147483643);
		return widget;
	}

	public static DelayedSelectList createDelayedSelectList() {
		final DelayedSelectList widget = new DelayedSelectList();
		widget.setStyle(-2147483622);
		return widget;
	}

	/**
	 * Differs from createBrowserTextPanel only by setSecure(true), which is called before the
	 * shared style id is applied.
	 */
	public static BrowserTextPanel createSecureBrowserTextPanel() {
		final BrowserTextPanel widget = new BrowserTextPanel();
		widget.setSecure(true);
		widget.setStyle(-2147483643);
		return widget;
	}

	public static TrackGroupWidget createTrackGroupWidget() {
		final TrackGroupWidget widget = new TrackGroupWidget();
		widget.setStyle(-2147483637);
		return widget;
	}

	public static StackContainer createItemGroup() {
		final StackContainer widget = new StackContainer();
		widget.setStyle(-2147483629);
		return widget;
	}

	public static CoverFlowMenu createCoverFlowMenu() {
		final CoverFlowMenu widget = new CoverFlowMenu();
		widget.setStyle(-2147483639);
		return widget;
	}

	public static Backdrop createBackdrop() {
		final Backdrop widget = new Backdrop();
		widget.setStyle(-2147483634);
		return widget;
	}

	public static CyclicSwitch createCyclicSwitch() {
		final CyclicSwitch widget = new CyclicSwitch();
		widget.setStyle(-2147483640);
		return widget;
	}

	public static Task createTask() {
		final Task widget = new Task();
		widget.setStyle(-2147483636);
		return widget;
	}

	public static MediaItemView createMediaItemView() {
		final MediaItemView widget = new MediaItemView();
		widget.setStyle(-2147483635);
		return widget;
	}

	public static SegmentBar createSegmentBar() {
		final SegmentBar widget = new SegmentBar();
		widget.setStyle(-2147483627);
		return widget;
	}

	public static VolumeSlider createVolumeSlider() {
		final VolumeSlider widget = new VolumeSlider();
		widget.setStyle(-2147483631);
		return widget;
	}

	public static InputToolbar createInputToolbar() {
		final InputToolbar widget = new InputToolbar();
		widget.setStyle(-2147483618);
		return widget;
	}

	/**
	 * Shares its style id with createPlayPauseControlRight and createPlayerBar. Only the mode
	 * passed to setMode (0 here, 1 there) tells the two controls apart.
	 */
	public static PlayPauseControl createPlayPauseControlLeft() {
		final PlayPauseControl widget = new PlayPauseControl();
		widget.setMode(0);
		widget.setStyle(-2147483628);
		return widget;
	}

	public static PlayPauseControl createPlayPauseControlRight() {
		final PlayPauseControl widget = new PlayPauseControl();
		widget.setMode(1);
		widget.setStyle(-2147483628);
		return widget;
	}

	public static FocusFrame createFocusFrame() {
		final FocusFrame widget = new FocusFrame();
		widget.setStyle(-2147483611);
		return widget;
	}

	public static FormItem createPlayerProgressPage() {
		final FormItem widget = new FormItem() {
			// Each slot index is at once the child index, because the initializer adds children in
			// slot order, and the bit position in visibleMask. SLOT_COUNT sizes both per-slot
			// arrays.
			private static final int SLOT_POSITION = 0;
			private static final int SLOT_DURATION = 1;
			private static final int SLOT_SLIDER = 2;
			private static final int SLOT_SHUFFLE = 3;
			private static final int SLOT_REPEAT = 4;
			private static final int SLOT_COMMAND = 5;
			private static final int SLOT_DROP_DOWN = 6;
			private static final int SLOT_TITLE = 7;
			private static final int SLOT_ARTIST_ALBUM = 8;
			private static final int SLOT_QUIT = 9;
			private static final int SLOT_SLIDE_SHOW = 10;
			private static final int SLOT_BACK = 11;
			private static final int SLOT_COUNT = 12;

			// style sub ids, one per slot
			private final int[] slotIds = {16, 17, 10, 18, 19, 21, 20, 4, 1, 8, 31, 37};
			// sample texts that fix the width of text slots
			private final String[] slotPatterns = {"-99:99", "-99:99", null, null, null, null, null,
					"9999/9999", null, null, null, null};

			// While true, isSlotVisible shows only the quit and slide-show slots (and back in
			// default modes), and setBounds2 places those two via layoutSlider.
			private boolean timerRunning;
			private boolean hasPosition;
			// hasPosition, hasDuration and hasTitle gate isSlotEnabled, so those labels stay
			// hidden until data has arrived.
			private boolean hasDuration;
			public boolean compact;
			private boolean hasTitle;
			private boolean controlsEnabled;
			private boolean showRemaining;
			// Times are in microseconds, as toSeconds shows. A duration of -1 means unknown, and a
			// seekTarget of -1 means no seek is pending.
			private long duration = 0;
			private long position = 0;
			private long seekTarget = -1;
			private int layoutMode;
			// Starts as Integer.MAX_VALUE, which sets bits 0 to 30 and so covers all twelve slots.
			private int visibleMask;

			{
				compact = true;
				for (int i = 0; i < SLOT_COUNT; ++i) {
					// Children must be added before any getChild call below, because every other
					// method casts getChild(slot) to the slot's widget type.
					addChild(createChild(i));
				}
				hasTitle = false;
				hasPosition = false;
				hasDuration = false;
				visibleMask = Integer.MAX_VALUE;
				// The fields are first set opposite to their wanted values so that each setter
				// below sees a change. setLayoutMode(0) then clears the artist/album mask bit,
				// setControlsEnabled(false) disables the slider while controlsEnabled is still
				// true, and setShowRemaining(false) requests a layout.
				layoutMode = -1;
				showRemaining = true;
				controlsEnabled = true;
				setLayoutMode(0);
				setControlsEnabled(false);
				setShowRemaining(false);
			}

			public boolean isActivatable() {
				return false;
			}

			public final void setShowRemaining(boolean enabled) {
				if (enabled != showRemaining) {
					showRemaining = enabled;
					requestLayout();
				}
			}

			// On disable, the slider is turned off before the flag is cleared, because
			// setSliderEnabled does nothing once controlsEnabled is false. Enabling again does not
			// re-enable the slider itself.
			public final void setControlsEnabled(boolean enabled) {
				if (controlsEnabled != enabled) {
					if (!enabled) {
						setSliderEnabled(false);
					}
					controlsEnabled = enabled;
				}
			}

			// Makes a fresh widget for each slot index 0 to 11, so the default null is only
			// reached for other indices. onStyleChanged is the only caller shown that null-checks
			// children.
			private BaseWidget createChild(int parentId) {
				switch (parentId) {
				case SLOT_POSITION:
				case SLOT_DURATION: {
					final MarqueeText text = new MarqueeText();
					text.setOverflowMode(9);
					return text;
				} case SLOT_SLIDER: {
					final Slider slider = new Slider();
					slider.setSuppressed(true);
					slider.setMinValue(0.0F);
					slider.setMaxValue(1.0F);
					// The slider works in fractions from 0 to 1. Dragging starts a seek, and
					// releasing requests one; both methods scale the fraction by duration.
					slider.listener = new SliderListener() {
						public void valueChanged(float value) {
							beginSeekFraction(value);
						}

						public void valueFinished(float value) {
							requestSeekFraction(value);
						}
					};
					return slider;
				} case SLOT_SHUFFLE:
				case SLOT_REPEAT: {
					final Widget toggle = new CaptionedItem(0);
					final String id = parentId == SLOT_REPEAT ?
							"com.altarel.playerProgress.repeat" :
							"com.altarel.playerProgress.shuffle";
					toggle.setSuppressed(true);
					// isSlotVisible needs a non-null action on CaptionedItem children. Shuffle and
					// repeat get theirs here, with this as target, so matchesKey and matchesValue
					// receive their events.
					toggle.action = id;
					toggle.target = this;
					return toggle;
				} case SLOT_COMMAND:
				case SLOT_DROP_DOWN:
				case SLOT_BACK: {
					// Command, drop-down and back start with no action, so isSlotVisible reports
					// them hidden until an action is assigned. setCommand does this for the
					// command slot.
					final CaptionedItem caption = new CaptionedItem(1);
					caption.setSuppressed(true);
					caption.setLocked(true);
					return caption;
				} case SLOT_TITLE: {
					return new MarqueeText();
				} case SLOT_ARTIST_ALBUM: {
					final MarqueeText text = new MarqueeText();
					text.setOverflowMode(9);
					return text;
				} case SLOT_QUIT: {
					final MarqueeText text = new MarqueeText();
					text.setText(BaseWidget.getThemeManager().getSoftKeyName(-15));
					text.setTextAlign(2);
					return text;
				} case SLOT_SLIDE_SHOW: {
					final SlideShow slideShow = new SlideShow();
					slideShow.setMode(1);
					return slideShow;
				} default: {
					return null;
				}
				}
			}

			public final void onEvent(int eventId, Object value, MediaPlayer player) {
				// Events are handled only while isHiddenInTree() is false. Otherwise they are
				// dropped.
				if (isHiddenInTree()) {
					return;
				}
				switch (eventId) {
				// 602 only ends any slider drag and player seek.
				case 602:
					resetSeek();
					break;
				// 609 clears the seek and resyncs the slider, then falls through to 607 to reload
				// the time.
				case 609:
					resetSeek();
					seekTarget = -1;
					updateSliderFromSeek();
					// falls through
				case 607: {
					position = player.getMediaTime();
					final long apiDur = player.getDuration();
					if (apiDur >= 0) {
						// A known duration is kept at least equal to position. For example,
						// position 5000000 with apiDur 4000000 gives a duration of 5000000.
						duration = Math.max(position, apiDur);
					} else {
						duration = -1;
					}
					updateSliderFromPosition();
					updateLabels();
					break;
				}
				// Resets to position 0 and duration 1, so the slider fraction is 0 without a zero
				// divisor. It then hides the labels, stops the timer and disables the slider.
				case 606:
					seekTarget = -1;
					resetSeek();
					position = 0;
					duration = 1;
					updateSliderFromPosition();
					clearLabels();
					stopUpdates();
					setSliderEnabled(false);
					break;
				case 601:
				// 601 and 603 end any seek, stop the timer and enable the slider.
				case 603:
					resetSeek();
					stopUpdates();
					setSliderEnabled(true);
					break;
				case 600:
					updateTitle();
					startUpdates();
					break;
				case 613: {
					break;
				}
				case 610: {
					// The value must be a Long here, or the cast fails. While seekTarget is 0 or
					// more, the slider and position label show the target instead of the playing
					// position.
					seekTarget = (Long) value;
					updateSliderFromSeek();
					updateLabels();
					break;
				}
				case 611:
					seekTarget = -1;
					updateSliderFromSeek();
					updateLabels();
					break;
				default:
					return;
				}
			}

			private void resetSeek() {
				// The media player is fetched from CacheManager on each call rather than stored on
				// the widget.
				final Slider slider = (Slider) getChild(SLOT_SLIDER);
				slider.endDrag();
				final MediaPlayer player = (MediaPlayer) CacheManager.getOrCreateCache(6);
				player.endSeek();
			}

			private void setSliderEnabled(boolean enabled) {
				if (!controlsEnabled) {
					return;
				}
				final Slider slider = (Slider) getChild(SLOT_SLIDER);
				slider.setEnabled(enabled);
				// Hit transparency is the inverse of enabled, so a disabled slider passes touches
				// through.
				slider.setHitTransparent(!enabled);
			}

			public final void beginSeekFraction(float fractionX) {
				final MediaPlayer player = (MediaPlayer) CacheManager.getOrCreateCache(6);
				// The fraction times duration is truncated toward zero. For example, 0.25 ×
				// 200000000 gives a seek to 50000000.
				player.beginSeek((long) (fractionX * duration));
			}

			public final void requestSeekFraction(float f) {
				final MediaPlayer player = (MediaPlayer) CacheManager.getOrCreateCache(6);
				player.requestSeek((long) (f * duration));
			}

			public final void handleStateChange(int newVal) {
				// Only 1206 and 1207 refresh the toggles; other values are ignored.
				switch (newVal) {
				case 1206:
				case 1207:
					updateToggles();
					break;
				}
			}

			// microseconds to whole seconds, rounded up
			private int toSeconds(long timeInUs) {
				// Rounds up, and any negative time maps to -1. For example, 1 gives 1, 1000000
				// gives 1, 1000001 gives 2 and 0 gives 0.
				return timeInUs < 0 ? -1 : (int) ((timeInUs + 1000000 - 1) / 1000000);
			}

			private void stopUpdates() {
				// Flipping timerRunning changes which slots isSlotVisible reports, so a redraw is
				// requested.
				timerRunning = false;
				((SlideShow) getChild(SLOT_SLIDE_SHOW)).stopTimer();
				invalidate();
			}

			private void startUpdates() {
				timerRunning = true;
				((SlideShow) getChild(SLOT_SLIDE_SHOW)).startTimer();
				invalidate();
			}

			private void updateSliderFromPosition() {
				// Skipped while a seek target is pending, so a position update does not pull the
				// slider away from the target. For example, position 30000000 over duration
				// 120000000 gives 0.25.
				if (seekTarget < 0 && isSlotEnabled(SLOT_SLIDER)) {
					final Slider slider = (Slider) getChild(SLOT_SLIDER);
					final float fraction = duration != 0 ? (float) position/(float) duration : 0;
					slider.setValue(fraction);
				}
			}

			private void updateSliderFromSeek() {
				if (seekTarget < 0) {
					updateSliderFromPosition();
					return;
				}
				// With no seek pending, this defers to the position. A zero or unknown duration
				// leaves the slider where it is.
				if (isSlotEnabled(SLOT_SLIDER) && duration > 0) {
					final float sliderValue = (float) seekTarget/(float) duration;
					final Slider slider = (Slider) getChild(SLOT_SLIDER);
					slider.setValue(sliderValue);
				}
			}

			private void updateLabels() {
				hasPosition = true;
				hasDuration = duration >= 0;
				// For example, duration 180000000 and time 45000000 show 45 seconds for position
				// and 135 seconds for the duration label. showRemaining is passed to formatTime.
				final long time = seekTarget >= 0 ? seekTarget : position;
				final BaseWidget positionText = getChild(SLOT_POSITION);
				((MarqueeText) positionText).setText(StringUtils.formatTime(toSeconds(time), false));
				final BaseWidget durationText = getChild(SLOT_DURATION);
				if (hasDuration) {
					((MarqueeText) durationText).setText(StringUtils.formatTime(toSeconds(duration - time), showRemaining));
				}
				// Each label's hidden flag is set to the inverse of isSlotEnabled for its slot.
				positionText.setHidden(!isSlotEnabled(SLOT_POSITION));
				durationText.setHidden(!isSlotEnabled(SLOT_DURATION));
			}

			private void clearLabels() {
				final BaseWidget positionText = getChild(SLOT_POSITION);
				final BaseWidget durationText = getChild(SLOT_DURATION);
				// Clearing both flags makes isSlotEnabled false for these slots until the next
				// updateLabels.
				hasPosition = false;
				hasDuration = false;
				positionText.setHidden(true);
				durationText.setHidden(true);
			}

			public final void setBounds2(Rect rect) {
				// layoutSlot consumes this copy by shrinking it as slots are placed, while
				// layoutSlider gets the untouched rect.
				final Rect area = new Rect(rect);
				if (timerRunning) {
					layoutSlider(rect);
				}
				if (compact) {
					// In compact form, artist/album takes a full-width strip first. Align 6 takes
					// space from the left, 10 from the right, 17 from the top and 33 from the
					// bottom.
					layoutSlot(area, SLOT_ARTIST_ALBUM, 33, 1);
					// isWideLayout always returns false, so only the else branch runs.
					if (isWideLayout()) {
						if (isSlotVisible(SLOT_COMMAND)) {
							layoutSlot(area, SLOT_DROP_DOWN, 6, 0);
							layoutSlot(area, SLOT_COMMAND, 10, 0);
						} else {
							layoutSlot(area, SLOT_DROP_DOWN, 10, 0);
						}
						layoutSlot(area, SLOT_BACK, 6, 0);
						layoutSlot(area, SLOT_SHUFFLE, 6, 0);
						layoutSlot(area, SLOT_REPEAT, 10, 0);
						layoutSlot(area, SLOT_POSITION, 20, 0);
						layoutSlot(area, SLOT_DURATION, 24, 0);
						layoutSlot(area, SLOT_SLIDER, 33, 1);
						layoutSlot(area, SLOT_TITLE, 17, 0);
					} else {
						layoutSlot(area, SLOT_BACK, 6, 0);
						layoutSlot(area, SLOT_SHUFFLE, 6, 0);
						layoutSlot(area, SLOT_REPEAT, 10, 0);
						layoutSlot(area, SLOT_POSITION, 6, 0);
						layoutSlot(area, SLOT_DURATION, 10, 0);
						// The slider gets whatever width is left. Align 3 is not in layoutSlot's
						// switch, so the area is not reduced afterwards.
						layoutSlot(area, SLOT_SLIDER, 3, 1);
						getChild(SLOT_DROP_DOWN).setHidden(true);
						getChild(SLOT_COMMAND).setHidden(true);
					}
				} else /* not compact */ {
					layoutSlot(area, SLOT_COMMAND, 17, 0);
					layoutSlot(area, SLOT_DROP_DOWN, 33, 0);
					// Position and duration are placed inside the slider's row after shrinkBy is
					// called with the negated label height.
					final Rect left = new Rect(layoutSlot(area, SLOT_SLIDER, 3, 1));
					final int height = getChild(SLOT_POSITION).constrainSize(Dimension.ZERO).height;
					left.shrinkBy(0, -height);
					layoutSlot(left, SLOT_POSITION, 17, 0);
					layoutSlot(left, SLOT_DURATION, 33, 0);
				}
			}

			private void layoutSlider(Rect area) {
				final BaseWidget leftLabel = getChild(SLOT_QUIT);
				final Dimension leftDim = leftLabel.constrainSize(Dimension.ZERO);
				final BaseWidget rightLabel = getChild(SLOT_SLIDE_SHOW);
				final Dimension rightDim = rightLabel.constrainSize(Dimension.ZERO);

				final int totalDimension = leftDim.width + rightDim.width;
				final Rect slotRight = new Rect();
				final Rect slotLeft = new Rect();
				// When the two widgets do not fit, the slide show keeps its size at the right and
				// quit gets the rest on the left. If nothing is left over, quit keeps an empty
				// rect.
				if (totalDimension > area.width) {
					slotRight.setSizeFrom(rightDim);
					slotRight.alignTo(10, area);
					if (area.width > slotRight.width) {
						slotLeft.setSize(area.width - slotRight.width, area.height);
						slotLeft.alignTo(6, area);
					}
				} else {
					leftDim.height = Math.min(leftDim.height, area.height);
					slotLeft.setSizeFrom(leftDim);
					// When they fit, the pair is centered as a group. For example, a width of 200
					// with 60 + 40 gives xPos 50, so quit starts at 50 and the slide show at 110.
					final int xPos = area.x + (area.width - totalDimension)/2;
					final int yPos = area.y + Math.max(0, (area.height - slotLeft.height)/2);
					slotLeft.setPosition(xPos, yPos);
					rightDim.height = Math.min(rightDim.height, area.height);
					slotRight.setSizeFrom(rightDim);
					final int yPos2 = area.y + Math.max(0, (area.height - slotRight.height)/2);
					slotRight.setPosition(xPos + slotLeft.width, yPos2);
				}
				leftLabel.setBounds(slotLeft);
				rightLabel.setBounds(slotRight);
			}

			public final void setTitle(String title) {
				final MarqueeText titleText = (MarqueeText) getChild(SLOT_TITLE);
				titleText.setText(title);
				// Setting hasTitle allows isSlotEnabled(SLOT_TITLE) to pass from now on.
				hasTitle = true;
				titleText.setHidden(false);
				requestLayout();
			}

			public final void updateTitle() {
				// Builds "title - artist" only when the artist/album slot is enabled. Empty parts
				// are replaced by bracketed theme strings, and a media object that is not a
				// MemberInfo leaves the text unchanged.
				if (!isSlotEnabled(SLOT_ARTIST_ALBUM)) {
					return;
				}
				final MediaPlayer player = (MediaPlayer) CacheManager.getOrCreateCache(6);
				final Object obj = player.getMediaObject();
				if (obj instanceof MemberInfo) {
					final MemberInfo info = (MemberInfo) obj;
					String title = info.getLabel();
					String artist = info.prefixA;
					if (!StringUtils.isNotEmpty(title)) {
						title = AppInfo.bracket(BaseWidget.getThemeManager().getSoftKeyName(-23));
					}
					if (!StringUtils.isNotEmpty(artist)) {
						artist = AppInfo.bracket(BaseWidget.getThemeManager().getSoftKeyName(-24));
					}
					final String str = title + " - " + artist;
					final BaseWidget target = getChild(SLOT_ARTIST_ALBUM);
					((MarqueeText) target).setText(str);
				}
			}

			public final void updateToggles() {
				final PlayQueue player = (PlayQueue) CacheManager.getOrCreateCache(5);
				final CaptionedItem w1 = (CaptionedItem) getChild(SLOT_SHUFFLE);
				// State 1 means on and 0 means off. Shuffle mirrors hasAutoContinue and repeat
				// mirrors isRepeat.
				w1.setState(player.hasAutoContinue() ? 1 : 0);
				final CaptionedItem w2 = (CaptionedItem) getChild(SLOT_REPEAT);
				w2.setState(player.isRepeat() ? 1 : 0);
			}

			// Stricter than isSlotVisible, because position, duration and title also need their
			// data flags.
			public final boolean isSlotEnabled(int id) {
				if (id == SLOT_POSITION && !hasPosition
						|| id == SLOT_DURATION && !hasDuration
						|| id == SLOT_TITLE && !hasTitle) {
					return false;
				}
				return isSlotVisible(id);
			}

			public final boolean isSlotVisible(int slotId) {
				final boolean explicitVisibility = (1 << slotId & visibleMask) != 0;
				final boolean isMediaSlot = slotId == SLOT_QUIT || slotId == SLOT_SLIDE_SHOW;
				// The base rule: while the timer runs only quit and slide show are shown, and
				// otherwise a slot needs its mask bit and must not be one of those two.
				boolean isVisible = timerRunning ? isMediaSlot : explicitVisibility & !isMediaSlot;
				// The layout mode then overrides the base rule. In default modes, back takes the
				// "enable.back.menu" value regardless of the timer or its mask bit.
				switch (layoutMode) {
				case 0:
				case 1:
				case 30:
				case 31:
					switch (slotId) {
					case SLOT_SHUFFLE:
					case SLOT_REPEAT:
					case SLOT_COMMAND:
					case SLOT_DROP_DOWN:
					case SLOT_BACK:
						isVisible = false;
						break;
					}
					break;
				case 256:
					switch (slotId) {
					case SLOT_COMMAND:
					case SLOT_DROP_DOWN:
					case SLOT_BACK:
						isVisible = false;
						break;
					}
					break;
				default:
					switch (slotId) {
					case SLOT_SHUFFLE:
					case SLOT_REPEAT:
					case SLOT_COMMAND:
					case SLOT_DROP_DOWN:
					case SLOT_TITLE:
						isVisible = false;
						break;
					case SLOT_BACK:
						isVisible = AppConfig.getInstance().getBoolean("enable.back.menu", true);
						break;
					}
					break;
				}
				final BaseWidget w2 = getChild(slotId);
				// A CaptionedItem is shown only with a non-null action. For example, repeat in
				// mode 256 with the timer stopped and bit 4 set is visible.
				if (w2 instanceof CaptionedItem) {
					final Widget wl = (CaptionedItem) w2;
					return isVisible && wl.action != null;
				}
				return isVisible;
			}

			public final void setMaskBit(int slot, boolean visible) {
				final int prev = visibleMask;
				final int bit = 1 << slot;
				if (visible) {
					visibleMask |= bit;
				} else {
					visibleMask &= ~bit;
				}
				// Only an actual change of the mask triggers invalidate.
				if (prev != visibleMask) {
					invalidate();
				}
			}

			private Rect layoutSlot(Rect area, int slotId, int align, float fraction) {
				// A hidden slot returns Rect.EMPTY and leaves the area unchanged.
				if (!isSlotVisible(slotId)) {
					return Rect.EMPTY;
				}
				final BaseWidget w2 = getChild(slotId);
				final Dimension dim = w2.constrainSize(Dimension.ZERO);
				// A new Dimension replaces the shared ZERO instance, so the width written below
				// never lands in that constant.
				final Dimension dim2 = dim == Dimension.ZERO ? new Dimension(dim) : dim;
				// Width comes from the fraction of the area if one is given, otherwise from a
				// sample text such as "-99:99", so the time labels keep a fixed width as the
				// digits change.
				if (fraction != 0) {
					dim2.width = (int) ((float) area.width*fraction);
				} else if (slotPatterns[slotId] != null) {
					dim2.width = ((MarqueeText) w2).getTextWidth(slotPatterns[slotId]);
				}
				final Rect slotRect = new Rect();
				if (dim2.width > 0 && dim2.height > 0) {
					slotRect.setSizeFrom(dim2);
					slotRect.alignTo(align, area);
					w2.setBounds(slotRect);
				} else {
					// A zero-size slot is hidden and takes no space, because slotRect stays empty.
					w2.setHidden(true);
				}
				// take the placed slot out of the remaining area
				switch (align) {
				case 6:
					area.x += slotRect.width;
					area.width -= slotRect.width;
					break;
				case 10:
					area.width -= slotRect.width;
					break;
				case 17:
					area.y += slotRect.height;
					area.height -= slotRect.height;
					break;
				case 33:
					area.height -= slotRect.height;
					break;
				}
				return slotRect;
			}

			public final int computePreferredWidth() {
				if (compact) {
					// Compact layout reports a preferred width of 0. Otherwise the width is sized
					// to the sample "-999:9999" in the position label.
					return 0;
				}
				final MarqueeText w2 = (MarqueeText) getChild(SLOT_POSITION);
				return w2.getTextWidth("-999:9999");
			}

			public final int computePreferredHeight(int width) {
				// sliderHeight holds the taller of the quit label and the slide show, and it sets
				// a minimum for every branch.
				final int sliderHeight = Math.max(getChild(SLOT_QUIT).constrainSize(new Dimension(width, 0)).height, getChild(SLOT_SLIDE_SHOW).constrainSize(new Dimension(width, 0)).height);
				if (compact) {
					final int h2 = getChild(SLOT_SLIDER).constrainSize(new Dimension(width, 0)).height;
					int labelHeight = Math.max(getChild(SLOT_POSITION).constrainSize(new Dimension(width, 0)).height, getChild(SLOT_DURATION).constrainSize(new Dimension(width, 0)).height);
					if (isWideLayout()) {
						int h = Math.max(labelHeight + h2, slotHeight(SLOT_BACK, width));
						final int h3 = Math.max(slotHeight(SLOT_DROP_DOWN, width), slotHeight(SLOT_COMMAND, width));
						h = Math.max(h, h3);
						h += slotHeight(SLOT_ARTIST_ALBUM, width);
						h = Math.max(h, sliderHeight);
						return h;
					} else {
						// Takes the tallest of labels, slider and back (back is measured even when
						// hidden), then adds the artist row. For example, 20, 10 and 24 plus 18
						// gives 42.
						labelHeight = Math.max(labelHeight, h2);
						labelHeight = Math.max(labelHeight, getChild(SLOT_BACK).constrainSize(new Dimension(width, 0)).height);
						labelHeight = Math.max(labelHeight, h2);
						labelHeight += slotHeight(SLOT_ARTIST_ALBUM, width);
						labelHeight = Math.max(labelHeight, sliderHeight);
						return labelHeight;
					}
				} else {
					int h = 0;
					// Sums the visible heights of slots 0 to 8 only.
					for (int i = 0; i < 9; ++i) {
						h += slotHeight(i, width);
					}
					return Math.max(h, sliderHeight);
				}
			}

			private boolean isWideLayout() {
				return false;
			}

			private int slotHeight(int slotId, int width) {
				return isSlotVisible(slotId) ? getChild(slotId).constrainSize(new Dimension(width, 0)).height : 0;
			}

			public final void onStyleChanged(final int style) {
				for (int i = 0; i < SLOT_COUNT; ++i) {
					final BaseWidget widget = getChild(i);
					if (widget != null) {
						// Each existing child gets the page style combined with its own sub id
						// from slotIds.
						widget.setStyle(IdCodec.withSub(style, slotIds[i]));
					}
				}
			}

			public final void onHide() {
				// Full-layout pages flag the root page while shown and clear the flag on hide. The
				// slide-show timer is stopped in either case.
				if (!isCompactLayout()) {
					final BrowserPage p = getRootContainer();
					if (p != null) {
						p.setProperty("PAGE_CONTAINS_PLAY_PROGRESS", null);
					}
				}
				((SlideShow) getChild(SLOT_SLIDE_SHOW)).stopTimer();
			}

			public final void onShow() {
				if (!isCompactLayout()) {
					final BrowserPage p = getRootContainer();
					if (p != null) {
						p.setProperty("PAGE_CONTAINS_PLAY_PROGRESS", Boolean.TRUE);
					}
				} else {
					final Messenger tm = getTheme();
					if (tm != null) {
						tm.resetFocus();
					}
				}
				final MediaPlayer mo = (MediaPlayer) CacheManager.getOrCreateCache(6);
				// Resyncs with the player state. The switch runs before seekTarget is cleared, and
				// states not listed change nothing.
				switch (mo.getState()) {
				case 0:
					position = 0;
					duration = 1;
					updateSliderFromPosition();
					clearLabels();
					stopUpdates();
					setSliderEnabled(false);
					break;
				case 1:
					startUpdates();
					setSliderEnabled(false);
					break;
				case 2:
				case 3:
					setSliderEnabled(true);
					stopUpdates();
					position = mo.getMediaTime();
					// Unlike event 607, the duration is taken as given, without clamping it to the
					// position.
					duration = mo.getDuration();
					updateSliderFromPosition();
					updateLabels();
					break;
				}
				seekTarget = -1;
				updateTitle();
				updateToggles();
			}

			public final void setCommand(String id, KeyValueMatcher target) {
				// Giving the command slot an action and target makes it eligible for visibility.
				final Widget button = (CaptionedItem) getChild(SLOT_COMMAND);
				button.action = id;
				button.target = target;
			}

			public final void setLayoutMode(int layoutMode) {
				if (layoutMode != this.layoutMode) {
					this.layoutMode = layoutMode;
					// The artist/album mask bit is set only for mode 256, the compact mode
					// according to isCompactLayout.
					setMaskBit(SLOT_ARTIST_ALBUM, layoutMode == 256);
					invalidate();
				}
			}

			public final void setTitleHidden(boolean hidden) {
				// Passing true sets the artist/album mask bit, un-hides the widget and refreshes
				// its text. Passing false clears the bit and hides it.
				setMaskBit(SLOT_ARTIST_ALBUM, hidden);
				getChild(SLOT_ARTIST_ALBUM).setHidden(!hidden);
				if (hidden) {
					updateTitle();
				}
				invalidate();
			}

			public final boolean isInteractive() {
				if (!super.isInteractive()) {
					return false;
				}
				// Interactive only in mode 256, and only when the superclass agrees.
				return isCompactLayout();
			}

			public final void onHover(Point point, boolean entered) {
				// Only entering activates; leaving does nothing.
				if (entered) {
					activate();
				}
			}

			public final boolean matchesKey(String action, Actionable item) {
				// Uses reference comparison, which matches the same literals assigned in
				// createChild because Java interns identical string literals.
				if (action == "com.altarel.playerProgress.repeat" || action == "com.altarel.playerProgress.shuffle") {
					item.setEnabled(true);
					return true;
				}
				return super.matchesKey(action, item);
			}

			public final boolean matchesValue(String action, Actionable item) {
				final PlayQueue player = (PlayQueue) CacheManager.getOrCreateCache(5);
				if (action == "com.altarel.playerProgress.repeat" && item instanceof CaptionedItem) {
					// A toggle state of 1 turns the matching PlayQueue setting on; any other state
					// turns it off.
					player.setRepeat(((CaptionedItem) item).getState() == 1);
					return true;
				}
				if (action == "com.altarel.playerProgress.shuffle" && item instanceof CaptionedItem) {
					player.setShuffle(((CaptionedItem) item).getState() == 1);
					return true;
				}
				return super.matchesValue(action, item);
			}

			public final boolean isCompactLayout() {
				return layoutMode == 256;
			}

			public final void onRootChanged(final Window change) {
				final BrowserPage page = getRootContainer();
				final Messenger tm = getTheme();
				// Tells the theme's page watcher that the current root page was removed, provided
				// the page, theme and watcher all exist.
				if (page != null && tm != null) {
					final PlayerPageWatcher watcher = tm.pageWatcher;
					if (watcher != null) {
						watcher.onPageRemoved(page);
					}
				}
			}

			public final void invalidate() {
				// Inside a Task, a layout request goes to the Task instead of a plain invalidate.
				// Every invalidate call in this class goes through here.
				final Task task = parent instanceof Task ? (Task) parent : null;
				if (task != null) {
					task.requestLayout();
				} else {
					super.invalidate();
				}
			}
		};
		// The children already exist at this point, because the instance initializer adds them.
		widget.setStyle(-2147483614);

		return widget;
	}

	public static PlayerBar createPlayerBar() {
		final PlayerBar widget = new PlayerBar();
		widget.setStyle(-2147483628);
		return widget;
	}

	public static PlayerBar createMiniPlayerBar() {
		final PlayerBar widget = new PlayerBar();
		// The inline player style with its "mini-player" sub style.
		widget.setStyle(-2135949292);
		return widget;
	}

	public static SlideshowItem createSlideshow() {
		final SlideshowItem widget = new SlideshowItem();
		widget.setStyle(-2147483640);
		return widget;
	}

	public static CacheUsagePanel createPanelWidget() {
		final CacheUsagePanel widget = new CacheUsagePanel();
		widget.setStyle(-2147483626);
		return widget;
	}

	public static TitledSizeRow createLayoutWidget() {
		final TitledSizeRow widget = new TitledSizeRow();
		widget.setStyle(-2147483616);
		return widget;
	}

	public static SlideTabPanel createSlideTabPanel() {
		final SlideTabPanel widget = new SlideTabPanel();
		widget.setStyle(-2147483638);
		return widget;
	}

	public ToggleButton createToggleButton() {
		// The library's track rows: a long press shows the track menu bound to the row's track.
		final ToggleButton widget = new ContentFilter();
		widget.setStyle(-2147483615);
		return widget;
	}

	public static PlaylistMenu createPlaylistMenu() {
		final PlaylistMenu widget = new PlaylistMenu();
		widget.setStyle(-2147483613);
		return widget;
	}

	public static FramePanel createFramePanel(int selectedOption) {
		// selectedOption goes straight to the constructor, and the style is applied afterwards.
		final FramePanel widget = new FramePanel(selectedOption);
		widget.setStyle(-2147483647);
		return widget;
	}

	public static Page createPage() {
		return new Page();
	}

	/**
	 * Creates the page shown inside a dialog, its bars styled as the message box.
	 */
	public static Page createDialogPage() {
		final Page page = new Page();

		// bar config
		page.getToolbar().setStyle(-2105540607);
		page.getMenuBar().setStyle(-2106589183);
		page.getRightBar().setStyle(-2104492031);

		return page;
	}

	public void addTitleItems(FilterableListScreen screen, String text, boolean localContent, StyleSheet sheet) {
		// Existing children are removed first, so repeated calls replace the title items rather
		// than adding more. The order is bitmap, then a focus frame for local content only, then
		// the text.
		screen.removeAllChildren2();
		final BitmapPanel titleBitmap = new BitmapPanel();
		titleBitmap.setStyle(-2144337918);
		titleBitmap.setStyleSheet(sheet);
		screen.addChild(titleBitmap);
		if (localContent) {
			final FocusFrame focusFrame = UiFactory.createFocusFrame();
			focusFrame.setStyleSheet(sheet);
			screen.addChild(focusFrame);
		}
		final TextPanel title = new TextPanel();
		title.setString(text);
		title.setStyle(-2146435070);
		// The title is hidden when the text is empty.
		title.setHidden(!StringUtils.isNotEmpty(text));
		title.setStyleSheet(sheet);
		screen.addChild(title);
	}

	public static GridLayout createGridLayout() {
		final GridLayout widget = new GridLayout();
		widget.setStyle(-2147483630);
		return widget;
	}

	public static final int selectByMenuText(int forShort, int forLong, int forDefault) {
		final AppConfig config = AppConfig.getInstance();
		// "menu.text" is read with forDefault as the fallback. A value of 1 picks forShort, 2
		// picks forLong, and anything else picks forDefault.
		final int styleMode = config.getInt("menu.text", forDefault);
		switch (styleMode) {
		case 1:
			return forShort;
		case 2:
			return forLong;
		default:
			return forDefault;
		}
	}

	public static ContactPicker createContactPicker() {
		final ContactPicker widget = new ContactPicker();
		widget.setStyle(-2147483603);

		return widget;
	}
}
