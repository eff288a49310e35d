/*
 * Hosts one page at a time in a scroll pane, stacking the page's toolbar, right bar, an optional
 * command bar and the scrolling menu-bar content inside a screen-transition view. showPage and
 * attachPage swap those pieces in, and layoutChildren, layout and refreshLayout place them. Key
 * events go through dispatchInput and dispatchCommand to handleSelect or one of four focus movers.
 * The movers share page.focused, the wrap flag in focusFlag and the geometry helpers, and each
 * decides whether to move focus, scroll the content, or do both. onShow3 arms focusPending so that
 * the first arrow key after showing only brings the focused node into view.
 */
package unnamed;

public final class BrowserView extends ScrollPane implements TrackListener {
	
	public BrowserPage page;
    private FilterableListScreen topBar;
	private FilterableListScreen contentPane;
	private FilterableListScreen bottomBar;

	private boolean focusPending;
	/**
	 * One-element out-parameter handed to findNeighbor; element 0 is read back right after each
	 * call as the wrap flag.
	 */
	private boolean[] focusFlag = new boolean[1];
	
	/**
	 * Scratch rectangle reused by every layoutInto and paint call.
	 */
	private Rect bounds = new Rect();

	/**
	 * Font height cached lazily by computeScrollStep; 0 means it has not been read yet.
	 */
	private int cachedScrollStep;
	private boolean needsReset;
		
	public FramePanel keyHandler;

	private CommandBar statusBar;

	public BrowserView() {
		setAnimated(true);
		setNavigator(this);
	}

    public final Messenger getPane() {
        return (Messenger)delegate;
    }

	public final ScrollPanel createView() {
		return new ScreenTransition();
	}

	/**
	 * Returns early for the current page. Otherwise it finishes any pending transition and starts
	 * the new page before stopping the old one. Exceptions from stopping the old page or from the
	 * pane listener are swallowed, so the switch always completes. The status bar is swapped only
	 * when commands are shown as buttons and the old or the new page is locked. status becomes 1
	 * when a new bar is built, so that bar is validated after the screen switch.
	 */
	public final void showPage(BrowserPage page, int direction, int animation) throws Exception {
		if (this.page == page) {
			return;
		}
		refreshView();
		invalidateView();
		page.setRunning(true);
		if (this.page != null) {
			try {
				this.page.setRunning(false);
			} catch (Exception exception) {
			}
		}
		Messenger listener;
		if ((listener = getPane()) != null) {
			try {
				listener.onPageChanged(page);
			} catch (Exception ex) {
			}
		}
		setTopBar(page.getToolbar());
		setBottomBar(page.getRightBar());
		int status = 0;
		if (isButtonsEnabled()) {
			// this.page still holds the outgoing page here, so removeStatusBar below clears that
			// page's bar.
			boolean prev = (this.page != null)?this.page.isLocked():false;
			boolean curr = page.isLocked();
			if (prev || curr) {
				if (prev) {
					removeStatusBar(this.page);
				}
				if (curr) {
					createStatusBar(page);
					status = 1;
				}
			}
		}
		this.page = page;
		contentPane = page.getMenuBar();
		layoutChildren();
		((ScreenTransition)view).switchScreen(page, direction, animation);
		if (status != 0) {
			statusBar.validate();
		}
		repaint();
	}

	/**
	 * Does the same bar and content swap as showPage but without running-state changes, listener
	 * notification, a status bar, or an animated transition.
	 */
	public final void attachPage(BrowserPage page) {
		setTopBar(page.getToolbar());
		setBottomBar(page.getRightBar());
		this.page = page;
		contentPane = page.getMenuBar();
		((ScreenTransition)view).setScreen(page);
	}
	
	/**
	 * No-op when the bar is unchanged. Otherwise it detaches the old bar and attaches the new one,
	 * reset to non-focusable, not pending and unlocked. setBottomBar does the same for the bottom
	 * slot.
	 */
	private void setTopBar(FilterableListScreen bar) {
		if (topBar != bar) {
			if (topBar != null) {
				removeChild(topBar);
			}
			topBar = bar;
			if (topBar != null) {
				addChild(topBar);
				topBar.setFocusable(false);
				topBar.setPending(false);
			    topBar.setLocked(false);
			}
		}
	}

