/*
 * Hosts a content page in a scrolling BrowserView under a header row made of an image view and a
 * wrapped title, with an optional ButtonBar pinned to the bottom. showScreen lays out, shows the
 * page and pushes the panel onto the midlet's screen stack, and hideScreen undoes that; they work
 * as a pair because the display token and bottom menu exist only while shown. When buttons are
 * enabled, key codes -1 and -2 (up and down after KeyInputHandler's translation) move focus
 * between the main form and the bottom menu through the panels array, and other keys go to the
 * superclass. Style changes fan out to the children as sub-style ids derived from the panel's
 * style.
 */
package unnamed;

public final class FramePanel extends ContextPanel implements Committable {
    private ItemHolder displayToken;
    public BrowserPage content;
    private BrowserView mainForm;
    private WrappedText titleBar;
    private ThemeView headerBar;
    private ButtonBar bottomMenu;
    /**
     * Focus order built in showScreen: index 0 is the main form, 1 the bottom menu; null until the
     * first show with buttons enabled.
     */
    private BaseWidget[] panels;
    private int focusIndex;
    /**
     * Read once at construction; when true, moving past either end of panels jumps to the other
     * end.
     */
    private boolean wrapFocus;
    /**
     * Records where the last move that hit an end without wrapping was blocked: true at the top,
     * false at the bottom.
     */
    private boolean wrappedBack;

    public FramePanel(int style) {
        super(0);
        this.headerBar = new ThemeView(style);
        this.addChild(this.headerBar);
        this.titleBar = new WrappedText();
        this.addChild(this.titleBar);
        (this.mainForm = new BrowserView()).setVerticalBarVisible(true);
        this.mainForm.setBarsEnabled(true);
        this.mainForm.keyHandler = this;
        this.addChild(this.mainForm);
        // Subscribes to the frame-change notification, which onNotification answers by refreshing
        // bounds.
        EventBus.getInstance().addListener(this, "mobile.ui.app.frame.didChange");
        this.wrapFocus = AppConfig.getInstance().getBoolean("mobile.ui.panel.user.focus.wrap", true);
    }

    public final void setContent(final BrowserPage content) {
        this.content = content;
        this.requestLayout();
        this.repaint();
    }

    public final void setTitle(final String s) {
        this.titleBar.setText(s);
    }

    public final void setImage(final Bitmap image) {
        this.headerBar.setImage(image);
    }

    /**
     * An open context panel is dismissed here and revealed again if showing the page fails or when
     * the screen is hidden.
     */
    public final void showScreen() {
        GameMidlet.getInstance().resetInput();
        if (this.panelOpen) {
            this.panel.dismiss();
        }
        final boolean buttonsEnabled = ContextPanel.isButtonsEnabled();
        if (buttonsEnabled) {
            // The bottom menu is rebuilt from the current commands on each show and removed by
            // hideScreen, so command changes between shows take effect on the next one.
            this.bottomMenu = ButtonBar.build(this.commands);
            this.bottomMenu.setStyle(IdCodec.withSub(this.styleId, 45));
            this.addChild(this.bottomMenu);
            this.requestLayout();
        }
        this.refreshBounds();
        this.validateLayout();
        // If showPage throws, the open context panel is restored, input paused and the error
        // reported, and the panel is not pushed, so displayToken stays null.
        try {
            this.mainForm.showPage(this.content, 0, 5);
        }
        catch (Exception e) {
            if (this.panelOpen) {
                this.panel.reveal();
            }
            GameMidlet.getInstance().pauseInput();
            GameMidlet.getInstance().onError(e);
            return;
        }
        // This token is what hideScreen later hands back to removeScreen.
        this.displayToken = GameMidlet.getInstance().pushScreen(this);
        // The focus list is built only after the push, and focus starts on the bottom menu.
        if (buttonsEnabled) {
            this.buildPanelList();
            this.bottomMenu.validate();
            this.focusPanel((BaseWidget)this.bottomMenu);
        }
    }

