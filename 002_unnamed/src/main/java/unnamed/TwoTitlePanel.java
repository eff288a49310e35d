/*
 * Shows three stacked marquee title rows and slides them sideways between old and new titles.
 * startTransition copies the current texts into a second, normally hidden set of rows and
 * schedules a tween. On each tween value, onSelectValue asks for a new layout, and layout places
 * both sets using the tween's progress. When the tween finishes, onSelectFlagged hides the copies
 * and clears the tween, so layout again places only the main rows.
 */
package unnamed;

public final class TwoTitlePanel extends BaseWidget
{
    /**
     * Non-null from startTransition until onSelectFlagged sees this tween finish; layout and
     * startTransition use it to tell whether a slide is running.
     */
    private FloatTween transition;
    private MarqueeText[] titles, nextTitles;

    public TwoTitlePanel()
    {
        titles = new MarqueeText[3];
        nextTitles = new MarqueeText[3];
        for(int i=0; i < 3; ++i)
        {
            titles[i] = new MarqueeText();
            addChild(titles[i]);
            nextTitles[i] = new MarqueeText();
            nextTitles[i].setHidden(true);
            addChild(nextTitles[i]);
        }
    }

    public final boolean containsText(String query, int flags)
    {
        String title0 = getTitle(0);
        String title1 = getTitle(1);

        int index;
        // Only the first two rows are searched; the third row's text never counts as a match.
        if((index = StringUtils.indexOfWithFlags(query, title0, flags)) != -1)
        {
            return true;
        }
        if((index = StringUtils.indexOfWithFlags(query, title1, flags)) != -1)
        {
            return true;
        }
        return false;
    }

    public final void setTextStyle(int value)
    {
        for(int i = 0; i <= 2; ++i)
        {
            titles[i].setStyle(value);
        }

        // Style 9 also moves the root's selected task one row down: row 0 to row 1, and row 1 to
        // row 2. When row 2 or any other task is selected, selection wraps back to row 0.
        if(value != 9)
            return;

        if (root == null)
            return;

        boolean processed = false;
        for(int i = 0; i < 2; ++i)
        {
            if(root.currentTask() == titles[i])
            {
                root.selectTask(titles[i + 1]);
                processed = true;
                break;
            }
        }

        if(!processed)
        {
            root.selectTask(titles[0]);
            return;
        }
    }

    private String getTitle(int index)
    {
        String title = titles[index].text;
        return title;
    }

    public final void setTitle(int index, String title)
    {
        titles[index].setText(title);

        requestLayout();
        repaint();
    }

    public final Dimension constrainSize(Dimension boundingSize)
    {
        Dimension bounds = new Dimension();
        Padding padding = getInsets();

        // A zero bounding width means the content width is measured: the widest title plus
        // padding, with padding added only when some title has width.
        if(boundingSize.width == 0)
        {
            for(int i = 0; i < 3; ++i)
            {
                Dimension titleSize = titles[i].constrainSize(Dimension.ZERO);
                bounds.width = Math.max(bounds.width, titleSize.width);
            }
            if(bounds.width > 0)
            {
                bounds.width += padding.getWidth();
            }
        }
        else
        {
            bounds.width = boundingSize.width;
        }

        if(boundingSize.height == 0)
        {
            for(int i = 0; i < 3; ++i)
            {
                Dimension titleSize = titles[i].constrainSize(Dimension.ZERO);

                // The 6-pixel gap goes only between rows that both have height. For example,
                // heights of 12, 0 and 10 give 12 + 6 + 10 = 28, before padding.
                if((bounds.height > 0) && (titleSize.height > 0))
                {
                    bounds.height += 6;
                }
                bounds.height += titleSize.height;
            }

            if(bounds.height > 0)
            {
                bounds.height += padding.getHeight();
            }
        }
        else
        {
            bounds.height = boundingSize.height;
        }

        return bounds;
    }