	private void setBottomBar(FilterableListScreen bar) {
		if (bottomBar != bar) {
			if (bottomBar != null) {
				removeChild(bottomBar);
			}
			bottomBar = bar;
			if (bottomBar != null) {
			    addChild(bottomBar);
			    bottomBar.setFocusable(false);
			    bottomBar.setPending(false);
			    bottomBar.setLocked(false);
			}
		}
	}

    /**
     * Builds the bar from the page's commands with sub-style 45 of this view's style, which
     * onStyleChanged reapplies. It also publishes the bar as page.leftBar.
     */
    private void createStatusBar(BrowserPage page) {
		statusBar = CommandBar.buildBar(page.commands);
	    statusBar.setStyle(IdCodec.withSub(styleId, 45));
        addChild(statusBar);
	    page.leftBar = statusBar;
    }

    /**
     * Clears page.leftBar even when no bar exists.
     */
    private void removeStatusBar(BrowserPage page) {
		page.leftBar = null;
        if (statusBar != null) {
            statusBar.removeFromParent();
			statusBar = null;
        }
    }

	/**
	 * Resets the content's minimum size before laying out. It then re-centres the focused node
	 * without animation and disables unsupported items in each bar.
	 */
	public final void layout() {
        invalidateView();
		refreshView();
		if (contentPane != null) {
			contentPane.setMinSize(Dimension.ZERO);
		}
		layoutChildren();
		if (page != null) {
			focusNode(page.focused, false);
        }
        if (topBar != null) {
            topBar.disableUnsupportedItems();
        }
        if (contentPane != null) {
            contentPane.disableUnsupportedItems();
        }
        if (bottomBar != null) {
            bottomBar.disableUnsupportedItems();
        }
	}

	// places the bars and the content view inside the content bounds
    private void layoutChildren() {
        Rect r = getContentBounds();
        int width = r.width;
        int height = r.height;
        boolean overlay = isBarsOverlay();
        int topBarHeight = 0;
        int bottomBarHeight = 0;
        int statusBarHeight = 0;
        if (topBar != null) {
            topBar.layoutInto(width, 0, bounds);
			topBarHeight = topBar.height;
		}
        if (bottomBar != null) {
			bottomBar.layoutInto(width, 0, bounds);
            bottomBarHeight = bottomBar.height;
		}
        if (statusBar != null) {
			statusBar.layoutInto(width, 0, bounds);
			statusBarHeight = statusBar.height;
        }
        int barsHeight = topBarHeight + bottomBarHeight;
        // The bars are capped so the view keeps at least a quarter of the height; the status bar
        // is not part of this cap. Example: height 400 leaves 300 for bars. With bars of 200 and
        // 150, top becomes 200*300/350 = 171 and bottom 129. barsHeight is positive whenever this
        // branch runs, so the division is safe.
        int viewHeight = height / 4; // 25%
        if (barsHeight + viewHeight > height) {
            int barSpace = height - viewHeight;
            topBarHeight = topBarHeight * barSpace / barsHeight;
            bottomBarHeight = barSpace - topBarHeight;
        }
        int y = r.y;
		int innerWidth = width;
        int innerHeight = height;
		short defaultBarSize = barSize;
        if (topBar != null) {
			topBar.setBounds(r.x, r.y, width, topBarHeight);
            y += topBarHeight;
            innerHeight -= topBarHeight;
        }
        if (bottomBar != null) {
			// The bottom bar sits directly above the status bar, which is pinned to the bottom
			// edge.
			bottomBar.setBounds(r.x, r.y + height - bottomBarHeight - statusBarHeight, width, bottomBarHeight);
            innerHeight -= bottomBarHeight;
        }
        if (statusBar != null) {
			statusBar.setBounds(r.x, r.y + height - statusBarHeight, width, statusBarHeight);
            innerHeight -= statusBarHeight;
        }
		innerWidth = Math.max(innerWidth, 0);
        innerHeight = Math.max(innerHeight, 0);
		view.setBounds(r.x, y, innerWidth, innerHeight);
        // The scrollbar is never shown without a content pane and always shown when isBarsEnabled
        // is false. Otherwise it appears only if the content, measured at innerWidth, is taller
        // than the view. It leaves room for the horizontal bar, and unless bars overlay, the view
        // is narrowed by its width.
        if (verticalBar != null) {
			boolean showBar;
			if (contentPane == null) {
				showBar = false;
            } else if (!isBarsEnabled()) {
                showBar = true;
            } else {
				int h1 = contentPane.computeHeightForWidth(innerWidth);
				showBar = h1 > innerHeight;
            }
            if (showBar) {
				int vw = defaultBarSize;
				verticalBar.setBounds(r.x + width - vw,
                        y,
						vw,
						Math.max(horizontalBar != null ? innerHeight - defaultBarSize : innerHeight, 0));
                if (!overlay) {
                    innerWidth -= vw;
                }
                innerWidth = Math.max(innerWidth, 0);
                view.setSize(innerWidth, innerHeight);
            }
        }
        updateBars(view);
    }
		