    /**
     * Each step checks its own state, so calling this when not shown only pauses input and reveals
     * any open context panel.
     */
    public final void hideScreen() {
        if (this.displayToken != null) {
            GameMidlet.getInstance().removeScreen(this.displayToken);
            this.displayToken = null;
        }
        GameMidlet.getInstance().pauseInput();
        if (this.bottomMenu != null) {
            this.bottomMenu.removeFromParent();
            this.bottomMenu = null;
        }
        if (this.panelOpen) {
            this.panel.reveal();
        }
    }

    private void buildPanelList() {
        this.panels = new BaseWidget[2];
        this.panels[0] = (BaseWidget)this.mainForm;
        this.panels[1] = (BaseWidget)this.bottomMenu;
    }

    /**
     * Does nothing when the widget is not in panels. A ButtonBar is activated directly; any other
     * widget must be accepted by root.setKeyView, otherwise focusIndex stays unchanged.
     */
    private void focusPanel(BaseWidget widget2) {
        int focusIndex = -1;
        for (int i = 0; i < this.panels.length; ++i) {
            if (widget2 == this.panels[i]) {
                focusIndex = i;
                break;
            }
        }
        if (focusIndex == -1) {
            return;
        }
        if (widget2 instanceof ButtonBar) {
            ((ButtonBar)widget2).setActive(true);
            this.focusIndex = focusIndex;
        } else {
            if (!this.root.setKeyView((CommandChain)widget2)) {
                return;
            }
            this.focusIndex = focusIndex;
        }
    }

    /**
     * Always reports the event as unhandled after dispatching it.
     */
    public final boolean handleKeyEvent(Event event) {
        this.dispatchCommand(event);
        return false;
    }

    /**
     * With buttons enabled this needs panels to have been built by showScreen.
     */
    public final void dispatchCommand(final Event event) {
        final int keyCode = event.keyCode;
        if (!ContextPanel.isButtonsEnabled()) {
            super.dispatchCommand(event);
            return;
        }
        // previousIndex lets a move blocked at either end put the index back.
        final int previousIndex = this.focusIndex;
        switch (keyCode) {
            case -2: {
                ++this.focusIndex;
                if (this.focusIndex >= this.panels.length) {
                    if (this.wrapFocus) {
                        this.focusIndex = 0;
                        break;
                    }
                    this.focusIndex = previousIndex;
                    this.wrappedBack = false;
                }
                break;
            }
            case -1: {
                --this.focusIndex;
                if (this.focusIndex < 0) {
                    if (this.wrapFocus) {
                        this.focusIndex = this.panels.length - 1;
                        break;
                    }
                    this.focusIndex = previousIndex;
                    this.wrappedBack = true;
                }
                break;
            }
            default: {
                super.dispatchCommand(event);
                return;
            }
        }
        final BaseWidget widget2;
        // Landing on the bottom menu only sets its active state: active when the key was -2 and
        // wrapping is on or the last blocked move was at the top. With wrapping off and
        // wrappedBack false, key -2 from index 0 moves to index 1 and leaves the menu inactive.
        if ((widget2 = this.panels[this.focusIndex]) == this.bottomMenu) {
            final boolean b = this.wrapFocus || this.wrappedBack;
            this.bottomMenu.setActive(b & keyCode == -2);
            return;
        }
        this.setKeyView((CommandChain)widget2);
    }

    /**
     * Header row height is the taller of header and title, with the title measured in the width
     * the header leaves; then the main form's insets plus the menu bar's height for the full
     * width, then the bottom menu. Example: header 20, title 16, insets 4, menu bar 100, bottom 30
     * give 20 + 104 + 30 = 154.
     */
    public final int measureContent(final Rect rect) {
        final Dimension constrainSize = this.headerBar.constrainSize(Dimension.ZERO);
        final Dimension constrainSize2 = this.titleBar.constrainSize(new Dimension(rect.width - constrainSize.width, 0));
        final int max = Math.max(constrainSize.height, constrainSize2.height);
        int contentHeight = this.mainForm.getInsets().getHeight();
        if (this.content != null) {
            contentHeight += this.content.getMenuBar().computeHeightForWidth(rect.width);
        }
        int height = 0;
        if (this.bottomMenu != null) {
            height = this.bottomMenu.constrainSize(Dimension.ZERO).height;
        }
        return max + contentHeight + height;
    }

