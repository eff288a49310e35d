package unnamed;

/**
 * Modal popup screen with optional title, icon, message and buttons, pushed onto the screen stack.
 */
public class DialogForm extends ContextPanel implements FrameListener, Committable
{
    /** Title UI */
    public TextElement titleLabel;
    
    /** Icon UI */
    public ThemeView iconView;
    
    /** Message UI (may be null) */
    public TextElement messageText;
    
    /** Button UI (may be null) */
    public ButtonBar buttonBar;
    
    /** Optional extra content below the message (may be null) */
    private BaseWidget extraPanel;
    
    /** Panel containing the message and the extra content */
    private BaseWidget contentPanel;
    
    /** Content view */
    private ScrollPane scrollPanel;
    
    /** Optional callback (can be null) */
    public DialogCommandListener callback;
    
    /** Arbitrary reference passed to callback */
    private Object userData;
    
    /** Auto-dismiss delay; <=0 for indefinite */
    private long timeoutMillis = -1;
    
    /** Auto-dismiss timer created when shown if a timeout is set */
    private TimedEntry timer;
    
    /** Screen pushed on the stack (non-null while shown) */
    private ItemHolder handle;
    
    /** Focusable views in traversal order */
    private BaseWidget[] items;
    
    /** Last item with focus */
    private int focusIndex;
    
    /**
     * Create a new modal popup.
     * @param styleID style of the icon
     */
    public DialogForm(int styleID)
    {
        // Children are added in a fixed order: title, icon, then the content built by initContent.
        super(0);
        
        titleLabel = new WrappedText();
        titleLabel.setHidden(true);
        addChild(titleLabel);
        
        iconView = new ThemeView(styleID);
        addChild(iconView);
        
        // sub-class can rebuild
        initContent();
        
        // track frame changes
        EventBus.getInstance().addListener(this, "mobile.ui.app.frame.didChange");
    }
    
    /**
     * Setup content panel and scroll panel
     */
    protected void initContent()
    {
        // wrapped, multi-line message label
        messageText = new WrappedText();
        
        contentPanel = new BaseWidget();
        contentPanel.addChild(messageText);
        
        scrollPanel = new ScrollPane();
        scrollPanel.setAnimated(true);
        scrollPanel.setContent(contentPanel);
        
        addChild(scrollPanel);
        // The scroll pane is laid out after construction since sizes are not known yet.
        postLayout(scrollPanel);
    }
    
    /**
     * Create and show a new modal popup with optional title, message, button and callback.
     * @param title optional title, may be null
     * @param styleID style of the icon
     * @param msg optional message, may be null
     * @param btnLabel button label
     * @param callback optional callback, may be null
     * @return popup container
     */
    public static DialogForm create(String title, int styleID, String msg, String btnLabel, DialogCommandListener callback)
    {
        DialogForm dialog = createInstance(title, styleID, msg, btnLabel, callback);
        dialog.show2();
        return dialog;
    }

    /**
     * Create a new modal popup with optional title, message, button and callback
     * @param title optional title, may be null
     * @param styleID style of the icon
     * @param msg optional message, may be null
     * @param btnLabel button label
     * @param callback optional callback, may be null
     * @return popup container
     */
    private static DialogForm createInstance(String title, int styleID, String msg, String btnLabel, DialogCommandListener callback)
    {
        DialogForm dialog = UiFactory.createDialog(styleID);
        dialog.callback = callback;
        
        if(title != null)
            dialog.setTitle(title);
        if(msg != null)
            dialog.setMessage(msg);
        
        // always add the button
        dialog.addButton(btnLabel, 4, 0);
    
        return dialog;
    }

    /**
     * Set optional popup header above the contents of the message region
     * @param title optional, may be null
     */
    public final void setTitle(String title)
    {
    	titleLabel.setText(title);
    	// The title is hidden when the text is empty, and layout places the header only when the
    	// title has text.
    	titleLabel.setHidden(!StringUtils.isNotEmpty(title));
    }

    /**
     * Set popup message text
     * @param message
     */
    public final void setMessage(String message)
    {
    	if (messageText != null)
    		messageText.setText(message);
    }

    /**
     * Append extra lines in a popup.
     * @param message
     */
    public final void appendMessage(String message)
    {
    	if (messageText == null)
    		return;
    	
    	String oldMsg = messageText.getString();
    	StringBuffer sb = new StringBuffer();
    	sb.append(oldMsg);
    	// A newline is inserted only between lines, never before the first one.
    	if (oldMsg.length() > 0)
    		sb.append('\n');
    	sb.append(message);
		messageText.setText(sb.toString());
    }

