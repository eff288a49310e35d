package unnamed;

/**
 * Sits between raw pointer input and one page: decides per gesture whether a drag scrolls the
 * owning frame or goes to the page. State resets to TOUCH_PENDING and page is cleared after every
 * up or cancel, so setPage must be called again for each gesture.
 */
public final class TouchInputHandler implements FrameListener, Committable
{
	// touch input states
	private static final byte
	TOUCH_PENDING = 0,	// waiting for touch to exceed tap region or time out
	TOUCH_SCROLL = 1,	// dragging scroll pane
	TOUCH_WIDGET = 2,	// dragging a sub-widget
	TOUCH_HOLD = 3;		// forwarding a hold event

	private byte state; // current input state
	private ScrollPane frame; // current frame (null if scrolling not supported)
	private ScrollPanel textField; // scrolled content of current frame
	private BaseWidget page; // current page (null if inactive)
	private TimedEntry holdTimer;
	private Rect hitRect;
	private Event pendingEvent;
	private Rect pageRect;
	private int lastX;
	private int lastY;
	private boolean scrolled; // true if a scroll has been applied

	public TouchInputHandler()
	{
		hitRect = new Rect();
		pageRect = new Rect();
		// listen for termination to release the page hierarchy
		EventBus.getInstance().addListener(this, "mobile.ui.willTerminate");
	}

	/**
	 * Assign page which will receive input events. This should be called
	 * before any input events are received. If no page is set (or if it
	 * is set to {@code null}), all input events are dropped.
	 */
	public final void setPage(final BaseWidget page)
	{
		this.page = page;
		// update active and scrolling frame/frameText refs
		this.frame = null;
		this.textField = null;
		if (this.page != null)
		{
			// get frame for page; if non-null, it handles scrolling
			this.frame = this.page.getOwnerPanel();
			if (this.frame != null)
				this.textField = this.frame.view;
			// determine page bounds
			this.pageRect.x = this.page.absX;
			this.pageRect.y = this.page.absY;
			this.pageRect.width = this.page.width;
			this.pageRect.height = this.page.height;
			// Page bounds are converted to window coordinates so they can be compared with event
			// positions in the widget-drag state.
			this.pageRect = this.page.convertRect(this.pageRect, (BaseWidget) null);
		}
	}

	// callback: process touch down event
	public final boolean onPointerDown(Event event)
	{
		if (this.page == null)
			return false;
		// record event so we can forward if we decide we don't scroll
		this.pendingEvent = event;
		// if we can't scroll, forward the event right away
		if (!this.isActive())
		{
			// any subsequent input will go directly to page
			flushPendingEvent();
			return true;
		}
		// we might scroll, so track in TOUCH_PENDING state
		this.state = TOUCH_PENDING;
		// Refreshed before any scroll decision so the canScroll checks below see current content
		// size.
		this.frame.refreshView();
		// create hitbox around tap location; we wait to actively handle
		// moves until it's clear the user now wants to scroll or select
		int delta = Event.getRepeatDelay();
		Point pos = event.region;
		this.hitRect.x = pos.x - delta;
		this.hitRect.y = pos.y - delta;
		this.hitRect.width = 2 * delta;
		this.hitRect.height = 2 * delta;
		this.lastX = pos.x;
		this.lastY = pos.y;
		// in trackpad mode wait for a hold, otherwise forward the down event now
		if (Event.isTrackpadFlag())
			startHoldTimer();
		else this.flushPendingEvent();
		return true;
	}

