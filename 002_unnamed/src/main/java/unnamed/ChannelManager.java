package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Tracks the channels accessed during the current session. The most recently accessed channel
 * is kept at the end of the history. The active item is loaded into the player as a window of
 * its entries, and the window is moved as playback advances.
 */
public final class ChannelManager implements Listener, EventListener
{    
    /** History of channels. The end of the list is the most recently accessed. */
    private Vector history;
    
    /** Registered event listeners */
    private ListenerList listeners;
    
    /** Receiver of page requests */
    public Messenger eventSink;
    
    /** Playlist currently queued in the player; if active */
    private DownloadList currentMedia;
    
    /** Item whose window is queued in the player; if active */
    private AbstractMediaList currentItem;
    
    /** Offset of first entry in player queue */
    private int windowOffset;
    
    /** Shared player */
    private final PlayQueue player;
    
    public ChannelManager()
    {
        history = new Vector();
        listeners = new ListenerList();
        // The shared player is obtained from the service cache and this manager listens for its
        // position events.
        player = (PlayQueue)CacheManager.getOrCreateCache(5);
        player.addListener(this);
    }

    //=============================
    // Listener support
    //=============================

    public final void addListener(EventListener l)
    {
        listeners.add(l);
    }

    public final synchronized void removeListener(EventListener l)
    {
        listeners.remove(l);
        // When the last listener leaves, the history is emptied except for the item still playing,
        // so checkWindow and display keep a valid item.
        if(listeners.isEmpty())
        {
            // clear cache
            history.removeAllElements();
            if(currentMedia != null)
            {
                // keep the item that is still queued in the player
                if(player.getQueue() == currentMedia)
                    history.addElement(currentItem);
            }
        }
    }
    
    /**
     * Removes the item with the given key from the history.
     * @param itemKey item key
     */
    public final void removeItem(int itemKey)
    {
        for(Enumeration e = history.elements(); e.hasMoreElements(); )
        {
            AbstractMediaList p = (AbstractMediaList)e.nextElement();
            if(p.getSize() == itemKey)
            {
                history.removeElement(p);
                break;
            }
        }
    }
    
    /**
     * New entries were fetched for an item; adds the item if new
     * @param itemKey item key
     * @param entries fetched entries
     * @param subtitle subtitle for the entries
     */
    public final ItemGroup2 addEntry(int itemKey, DownloadList entries, String subtitle)
    {
        // initialize item map
        ItemGroup2 p;
        // findItem also moves an existing item to the end of the history, so refreshing an item
        // marks it most recently accessed.
        AbstractMediaList existing = findItem(itemKey);
        if(existing == null)
        {
            p = new ItemGroup2(itemKey);
            history.addElement(p);

            // trim history after expand
            trimHistory();
        }
        else
            p = (ItemGroup2)existing;
        
        // drop old entries beyond the configured history size
        int historySize = AppConfig.getInstance().getInt("channelmanager.history.size", 10);
        // The item always keeps at least its two newest entries, even if the configured size is 0
        // or 1; the trim event carries how many were dropped.
        int trimmed = p.removeFirstItems(Math.max(historySize, 2));
        if(trimmed > 0)
            listeners.dispatch(1302, Flag.ON, new Object[] { p, new Integer(trimmed) }, this, 34);
        
        // merge entries
        p.addItems(entries.elements(), subtitle);
        
        // move the player window if new entries arrived
        if(entries.size() != 0)
            checkWindow(true, false);
        
        // notify listeners of the update
        listeners.dispatch(1301, Flag.ON, p, this, 34);
        
        return p;
    }
    
    /**
     * Limit history of items and their maps
     */
    private void trimHistory()
    {
        // History holds at most three items; each call drops only the oldest one, so it relies on
        // being called after every single addition.
        if(history.size() > 3)
        {
            AbstractMediaList p = (AbstractMediaList)history.elementAt(0);
            history.removeElementAt(0);
            // The item whose window is queued is not lost: it is re-added at the end and the next
            // oldest is dropped instead.
            if(p != null && currentItem == p)
            {
                // put back in queue
                history.addElement(p);
                // After re-adding the current item this removes the new head, so the size still
                // shrinks by one.
                history.removeElementAt(0);
            }
        }
    }
    
    /**
     * Queue a new window of the item in the player, with the target entry at the specified offset.
     */
    private void loadWindow(AbstractMediaList itemData, int newOffset)
    {
        // window bounds around the requested offset
        int windowStart = Math.max(0, newOffset-20);
        int windowStop = Math.min(itemData.size(), newOffset+40);
        new Vector(windowStop-windowStart);
        
        // Position of the target inside the window; for offset 50 and start 30 the player starts
        // at 20, and it stays below 20 near the item start.
        int subOffset = newOffset-windowStart;
        
        // crop requested window
        ObjectVector mediaList = itemData.getRange(windowStart, windowStop-windowStart);
        DownloadList player_items = ElementList.fromStream(mediaList);
        player_items.getOwner().putAll(itemData.getOwner());
        player.play(player_items, subOffset, false);
        
        // publish the new window
        synchronized(this)
        {
            // Window state is published only after play so checkWindow never pairs the new item
            // with an older queue.
            currentItem = itemData;
            currentMedia = player_items;
            windowOffset = windowStart;
        }
    }