    /**
     * Auto-dismiss (with default action) when shown
     * @param millis delay, <=0 to disable
     */
    public final void setTimeout(long millis)
    {
        // Only stored; the timer is created by showInternal, so a change after showing has no
        // effect until shown again.
        if(timeoutMillis != millis)
        {
            timeoutMillis = millis;
        }
    }

    
    /**
     * Add a user button
     * @param label button label
     * @return
     */
    public final int addButton(String label, int type, int stubId)
    {
    	return addButtonWithData(label, type, stubId, null);
    }

    /**
     * Add a user button with data for callback
     * @param label button label
     * @return
     */
    public final int addButtonWithData(String label, int type, int stubId, Object data)
    {
    	// All buttons share one command category so matchesKey and matchesValue recognize them by
    	// reference.
    	MenuItem button = new MenuItem(label, type, stubId, "com.altarel.mobile.ui.alert.command", this);
    	button.data = data;
    	return addCommand(button);
    }

        
    /**
     * Show the popup
     */
    public final void show2()
    {
        showInternal(null);
    }
    
    /**
     * Show the popup
     * @param userData arbitrary reference passed to callback
     */
    public final void showInternal(Object userData)
    {
        GameMidlet midlet = GameMidlet.getInstance();
        
        // force clear existing keypad inputs to disable fire actions
        midlet.resetInput();
        
    	if (panelOpen)
    	{
    		panel.dismiss();
    	}
    	
        // show buttons if enabled
        boolean hasButtons = isButtonsEnabled();
        if(hasButtons)
        {
	        // The button bar is rebuilt on every show from the current commands; dismiss removes
	        // it again.
	        buttonBar = ButtonBar.build(commands);
	        buttonBar.setStyle(IdCodec.withSub(styleId, 45));
	        addChild(buttonBar);
            requestLayout();
        }
        
        // refresh layout
        refreshBounds();
        validateLayout();
        
        this.userData = userData;
        
        // add item and show view
        handle = midlet.pushScreen(this);
        
        if(hasButtons)
        {
    	    // register items and set focus
            buildItems();
            buttonBar.validate();
            focusOn(buttonBar);
        }
        	    
        // add timer to auto-hide only after a view was shown
        if(timeoutMillis > 0)
        {
            // The timer starts only after the view is shown, so the delay counts from display.
            timer = new TimedEntry(timeoutMillis, this);
            midlet.postEvent(timer);
        }
    }

    public final void showLater()
    {
        postShow(null);
    }

    /**
     * Show the popup on the UI thread
     * @param userData arbitrary reference passed to callback when item is selected
     */
    public final void postShow(final Object userData)
    {
        // Runs show on the UI thread; the user data is captured for the later callback.
        GameMidlet.getInstance().runOnUi(new Runnable() {
            
            public final void run()
            {
                showInternal(userData);
            }
        });
    }

    /**
     * Hide immediately
     */
    public final void dismiss()
    {
        // remove screen
        if(handle != null)
        {
            GameMidlet.getInstance().removeScreen(handle);
            handle = null;
        }
        userData = null;
        
        GameMidlet midlet = GameMidlet.getInstance();
        // Input pauses when hiding so a key press does not reach the screen below.
        midlet.pauseInput();
        
        // remove UI
	    if(buttonBar != null)
	    {
	        buttonBar.removeFromParent();
	        buttonBar = null;
	    }
        
        // remove timer
        if(timer != null)
        {
            timer.invalidate();
            timer = null;
        }
        
		// hide panel
		if (panelOpen)
		{
			panel.reveal();
		}
	}
    
    /**
     * Enables the popup's own buttons
     */
    public final boolean matchesKey(String category, Actionable actionItem)
    {
        // Categories are compared by reference, matching the same literal used when creating
        // buttons.
        if(category == "com.altarel.mobile.ui.alert.command")
        {
            actionItem.setEnabled(true);
            return true;
        }
        return false;
    }
    
    /**
     * Fill array in traversal order
     */
    private void buildItems()
    {
        // Traversal order is scroll pane, optional extra panel, then button bar; the array length
        // is 2 or 3.
        int focusCount = 0;
        int offset = 0;
        
        // detect additional content field
        boolean hasAddon = extraPanel != null && !extraPanel.hidden;
        
        // scroll panel
        focusCount++;
        
        if(hasAddon)
            focusCount++;
        
        // button bar
        focusCount++;
        
        // fill items
        items = new BaseWidget[focusCount];
        items[offset++] = scrollPanel;
        if(hasAddon)
            items[offset++] = extraPanel;
        items[offset] = buttonBar;
    }
    