    /**
     * Ignores nodes outside the content pane. It paints the view first, then scrolls so the node
     * is centred, using direction 1 for tall nodes.
     */
    public final void focusNode(SizedWidget node, boolean animated) {
		if (node == null) {
		    return;
		}
		FilterableListScreen r = node.getOutermostGroup();
		if (r != contentPane) {
			return;
		}
		((ScreenTransition)view).paint(bounds);
        int offset = computeScrollTarget(node, view.height, 1);
        contentPane.scrollTo(new Point(0, offset), animated);
	}

	/**
	 * Prefers page command 0 and falls back to 5. dispatchCommand always fires, and dispatchAction
	 * fires only if the item is enabled. With no command, an open popup gets the event; otherwise,
	 * or with no page, a ready pane goes back.
	 */
	private void handleSelect(Event event) {
		boolean popupVisible = root != null && root.isPopup();
		GameMidlet midlet = GameMidlet.getInstance();
		if (page != null) {
			MenuItem mi;
            if ((mi = page.findCommand(0)) == null) {
                mi = page.findCommand(5);
            }
            if (mi != null) {
				KeyValueMatcher cmd = mi.listener;
				String action = mi.action;
                midlet.dispatchCommand(cmd, mi, null);
                if (mi.enabled) {
                    midlet.dispatchAction(action, cmd, mi, null);
				}
				return;
			}
			if (popupVisible) {
				super.dispatchCommand(event);
				return;
			}
		}
		Messenger pane;
		if ((pane = getPane()) != null && pane.isReady()) {
			pane.goBack();
		}
	}

	/**
	 * -4, -3, -2 and -1 go to down, up, right and left; -10004, 27 and 8 go to handleSelect.
	 */
	public final void dispatchCommand(Event event) {
		switch (event.keyCode) {
            case -4:
			    moveFocusDown(event);
			    return;
            case -3:
                moveFocusUp(event);
			    return;
            case -2:
                moveFocusRight(event);
                return;
            case -1:
                moveFocusLeft(event);
                return;
            case -10004:
            case 27:
            case  8:
                handleSelect(event);
                return;
			default:
                super.dispatchCommand(event);
        }
	}

    /**
     * Direction and select keys are kept from the superclass unless a popup is open, so that
     * dispatchCommand deals with them instead.
     */
    public final void dispatchInput(Event event) {
		switch (event.keyCode) {
            case -10004:
            case -4 :
            case -3 :
            case -2 :
            case -1 :
			case 27:
				if (root == null || !root.isPopup()) {
					return;
				}
				break;
		}
		super.dispatchInput(event);
	}
		