    public final void layout() {
        final Rect contentBounds;
        // Skipped while the content area has no width or height.
        if ((contentBounds = this.getContentBounds()).width == 0 || contentBounds.height == 0) {
            return;
        }
        final Dimension constrainSize = this.headerBar.constrainSize(Dimension.ZERO);
        final Dimension constrainSize2 = this.titleBar.constrainSize(new Dimension(contentBounds.width - constrainSize.width, 0));
        final int max = Math.max(constrainSize.height, constrainSize2.height);
        final int x = contentBounds.x;
        // Header and title are each centred vertically in a row as tall as the taller one; a title
        // 16 high in a 20-high row starts 2 pixels down.
        final int headerY = contentBounds.y + (max - constrainSize.height) / 2;
        final int titleX = x + constrainSize.width;
        final int titleY = contentBounds.y + (max - constrainSize2.height) / 2;
        // Without an image the header keeps its previous bounds, yet its measured width still
        // offsets the title.
        if (this.headerBar.image != null) {
            this.headerBar.setBounds(x, headerY, constrainSize.width, constrainSize.height);
        }
        this.titleBar.setBounds(titleX, titleY, constrainSize2.width, constrainSize2.height);
        Dimension constrainSize3 = Dimension.ZERO;
        if (this.bottomMenu != null) {
            constrainSize3 = this.bottomMenu.constrainSize(Dimension.ZERO);
        }
        // The main form gets what is left between the header row and the bottom menu, clamped at
        // zero.
        contentBounds.y += max;
        contentBounds.height = Math.max(contentBounds.height - max - constrainSize3.height, 0);
        // The vertical bar style is reapplied on each layout with the same sub-id 13 that
        // onStyleChanged uses.
        this.mainForm.verticalBar.setStyle(IdCodec.withSub(this.styleId, 13));
        this.mainForm.setBounds(contentBounds.x, contentBounds.y, contentBounds.width, contentBounds.height);
        if (this.bottomMenu != null) {
            // Fetched again rather than reusing contentBounds, whose y and height were changed
            // above, so the menu sits flush with the bottom edge.
            final Rect contentBounds2 = this.getContentBounds();
            this.bottomMenu.setBounds(contentBounds2.x, contentBounds2.getBottom() - constrainSize3.height, contentBounds2.width, constrainSize3.height);
        }
    }

    /**
     * Each child gets IdCodec.withSub(style, n) with a fixed sub-id; showScreen uses 45 and layout
     * 13 for the same children, so a change here must be matched there.
     */
    public final void onStyleChanged(final int style) {
        this.mainForm.setStyle(IdCodec.withSub(style, 9));
        if (this.mainForm.hasVerticalBar()) {
            this.mainForm.verticalBar.setStyle(IdCodec.withSub(style, 13));
        }
        if (this.content != null) {
            this.content.getToolbar().setStyle(IdCodec.withSub(style, 40));
            this.content.getMenuBar().setStyle(IdCodec.withSub(style, 39));
            this.content.getRightBar().setStyle(IdCodec.withSub(style, 41));
        }
        this.titleBar.setStyle(IdCodec.withSub(style, 1));
        this.headerBar.setStyle(IdCodec.withSub(style, 38));
        if (this.panelOpen) {
            this.panel.setStyle(IdCodec.withSub(style, 35));
        }
        if (this.bottomMenu != null) {
            this.bottomMenu.setStyle(IdCodec.withSub(style, 45));
        }
    }

    public final void applyStyleState() {
        super.applyStyleState();
        // Returns early while mainForm is not yet assigned.
        if (this.mainForm == null) {
            return;
        }
        // Bars default to enabled, not overlaid, with size 8 when the style state gives no value.
        this.mainForm.setBarsEnabled(styleState.getBoolean(-2147483574, true));
        this.mainForm.setBarsOverlay(styleState.getBoolean(-2147483571, false));
        this.mainForm.setBarSize(styleState.getIntOr(-2147483570, true, 8));
    }

    public final void onNotification(final String name, final Object sender, final Object data) {
        // The name is compared by reference, which matches when the poster passes the same
        // interned string literal.
        if (name == "mobile.ui.app.frame.didChange") {
            this.refreshBounds();
        }
    }
}
