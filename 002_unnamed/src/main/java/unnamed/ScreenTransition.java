/*
 * Hosts the view of the current BrowserPage and animates switching to another page. switchScreen
 * places the new page's menu bar off-screen by direction and schedules a 400 ms point tween of
 * kind -4. Each tween value moves the new view and shifts the old one by the same amount. The
 * tween's end calls finishTransition, which removes the old view and activates the new page; the
 * app stays modal in between.
 */
package unnamed;

public final class ScreenTransition extends ScrollPanel {
 private BrowserPage nextScreen;
 private BrowserPage previousScreen;
 private BaseWidget previousView;
 private Tween transitionEvent;

 public ScreenTransition() {
  setNotifyOnResize(true);
  EventBus.getInstance().addListener(this, "mobile.ui.view.frameChange");
 }

 /**
  * Returns null unless the parent is a BrowserView, and then the page is neither attached nor told
  * about errors.
  */
 private Messenger getContainer() {
  BaseWidget parent = this.parent;
  if (parent instanceof BrowserView) {
   return ((BrowserView)parent).getPane();
  }
  return null;
 }

 public final void setScreen(BrowserPage screen) {
  nextScreen = screen;
  content = screen.getMenuBar();
  addChild(content);
 }

 public final void switchScreen(BrowserPage screen, int fromDirection, int toDirection) {
  boolean active;
  BrowserPage oldScreen;
  // Direction 4 drops the old view at once, so only the new one slides in; direction 5 skips the
  // tween and finishes immediately.
  boolean quickTransition = toDirection == 4;
  oldScreen = nextScreen;
  previousScreen = nextScreen;
  nextScreen = screen;
  previousView = content;
  FilterableListScreen contents = (FilterableListScreen)screen.getMenuBar();
  content = contents;
  // Frame change notifications stay off for both views until finishTransition turns them back on
  // for the new one.
  content.setFrameChangeNotify(false);
  if (previousView != null) {
   previousView.setFrameChangeNotify(false);
  }
  addChild(content);
  if (root != null) {
   root.setKeyView((CommandChain)content);
  }
  int w = width;
  int h = height;
  int yOffset = 0;
  if (!contents.isHighlighted() && contents.isLocked()) {
   yOffset = h;
  }
  Rect dirty = new Rect();
  contents.setMinSize(new Dimension(0, h));
  contents.layoutInto(w, yOffset, dirty);
  active = screen.isActive();
  if (fromDirection == 1) {
   active = true;
  }
  int oldScreenY = absY;
  setScreenLocation(0, 0);
  content.setLocation(0, 0);
  screen.dispose();
  screen.focusDefault(active);
  Point from = transitionOffset(toDirection, content.getSize());
  content.setLocation(from);
  if (oldScreen != null) {
   if (quickTransition) {
    previousView = null;
   } else {
    // Shifts the old view by the change in absY caused by resetting the screen location, so it
    // does not jump on screen.
    int dy = oldScreenY - absY;
    previousView.setLocation(0, -dy);
   }
  }
  getOwnerPanel().updateBars(this);
  repaint();
  Window window = root;
  if (window != null) {
   FilterableListScreen screenToolbar = screen.getToolbar();
   FilterableListScreen screenRightToolbar = screen.getRightBar();
   FilterableListScreen screenLeftToolbar = screen.leftBar;
   CommandChain focus = window.keyView;
   // If keyboard focus is not inside the new content or one of the page's three bars, it moves to
   // the parent.
   if (focus == null || !(focus instanceof BaseWidget) || !((BaseWidget)focus).hasAncestor(contents) &&
          !((BaseWidget)focus).hasAncestor(screenLeftToolbar) &&
    !((BaseWidget)focus).hasAncestor(screenToolbar) &&
    !((BaseWidget)focus).hasAncestor(screenRightToolbar)) {
    window.setKeyView((CommandChain)parent);
   }
  }
  GameMidlet.getInstance().enterModal();
  if (toDirection != 5) {
   transitionEvent = createTransition(-4, from, new Point(0, 0));
   FrameRateTimer.getInstance().schedule(transitionEvent);
  } else {
   finishTransition();
  }
 }

 /**
  * Start point of the new view. For a 240 by 320 view, 0 and 4 give (240, 0), 1 gives (-240, 0), 2
  * gives (0, -320), 3 gives (0, 320); other values give the origin.
  */
 private static Point transitionOffset(int direction, Dimension size) {
  Point result;
  switch (direction) {
  case 0:
  case 4:
   result = new Point(size.width, 0);
   break;
  case 1:
   result = new Point(-size.width, 0);
   break;
  case 2:
   result = new Point(0, -size.height);
   break;
  case 3:
   result = new Point(0, size.height);
   break;
  default:
   result = new Point();
  }
  return result;
 }

