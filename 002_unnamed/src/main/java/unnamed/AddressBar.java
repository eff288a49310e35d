/*
 * Lays out a one-row bar with five children: an icon panel on the left, a wrapping text element,
 * optional start and end caption buttons at the two edges, and a menu button below the text at the
 * bottom right. computePreferredWidth, computePreferredHeight and setBounds2 share one rule: a
 * start or end button counts only while its hidden flag is false, and setStartButtonText or
 * setEndButtonText clears that flag. setBounds2 first checks whether the wrapped text fits, then
 * uses that result and the payload to decide whether the menu button shows and to set overflowing.
 * The style and state callbacks pass font, colours, enabled state and button contents down to the
 * children.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class AddressBar extends FormItem
{
    private TextElement textField;
    private ColorTable colorScheme;
    private ImagePanel prefixLabel;
    private CaptionedItem startButton, endButton, menuButton;

    private int maxLines;
    /**
     * Set by setBounds2: true when there is no payload and the wrapped text is taller than the
     * space it gets.
     */
    public boolean overflowing = false;

    public AddressBar()
    {
        // Replaced by setColorScheme whenever applyStyleState runs; until then this table supplies
        // the text colour in onStateBitsChanged.
        colorScheme = new ColorTable(1);

        prefixLabel = new ImagePanel();
        prefixLabel.setPadding(new Padding(0, 0, 0, 2));
        addChild(prefixLabel);

        // The text element ignores hits, so taps fall through to the bar or to the buttons around
        // it.
        textField = new WrappedText();
        textField.setOverflowMode(0);
        textField.setHitTransparent(true);
        addChild(textField);

        // The start and end buttons start hidden, so they take no width and ignore their keys
        // until a caption is set.
        startButton = new CaptionedItem(1);
        startButton.action = "com.altarel.mobile.ui.browser.goto";
        startButton.setPadding(new Padding(0, 0, 0, 2));
        startButton.setHidden(true);
        addChild(startButton);

        endButton = new CaptionedItem(1);
        endButton.action = "com.altarel.mobile.ui.browser.goto";
        endButton.setPadding(new Padding(0, 2, 0, 1));
        endButton.setHidden(true);
        addChild(endButton);

        menuButton = new CaptionedItem(0);
        menuButton.setPadding(new Padding(2, 0, 0, 0));
        menuButton.setHitTransparent(true);
        menuButton.setHidden(true);
        addChild(menuButton);

        // Integer.MAX_VALUE means no line cap: computePreferredHeight then uses the text's own
        // wrapped height.
        maxLines = Integer.MAX_VALUE;
    }

    public final boolean handleKey(String key, int flags)
    {
        // Returns true when indexOfWithFlags finds the key anywhere in the current text, with the
        // flags passed through unchanged.
        if(StringUtils.indexOfWithFlags(key, textField.getString(), flags) != -1)
        {
            return true;
        }
        return false;
    }

    public final void onSpacingChanged(int flags)
    {
        textField.setOverflowMode(flags);
    }

    public final void setMaxLines(int value)
    {
        if(maxLines != value)
        {
            maxLines = value;
            invalidate();
        }
    }

    private Font getFont()
    {
        return textField.font;
    }
    
    private void setFont(Font font)
    {
        // Compares by reference, so only a different Font object triggers setFont and an
        // invalidate.
        if(font != textField.font)
        {
            textField.setFont(font);
            invalidate();
        }
    }
    
    private void setColorScheme(ColorTable scheme)
    {
        colorScheme = scheme;
        // Recolours the text at once for the current state bits, without waiting for the next
        // state change.
        textField.setColor(colorScheme.getColor(stateBits, true));
    }

    public final void setString(String text)
    {
        // This is a reference comparison, so an equal but distinct String still goes through
        // setText and requestLayout.
        if(textField.getString() != text)
        {
            textField.setText(text);
            requestLayout();
        }
    }

    public final String getString()
    {
        return textField.getString();
    }

    public final void setPrefixItem(Bitmap icon)
    {
        prefixLabel.setImage(icon);
        invalidate();
    }

    private void setEndItem(Bitmap icon, int state)
    {
        // This fills the menu button's content for one state; applyStyleState calls it once for
        // state 0 and once for state 256.
        menuButton.setContent(icon, state);
        invalidate();
    }
    
    public final int computePreferredWidth()
    {
        Dimension prefixLabelSize, startButtonSize, endButtonSize;
        int size = 0;
        
        // A button contributes its width only while its hidden flag is false; with the flag true
        // it adds nothing.
        startButtonSize = (!startButton.hidden) ? startButton.constrainSize(Dimension.ZERO) : Dimension.ZERO;
        size += startButtonSize.width;

        endButtonSize = (!endButton.hidden) ? endButton.constrainSize(Dimension.ZERO) : Dimension.ZERO;
        size += endButtonSize.width;

        prefixLabelSize = prefixLabel.constrainSize(Dimension.ZERO);
        size += prefixLabelSize.width;
        
        // The text is measured as one unwrapped line. For example, with the start button hidden,
        // an end button 30 wide, a prefix 16 wide and text 100 wide, the result is 146. The menu
        // button never adds width.
        String str = getString();
        size += getFont().stringWidth(str);

        return size;
    }

    public final int computePreferredHeight(int width)
    {
        Dimension prefixLabelSize, textFieldSize, startButtonSize, endButtonSize, menuButtonSize;
        
        startButtonSize = (!startButton.hidden) ? startButton.constrainSize(Dimension.ZERO) : Dimension.ZERO;
        // Shrinks the given width by every visible side item so that the text wraps in what
        // remains, the same space setBounds2 gives it.
        width -= startButtonSize.width;

        endButtonSize = (!endButton.hidden) ? endButton.constrainSize(Dimension.ZERO) : Dimension.ZERO;
        width -= endButtonSize.width;

        prefixLabelSize = prefixLabel.constrainSize(Dimension.ZERO);
        width -= prefixLabelSize.width;

        // The width is clamped at zero so a very narrow bar still yields a valid bounding size for
        // the text.
        if(width < 0)
        {
            width = 0;
        }
        
        Dimension boundingSize = new Dimension(width, 0);

        textFieldSize = textField.constrainSize(boundingSize);
        int textHeight = textFieldSize.height;
        
        if (maxLines != Integer.MAX_VALUE)
        {
            Padding padding = textField.getInsets();
            // A line cap sets the height directly. For example, a font height of 14, maxLines 2
            // and insets of 1 at top and bottom give 30, whatever the text's real wrapped height.
            textHeight = (getFont().getHeight() * maxLines) + padding.top + padding.bottom;
        }

        int height = textHeight;

        boolean isPayload = StringUtils.isNotEmpty((String) getPayload());
        // A menu row is added below the text when the wrapped text is taller than the capped
        // height or when the payload is non-empty. With no cap, the first test can't be true, so
        // only the payload counts.
        if ((textFieldSize.height > textHeight) || isPayload)
        {
            menuButtonSize = menuButton.constrainSize(Dimension.ZERO);
            height += menuButtonSize.height;
        }

        // The final height is never less than the icon or a visible button, since those are
        // centred vertically across the full height.
        height = Math.max(height, prefixLabelSize.height);
        height = Math.max(height, startButtonSize.height);
        height = Math.max(height, endButtonSize.height);

        return height;
    }

    public final void setBounds2(Rect rect)
    {
        short stateBits = this.stateBits;

        // The end and menu rects come first because the menu's x position and the text's right
        // edge both depend on the end button's rect.
        Rect endButtonRect = createEndRect(rect);
        Rect menuButtonRect = createMenuRect(rect, endButtonRect);
        Rect prefixLabelRect = createPrefixRect(rect, stateBits);

        // The first text rect is given no menu rect, so it spans the full height. It only serves
        // to test whether the wrapped text fits before the menu row is taken away.
        Rect textFieldRect = createTextRect(rect, prefixLabelRect, endButtonRect, null);

        int height = textFieldRect.height;
        int width = textFieldRect.width;

        // The text is measured at the width it will actually get; fitting means its wrapped height
        // is no more than that rect's height.
        Dimension textFieldSize = textField.constrainSize(new Dimension(width, 0));
        boolean boundsSizeValid = textFieldSize.height <= height;
        
        boolean isPayload = StringUtils.isNotEmpty((String) getPayload());
        boolean hideMenu = !isPayload && boundsSizeValid;
        overflowing = (!isPayload && !boundsSizeValid);
        
        startButton.setBounds(createStartRect(rect));
        endButton.setBounds(endButtonRect);

        menuButton.setBounds(menuButtonRect);
        prefixLabel.setBounds(prefixLabelRect);
        // The text field's final bounds end at the top of the menu rect, which createMenuRect
        // anchors to the bottom of the bar.
        textField.setBounds(createTextRect(rect, prefixLabelRect, endButtonRect, menuButtonRect));

        // The menu button's hidden flag is set true when the text fits and there is no payload.
        menuButton.setHidden(hideMenu);
    }

    /**
     * Giving a button text clears its hidden flag, so the button takes part in layout and key
     * handling.
     */
    public final void setEndButtonText(String text)
    {
        endButton.data = text;
        endButton.setHidden(false);
    }

    public final void setStartButtonText(String text)
    {
        startButton.data = text;
        startButton.setHidden(false);
    }

    public final void dispatchCommand(Event event)
    {
        // The text of a hidden start or end button's key ends up here: the break skips super, so
        // that key is used up rather than handed on.
        switch(event.keyCode)
        {
            case -4:
                if(!endButton.hidden)
                {
                    endButton.activate();
                    return;
                }
                break;
            case -3:
                if(!startButton.hidden)
                {
                    startButton.activate();
                    return;
                }
                break;
            default:
                super.dispatchCommand(event);
                break;
        }
    }

    private Rect createStartRect(Rect rect)
    {
        // Uses the button's preferred size, centred vertically against the left edge of the bar.
        Rect bounds = new Rect();
        Dimension size = startButton.constrainSize(Dimension.ZERO);

        bounds.width   = size.width;
        bounds.height  = size.height;

        bounds.alignTo(Graphics.VCENTER | Graphics.LEFT, rect);
        return bounds;
    }

    private Rect createEndRect(Rect rect)
    {
        Rect bounds = new Rect();
        Dimension size = endButton.constrainSize(Dimension.ZERO);

        bounds.width   = size.width;
        bounds.height  = size.height;

        bounds.alignTo(Graphics.VCENTER | Graphics.RIGHT, rect);
        return bounds;
    }

    private Rect createMenuRect(Rect rect, Rect endButtonRect)
    {
        Rect bounds = new Rect();
        Dimension size = menuButton.constrainSize(Dimension.ZERO);

        bounds.width  = size.width;
        bounds.height = size.height;

        // Anchored at the bottom right. When the end button shows, the menu moves left of it: for
        // an end x of 200, a menu width of 20 and a right inset of 2, x becomes 178.
        bounds.alignTo(Graphics.BOTTOM | Graphics.RIGHT, rect);
        if(!endButton.hidden)
        {
            bounds.x = endButtonRect.x - bounds.width - getInsets().right;
        }
        return bounds;
    }

    private Rect createPrefixRect(Rect rect, int stateBits)
    {
        Rect bounds = new Rect();
        int x = rect.x;

        // The icon starts where the start button ends when that button shows, otherwise at the
        // bar's left edge.
        if(!startButton.hidden)
        {
            x = createStartRect(rect).getRight();
        }

        Dimension prefixSize = prefixLabel.constrainSize(Dimension.ZERO);

        bounds.width  = prefixSize.width;
        bounds.height = prefixSize.height;

        bounds.alignRect(Graphics.VCENTER | Graphics.LEFT, x, rect.y, rect.width, rect.height);
        return bounds;
    }

    private Rect createTextRect(Rect rect, Rect prefixRect, Rect endButtonRect, Rect menuButtonRect)
    {
        Rect bounds = new Rect();

        // The text spans from the icon's right edge to the end button's left edge, or to the bar's
        // right edge when that button is hidden. It also spans from the bar's top to the menu's
        // top, or to the bar's bottom when no menu rect is given.
        int right = rect.x + rect.width;
        if(!endButton.hidden)
        {
            right = endButtonRect.x;
        }
        int bottom = rect.y + rect.height;
        if(menuButtonRect != null)
        {
            bottom = menuButtonRect.y;
        }

        bounds.x      = prefixRect.getRight();
        bounds.y      = rect.y;
        bounds.width  = right - bounds.x;
        bounds.height = bottom - rect.y;
        return bounds;
    }

    public final void onStateBitsChanged(int stateBits, int changed)
    {
        super.onStateBitsChanged(stateBits, changed);
        // The text colour is refreshed on every state change, not only when particular bits
        // change.
        textField.setColor(colorScheme.getColor(stateBits, true));

        // When changed bit 2 is set, both buttons are enabled exactly while state bit 0x200 is
        // clear.
        if((changed & 2) != 0)
        {
            boolean enabled = (stateBits & 0x200) == 0;
            startButton.setEnabled(enabled);
            endButton.setEnabled(enabled);
        }

        // When changed bit 1 is set, the menu button paints its background exactly while state bit
        // 0x100 is set.
        if((changed & 1) != 0)
        {
            menuButton.setPaintBackground((stateBits & 0x100) != 0);
        }
    }

    /**
     * Hovering activates the bar only while the menu button's hidden flag is false.
     */
    public final void onHover(Point point, boolean isHover)
    {
        if(isHover && !menuButton.hidden)
        {
            activate();
        }
    }

    public final void applyStyleState()
    {
        super.applyStyleState();
        
        // setFont and setColorScheme are called here so a style change also updates the font and
        // colours of the text element.
        setFont(styleState.getFont());
        setColorScheme(styleState.getColorTable(-2147483643, 1, true));

        setEndItem(styleState.getUrlKeyed(-2147483631, 0), 0);
        setEndItem(styleState.getUrlKeyed(-2147483631, 256), 256);
        
        startButton.setContentValue(styleState.getUrlTable(-2147483629, 2));
        endButton.setContentValue(styleState.getUrlTable(-2147483630, 2));
    }
}