	// callback: process touch drag event
	public final boolean onPointerMove(Event event)
	{
		if (this.page == null)
			return false;
		// if not scrolling, forward to page
		if (!this.isActive())
		{
			this.forwardMove(event);
			return true;
		}
		// depending on current state, either move to scrolling or assume
		// we want to interact with the page
		switch (this.state)
		{
		case TOUCH_PENDING:
			Point pos = event.region;
			// if this is the first significant movement, switch to scrolling
			// when the page can scroll in that direction
			if (pos.x >= this.hitRect.x &&
				pos.x < this.hitRect.getRight())
			{
				if (pos.y >= this.hitRect.y &&
					pos.y < this.hitRect.getBottom())
					break;
				// switch to widget mode if page cannot be scrolled; this way
				// if a page can be scrolled in only one direction, a drag that
				// is perpendicular to that direction will be passed to page
				if (this.frame.canScrollVertically())
				{
					// drag left hit box vertically
					this.state = TOUCH_SCROLL;
					// Phase 0 clears the scrolled flag and fires scroll start; lastX/lastY still
					// hold the down position, so the first step covers the whole drag so far.
					scrollBy(event, 0);
				}
				else
				{
					// vertical scrolling not supported
					this.state = TOUCH_WIDGET;
					// send cached down event to page, followed by current move
					this.flushPendingEvent();
					// The page must get the down event before the move, or it would see a move
					// with no preceding down.
					this.forwardMove(event);
				}
				// exit hold state
				this.stopHoldTimer();
			}
			else
			{
				// drag left hit box horizontally
				if (this.frame.canScrollHorizontally())
				{
					this.state = TOUCH_SCROLL;
					scrollBy(event, 0);
				}
				else
				{
					// horizontal scrolling not supported
					this.state = TOUCH_WIDGET;
					// send cached down event to page, followed by current move
					this.flushPendingEvent();
					this.forwardMove(event);
				}
				// exit hold state
				this.stopHoldTimer();
			}
			break;

		case TOUCH_SCROLL:
			// keep scrolling by delta from last position
			this.scrollBy(event, 1);
			break;

		case TOUCH_WIDGET:
			pos = event.region;
			// Once the finger leaves the page, the page gets a cancel and the gesture becomes a
			// scroll for the rest of its life.
			if (this.pageRect.containsPoint(pos))
			{
				// stay in widget mode
				this.forwardMove(event);
			}
			else
			{
				// drag has gone off page: cancel on page and start scrolling
				this.state = TOUCH_SCROLL;
				this.forwardDrag(event);
				this.scrollBy(event, 0);
			}
			break;

		case TOUCH_HOLD:
			// check for scroll if drag leaves hit region
			pos = event.region;
			if (pos.x >= this.hitRect.x &&
				pos.x < this.hitRect.getRight())
			{
				if (pos.y >= this.hitRect.y &&
					pos.y < this.hitRect.getBottom())
					break;
				if (this.frame.canScrollVertically())
				{
					// drag left hit box vertically
					this.state = TOUCH_SCROLL;
					// The page already received the down in the hold timeout, so it is cancelled
					// before scrolling takes over.
					this.forwardDrag(event);
					this.scrollBy(event, 0);
				}
				else
				{
					// vertical scrolling not supported
					this.state = TOUCH_WIDGET;
				}
			}
			else
			{
				// drag left hit box horizontally
				if (this.frame.canScrollHorizontally())
				{
					this.state = TOUCH_SCROLL;
					this.forwardDrag(event);
					this.scrollBy(event, 0);
				}
				else
				{
					// horizontal scrolling not supported
					this.state = TOUCH_WIDGET;
				}
			}
		}
		return true;
	}