	/**
	 * Direction codes are 3 up, 4 down, 1 right and 2 left. A pending first key or an
	 * unhighlighted focused item consumes the press before any neighbour search.
	 */
	private void moveFocusUp(Event event) {
		SizedWidget f = page.focused;
		Rect r = getViewArea();
		int h = r.height;
        int y = r.y;
        boolean animated = isAnimated();
		if (handleFocusPending(f, y, h, 3, animated)) {
            return;
        }
        if (scrollIntoFocus(f, y, h)) {
			return;
		}
		SizedWidget n = page.findNeighbor(f, 3, focusFlag);
		int sh = contentPane.height;
        int offset = y;
        boolean wrap = focusFlag[0];
        // Scrolling only matters when the content is taller than the view. Otherwise a wrapped
        // move is dropped unless shouldWrapFocus allows it.
        if (sh > r.height) {
			if (n == null || f == n) {
				return;
			}
			if (!wrap) {
				int ny = computeScrollTarget(n, h, 3);
				offset = ny;
				int viewport = Math.abs(ny - y);
				// A jump longer than one page while either node is off-screen scrolls one page
				// instead. The neighbour is kept only if that page shows it. Example: y=1000,
				// h=300, target 200 gives offset 700, and n is kept only if it overlaps 700..1000.
				if (viewport > h) {
					boolean nv = overlapsRegion(n, y, h);
					boolean fv = overlapsRegion(f, y, h);
					if (!nv || !fv) {
						offset = y - h;
						if (!overlapsRegion(n, offset, h)) {
							n = null;
						}
					}
				} else if (f.height < h && containsY(f, y)) {
					offset = computeScrollTarget(f, h, 3);
					n = null;
				}
            } else {
                // When findNeighbor wrapped, scroll to the bottom of the content.
                offset = sh - view.height;
			}
        } else if (wrap && !shouldWrapFocus(event)) {
			n = null;
		}
		if (n != null) {
			page.selectItemAt(n, 3, false, false);
		}
		if (offset != y) {
			contentPane.scrollTo(new Point(0, offset), true);
		}
	}

	/**
	 * Mirrors moveFocusUp. The straddle check uses the bottom edge y+h, paging goes forward, and a
	 * wrap scrolls back to 0.
	 */
	private void moveFocusDown(Event event) {
		SizedWidget f = page.focused;
		Rect r = getViewArea();
		int h = r.height;
		int y = r.y;
        boolean animated = isAnimated();
        if (handleFocusPending(f, y, h, 4, animated)) {
            return;
        }
		if (scrollIntoFocus(f, y, h)) {
			return;
		}
		SizedWidget n = page.findNeighbor(f, 4, focusFlag);
		boolean wrap = focusFlag[0];
		int sh = contentPane.height;
		int offset = y;
		if (sh > r.height) {
			if (n == null || f == n) {
				return;
			}
			if (!wrap) {
				int ny = computeScrollTarget(n, h, 4);
				offset = ny;
				int viewport = Math.abs(ny - y);
				if (viewport > h) {
					boolean nv = overlapsRegion(n, y, h);
					boolean fv = overlapsRegion(f, y, h);
					if (!nv || !fv) {
						offset = y + h;
						if (!overlapsRegion(n, offset, h)) {
							n = null;
						}
					}
				} else if (f.height < h && containsY(f, y + h)) {
					offset = computeScrollTarget(f, h, 4);
					n = null;
				}
			} else {
				offset = 0;
			}
        } else if (wrap && !shouldWrapFocus(event)) {
			n = null;
		}
		if (n != null) {
			page.selectItemAt(n, 4, false, false);
		}
        if (offset != y) {
			contentPane.scrollTo(new Point(0, offset), animated);
		}
	}

