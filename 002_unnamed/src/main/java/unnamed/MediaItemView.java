/*
 * Shows one entry of a media list at index position, with three labels, a subtitle, an image and a
 * cover, and steps through the list on navigation and events. applyMedia and the previous/next
 * methods move position and then call refresh. refresh pulls text and images from the list item,
 * lets an AlbumInfo label override them, and reloads the cover only when its path changes. Before
 * playback, recordPosition pushes any chosen loop and shuffle modes to transport and hands the
 * list and index to the navigator.
 */
package unnamed;

public final class MediaItemView extends Task
{
    private final ChannelManager navigator;

    private String lastLabel;

    public int    width;
    public int    height;
    public String label;
    public String link;

    // loop and shuffle modes for the player when this view starts its list; null leaves it as is
    private Boolean loop;
    private Boolean shuffle;

    public MediaItemView()
    {
        // The navigator comes from CacheManager under key 13 and is cast to ChannelManager.
        navigator = (ChannelManager) CacheManager.getOrCreateCache(13);

        setFocusable(true);
    }

    /**
     * Null unless currentItem is an AbstractMediaList; refresh and applyMedia dereference the
     * result unchecked, so they need a media list to be current.
     */
    private AbstractMediaList getItem()
    {
        if (currentItem instanceof AbstractMediaList)
            return (AbstractMediaList) currentItem;

        return null;
    }

    /**
     * Starts at the first entry and fills the labels without a redraw, because refresh gets
     * updateUI false.
     */
    public final void applyMedia(AbstractMediaList mediaList)
    {
        currentItem = mediaList;

        position = 0;

        // update labels and icon
        resetView();
        refresh(false, false);
    }

    /**
     * True when the navigator reports this list as its current item; the previous/next methods
     * then route the step through transport first.
     */
    public final boolean canGoBack()
    {
        return navigator.isCurrentItem(getItem());
    }

    public final void setLoop(boolean loop)
    {
        this.loop = new Boolean(loop);
    }

    public final void setShuffle(boolean shuffle)
    {
        this.shuffle = new Boolean(shuffle);
    }

    /**
     * Modes are applied before playItem so the list starts with them; a mode never set stays null
     * and the transport keeps its own.
     */
    public final void recordPosition()
    {
        if (loop != null)
            transport.setRepeat(loop.booleanValue());

        if (shuffle != null)
            transport.setShuffle(shuffle.booleanValue());

        navigator.playItem(getItem(), position);
    }

    public final void handle(int eventType, Object eventData1, Object eventData2)
    {
        switch (eventType)
        {
            case 1202:
                // open associated link
                Messenger messenger;

                if ((messenger = getMessenger()) != null)
                {
                    messenger.openUrl(link);
                    return;
                }

                break;

            case 1301:
                // Reacts only when the event concerns the shown list; posts event 2 when
                // controller state 2 reads -1 or 1.
                if (eventData1 == currentItem)
                {
                    int state = controller.getState2(2);

                    if (state == -1 || state == 1)
                        postEvent(2);

                    return;
                }

                break;

            case 1302:
            case 1303:
                Object[] data;

                // Event data is an array holding the list and an Integer amount.
                data = (Object[]) eventData1;

                if (currentItem == data[0])
                {
                    final int value = ((Integer) data[1]).intValue();

                    if (eventType == 1302)
                    {
                        // Event 1302 steps back by value, clamped at 0: position 3 and value 5
                        // give 0. It breaks out without a refresh.
                        position = Math.max(0, position - value);
                        break;
                    }

                    // Event 1303 sets an absolute index; an unchanged index skips the redraw and
                    // the label notification.
                    if (position != value)
                    {
                        position = value;

                        refresh(true, false);
                        notifyLabelChanged();
                    }

                    return;
                }

                break;

            // Only event types without a case reach super; the cases above consume their events
            // even when the events are for another list.
            default:
                super.handle(eventType, eventData1, eventData2);
                break;
        }
    }

    public final boolean acceptsInput(int eventType, Object eventData)
    {
        // Events from the navigator or transport are always accepted; anything else is left to
        // super.
        if (!(eventData == navigator || eventData == transport || super.acceptsInput(eventType, eventData)))
            return false;

        return true;
    }