    /**
     * Move focus to an item
     * @param focusView one of the items
     */
    private void focusOn(BaseWidget focusView)
    {
        int offset = -1;
        
        // find matching index
        for(int i=0; i<items.length; i++)
        {
            if(focusView == items[i])
            {
                offset = i;
                break;
            }
        }
        
        // validate offset
        if(offset == -1)
            return;
        
        // request focus
        if(focusView instanceof ButtonBar)
        {
            ((ButtonBar)focusView).setActive(true);
            // The button bar always takes focus; other views only if the root accepts them as key
            // view.
            focusIndex = offset;
        }
        else
        {
            if(root.setKeyView((CommandChain)focusView))
                focusIndex = offset;
        }
    }
    
    public final void dispatchCommand(Event e)
    {
        int keyCode = e.keyCode;
        
        // Without buttons the items array is never built, so key navigation is left to the parent.
        if(!isButtonsEnabled()) {
        	super.dispatchCommand(e);
        	return;        	
        }
        	
        BaseWidget focusView;
        switch(keyCode)
        {
            case -1:
                // previous item
                focusIndex--;
                if(focusIndex < 0)
                    focusIndex = items.length - 1;
                break;
            case -2:
                // next item
                focusIndex++;
                if(focusIndex >= items.length)
                    focusIndex = 0;
                break;
            default:
                super.dispatchCommand(e);
                return;
        }
        
        // activate button bar if selected; else give focus to the view
        if((focusView = items[focusIndex]) == buttonBar)
        {
            // The bar is activated only when reached moving forward; going backward it is selected
            // but inactive.
            buttonBar.setActive(keyCode == -2);
        }
        else
            setKeyView((CommandChain)focusView);
    }
    
    /**
     * Handles the popup's own buttons
     */
    public final boolean matchesValue(String category, Actionable actionItem)
    {
        if(category == "com.altarel.mobile.ui.alert.command")
        {
            // pass the selected button index to the callback; dismiss without one
            if(callback == null)
                dismiss();
            else
                callback.handle(this, commands.identityIndexOf(actionItem), userData);
            
            return true;
        }
        return false;
    }

    public int measureContent(Rect bounds)
    {
        // measure icon
        Dimension iconSize = iconView.constrainSize(Dimension.ZERO);
        
         // measure title constrained to content minus icon width
        Dimension titleSize = titleLabel.constrainSize(
                new Dimension(bounds.width - iconSize.width, 0));
        // The header height is the taller of icon and title.
        int headerHeight = Math.max(iconSize.height, titleSize.height);
        
        int contentHeight = headerHeight;
        
        // width left after scroll bars
        Dimension constraint = scrollPanel.subtractBars(
                new Dimension(bounds.width, bounds.height-contentHeight), 
                false, true, scrollPanel.barSize);
        // Height 0 lets children measure their natural height for the narrowed width.
        constraint.height = 0;
        
        // measure children
        Dimension contentSize1 = messageText != null ?
                messageText.constrainSize(constraint) : Dimension.ZERO;
        
        Dimension contentSize2 = extraPanel != null ?
                extraPanel.constrainSize(constraint) : Dimension.ZERO;
        
        // get inset
        Padding insets = scrollPanel.getInsets();
        // Total height: header, message, extra content, scroll insets, plus the button bar if
        // built.
        contentHeight += contentSize1.height + contentSize2.height + insets.getHeight();
        
        if(buttonBar != null)
            contentHeight += buttonBar.constrainSize(Dimension.ZERO).height;
        
        return contentHeight;
    }

    public final void layout()
    {
        Rect b = getContentBounds();
        
        // header height stays 0 without a title
        int titleHeight = 0;
        // Without a title the header takes no space and icon and title keep their old bounds.
        if (titleLabel.getString().length() > 0)
        {
            // measure icon
            Dimension iconSize = iconView.constrainSize(Dimension.ZERO);
            
             // measure title constrained to content minus icon width
            Dimension titleSize = titleLabel.constrainSize(
                    new Dimension(b.width - iconSize.width, 0));
            titleHeight = Math.max(iconSize.height, titleSize.height);
    
            // center icon and title vertically in the header
            int left = b.x + iconSize.width;
            // For a 40-pixel header and a 24-pixel icon the icon sits 8 pixels down.
            int iconY = b.y + ((titleHeight - iconSize.height) / 2);
            int titleY = b.y + ((titleHeight - titleSize.height) / 2);
            iconView.setBounds(b.x, iconY, iconSize.width, iconSize.height);
            titleLabel.setBounds(left, titleY, titleSize.width, titleSize.height);
        }
        
        // vertical layout
        layoutContent(b, titleHeight);
    }
    