    /**
     * Detaches from the player and clears listeners and history.
     * @param bufferFrequency unused
     */
    public final void setChecked(boolean bufferFrequency)
    {
        player.removeListener(this);
        listeners.clear();
        history.removeAllElements();
    }
    
    //=============================
    // EventDispatcher callback
    //=============================

    public final void onEvent(int eventID, Flag type, Object info, Object source)
    {
        // player event: check the window and notify listeners of the position
        if(eventID == 1201)
            checkWindow(false, true);
    }

    /**
     * Check player queue offset for missing data
     * @param tmp true when called after adding entries; the end of the item is not displayed then
     * @param notify true to notify listeners of the current position
     */
    private void checkWindow(boolean tmp, boolean notify)
    {
        // reduce lock scope and compute window status
        DownloadList lockPlaylist;
        AbstractMediaList lockItem;
        int up_window, down_window;
        synchronized(this)
        {
            // Fields are copied under the lock so the rest runs without holding it while the
            // player and listeners are called.
            lockPlaylist = currentMedia;
            lockItem = currentItem;
            up_window = windowOffset;
        }
        if(lockPlaylist == null)
            return;

        // player switched to another queue; drop the window
        PlayQueue player_ = player;
        // Another queue in the player means this window is no longer playing, so window state is
        // cleared.
        if(player_.getQueue() != lockPlaylist)
        {
            synchronized(this)
            {
                currentMedia = null;
                currentItem = null;
            }
            return;
        }
        
        // absolute position in the item
        int player_offset = player_.getPosition();
        // Absolute entry index in the item: window start plus the player's position in the window.
        down_window = up_window + player_offset;


        // update listeners
        if(notify)
            listeners.dispatch(1303, Flag.ON, new Object[] { lockItem, new Integer(down_window) }, this, 34);
        
        // check down window consumption
        if(player_offset >= (lockPlaylist.size() - 2))
        {
            // end of the item reached
            if(down_window >= (lockItem.size()-2))
            {
                // Right after new entries are merged, reaching the end must not trigger display;
                // only player events do that.
                if(tmp)
                    return;
                
                // notify player
                display(lockItem, false);
            }
            else
            {
                // load channel player at available offset
                loadWindow(lockItem, up_window+player_offset);
            }
        }
    }

    //=============================
    // View Switching (static)
    //=============================
    /**
     * Display the item once and request its subtitle page, if any.
     */
    public final void display(AbstractMediaList playlist, boolean user_action)
    {
        // init channel list
        addIfAbsent(playlist);
        String resolvedSub, template;
        synchronized(ChannelManager.this)
        {
            // already displayed
            if(playlist.modified)
                return;
            
            playlist.markModified();
        }
        // resolve subtitle path
        if((template = playlist.getSubtitle()) != null)
        {
            Hashtable ctx = new Hashtable();
            
            // tell whether the user or playback triggered the request
            ctx.put("ORIGIN", user_action? 
                    "user":"automatic");
            resolvedSub = UrlUtil.substitute(template, ctx);
            
            // execute req
            eventSink.post(new ActionKey(resolvedSub, null, -1, 2, null));
        }
    }

    /**
     * Add the item to the history if it is not there yet
     * @param itemLabel
     */
    private void addIfAbsent(AbstractMediaList itemLabel)
    {
        // Items are matched by the getSize value used as key, not by reference.
        if(findItem(itemLabel.getSize()) == null)
            history.addElement(itemLabel);
    }
    
    /**
     * Return item with matching key and move it to the end of the history.
     * @param itemLabel
     * @return item with the key or null if not found
     */
    public final AbstractMediaList findItem(int itemLabel)
    {
        for(Enumeration e = history.elements(); e.hasMoreElements(); )
        {
            AbstractMediaList item = (AbstractMediaList)e.nextElement();
            if(itemLabel == item.getSize())
            {
                // Removing while enumerating is safe only because the loop returns right after.
                synchronized(this)
                {
                    // move to end of queue
                    history.removeElement(item);
                    history.addElement(item);
                }
                return item;
            }
        }
        return null;
    }
    
    
    /**
     * Create new window for the item and resume playback
     */
    public final void playItem(AbstractMediaList activeItem, int index)
    {
        loadWindow(activeItem, index);
        player.resumePlayback(true);
    }
    
    /**
     * Utility to check active channel
     * @param activeChannel reference to test
     * @return true if it is the current item and still queued in the player
     */
    public final synchronized boolean isCurrentItem(AbstractMediaList activeChannel)
    {
        // Reference comparison; a matching item still counts as current only while its window is
        // queued in the player.
        if(activeChannel == currentItem)
            return validateCurrent();
        return false;
    }

    
    private boolean validateCurrent()
    {
        // Callers must hold the lock when they need a consistent result, as isCurrentItem does;
        // getCurrent does not lock.
        DownloadList lockPlaylist = currentMedia;

        // valid while the player still has the window queued
        if(lockPlaylist != null && player.getQueue() == lockPlaylist)
        {
            return true;
        }
        
        // clear
        currentItem = null;
        currentMedia = null;
        return false;
    }
    
    /**
     * Item being played
     * @return current item or null
     */
    public final AbstractMediaList getCurrent()
    {
        if(validateCurrent())
            return currentItem;
        return null;
    }

}
