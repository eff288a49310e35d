/*
 * A singleton that keeps named themes in MIDP record stores, with a name-to-record-id index, the
 * active theme and a built-in fallback. The constructor loads the index, builds the fallback, then
 * restores the last active theme and variant; an IOException at either step is swallowed and
 * leaves the fallback active. setTheme swaps the active theme, rolls back if activation or
 * persisting fails, and notifies listeners on success. theme.index holds the index, theme.store
 * holds serialized themes by record id, and theme.state holds the active name and variant.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ThemeManager
{
    /**
     * Id of the single record kept in theme.index and in theme.state; RMS numbers records from 1,
     * so it is the first record added.
     */
    private static final int THEME_INDEX  = 1;

    /**
     * Created eagerly at class load, which already reads the record stores.
     */
    private static ThemeManager instance = new ThemeManager();

    private Hashtable index;

    /**
     * Set only during the constructor; while set, setTheme skips saveState, so restoring the state
     * does not rewrite it.
     */
    private boolean initializing = true;

    public ThemeRef current;

    private ThemeRef fallback;

    public String    variant;
    public ThemeChooserScreen listener;

    public static ThemeManager getInstance()
    {
        return instance;
    }

    private ThemeManager()
    {
        index = new Hashtable();

        try
        {
            loadIndex();
        }
        catch (IOException e)
        {
            // ignore
        }

        // The fallback's one rule uses fixed property ids and the reserved name ".fallback.theme"
        // that selectTheme and loadState map back to it.
        PropertyBag bag;
        (bag = new PropertyBag()).putString(-2147483621, 1, ".fallback.theme");
        bag.putString(-2147483633, 1, ".fallback.theme");
        bag.putInt(-2147483622, 11, Integer.MAX_VALUE);

        StyleSheet sheet;
        (sheet = new StyleSheet()).putRule(-1073741823, bag);

        // setup fallback theme
        fallback = new ThemeRef("", sheet);

        // try to restore previous state, fallback on default theme if state not found
        current = fallback;

        try
        {
            loadState();
        }
        catch (IOException e)
        {
            // ignore
        }

        initializing = false;
    }

    public final ThemeRef getTheme(String name) throws IOException
    {
        // The active theme is returned without storage access; other names are read from storage,
        // or null when not indexed.
        if (name.equals(current.name))
            return current;

        return loadTheme(name);
    }

    public final boolean saveTheme(ThemeRef theme) throws IOException
    {
        String name = theme.name;
        ThemeRef copy;
        boolean exists = false;

        if ((copy = loadTheme(name)) != null)
        {
            // Example: with version 3 stored, saving version 3 returns false, and saving version 4
            // overwrites that record.
            if (copy.version >= theme.version)
                return false;

            exists = true;
        }

        int i = indexOf(name);
        int j;

        // An existing id is overwritten in place and returns unchanged; only a newly added record
        // changes the index and needs it saved.
        if ((j = storeTheme(theme, i)) != i)
        {
            putIndex(name, j);
            saveIndex();
        }

        // The new copy is activated only when it replaced the active theme's stored record.
        if (current.name.equals(name) && exists)
            setTheme(theme);

        return true;
    }

    public final ObjectVector getThemeNames()
    {
        ObjectVector names = new ObjectVector();

        Enumeration keys = index.keys();

        // Order follows Hashtable enumeration, which is unspecified.
        while (keys.hasMoreElements())
            names.add((String) keys.nextElement());

        return names;
    }

    // load up a theme and set it as "current"
    public final void setTheme(ThemeRef theme) throws IOException
    {
        // Null or an equal theme is a no-op. The bitmap cache is flushed and the old archive
        // closed before the new theme activates, and failure reactivates the old theme.
        if (theme == null || current.equals(theme))
            return;

        if (listener != null)
            listener.onShow4();

        Bitmap.flushCache();

        current.closeArchive();

        try
        {
            theme.activate();
        }
        catch (IOException e)
        {
            // in case of error, fallback to the old theme
            current.activate();

            if (listener != null)
                listener.onHide();

            throw e;
        }

        final ThemeRef prev = current;

        current = theme;

        // While initializing, the method returns here without saving, event or onHide.
        if (initializing)
            return;

        try
        {
            saveState();
        }
        catch (IOException e)
        {
            // A failed save restores the previous reference and rethrows.
            current = prev;
            if (listener != null)
                listener.onHide();
            throw e;
        }

        EventBus.getInstance().notifyListeners("com.altarel.mobile.ui.themeChanged", current, this);

        if (listener != null)
            listener.onHide();
    }

    public final void selectTheme(String name) throws IOException
    {
        if (current.name.equals(name))
            return;

        ThemeRef theme;

        // The reserved name selects the fallback, which is not in storage; unknown names are
        // ignored.
        if (name.equals(".fallback.theme"))
            theme = fallback;
        else if ((theme = loadTheme(name)) == null)
            return;

        setTheme(theme);
    }

    // ---------- indexing functions ----------

    private int indexOf(String name)
    {
        Integer integer;

        if ((integer = (Integer) index.get(name)) != null)
            return integer.intValue();

        return -1;
    }

    private void putIndex(String name, int i)
    {
        // A negative id removes the entry rather than storing it.
        if (i > -1)
            index.put(name, new Integer(i));
        else
            index.remove(name);
    }

    // load the theme index from theme.index
    private void loadIndex() throws IOException
    {
        RecordStore store = null;
        byte[] record = null;

        try
        {
            // Opening without create fails when the store is missing, and every failure becomes an
            // IOException; an empty store leaves the index cleared.
            if ((store = RecordStore.openRecordStore("theme.index", false)).getNumRecords() > 0)
            {
                record = store.getRecord(THEME_INDEX);
            }
        }
        catch (Exception e)
        {
            throw new IOException(e.getMessage());
        }
        finally
        {
            FileUtil.closeRecordStore(store);
        }

        index.clear();

        if (record != null)
        {
            ByteStream bs;
            int count;

            // Format is an int count, then that many pairs of UTF name and int record id.
            for (count = (bs = new ByteStream(record)).readInt(); count-- > 0; )
                index.put(bs.readUTF(), new Integer(bs.readInt()));
        }
    }

    // save the theme index to theme.index
    private void saveIndex() throws IOException
    {
        ByteStream bs = new ByteStream();
        RecordStore store = null;

        bs.writeInt(index.size());

        Enumeration enumeration;
        Object      key;
        int         value;

        for (enumeration = index.keys(); enumeration.hasMoreElements(); )
        {
            key   = enumeration.nextElement();
            value = ((Integer) index.get(key)).intValue();

            bs.writeUTF((String) key);
            bs.writeInt(value);
        }

        try
        {
            // The first save adds the record, which gets id 1 in an empty store; later saves
            // overwrite record 1.
            if ((store = RecordStore.openRecordStore("theme.index", true)).getNumRecords() == 0)
                bs.writeToRecordStore(store);
            else
            {
                byte[] record;
                store.setRecord(THEME_INDEX, record = bs.toByteArray(), 0, record.length);
            }
        }
        catch (RecordStoreException e)
        {
            throw new IOException(e.getMessage());
        }
        finally
        {
            FileUtil.closeRecordStore(store);
        }
    }

    // ---------- theme loading functions ----------

    private ThemeRef loadTheme(String name) throws IOException
    {
        RecordStore store = null;
        int i;

        if ((i = indexOf(name)) == -1)
            return null;

        byte[] record;

        try
        {
            record = (store = RecordStore.openRecordStore("theme.store", false)).getRecord(i);
        }
        catch (RecordStoreException e)
        {
            throw new IOException(e.getMessage());
        }
        finally
        {
            FileUtil.closeRecordStore(store);
        }

        return ThemeRef.read(new ByteStream(record));
    }

    private static int storeTheme(ThemeRef theme, int index) throws IOException
    {
        ByteStream bs = new ByteStream();

        theme.write(bs);

        RecordStore store = null;

        try
        {
            store = RecordStore.openRecordStore("theme.store", true);

            // A non-negative index overwrites that record; otherwise a new record is added and its
            // id returned.
            if (index > -1)
            {
                byte[] record;
                store.setRecord(index, record = bs.toByteArray(), 0, record.length);
            }
            else
                index = bs.writeToRecordStore(store);
        }
        catch (RecordStoreException e)
        {
            throw new IOException(e.getMessage());
        }
        finally
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (Exception e)
                {
                }
            }
        }

        return index;
    }

    private boolean deleteTheme(String name) throws IOException
    {
        RecordStore store = null;
        int i;

        // Names not in the index report false without touching storage.
        if ((i = indexOf(name)) == -1)
            return false;

        try
        {
            if ((store = RecordStore.openRecordStore("theme.store", false)) != null)
                store.deleteRecord(i);
        }
        catch (RecordStoreException e)
        {
            throw new IOException(e.getMessage());
        }
        finally
        {
            FileUtil.closeRecordStore(store);
        }

        return true;
    }

    // ---------- state loading functions ----------

    private void loadState() throws IOException
    {
        RecordStore store = null;
        byte[] record;

        try
        {
            if ((store = RecordStore.openRecordStore("theme.state", false)).getNumRecords() > 0)
                record = store.getRecord(THEME_INDEX);
            else
            {
                current = fallback;
                return;
            }
        }
        catch (RecordStoreException e)
        {
            throw new IOException(e.getMessage());
        }
        finally
        {
            FileUtil.closeRecordStore(store);
        }

        ByteStream bs;
        String     name;

        // A null, empty or reserved name means the fallback was active.
        if ((name = (bs = new ByteStream(record)).readUTF()) == null ||
            name.length() == 0 || name.equals(".fallback.theme"))
        {
            current = fallback;
            return;
        }

        // A missing theme makes setTheme a no-op. A NullPointerException or
        // IllegalArgumentException while loading or activating discards the stored record, while
        // an IOException only falls back.
        try
        {
            setTheme(loadTheme(name));
            variant = bs.readUTF();
        }
        catch (NullPointerException e)
        {
            current = null;
            deleteTheme(name);
        }
        catch (IllegalArgumentException e)
        {
            current = null;
            deleteTheme(name);
        }
        catch (IOException e) 
        {
            current = null;
        }

        if (current == null)
            current = fallback;
    }

    private void saveState() throws IOException
    {
        ByteStream bs = new ByteStream();
        RecordStore store = null;

        // Name and then variant, the order loadState reads them.
        bs.writeUTF(current.name);
        bs.writeUTF(variant);

        try
        {
            if ((store = RecordStore.openRecordStore("theme.state", true)).getNumRecords() == 0)
                bs.writeToRecordStore(store);
            else
            {
                byte[] record;
                store.setRecord(THEME_INDEX, record = bs.toByteArray(), 0, record.length);
            }
        }
        catch (RecordStoreException e)
        {
            throw new IOException(e.getMessage());
        }
        finally
        {
            FileUtil.closeRecordStore(store);
        }
    }

    // ---------- resource functions ----------

    public final Bitmap getImage(String path) throws IOException
    {
        ResourceLoader loader;

        // A theme without an archive yields Bitmap.getNone().
        if ((loader = current.archive) != null)
            return loader.open(path);

        return Bitmap.getNone();
    }
}