	/**
	 * Besides content scrolling, this handles crossings between bars. The listed group pairs reset
	 * the view to the origin and select n, but leaving the bottom bar also requires
	 * shouldWrapFocus. A move inside one bar simply selects. Paging uses step, one line less than
	 * the view height.
	 */
	private void moveFocusRight(Event event) {
		SizedWidget f = page.focused;
		Rect r = getViewArea();
		int h = r.height;
		int step = computeScrollStep(h);
        int y = r.y;
        boolean animated = isAnimated();
        if (handleFocusPending(f, y, h, 1, animated)) {
            return;
        }
		if (scrollIntoFocus(f, y, h)) {
			return;
		}
		SizedWidget n = page.findNeighbor(f, 1, focusFlag);
		FilterableListScreen rn = n != null ? n.getOutermostGroup() : null;
		FilterableListScreen rf = f != null ? f.getOutermostGroup() : rn;
		if (rf == bottomBar && rn == topBar
				|| rf == topBar && rn == contentPane 
				|| rf == bottomBar && rn == contentPane
                || rf == statusBar && rn == topBar
                || rf == contentPane && rn == statusBar) {
			if (rf != bottomBar || shouldWrapFocus(event)) {
				view.scrollTo(Point.ORIGIN, animated);
				page.selectItemAt(n, 1, false, false);
			}
			return;
		}
		if (rf == rn && rf != contentPane && n != null && f != n) {
			page.selectItemAt(n, 1, false, false);
			return;
		}
		boolean wrap = focusFlag[0];
		int sh = contentPane.height;
		int limit = sh - view.height;
		int offset = y;
        if (sh > r.height) {
			if (n == null || f == n) {
                // With no neighbour it pages forward; at the end the key goes to shouldWrapFocus
                // and its answer is discarded.
                if (!view.scrollTo(new Point(0, y + step), animated)) {
					shouldWrapFocus(event);
				}
				return;
			}
			if (wrap) {
				// Pages forward without moving focus until the content's bottom is visible. Past
				// that point, a bottom bar with no enabled child lets focus wrap to the top only
				// if allowed, otherwise scrolling stays at the end. With such a bar, the view
				// scrolls to the end and focus moves to n.
				if (r.getBottom() < sh) {
					offset = y + step;
					n = null;
                } else if (!isFocusable(bottomBar)) {
                    offset = 0;
                    if (!shouldWrapFocus(event)) {
                        offset = limit;
                        n = null;
					}
                } else {
                    offset = limit;
				}
            } else {
				offset = computeScrollTarget(n, h, 1);
				int viewport = Math.abs(offset - y);
				if (viewport > h) {
					boolean nv = overlapsRegion(n, y, h);
					boolean fv = overlapsRegion(f, y, h);
					if (!nv || !fv) {
						offset = y + step;
						if (!overlapsRegion(n, offset, h)) {
							n = null;
						}
					}
				} else if (f.height < h && containsY(f, y + h)) {
					offset = computeScrollTarget(f, h, 1);
					n = null;
				}
			}
        } else if (wrap && !shouldWrapFocus(event)) {
			n = null;
		}
		if (n != null) {
			page.selectItemAt(n, 1, false, false);
		}
		if (offset != y) {
			contentPane.scrollTo(new Point(0, offset), animated);
		}
	}

	/**
	 * Mirrors moveFocusRight with the top and bottom bars swapped. Bar crossings scroll to the end
	 * (limit), and paging goes backward.
	 */
	private void moveFocusLeft(Event event) {
		SizedWidget f = page.focused;
		Rect r = getViewArea();
		int h = r.height;
		int y = r.y;
		boolean animated = isAnimated();
        int step = computeScrollStep(h);
		if (handleFocusPending(f, y, h, 2, animated)) {
			return;
		}
		if (scrollIntoFocus(f, y, h)) {
			return;
		}
		SizedWidget n = page.findNeighbor(f, 2, focusFlag);
		FilterableListScreen rn = n != null ? n.getOutermostGroup() : null;
		FilterableListScreen rf = f != null ? f.getOutermostGroup() : rn;
		int sh = contentPane.height;
		int limit = sh - view.height;
		if (rf == topBar && rn == bottomBar
				|| rf == bottomBar && rn == contentPane
				|| rf == topBar && rn == contentPane 
                || rf == topBar && rn == statusBar
                || rf == statusBar && rn == contentPane) {
			if (rf != topBar || shouldWrapFocus(event)) {
				view.scrollTo(new Point(0, limit), animated);
				page.selectItemAt(n, 2, false, false);
			}
			return;
		}
		if (rf == rn && rf != contentPane && n != null && f != n) {
			page.selectItemAt(n, 2, false, false);
			return;
		}
		boolean wrap = focusFlag[0];
		int offset = y;
		if (sh > r.height) {
			if (n == null || f == n) {
                if (!view.scrollTo(new Point(0, y - step), animated)) {
					shouldWrapFocus(event);
				}
				return;
			}
			if (wrap) {
				// Above the top, a wrap pages back by a full view height, not by step, without
				// moving focus.
				if (y > 0) {
					offset = y - h;
					n = null;
				} else if (!isFocusable(topBar)) {
					offset = limit;
					if (!shouldWrapFocus(event)) {
						offset = 0;
						n = null;
					}
				} else {
					offset = 0;
				}
			} else {
				offset = computeScrollTarget(n, h, 2);
				int viewport = Math.abs(offset - y);
				if (viewport > h) {
					boolean nv = overlapsRegion(n, y, h);
					boolean fv = overlapsRegion(f, y, h);
					if (!nv || !fv) {
						offset = y - step;
						if (!overlapsRegion(n, offset, h)) {
							n = null;
						}
					}
				} else if (f.height < h && containsY(f, y)) {
					offset = computeScrollTarget(f, h, 2);
					n = null;
				}
			}
		} else if (wrap && !shouldWrapFocus(event)) {
			n = null;
		}
		if (n != null) {
			page.selectItemAt(n, 2, false, false);
		}
		if (offset != y) {
			contentPane.scrollTo(new Point(0, offset), true);
		}
	}