    private void refresh(boolean updateUI, boolean previous)
    {
        final AbstractMediaList item = getItem();

        String title = item.getDetail();
        String subtitle = item.getSummary();
        String text = item.getTitle();
        String source = item.getExtra();
        Bitmap bitmap = item.getImage();
        
        Labeled handler;

        // An AlbumInfo label overrides each of title, subtitle, image and source only where its
        // own value is non-empty or non-null.
        if ((handler = getCurrentLabel()) instanceof AlbumInfo)
        {
            AlbumInfo album = (AlbumInfo) handler;

            String data;
            Bitmap  icon;

            if (StringUtils.isNotEmpty(data = album.name))
                title = data;

            if (StringUtils.isNotEmpty(data = album.description))
                subtitle = data;

            if ((icon = album.owner) != null)
                bitmap = icon;

            if (StringUtils.isNotEmpty(data = album.sourceUrl))
                source = data;

            notifyParent();
        }

        // Redraws before the labels change, passing previous so the redraw knows the direction of
        // the step.
        if (updateUI)
            redraw(previous);

        labels.setLabel(0, title);
        labels.setLabel(1, subtitle);
        labels.setLabel(2, text);

        setSubtitle(source);
        setImage(bitmap);
        // The image area is hidden only when source is empty and there is no bitmap; either one
        // keeps it shown.
        setImageHidden(!StringUtils.isNotEmpty(source) && bitmap == null);

        // The cover is resolved last, from the same item and label.
        applyMedia(item, handler);
    }

    public final ObjectVector getChildren()
    {
        ObjectVector children = super.getChildren();

        ObjectVector list;
        Labeled handler;

        // Album items come first, followed by super's children, in a new vector; without album
        // items super's list is returned unchanged.
        if ((handler = getCurrentLabel()) instanceof AlbumInfo)
        {
            if ((list = ((AlbumInfo) handler).items) != null)
            {
                ObjectVector combinedList = new ObjectVector();

                combinedList.addAll(list);

                if (children != null)
                    combinedList.addAllFrom(children);

                return combinedList;
            }
        }

        return children;
    }

    /**
     * Cover size starts at 140 by 140 and is overridden, in order, by positive view width and
     * height, then by the item's index and count when the item has a footer, then by the album's
     * cover sizes. Example: width field 0, non-empty footer, getIndex 200 and getCount 0 give
     * width 200 and height 140.
     */
    private void applyMedia(AbstractMediaList item, Labeled handler)
    {
        final int MAX_WIDTH = 140;
        final int MAX_HEIGHT = 140;

        String path;
        int width, height;

        path = label;
        width = MAX_WIDTH;
        height = MAX_HEIGHT;

        if (this.width > 0)
            width = this.width;

        if (this.height > 0)
            height = this.height;

        // A non-empty footer is the path; otherwise the label field is.
        if (StringUtils.isNotEmpty(path = item.getFooter()))
        {
            if (item.getIndex() > 0)
                width = item.getIndex();

            if (item.getCount() > 0)
                height = item.getCount();
        }
        else
            path = label;

        AlbumInfo data;
        String temp;

        if (handler instanceof AlbumInfo && StringUtils.isNotEmpty(temp = (data = (AlbumInfo) handler).imageUrl))
        {
            path = temp;

            if (data.getCoverHeight() > 0)
                width = data.getCoverHeight();

            if (data.getCoverWidth() > 0)
                height = data.getCoverWidth();
        }

        // lastLabel remembers the loaded path, so repeated refreshes of the same entry do not
        // reload the cover; a null path loads nothing.
        if (path != null && !path.equals(lastLabel))
        {
            Bitmap bitmap = Bitmap.load(path, height, width, 0);
            lastLabel = path;

            setCover(bitmap);
            labels.startLoad();
        }
    }

