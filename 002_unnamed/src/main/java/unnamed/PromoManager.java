/*
 * Keeps a stored set of promotion entries in step with a server index. refresh fetches the index,
 * and onResponse parses it and compares its url-keyed groups against those of the cached set. Only
 * graphics that are new, or whose file is missing, are downloaded. commit then writes the new set
 * to a record store and deletes files for urls that have dropped out. A state field (idle, index,
 * graphics) routes network callbacks and blocks a second refresh while one is running. The staging
 * tables live only between parsing the index and resetState, and version grows on every commit or
 * clear.
 */
package unnamed;

import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class PromoManager
   implements Navigable, ResponseListener
{
    /**
     * Committed set, loaded lazily from the record store; only commit replaces it, and clear or an
     * invalid load sets it back to null.
     */
    private ConnectionGroup cachedPromos;
    /**
     * Set parsed from the latest index; commit may prune entries from it before saving.
     */
    private ConnectionGroup stagingPromos;
    /**
     * Url to list of ConnectionInfo for the new index; kept until commit so findRemoved can
     * compare it with oldEntries.
     */
    private java.util.Hashtable newEntries;
    private java.util.Hashtable oldEntries;
    // url -> ObjectVector(ConnectionInfo)
    private java.util.Hashtable pendingByUrl;
    /**
     * Urls whose graphic failed to download or save; created on the first failure.
     */
    private ObjectVector failedUrls;
    /**
     * Number of distinct urls queued for download; commit uses it to tell when every download
     * failed.
     */
    private int totalCount;
    private int failureCount;
    /**
     * True only when no cached set existed; only then may an update be accepted partly.
     */
    private boolean firstRun;
    private int version = 0;
    /**
     * Read and written only while holding this object's lock, so callbacks on other threads see a
     * consistent value.
     */
    private int state;
    private static final String STORE_NAME = "promo.store";
    private static final int STATE_IDLE = 0;
    private static final int STATE_DOWNLOADING_INDEX = 1;
    private static final int STATE_DOWNLOADING_GRAPHICS = 2;

    /**
     * Loads the set once and keeps it. If the stored set is invalid, the store is deleted and null
     * is returned. A missing store makes readStore throw, which is caught here, so the result
     * stays null and the next call tries again.
     */
    public final synchronized ConnectionGroup getCachedPromos()
    {
        if (cachedPromos == null)
        {
            try
            {
                cachedPromos = readStore();
                if (cachedPromos != null &&
                    !cachedPromos.isValid())
                {
                    try
                    {
                        RecordStore.deleteRecordStore(STORE_NAME);
                    }
                    catch (Exception e2) {}
                    cachedPromos = null;
                }
            }
            catch (Exception e) {}
        }
        return cachedPromos;
    }

    public final synchronized int getVersion()
    {
        return version;
    }

    /**
     * The check and the change of state share one lock, so two concurrent refreshes cannot both
     * start. The network submit runs outside the lock. The timeout is 30000 unless configured
     * otherwise.
     */
    private void startDownload(String url)
    {
        synchronized (this)
        {
            if (state != STATE_IDLE)
                return;
            state = STATE_DOWNLOADING_INDEX;
        }
        long timeout = AppConfig.getInstance()
          .getInt("max.page.timeout", 30000);
        NetRequest request = new NetRequest(url, this, false, 4);
        request.setTimeout(0, timeout);
        ConnectionManager cm = (ConnectionManager) CacheManager.getOrCreateCache(1);
        cm.submit(request);
    }

    public final void refresh()
    {
        String srcLink = AppConfig.getInstance().
          getString("server.promotions");
        // With no configured index url, refresh does nothing.
        if (StringUtils.isNotEmpty(srcLink))
        {
            startDownload(srcLink);
        }
    }

    /**
     * Reads the state under the lock, then handles the stream without holding it. A response that
     * arrives while idle is ignored.
     */
    public final void onResponse(NetRequest request, java.io.InputStream resp)
    {
        int s;
        synchronized (this)
        {
            s = state;
        }
        switch (s)
        {
            case STATE_DOWNLOADING_INDEX:
                try
                {
                    readIndex(resp);
                }
                catch (Exception e)
                {
                    // A parse or setup failure drops the update and leaves the cached set as it
                    // was.
                    resetState();
                }
                break;

            case STATE_DOWNLOADING_GRAPHICS:
                try
                {
                    saveFile(request, resp);
                }
                catch (Exception e)
                {
                }
                break;
        }
    }

    /**
     * An index failure ends the update; a graphic failure counts against that url only.
     */
    public final void onError(NetRequest request, Exception e)
    {
        int s;
        synchronized (this)
        {
            s = state;
        }
        switch (s)
        {
            case STATE_DOWNLOADING_INDEX:
                handleError();
                break;

            case STATE_DOWNLOADING_GRAPHICS:
                markFailed(request);
                break;
        }
    }

    /**
     * Holds the lock throughout, including while submitting requests. Callbacks that read state
     * therefore wait until the state is set to downloading graphics.
     */
    private synchronized void readIndex(java.io.InputStream resp)
    {
        ConnectionManager cm = (ConnectionManager) CacheManager.getOrCreateCache(1);
        // parsing index
        TagParser parser = new TagParser();
        stagingPromos = parser.parse(resp);
        // read cached promos
        ConnectionGroup old = getCachedPromos();
        // With nothing cached, no stored entry refers to files under the promotions root, so any
        // leftovers are deleted.
        if (old == null)
        {
            // cleanup saved data
            clearCacheFiles();
        }
        // The kind is the file-name prefix for new downloads. For example, a cached kind of 3
        // gives 4, so new files are named 4g0, 4g1 and so on, and cannot overwrite files the
        // cached set still uses.
        int kind = 0;
        if (old != null)
            kind = (old.kind + 1);
        stagingPromos.kind = kind;
        // preparing tables
        newEntries = stagingPromos.groupByKey();
        if (old != null)
            oldEntries = old.groupByKey();
        else
            oldEntries = new java.util.Hashtable();
        // reuse old paths for known urls
        unifyPaths(oldEntries, newEntries);
        // find objects to download, filter ConnectionInfo
        pendingByUrl = selectDownloads(oldEntries, newEntries);
        // set addresses for new downloads
        assignPaths(pendingByUrl, kind);
        // commit or start download
        if (pendingByUrl.size() == 0)
            commit();
        else
        {
            // start pending download
            state = STATE_DOWNLOADING_GRAPHICS;
            totalCount = pendingByUrl.size();
            failureCount = 0;
            firstRun = (old == null);

            // One request per distinct url, not per entry; every entry that shares a url shares
            // one file.
            for (java.util.Enumeration e = 
                pendingByUrl.keys(); e.hasMoreElements();)
            {
                String url = (String) e.nextElement();
                NetRequest r = new NetRequest(url, this, false, 8);
                r.setMode(1);
                r.setCacheable(false);
                r.setAllowTempDownload(false);
                cm.submit(r);
            }
        }
    }

    /**
     * Writes one downloaded graphic to the path given to its url, then removes the url from the
     * pending table. The last url to settle triggers commit.
     */
    private void saveFile(NetRequest request, java.io.InputStream resp)
    {
        boolean last;
        String fileName;
        String url = request.url;
        synchronized (this)
        {
            // get list by url, find first file
            ObjectVector list = (ObjectVector) pendingByUrl.get(url);
            // All entries in a url's list share one address, so the first is enough.
            ConnectionInfo ci = (ConnectionInfo) list.get(0);
            fileName = ci.address;
        }
        boolean saved = false;
        try
        {
            // The write runs outside the lock so other callbacks are not held up during file I/O.
            FileUtil.writeStream(fileName, resp, -1L, true);
            saved = true;
        }
        catch (Exception e)
        {
        }
        if (!saved)
        {
            // A write failure counts the same as a network failure. markFailed removes the url.
            markFailed(request);
            return;
        }
        synchronized (this)
        {
            // remove url from list
            pendingByUrl.remove(url);
            last = pendingByUrl.isEmpty();
        }
        // save ok, commit if last
        if (last)
            commit();
    }

    /**
     * Removing the url even on failure lets the pending table empty out, so commit still runs once
     * every url has settled.
     */
    private void markFailed(NetRequest request)
    {
        boolean last;
        String url = request.url;
        synchronized (this)
        {
            failureCount++;
            pendingByUrl.remove(url);
            last = pendingByUrl.isEmpty();
            if (failedUrls == null)
                failedUrls = new ObjectVector();
            failedUrls.add(request.url);
        }
        if (last)
            commit();
    }

    private void handleError()
    {
        resetState();
    }

    /**
     * Decides how to treat failures. If the cached set existed, any failure drops the whole update
     * and keeps the old set. On a first run, a total failure is dropped. For example, on a first
     * run with 5 urls of which 2 fail, entries for those 2 urls are removed and the other 3 are
     * saved.
     */
    private synchronized void commit()
    {
        if (failureCount > 0)
        {
            // all or nothing
            if (firstRun == false)
            {
                resetState();
                return;
            }
            // some files rejected, consider partial
            if (failureCount == totalCount)
            {
                resetState();
                return;
            }
            // we can partially accept files
            int f = failedUrls.count - 1;
            for (int i = 0; i <= f; i++)
            {
                String id = (String) failedUrls.get(i);
                stagingPromos.removePrimaryById(id);
                stagingPromos.removeSecondaryById(id);
            }
        }
        // save store, then delete lost files
        try
        {
            // The store is written before cachedPromos is swapped and old files are deleted. A
            // failed write therefore leaves the previous set and its files untouched.
            writeStore(stagingPromos);
        }
        catch (Exception e)
        {
            // nothing was committed
            resetState();
            return;
        }
        // changing state
        cachedPromos = stagingPromos;
        // Urls that were cached but are absent from the new index; their files are no longer
        // referenced. Urls kept in both sets share a path through unifyPaths, so their files
        // survive.
        java.util.Hashtable deleted = findRemoved(oldEntries, newEntries);
        for (java.util.Enumeration e = 
            deleted.elements(); e.hasMoreElements();)
        {
            ObjectVector list = (ObjectVector) e.nextElement();
            ConnectionInfo ci = (ConnectionInfo) list.get(0);
            String fileName = ci.address;
            // deleting file
            try
            {
                FileUtil.deleteFile(fileName);
            }
            catch (Exception ee) {}
        }
        synchronized (this)
        {
            // Tells callers comparing versions that the committed set has changed.
            version++;
        }
        // done
        resetState();
    }

    /**
     * Drops all staging data and returns to idle; cachedPromos and version are not touched.
     */
    private void resetState()
    {
        synchronized (this)
        {
            stagingPromos = null;
            pendingByUrl = null;
            oldEntries = null;
            newEntries = null;
            failedUrls = null;
            totalCount = 0;
            failureCount = 0;
            firstRun = false;
            state = STATE_IDLE;
        }
    }

    /**
     * For each url found in both tables, every new entry gets the old file path. For example, if
     * an old url maps to 3g1, every new entry with that url points to 3g1, so the file is reused
     * instead of downloaded again.
     */
    private static void unifyPaths(java.util.Hashtable old, 
        java.util.Hashtable fresh)
    {
        // fresh and old either contains or not contains url
        // traverse old list
        for (java.util.Enumeration e = old.keys(); e.hasMoreElements();)
        {
            String url = (String) e.nextElement();
            boolean contains = fresh.containsKey(url);
            if (contains)
            {
                // replace all connection infos address
                // fresh download address by old address
                ObjectVector oldList = (ObjectVector) old.get(url);
                ObjectVector freshList = (ObjectVector) fresh.get(url);
                // get old address
                ConnectionInfo oldFirst = (ConnectionInfo) oldList.get(0);
                String oldAddress = oldFirst.address;
                for (int i = 0; i < freshList.count; i++)
                {
                    ConnectionInfo ci = (ConnectionInfo) freshList.get(i);
                    ci.address = oldAddress;
                }
            }
        }
    }

    /**
     * Chooses what to download: urls absent from the old set, and known urls whose reused file no
     * longer exists. The second case depends on unifyPaths having run first.
     */
    private static java.util.Hashtable selectDownloads(java.util.Hashtable old, 
        java.util.Hashtable fresh)
    {
        java.util.Hashtable download = new java.util.Hashtable();
        // fresh and old either contains or not contains url
        // traverse fresh list
        for (java.util.Enumeration e = fresh.keys(); e.hasMoreElements();)
        {
            String url = (String) e.nextElement();
            boolean contains = old.containsKey(url);
            if (!contains)
            {
                // does not contains, download
                ObjectVector freshList = (ObjectVector) fresh.get(url);
                download.put(url, freshList);
            }
            else
            {
                // has match, check file exists.
                // if not exists - download
                ObjectVector freshList = (ObjectVector) fresh.get(url);
                // get first file address
                ConnectionInfo freshFirst = (ConnectionInfo) freshList.get(0);
                // was connected and updated with old address
                String freshAddress = freshFirst.address;
                if (!FileUtil.exists2(freshAddress))
                {
                    // not exists, download
                    download.put(url, freshList);
                }
            }
        }
        return download;
    }

    /**
     * Returns, for each url in old but not in fresh, its old list of entries.
     */
    private static java.util.Hashtable findRemoved(java.util.Hashtable old, 
        java.util.Hashtable fresh)
    {
        java.util.Hashtable removed = new java.util.Hashtable();
        // fresh and old either contains or not contains url
        // traverse old list
        for (java.util.Enumeration e = old.keys(); e.hasMoreElements();)
        {
            String url = (String) e.nextElement();
            boolean contains = fresh.containsKey(url);
            if (!contains)
            {
                // not in fresh list, removed
                ObjectVector oldList = (ObjectVector) old.get(url);
                removed.put(url, oldList);
            }
        }
        return removed;
    }

    /**
     * Gives each url's list one shared path under the promotions root, named by prefix, a g and a
     * counter. With index 4 that gives 4g0, 4g1 and so on. Which url gets which number follows
     * Hashtable enumeration order, which is unspecified. Known urls whose file was missing are
     * renamed too.
     */
    private static void assignPaths(java.util.Hashtable groups, int index)
    {
        String dir = StorageUtil.getPromotionsRoot();
        String prefix = Integer.toString(index);
        int num = 0;
        for (java.util.Enumeration e = 
            groups.elements(); e.hasMoreElements();)
        {
            ObjectVector list = (ObjectVector) e.nextElement();
            // same name for whole list
            String fullPath = UrlUtil.joinPath(dir, prefix + "g" + Integer.toString(num));
            // set address for each item
            for (int i = 0; i < list.count; i++)
            {
                ConnectionInfo ci = (ConnectionInfo) list.get(i);
                ci.address = fullPath;
            }
            num++;
        }
    }

    private static void clearCacheFiles()
    {
        String rootDir = StorageUtil.getPromotionsRoot();
        FileConnection fc = null;
        try
        {
            fc = FileUtil.openReadWrite(rootDir);
            ObjectVector files = new ObjectVector();
            // The second argument asks for hidden entries as well. Each name is joined to the
            // directory's URL to form the full path to delete.
            files.addEnumeration(fc.list("*", true));
            int count = files.count;
            for (int i = 0; i < count; i++)
            {
                String s = (String) 
                  files.get(i);
                // deleting file
                String fn = fc.getURL() + s;
                FileUtil.deleteFile(fn);
            }
        }
        catch (java.io.IOException e)
        {
            // not accessible, just exit
            return;
        }
        finally
        {
            FileUtil.closeConnection(fc);
        }
    }

    /**
     * Does nothing when no set is cached. Otherwise it deletes the store, bumps the version and
     * deletes one file per url, since entries sharing a url share one file.
     */
    public final synchronized void clear()
    {
        // simply deleting store and files
        ConnectionGroup group = getCachedPromos();
        if (group == null)
            return;
        try
        {
            RecordStore.deleteRecordStore(STORE_NAME);
        }
        catch (Exception e)
        {
        }
        cachedPromos = null;
        // Bumping the version makes the cleared state visible to anyone comparing versions.
        version++;
        // deleting files
        java.util.Hashtable groupsByName;
        groupsByName = group.groupByKey();
        for (java.util.Enumeration e = 
            groupsByName.elements(); e.hasMoreElements();)
        {
            ObjectVector list = (ObjectVector) e.nextElement();
            ConnectionInfo ci = (ConnectionInfo) list.get(0);
            // same for all, get first one
            String fileName = ci.address;
            // deleting file
            try
            {
                FileUtil.deleteFile(fileName);
            }
            catch (Exception se)
            {
            }
        }
    }

    /**
     * Reads the serialized set from record 1. A missing store surfaces as an IOException. A record
     * that cannot be parsed causes the store and the cached files to be deleted, and null is
     * returned.
     */
    private ConnectionGroup readStore() throws java.io.IOException
    {
        RecordStore rs = null;
        byte[] old;
        try
        {
            rs = RecordStore.openRecordStore(STORE_NAME, false);
            old = rs.getRecord(1);
        }
        catch (RecordStoreException e)
        {
            throw new java.io.IOException(e.getMessage());
        }
        finally
        {
            FileUtil.closeRecordStore(rs);
        }
        ConnectionGroup result = null;
        try
        {
            result = ConnectionGroup.read(new ByteStream(old));
        }
        catch (Exception e) {}
        if (result == null)
        {
            try
            {
                RecordStore.deleteRecordStore(STORE_NAME);
            }
            catch (Exception e)
            {
            }
            // cleanup saved data
            clearCacheFiles();
        }
        return result;
    }

    /**
     * Serializes the set before opening the store, so a failure to serialize never touches the
     * record store. The store is created if absent. When any record exists, record 1 is
     * overwritten, since readStore reads only that record.
     */
    private static void writeStore(ConnectionGroup group) throws java.io.IOException
    {
        ByteStream ms = new ByteStream();
        group.write(ms);
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(STORE_NAME, true);
            if (rs.getNumRecords() > 0)
            {
                // update
                byte[] data = ms.toByteArray();
                rs.setRecord(1, data, 0, data.length);
            }
            else
            {
                // add new
                ms.writeToRecordStore(rs);
            }
        }
        catch (RecordStoreException e)
        {
            throw new java.io.IOException(e.getMessage());
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Exception e) {}
            }
        }
    }

    /**
     * Ignores its argument; calling it has no effect.
     */
    public final void setChecked(boolean checked)
    {
    }
}