	/**
	 * keyHandler decides when set; otherwise the config flag decides, defaulting to true.
	 */
	private boolean shouldWrapFocus(Event event) {
		boolean result;
		if (keyHandler != null) {
			result = keyHandler.handleKeyEvent(event);
		} else {
			result = AppConfig.getInstance().getBoolean("mobile.ui.browser.user.focus.wrap", true);
        }
		return result;
	}

	/**
	 * Example: h=300 with a font height of 20 gives 280. For h=15 with that font, 15*90/100 = 13.
	 * h=1 falls through to 1, and h=0 returns 0.
	 */
	private int computeScrollStep(int h) {
		if (cachedScrollStep == 0) {
			cachedScrollStep = FontCache.getInstance().getFont(16, 1).getHeight();
		}
		int step = h - cachedScrollStep;
		if (step <= 0) {
			step = (h * 90) / 100;
		}
		if (step <= 0) {
			step = h;
		}
		return step;
	}

    // on the first key after showing, scrolls the focused node into view when it is off screen
    private boolean handleFocusPending(SizedWidget node, int top, int viewHeight, int direction, boolean animated) {
        if (node != null && focusPending) {
            focusPending = false;
            FilterableListScreen r = node.getParentGroup();
            if (r != contentPane) {
                return false;
            }

            boolean nv = overlapsRegion(node, top, viewHeight);
            if (!nv) {
                int offset = computeScrollTarget(node, viewHeight, direction);
                view.scrollTo(new Point(0, offset), animated);
                if (node instanceof FormItem) {
                    ((FormItem)node).setPaintBackground(true);
                }
            }
            // Returns true only when it had to scroll, which consumes the key. focusPending is
            // cleared even when the node lies outside the content pane.
            return nv != true;
        }
        return false;
    }
    
    /**
     * On the first press, a visible focused FormItem without a background highlight gets one and
     * the key is consumed, so focus shows before it moves. onShow3 turns this highlight off.
     */
    private boolean scrollIntoFocus(SizedWidget node, int offset, int viewHeight) {
		if (node != null && node instanceof FormItem) {
			boolean nv;
			if ((nv = overlapsRegion(node, offset, viewHeight)) && !((FormItem)node).isPaintBackground()) {
				((FormItem)node).setPaintBackground(true);
				return true;
			}
		}
		return false;
	}

    // scroll offset that centres the node in a view of the given height;
    // nodes taller than the view are aligned by their top or bottom depending on direction
	private int computeScrollTarget(SizedWidget node, int viewHeight, int direction) {
		Rect r = node.getScreenBounds();
		Rect v = node.convertRect(r, view.content);
		int ty = v.y;
		int h = v.height;
        if (h > viewHeight) {
            if ((direction == 1) || (direction == 4)) {
                // The top of a tall node lands mid-view, or for directions 2 and 3 its bottom
                // does.
                return ty - (viewHeight / 2);
            }
            return ty + h - (viewHeight / 2);
        }
        // Example: ty=500, h=100, viewHeight=300 gives 500 + (-200)/2 = 400, so the node spans
        // 500..600 inside the window 400..700.
        return ty + ((h - viewHeight) / 2);
    }