	// callback: process touch up event
	public final boolean onPointerUp(Event event)
	{
		if (this.page == null)
			return false;
		// if not scrolling, forward to page
		if (!this.isActive())
		{
			this.forwardUp(event);
			return true;
		}
		// depending on current state, either do nothing or forward event
		boolean applied;
		switch (this.state)
		{
		// In trackpad mode a quick tap never reached the page; both down and up are sent now so it
		// still registers as a tap.
		case TOUCH_PENDING:
			// in trackpad mode the down event is still pending
			if (Event.isTrackpadFlag())
			{
				// stop hold timer since touch released
				this.stopHoldTimer();
				// switch to widget mode
				this.state = TOUCH_WIDGET;
				this.flushPendingEvent(); // forward down event
				this.forwardUp(event); // forward up event
				break;
			}
			// down event was already forwarded, just forward the up event
			this.state = TOUCH_WIDGET;
			this.forwardUp(event);
			break;

		case TOUCH_SCROLL:
			// finish scrolling
			applied = this.scrollBy(event, 2);
			if (this.scrolled)
			{
				this.scrolled = false;
				// fireScrolled is sent only if at least one non-zero scroll was applied during
				// this gesture.
				this.textField.fireScrolled(applied);
			}
			// if trackpad, don't forward any touch up events
			if (!Event.isTrackpadFlag())
				this.forwardUp(event);
			break;

		case TOUCH_WIDGET:
			// route up event to widget
			this.forwardUp(event);
			break;

		case TOUCH_HOLD:
			// route up event to widget
			this.forwardUp(event);
			break;
		}
		// reset
		this.page = null;
		this.pendingEvent = null;
		this.state = TOUCH_PENDING;
		return true;
	}

	// callback: process touch cancel event
	public final boolean onPointerCancel(Event event)
	{
		if (this.page == null)
			return false;
		// if not scrolling, forward to page
		if (!this.isActive())
		{
			this.forwardDrag(event);
			return true;
		}
		// depending on current state, either do nothing or forward event
		switch (this.state)
		{
		case TOUCH_PENDING:
			// reset; outside trackpad mode the page already got the down event
			this.stopHoldTimer();
			if (!Event.isTrackpadFlag())
				this.forwardDrag(event);
			break;

		case TOUCH_SCROLL:
			// if trackpad, don't forward the event
			if (!Event.isTrackpadFlag())
				this.forwardDrag(event);
			break;

		case TOUCH_WIDGET:
			// route event to widget
			this.forwardDrag(event);
			break;

		case TOUCH_HOLD:
			// route event to widget
			this.forwardDrag(event);
			break;
		}
		// reset
		this.page = null;
		this.pendingEvent = null;
		this.state = TOUCH_PENDING;
		return true;
	}

	// callback: process touch hold event
	public final boolean onPointerHold(Event event)
	{
		if (this.page == null)
			return false;
		// if not scrolling, forward to page
		if (!this.isActive())
		{
			this.forwardHold(event);
			return true;
		}
		// depending on current state, either do nothing or forward event
		switch (this.state)
		{
		// A hold before the hit box is left commits the gesture to the page.
		case TOUCH_PENDING:
			// switch directly to widget mode
			this.state = TOUCH_WIDGET;
			// fall through
		case TOUCH_WIDGET:
			// route hold event to widget
			this.forwardHold(event);
			break;

		case TOUCH_SCROLL:
			this.scrollBy(event, 1);
			break;
		}
		return true;
	}

	// callback: process touch flick event
	public final boolean onPointerFlick(Event event)
	{
		if (this.page == null)
			return false;
		// if not scrolling, forward to page
		if (!this.isActive())
		{
			this.forwardFlick(event);
			return true;
		}
		// depending on current state, either do nothing or forward event
		switch (this.state)
		{
		// A flick in TOUCH_PENDING falls through every case and is dropped.
		case TOUCH_WIDGET:
			// route flick event to widget
			this.forwardFlick(event);
			break;

		case TOUCH_SCROLL:
			// flick scrolls the content
			this.scrollBy(event, 1);
			break;

		case TOUCH_HOLD:
			// ignore flick
			break;
		}
		return true;
	}

	// FrameListener callback: touch hold timeout
	public final void onFrame(TimedEntry timer, long time)
	{
		// if we haven't transitioned out of pending state, enter hold state
		if (this.state == TOUCH_PENDING &&
			this.page != null)
		{
			// switch to hold state (assume hold, do not scroll)
			this.state = TOUCH_HOLD;
			// send cached down event to page
			flushPendingEvent();
			return;
		}
	}