 private void finishTransition() {
  Messenger container = getContainer();
  BrowserPage fromScreen = previousScreen;
 FilterableListScreen fromView = (FilterableListScreen)previousView;
 FilterableListScreen toView = (FilterableListScreen)content;
  transitionEvent = null;
  GameMidlet.getInstance().exitModal();
  toView.setLocation(0, 0);
  // Without an old view, as after a direction 4 switch, the old page's menu bar is removed
  // instead.
  if (fromView != null) {
   removeChild(fromView);
   fromView.setMinSize(Dimension.ZERO);
   previousView = null;
  } else if (fromScreen != null) {
   removeChild(fromScreen.getMenuBar());
  }
  toView.setFrameChangeNotify(true);
  toView.repaint();
  previousScreen = null;
  Exception error = null;
  // An activation error of the new page is held until the page is attached to the container, then
  // reported; deactivation errors of the old page are dropped.
  try {
   nextScreen.setActivated(true);
  } catch (Exception e) {
   error = e;
  }
  if (fromScreen != null) {
   try {
    fromScreen.setActivated(false);
   } catch (Exception e) { }
  }
  if (container != null) {
   try {
    container.attachScreen(nextScreen);
   } catch (Exception e) { }
  }
  if (error != null && container != null) {
   container.reportError(error);
  }
 }

 /**
  * Applies the same step to the old view. Example: content at (240, 0) moving to (200, 0) gives dx
  * -40, so an old view at (0, 0) goes to (-40, 0).
  */
 private void moveTo(Point point) {
  if (previousView != null) {
   int prevX = previousView.x;
   int prevY = previousView.y;
   int currentX = content.x;
   int currentY = content.y;
   int dx = point.x - currentX;
   int dy = point.y - currentY;
   previousView.setLocation(prevX + dx, prevY + dy);
  }
  content.setLocation(point);
  repaint();
 }

 public final void onSelectFlagged(Tween event, boolean eof) {
  if (event.kind == -4) {
   finishTransition();
  } else {
   super.onSelectFlagged(event, eof);
  }
 }

 public final void onSelectValue(Tween event, Object value) {
  if (event.kind == -4) {
   moveTo((Point)value);
  } else {
   super.onSelectValue(event, value);
  }
 }

 private Tween createTransition(int timer, Point from, Point to) {
  PointTween transition = new PointTween(this, timer, from, to);
  transition.setEasingMode(1);
  transition.setDuration(400L);
  return transition;
 }

 public final void finishPending() {
  if (transitionEvent != null) {
   // Cancelling a running tween finishes the transition through onSelectFlagged; one that is not
   // running is cancelled silently, so it is finished here.
   if (transitionEvent.state != Tween.Running) {
    finishTransition();
   }
   transitionEvent = null;
   FrameRateTimer.getInstance().cancelTask(this, -4);
  }
 }

 public final void onChildAdded(BaseWidget child) {
  super.onChildAdded(child);
  // Adding a child or hiding mid-animation first completes the pending switch.
  if (transitionEvent != null) {
   finishPending();
  }
 }

 public final void onHide() {
  super.onHide();
  if (transitionEvent != null) {
   finishPending();
  }
 }

 /**
  * Does nothing while a transition runs; otherwise clamps the scroll position and updates the
  * scroll bars.
  */
 public final void refresh() {
  if (transitionEvent == null) {
   cancelAnimation();
   setScreenLocation(clampPosition(getScreenLocation(), false));
   getOwnerPanel().updateBars(this);
  }
 }

 public final void paint(Rect dirty) {
  if (content != null) {
   int w = getInnerWidth();
   int h = getInnerHeight();
   if (w != 0 && h != 0) {
    ((FilterableListScreen)content).layoutIfDirty(w, h, dirty);
   }
  }
 }

 public final void propagateResize(int newWidth, int newHeight) {
  FilterableListScreen contents = (FilterableListScreen)content;
  // Skipped while content is highlighted; a height change resets the content's minimum size to the
  // current height, and any size change lays it out again with the current width and height.
  if (contents != null && !contents.isHighlighted()) {
   boolean widthChanged = false;
   boolean heightChanged = false;
   int currentHeight = height;
   if (currentHeight != newHeight) {
    contents.setMinSize(new Dimension(width, currentHeight));
    heightChanged = true;
   }
   int currentWidth = width;
   if (currentWidth != newWidth) {
    widthChanged = true;
   }
   if (widthChanged || heightChanged) {
    contents.layoutInto(currentWidth, currentHeight, new Rect());
   }
  }
 }
}
