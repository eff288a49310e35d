/*
 * A single-line text element that chooses how to draw text wider than its content area according
 * to overflowMode. The options are clipping, an ellipsis at the front, end or middle, a
 * character-limited substring, or a scrolling marquee in mode 9. It caches the string to paint and
 * the number of characters that fit, and clearCache and resetLength invalidate these when text,
 * layout, mode or root change. In mode 9 with overflowing text it doubles the text around a
 * three-space gap and registers itself as a task on the root window. canExpand then advances the
 * scroll offset one character per step.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Animated scrolling text element with configurable marquee effect.
 */
public final class MarqueeText extends TextElement {
    /** Text content displayed with scrolling animation */
    public String text;

    /**
     * Cached string to paint; null means getDisplayText must rebuild it.
     */
    private String displayText;
    /**
     * Number of characters that fit the inner width; -1 means not yet measured.
     */
    private short visibleLength;
    /**
     * Start index of the marquee window into displayText, advanced by canExpand.
     */
    private short scrollOffset;
    /**
     * Value 1 records that this element is registered as a task with root; value 2 records that
     * the text overflows, which sends paintContent to drawByMode.
     */
    private byte flags6;

    /**
     * Creates scrolling text element with dynamic content overflow handling.
     */
    public MarqueeText() {
        setHitTransparent(true);
        text = "";
        // The cache starts empty but non-null, so nothing is painted until setText, relayout,
        // layout or a mode change clears it. visibleLength also starts at 0, not -1, until
        // resetLength runs.
        displayText = "";
        overflowMode = 2;
        textAlign = 0;
    }

    /**
     * @param newText new content value
     * @return true if text changed
     */
    public final boolean setText(String newText) {
        // A null argument is stored as an empty string; because equals(null) is false,
        // setText(null) reports a change even when the text was already empty.
        if (!this.text.equals(newText)) {
            if (newText == null) {
                text = "";
            } else {
                text = newText;
            }
            // Both caches are invalidated before repainting, so the next paint re-measures and
            // rebuilds.
            resetLength();
            clearCache();
            repaint();
            return true;
        } else {
            return false;
        }
    }

    public final String getString() {
        return text;
    }

    public final void relayout() {
        resetLength();
        clearCache();
    }

    public final void onOverflowModeChanged(int newMode) {
        boolean marquee;
        boolean hasWrapped;
        // Modes 1 and 9 draw by character count, so the visible length is reset only when
        // switching between those and the other modes.
        marquee = overflowMode == 1 || overflowMode == 9;
        hasWrapped = newMode == 1 || newMode == 9;
        if (marquee != hasWrapped) {
            resetLength();
        }
        // Clearing also drops any marquee task registration, which matters when leaving mode 9.
        clearCache();
        repaint();
    }

    /**
     * {@inheritDoc}
     */
    public final Dimension constrainSize(Dimension suggested) {
        // A zero suggested dimension means measure: width comes from the text, and height from one
        // font line plus vertical padding. Non-zero values are used as given.
        Dimension preferred = new Dimension(0, 0);
        Padding padding = getInsets();
        if (suggested.width == 0) {
            preferred.width = getTextWidth(text);
        } else {
            preferred.width = suggested.width;
        }
        if (suggested.height == 0) {
            preferred.height += font.getHeight();
            // Padding is added only when the font reports a positive height.
            if (preferred.height > 0) {
                preferred.height += padding.getHeight();
            }
        } else {
            preferred.height = suggested.height;
        }
        if (suggested.height > 0) {
            if (preferred.height > suggested.height) {
                preferred.height = suggested.height;
            }
        }
        return preferred;
    }

    /**
     * Insets are added only for a positive string width, so text of zero width measures 0 rather
     * than just the padding.
     */
    public final int getTextWidth(String text) {
        int width;
        width = font.stringWidth(text);
        if (width > 0) {
            width += getInsets().getWidth();
        }
        return width;
    }

    public final void layout() {
        resetLength();
        clearCache();
    }

    public final void onRootChanged(Window root) {
        // Only detaching clears the cache; attaching to a root leaves it as is.
        if (root == null) {
            clearCache();
        }
    }

    public final void onHide() {
        clearCache();
    }

    /**
     * Measured lazily through TextWrapper.fitWidth and narrowed to a short.
     */
    private int getVisibleLength() {
        if (visibleLength == -1) {
            visibleLength = (short) TextWrapper.fitWidth(getInnerWidth(), font, text, 0);
        }
        return visibleLength;
    }

    private void resetLength() {
        visibleLength = -1;
    }