    /**
     * Compares the node in content coordinates. A node ending exactly at top does not overlap, but
     * one starting exactly at top+height does.
     */
    private boolean overlapsRegion(SizedWidget node, int top, int height) {
        Rect r;
        Rect v = node.convertRect(r = node.getScreenBounds(), view.content);
        if (v.getBottom() <= top) {
            return false;
        }
        return v.y > top + height != true;
    }

	/**
	 * Half-open test: offset must lie in [y, y+height).
	 */
	private boolean containsY(SizedWidget node, int offset) {
        Rect r;
        Rect d = node.convertRect(r = node.getScreenBounds(), view.content);
        int l = d.y;
        int t = l + d.height;
        return offset >= l && offset < t;
    }

	/**
	 * A bar counts only if it exists and has an enabled child.
	 */
	private static boolean isFocusable(FilterableListScreen comp) {
		return comp != null && comp.hasEnabledChild();
	}

    /**
     * Arms focusPending and removes the highlight, so the next arrow key goes through
     * handleFocusPending and scrollIntoFocus first.
     */
    public final void onShow3() {
		focusPending = true;
		SizedWidget f = page.focused;
		if (f != null && f instanceof FormItem) {
			((FormItem)f).setPaintBackground(false);
		}
	}

    public final void onItemSelected(ScrollPane comp, boolean b) {
	}

	public final void onItemChosen(ScrollPane comp) {
	}

	public final void onClose() {
	}
	
	private void invalidateView() {
		if (view != null) {
			((ScreenTransition)view).finishPending();
		}
	}

	/**
	 * Re-measures each bar and runs a full layout only if a bar's height changed, or, when bars
	 * are enabled, if the content crossed the view height. Example with vh=300: 280 to 320 relays
	 * out, but 320 to 400 does not.
	 */
	public final void refreshLayout() {
		Rect r = getContentBounds();
		boolean topBarChanged = false;
		boolean bottomBarChanged = false;
		boolean statusBarChanged = false;
		boolean contentPaneChanged = false;
		if (topBar != null) {
			int h1 = topBar.height;
			topBar.layoutInto(r.width, 0, bounds);
			topBarChanged = h1 != topBar.height;
		}
		if (bottomBar != null) {
			int h2 = bottomBar.height;
			bottomBar.layoutInto(r.width, 0, bounds);
			bottomBarChanged = h2 != bottomBar.height;
		}
		if (statusBar != null) {
			int h3 = statusBar.height;
			statusBar.layoutInto(r.width, 0, bounds);
			statusBarChanged = h3 != statusBar.height;
		}
		if (contentPane != null) {
			int h4 = contentPane.height;
			((ScreenTransition)view).paint(bounds);
			int h5 = contentPane.height;
			if (h4 != h5 && isBarsEnabled()) {
				int vh = view.height;
				if (h4 <= vh && h5 > vh || h4 > vh && h5 <= vh) {
					contentPaneChanged = true;
				}
			}
		}
		if (topBarChanged || bottomBarChanged || contentPaneChanged || statusBarChanged) {
			layoutChildren();
		}
	}

	private static boolean isButtonsEnabled() {
		// Defaults to false when the flag is unset.
		return AppConfig.getInstance().getBoolean("com.mobile.ui.browser.commands.as.buttons", false);
	}

	public final void onStyleChanged(int styleId) {
		super.onStyleChanged(styleId);
		if (statusBar != null) {
			statusBar.setStyle(IdCodec.withSub(styleId, 45));
		}
	}
	
	public final void applyStyleState() {
		super.applyStyleState();
		getPadding();
		if (needsReset) {
			setPadding((Padding) null);
		}
		// Only for this style id, the style state supplies Bitmap's global placeholders, fill
		// colour and default image.
		if (styleId == -2138046464) {
			Bitmap.setPlaceholder(styleState.getUrl(-2147483579), false);
			Bitmap.setPlaceholder(styleState.getUrl(-2147483578), true);
			Bitmap.setFillColor(styleState.getIntFrom(-2147483573, false));
			Bitmap.setDefaultImage(styleState.getUrl(-2147483577));
		}
	}

}