	/**
	 * Flush the pending down event to the page, making the page the
	 * key view first if it can be activated.
	 */
	private void flushPendingEvent()
	{
		// Null after the first flush, so repeated calls send the down event at most once.
		if (this.pendingEvent != null)
		{
			Event event = this.pendingEvent;
			Window root = this.page.root;
			// clear pending event
			this.pendingEvent = null;
			// if the page needs to be active, set active
			if (root != null &&
				this.page.isActivatable())
				root.setKeyView((CommandChain)this.page);
			// send event to page
			this.page.handlePointerDown(event);
		}
	}

	/**
	 * Forward a move event to the page.
	 */
	private void forwardMove(Event event)
	{
		this.page.handlePointerMove(event);
	}

	/**
	 * Forward an up event to the page.
	 */
	private void forwardUp(Event event)
	{
		this.page.handlePointerUp(event);
	}

	/**
	 * Forward a cancel event to the page.
	 */
	private void forwardDrag(Event event)
	{
		this.page.handlePointerCancel(event);
	}

	/**
	 * Forward a hold event to the page.
	 */
	private void forwardHold(Event event)
	{
		this.page.handlePointerHold(event);
	}

	/**
	 * Forward a flick event to the page.
	 */
	private void forwardFlick(Event event)
	{
		this.page.handlePointerFlick(event);
	}

	/**
	 * Returns {@code true} if the frame is set and can be scrolled.
	 */
	private boolean isActive()
	{
		// A frame that fits its content in both directions counts as inactive, and all input then
		// passes straight to the page.
		if (this.frame == null)
			return false;
		if (!this.frame.canScrollHorizontally() &&
			!this.frame.canScrollVertically())
			return false;
		return true;
	}

	// phase: 0 = start of drag, 1 = continue, 2 = end
	private boolean scrollBy(Event event, int phase)
	{
		// get absolute position of content
		Point pos = this.textField.getScreenLocation();
		// get event delta from last position and cache current delta
		Point delta = event.region;
		int dx = delta.x - this.lastX;
		int dy = delta.y - this.lastY;
		// event type 5 is a flick
		boolean impact = (event.type == 5);
		boolean scrollX = this.frame.canScrollHorizontally();
		boolean scrollY = this.frame.canScrollVertically();
		// Last position is updated even when nothing is scrolled, so zero steps don't build up a
		// jump.
		this.lastX = delta.x;
		this.lastY = delta.y;
		// initialize scrolled flag if at start of drag
		if (phase == 0)
			this.scrolled = false;
		// on flick, delta is taken from the flick size
		if (impact)
		{
			// A flick's delta comes from its size, not from the distance moved since the last
			// event.
			if (scrollX) dx = Event.scaleDelta(event.width);
			if (scrollY) dy = Event.scaleDelta(event.height);
			if (dx == 0 && dy == 0)
				return false;
		}
		// don't scroll disabled directions
		if (!scrollX) dx = 0;
		if (!scrollY) dy = 0;
		if (dx == 0 && dy == 0)
			return false;
		// notify scroll start at beginning of drag
		if (phase == 0)
			this.textField.fireScrollStart();
		// reverse dx and dy since drag towards right means that
		// text moves towards left
		pos.x -= dx;
		pos.y -= dy;
		// new position is delta from content's last position
		this.textField.moveTo(pos, impact);
		this.scrolled = true;
		return impact;
	}

	/**
	 * Starts the timer used to determine if a tap has been held.
	 */
	private void startHoldTimer()
	{
		// One-shot timer; only onFrame reacts, and stopHoldTimer invalidates it when the gesture
		// leaves the pending state.
		this.holdTimer = new TimedEntry(100L, this);
		GameMidlet.getInstance().postEvent(this.holdTimer);
	}

	/**
	 * Cancels the hold timer.
	 */
	private void stopHoldTimer()
	{
		if (this.holdTimer != null)
		{
			this.holdTimer.invalidate();
			this.holdTimer = null;
		}
	}

	// clean up references to page hierarchy
	private void close()
	{
		this.page = null;
		this.frame = null;
		this.pendingEvent = null;
	}

	// NotificationListener callback: handle termination
	public final void onNotification(final String type, Object source, Object data)
	{
		// release back reference to page hierarchy
		this.close();
	}
}