    // check what skip/back buttons should be set to
    public final int computeLeftState(boolean update, boolean max)
    {
        // The update parameter does not affect the result.
        int state1;

        final AbstractMediaList item = getItem();
        final Labeled handler = getCurrentLabel();

        if (item == null || handler == null)
            return -1;

        // At the first entry, or when the item or label is not visible, the back state depends on
        // media time. At 2000000 or more it returns 3, 4 or -1 directly from prevState without
        // merging.
        if (position <= 0 || !item.visible || !handler.isVisible())
        {
            if (mediaPlayer.getMediaTime() >= 2000000L)
            {
                if (max && (prevState == 3 || prevState == 1))
                    return 3;

                if (prevState == 0)
                    return 4;

                return -1;
            }

            state1 = max ? 1 : -1;
        }
        else
        {
            // Example: position 2, item and label visible, max true gives 3, merged with
            // prevState.
            state1 = max ? 3 : 4;
        }

        return InputToolbar.mergeState((byte) state1, prevState);
    }

    // check what next button should be set to
    public final int computeRightState(boolean update, boolean max)
    {
        int state1;

        final AbstractMediaList item = getItem();
        final Labeled handler = getCurrentLabel();

        if (item == null || handler == null)
            return -1;

        // Next is off at the last entry only when the item's subtitle is null, and whenever the
        // item is not selectable or the label is disabled. Example: size 10, position 9, subtitle
        // null gives 1 or -1.
        if ((position >= item.getSize() - 1 && item.getSubtitle() == null) || !item.selectable || !handler.isEnabled())
            state1 = max ? 1 : -1;
        else
        {
            state1 = max ? 3 : 4;
        }

        return InputToolbar.mergeState((byte) state1, nextState);
    }

    /**
     * False when the current list is disabled; otherwise an AlbumInfo label decides, and any other
     * label gives true.
     */
    public final boolean isEnabled3()
    {
        if (currentItem instanceof AbstractMediaList)
        {
            if (!((AbstractMediaList) currentItem).enabled)
                return false;
        }

        Labeled label;

        if ((label = getCurrentLabel()) instanceof AlbumInfo)
            return (((AlbumInfo) label).isEnabled3());

        return true;
    }

    public final void goPrevious(boolean advancing)
    {
        boolean proceed = true;

        // The transport skip runs even at index 0; a failed skip or a locked view stops the local
        // step.
        if (advancing && canGoBack())
            proceed = (transport.skipPrevious(true) && !isLocked());

        if (proceed && position > 0)
        {
            --position;

            refresh(true, true);

            postEvent(Integer.MAX_VALUE);
        }
    }

    public final void goNext(boolean advancing)
    {
        boolean proceed = true;

        if (advancing && canGoBack())
            proceed = (transport.skipNext(true) && !isLocked());

        if (proceed)
        {
            // Example: size 10, position 7 moves to 8; because 8 is at least size minus 2, the
            // navigator is asked to display the list. The display call also happens when the
            // position is already last and does not move.
            int size = currentItem.size();

            if (position < size - 1)
            {
                ++position;

                refresh(true, false);

                postEvent(Integer.MAX_VALUE);
            }

            if (position >= size - 2)
                navigator.display(getItem(), true);
        }
    }

    public final boolean canScroll()
    {
        AbstractMediaList mediaList;

        // Scrolling needs super's consent and either no list or a sortable one.
        return super.canScroll() && ((mediaList = getItem()) == null || mediaList.sortable);
    }

    public final boolean isActivatable()
    {
        return true;
    }

    public final void onHide()
    {
        super.onHide();

        // Listening to the navigator while shown and to the transport while hidden.
        navigator.removeListener(this);
        transport.addListener(this);
    }

    public final void onShow()
    {
        super.onShow();

        navigator.addListener(this);
        transport.removeListener(this);
    }

    public final void setText(int index, String text)
    {
        // do nothing
    }

    public final StackContainer createEvent()
    {
        final StackContainer event = super.createEvent();

        // Every event created here gets delay -1.
        event.delay = -1L;
        return event;
    }

    public final void onStateChanged(boolean visible, boolean delayed)
    {
        // State changes reach super only while BaseWidget is not ready.
        if (!BaseWidget.isReady())
            super.onStateChanged(visible, delayed);
    }
}