    public final void layout()
    {
        MarqueeText[] items = titles;
        int offset = 0;
        
        Rect bounds = getContentBounds();
        boolean transitioning = (transition != null);
        
        if(transitioning)
        {
            float progress = ((float[])transition.currentValues)[0];
            // The offset follows the tween: for a width of 200 and a progress of 0.5, the copy
            // rows move 100 pixels to the right.
            offset = (int)(bounds.width * progress);
            items = nextTitles;
        }

        // align left of content rectangle
        int alignLeft = (bounds.x + offset);
        int boundsTop = bounds.y;
        int boundsWidth = bounds.width;

        int titleHeight0 = items[0].constrainSize(Dimension.ZERO).height;
        items[0].setBounds(alignLeft, boundsTop, boundsWidth, titleHeight0);

        // Unlike constrainSize, layout always adds the 6-pixel gap, even after a row of zero
        // height.
        boundsTop += (titleHeight0 + 6);

        int titleHeight1 = items[1].constrainSize(Dimension.ZERO).height;
        items[1].setBounds(alignLeft, boundsTop, boundsWidth, titleHeight1);

        boundsTop += (titleHeight1 + 6);

        int titleHeight2 = items[2].constrainSize(Dimension.ZERO).height;
        items[2].setBounds(alignLeft, boundsTop, boundsWidth, titleHeight2);
        
        if(transitioning)
        {
            // the outgoing titles take the rows of the incoming ones, shifted by one panel width
            float[] targetValues = (float[])transition.targetValues;
            // A forward slide places the main rows one panel width to the left of the copies, so
            // they reach x at progress 1 while the copies reach the right edge. A backward slide
            // mirrors this from the right side.
            int targetLeft = ((targetValues[0] > 0) ? (bounds.x - bounds.width) : bounds.getRight()) + offset;
            
            int boundsTop0 = items[0].y;
            int boundsHeight0 = items[0].height;
            titles[0].setBounds(targetLeft, boundsTop0, boundsWidth, boundsHeight0);
            
            int boundsTop1 = items[1].y;
            int boundsHeight1 = items[1].height;
            titles[1].setBounds(targetLeft, boundsTop1, boundsWidth, boundsHeight1);
            
            int boundsTop2 = items[2].y;
            int boundsHeight2 = items[2].height;
            titles[2].setBounds(targetLeft, boundsTop2, boundsWidth, boundsHeight2);
        }
    }

    public final void startTransition(boolean forward)
    {
        FrameRateTimer frt = FrameRateTimer.getInstance();

        if (transition != null)
        {
            // Any slide still running is cancelled first, so only one tween of kind -7 is ever
            // scheduled by this panel at a time.
            frt.cancelTask(this, -7);
        }

        for(int i = 0; i < 3; ++i)
        {
            // The copies take the current texts, so they show the old titles while the main rows
            // receive new ones.
            nextTitles[i].setText(titles[i].text);
            nextTitles[i].setHidden(false);
        }

        float endValue = 0.0f, startValue = 0.0f;
        if(forward)
        {
            startValue = 0.0f;
            endValue = 1.0f;
        }
        else
        {
            endValue = -1.0f;
        }

        // The tween runs from 0 to 1 for forward and from 0 to -1 for backward; the sign sets the
        // slide direction in layout.
        transition = new FloatTween(this, -7, startValue, endValue);
        transition.setEasingMode(3);
        transition.setDuration(400);
        frt.schedule(transition);
    }

    public final void onSelectFlagged(Tween tween, boolean active)
    {
        if(tween == transition)
        {
            for(int i = 0; i < 3; ++i)
            {
                nextTitles[i].setHidden(true);
            }

            // Once the copies are hidden and the transition cleared, this layout puts the main
            // rows back at offset zero.
            requestLayout();
            repaint();

            transition = null;
            return;
        }
        super.onSelectFlagged(tween, active);
    }

    public final void onSelectValue(Tween tween, Object data)
    {
        if(tween.kind == -7)
        {
            // Each new tween value only triggers relayout and repaint; layout reads the progress
            // from the tween itself.
            requestLayout();
            repaint();
            return;
        }
        super.onSelectValue(tween, data);
    }

    public final boolean clipsChildren()
    {
        // During a slide, rows sit up to one panel width outside the content bounds, and this
        // panel reports that it clips its children.
        return true;
    }

    public final void onStyleChanged(int stateBits)
    {
        super.onStyleChanged(stateBits);
        
        titles[0].setStyle(IdCodec.withSub(stateBits, 3));
        titles[1].setStyle(IdCodec.withSub(stateBits, 1));
        titles[2].setStyle(IdCodec.withSub(stateBits, 2));
        
        // The copies take the same style ids as the main rows, so a slide doesn't change how the
        // text looks.
        if (nextTitles != null)
        {
            for(int i = 0; i < 3; ++i)
                nextTitles[i].setStyle(titles[i].styleId);
        }
    }
}