    /**
     * Returns early when nothing is cached. Otherwise the task is removed only if value 1 is set,
     * both flag bits are cleared and the marquee restarts at offset 0.
     */
    private void clearCache() {
        if (displayText == null) {
            return;
        }
        if ((flags6 & 1) != 0) {
            if (root != null) {
                root.removeTask(this);
            }
            flags6 &= -2;
        }
        displayText = null;
        scrollOffset = 0;
        flags6 &= -3;
    }

    /**
     * width is unused; a cached string is returned as is. Every mode except 9 stores the plain
     * text, and mode 9 builds the marquee.
     */
    private String getDisplayText(int width) {
        if (displayText != null) {
            return displayText;
        }
        switch (overflowMode) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            setPlainText(text);
            break;
        case 6:
        case 7:
        case 8:
        case 10:
        case 11:
        case 12:
        default:
            setPlainText(text);
            break;
        case 9:
            buildMarquee(text);
            break;
        }
        return displayText;
    }

    private void buildMarquee(String text) {
        // Text that fits is shown unchanged, with no task and no overflow flag, so it is drawn
        // aligned.
        if (text.length() <= getVisibleLength()) {
            displayText = text;
            return;
        }
        StringBuffer marqueeText;
        int i;
        // Example: "abcdef" becomes "abcdef   abcdef", length 15 = 2*6+3. Drawing fewer than 6
        // characters from any offset up to 5 stays inside the string, which is why canExpand wraps
        // at text.length().
        marqueeText = new StringBuffer((2 * text.length()) + 3);
        marqueeText.append(text);
        for (i = 0; i < 3; i++) {
            marqueeText.append(' ');
        }
        marqueeText.append(text);
        this.displayText = marqueeText.toString();
        scrollOffset = 0;
        // The task is registered only when a root exists; value 2 is set either way, so without a
        // root the marquee draws at offset 0 and does not move.
        if (root != null) {
            root.addTask(this);
            flags6 |= 1;
        }
        flags6 |= 2;
    }

    /**
     * The text is stored unchanged; value 2 is set only when it has more characters than fit.
     */
    private void setPlainText(String text) {
        int textLength;
        int visibleLength;
        textLength = text.length();
        visibleLength = getVisibleLength();
        displayText = text;
        if (textLength <= visibleLength) {
            return;
        }
        flags6 |= 2;
    }

    /**
     * {@inheritDoc}
     */
    public final void paintContent(Graphics graphics, Rect bounds) {
        Rect contentBounds;
        String text;
        int textLength;
        // Empty display text draws nothing. Without the overflow flag the text is aligned by
        // textAlign; with it, the overflow mode decides.
        contentBounds = getContentBoundsCached();
        text = getDisplayText(contentBounds.width);
        textLength = text.length();
        if (textLength == 0) {
            return;
        }
        graphics.setFont(font);
        graphics.setColor(color);
        if ((flags6 & 2) == 0) {
            drawAligned(graphics, text, contentBounds.x, contentBounds.y, contentBounds.width);
            return;
        }
        drawByMode(graphics, text, contentBounds.x, contentBounds.y, contentBounds.width, contentBounds.height);
    }

    /**
     * Alignment 1 right-aligns and 2 centres within width; any other value draws at x.
     */
    private void drawAligned(Graphics graphics, String text, int x, int y, int width) {
        int drawX;
        drawX = x;
        switch (textAlign) {
        case 1:
            drawX = (x + width) - font.stringWidth(text);
            break;
        case 2:
            drawX = x + ((width - font.stringWidth(text)) / 2);
            break;
        default:
            break;
        }
        graphics.drawString(text, drawX, y, 0);
    }

    private void drawByMode(Graphics graphics, String text, int x, int y, int width, int height) {
        // Modes 0, 6, 7, 8 and any unlisted mode draw nothing when the text overflows.
        switch (overflowMode) {
        case 0:
            return;
        case 1:
            drawPartial(text, 0, graphics, x, y);
            return;
        case 2:
            drawClipped(text, graphics, x, y, width, height);
            return;
        case 3:
            drawEllipsisEnd(text, graphics, x, y, width);
            return;
        case 4:
            drawEllipsisStart(text, graphics, x, y, width);
            return;
        case 5:
            drawEllipsisMiddle(text, graphics, x, y, width);
            return;
        case 6:
        case 7:
        case 8:
        default:
            return;
        case 9:
            drawPartial(text, scrollOffset, graphics, x, y);
            return;
        }
    }

    /**
     * Draws visibleLength characters starting at offset; a count of zero or less draws nothing.
     */
    private void drawPartial(String text, int offset, Graphics graphics, int x, int y) {
        int visibleLength;
        visibleLength = getVisibleLength();
        if (visibleLength <= 0) {
            return;
        }
        graphics.drawSubstring(text, offset, visibleLength, x, y, 0);
    }

    /**
     * The caller's clip is saved and restored, so the narrowed clip does not affect later drawing.
     */
    private static void drawClipped(String text, Graphics graphics, int contentX, int contentY, int contentWidth, int contentHeight) {
        int clipX;
        int clipY;
        int clipW;
        int clipH;
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipW = graphics.getClipWidth();
        clipH = graphics.getClipHeight();
        graphics.clipRect(contentX, contentY, contentWidth, contentHeight);
        graphics.drawString(text, contentX, contentY, 0);
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Drops leading characters one at a time until the remaining tail plus "..." fits, then draws
     * "..." before the tail. Example: if only the last four characters fit beside the ellipsis,
     * "Hello World" becomes "...orld". If no tail fits, nothing is drawn.
     */
    private void drawEllipsisEnd(String text, Graphics graphics, int contentX, int contentY, int contentWidth) {
        String result = text;
        int textWidth = font.stringWidth(text);
        if (textWidth > contentWidth) {
            int ellipsisWidth = font.stringWidth("...");
            int stringLength = text.length();
            int startIndex = 0;
            do {
                if (textWidth + ellipsisWidth <= contentWidth) {
                    result = "..." + text.substring(startIndex, stringLength);
                    break;
                }
                startIndex++;
                if (startIndex == stringLength) {
                    return;
                }
                textWidth = font.substringWidth(text, startIndex, stringLength - startIndex);
            } while (true);
        }
        graphics.drawString(result, contentX, contentY, 0);
    }

    /**
     * Shortens from the end and keeps a prefix followed by "..."; returns without drawing when not
     * even one character fits with the ellipsis.
     */
    private void drawEllipsisStart(String text, Graphics graphics, int contentX, int contentY, int contentWidth) {
        String result = text;
        int textWidth = font.stringWidth(text);
        if (textWidth > contentWidth) {
            int ellipsisWidth = font.stringWidth("...");
            int stringLength = text.length();
            do {
                if (textWidth + ellipsisWidth <= contentWidth) {
                    result = text.substring(0, stringLength) + "...";
                    break;
                }
                stringLength--;
                if (stringLength == 0) {
                    return;
                }
                textWidth = font.substringWidth(text, 0, stringLength);
            } while (true);
        }
        graphics.drawString(result, contentX, contentY, 0);
    }

    /**
     * Each step shrinks the prefix by one and moves the suffix start up by one. Example: for
     * length 10 the first try is the whole text split at 5, which already failed. The next try
     * keeps the first 4 and the last 4 characters around "...". Nothing is drawn once either side
     * runs out.
     */
    private void drawEllipsisMiddle(String text, Graphics graphics, int contentX, int contentY, int contentWidth) {
        String result = text;
        int textWidth = font.stringWidth(text);
        if (textWidth > contentWidth) {
            int ellipsisWidth = font.stringWidth("...");
            int stringLength = text.length();
            int prefixLength = stringLength / 2;
            int startingPrefix = prefixLength;
            do {
                if (textWidth + ellipsisWidth <= contentWidth) {
                    result = text.substring(0, prefixLength) + "..." + text.substring(startingPrefix, stringLength);
                    break;
                }
                prefixLength--;
                startingPrefix++;
                if (prefixLength == 0 || startingPrefix == stringLength) {
                    return;
                }
                int prefixWidth = font.substringWidth(text, 0, prefixLength);
                int suffixWidth = font.substringWidth(text, startingPrefix, stringLength - startingPrefix);
                textWidth = prefixWidth + suffixWidth;
            } while (true);
        }
        graphics.drawString(result, contentX, contentY, 0);
    }

    /**
     * {@inheritDoc}
     */
    public final int getInset() {
        // Packs x into the upper 16 bits and y into the lower; a negative y sets all upper bits
        // through the OR.
        return y | (x << 16);
    }

    /**
     * Rebuilds the display cache; in mode 9 this registers the marquee task again after a clear.
     */
    public final void onReset() {
        getDisplayText(getInnerWidth());
    }

    /**
     * Run once per marquee step: repaints, advances one character, and returns true when a full
     * cycle ends and the offset wraps to 0.
     */
    public final boolean canExpand() {
        repaint();
        scrollOffset++;
        if (scrollOffset == text.length()) {
            scrollOffset = 0;
            return true;
        } else {
            return false;
        }
    }
}