    /**
     * Layout of the content below the header
     * @param b content bounds
     * @param titleHeight height of the header
     */
    public void layoutContent(Rect b, int titleHeight)
    {
        // measure children
        Dimension constraint = new Dimension(b.width, 0);
        Dimension contentSize1 = messageText != null ?
                messageText.constrainSize(constraint) : Dimension.ZERO;
        Dimension contentSize2 = extraPanel != null ?
                extraPanel.constrainSize(constraint) : Dimension.ZERO;
        
        // get inset
        int width = b.width;
        int contentHeight = contentSize1.height + contentSize2.height;
        int visHeight = contentHeight+scrollPanel.getInsets().getHeight();
        Dimension buttonSize = Dimension.ZERO;
        if(buttonBar != null)
            buttonSize = buttonBar.constrainSize(Dimension.ZERO);

        // space left between header and buttons
        int maxHeight = Math.max(b.height - titleHeight - buttonSize.height, 0);
        
        // enable bar as needed and resize width
        if(visHeight > (maxHeight))
        {
            Dimension barSize = scrollPanel.subtractBars(b.getSize(), false, true, 
                    scrollPanel.barSize);
            constraint.width = barSize.width;
            contentSize1 = messageText != null ?
                    messageText.constrainSize(constraint) : Dimension.ZERO;
            contentSize2 = extraPanel != null ?
                    extraPanel.constrainSize(constraint) : Dimension.ZERO;
            contentHeight = contentSize1.height + contentSize2.height;
            width = barSize.width;
            // The scroll pane is capped to the space left; its content keeps the full height and
            // scrolls.
            visHeight = maxHeight;

            // show
            scrollPanel.setVerticalBarVisible(true);
	        scrollPanel.verticalBar.setStyle(IdCodec.withSub(styleId, 
	                13));
        }
        else
            scrollPanel.setVerticalBarVisible(false);
            
        
        // resize content and panel
        contentPanel.setBounds(0, 0, width, contentHeight);
        // messageText is used without a null check here, so a subclass dropping it must also
        // override layoutContent.
        messageText.setBounds(0, 0, contentSize1.width, contentSize1.height);
        if(extraPanel != null)
            extraPanel.setBounds(0, contentSize1.height, contentSize2.width, contentSize2.height);
        scrollPanel.setBounds(b.x, b.y + titleHeight, b.width, visHeight);
        
        // layout button bar
        if(buttonBar != null)
            buttonBar.setBounds(b.x, b.getBottom() - buttonSize.height, b.width, buttonSize.height);
    }
    
    /**
     * Run the default button, or dismiss if there is none
     */
    public final void runDefaultAction()
    {
        int size = commands.size();
        MenuItem actionItem = null;
        for(int i=0; i<size; i++)
        {
            actionItem = (MenuItem)commands.get(i);
            
            // The first button of type 4 wins; with none, a lone button counts as default.
            if(actionItem.type == 4)
                break;
            
            actionItem = null;
        }
        
        // fallback to single item if type not specified
        if(actionItem == null && size == 1)
            actionItem = (MenuItem)commands.get(0);
        
        if(actionItem != null)
            matchesValue("com.altarel.mobile.ui.alert.command", actionItem);
        else
            dismiss();
    }
    
    /**
     * Timer callback
     */
    public final void onFrame(TimedEntry timer, long elapse)
    {
        // timeout elapsed: run the default action
        runDefaultAction();
    }
    
    /**
     * Update child styles
     */
    public void onStyleChanged(int styleID)
    {
        // propagate changes
        titleLabel.setStyle(IdCodec.withSub(styleID, 1));
        iconView.setStyle(IdCodec.withSub(styleID, 38));
        if (messageText != null)
        	messageText.setStyle(IdCodec.withSub(styleID, 8));
        if (scrollPanel != null)
        {
        	scrollPanel.setStyle(IdCodec.withSub(styleID, 9));
            if(scrollPanel.hasVerticalBar())
            	scrollPanel.verticalBar.setStyle(IdCodec.withSub(styleID, 13));
        }
        if (panelOpen)
        	panel.setStyle(IdCodec.withSub(styleID, 35));
        if (buttonBar != null)
    	    buttonBar.setStyle(IdCodec.withSub(styleID, 45));
    }
    
    public final void applyStyleState()
    {
        super.applyStyleState();
        
        // content not built yet
        if(scrollPanel == null)
            return;
        
        // update scroll bar settings
        scrollPanel.setBarsEnabled(styleState.getBoolean(-2147483574, true));
        scrollPanel.setBarsOverlay(styleState.getBoolean(-2147483571, false));
        scrollPanel.setBarSize(styleState.getIntOr(-2147483570, true, 8));
    }
    
	public final void onNotification(String notification, Object value, Object source)
	{
	    if(notification == "mobile.ui.app.frame.didChange")
	        refreshBounds();
	}

}
