package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.RecordStoreException;

import java.util.Enumeration;

/**
 * One step of the library update that TaskRunner chains. Type 2 walks the music and video folders:
 * library tracks whose file is still there are kept, those whose file is gone are deleted, and the
 * new files are left in pendingEntries. Type 1 reads the tags of those files and stores them as
 * tracks. Types 0 and 3 do both in one step.
 * <p>
 * The finish report gives the tracks added (offsetX) and deleted (offsetY); progress goes to the
 * owner's onKey as files done out of files found.
 */
public final class StateStep extends CancellableTask {
    /** New files by sequence number: key to file URL. */
    public IntHashMap pendingEntries;
    /** Media files the scan found. */
    public int extraA;
    /** Of those, the files that were already library tracks. */
    public int extraB;

    private final int type;

    public StateStep(TaskRunner owner, int type, IntHashMap entries) {
        super(owner);
        this.type = type;
        this.pendingEntries = entries != null ? entries : new IntHashMap();
    }

    public final void onRelease() {
        try {
            switch (type) {
            case 2:
                scan();
                break;
            case 1:
                addPending();
                break;
            default:
                scan();
                addPending();
                break;
            }
        } catch (RecordStoreException e) {
            // A waiting abort must not hang on a step that died, so it is finished first.
            finish(false);
            throw new ErrorCodeException(60006);
        } catch (RuntimeException e) {
            finish(false);
            throw e;
        }
        finish(true);
    }

    private void scan() throws RecordStoreException {
        RecordStoreBase library = (RecordStoreBase) CacheManager.getOrCreateCache(2);
        ObjectVector folders = new ObjectVector();
        String root;
        if ((root = StorageUtil.getMusicRoot()) != null) {
            folders.add(root);
        }
        // The video root is skipped when it is the music root, so no folder is walked twice.
        if ((root = StorageUtil.getVideoRoot()) != null && !folders.contains(root)) {
            folders.add(root);
        }

        // Every stored track starts out as missing; each file found takes its track off the list.
        library.markDirty();
        while (!folders.isEmpty()) {
            checkCancelled();
            // Folders are taken from the end, so the walk goes depth first into the folder pushed
            // last.
            String folder = (String) folders.get(folders.count - 1);
            folders.removeAt(folders.count - 1);
            // No counts yet: the owner only shows that the scan is alive.
            callback.onKey(0, 0, 0);

            ObjectVector names = listFolder(folder);
            for (int i = 0; i < names.count; i++) {
                String url = folder + (String) names.get(i);
                // Folder entries end in "/" and are pushed to be walked later.
                if (url.endsWith("/")) {
                    folders.add(url);
                } else if (UrlUtil.isMediaExtension(url)) {
                    extraA++;
                    MemberInfo track = library.findTrackByTitle(url);
                    if (track != null) {
                        library.markPending(track);
                        extraB++;
                    } else {
                        // extraA - extraB counts the media files found that are not yet tracks, so
                        // new files get keys 1, 2, 3, ... in the order found.
                        pendingEntries.put(extraA - extraB, url);
                    }
                }
            }
        }
        // Tracks still marked missing are the ones whose file is gone; the count returned adds to
        // the deleted total.
        offsetY += library.flushPending(false);
    }

    private static ObjectVector listFolder(String folder) {
        ObjectVector names = new ObjectVector();
        FileConnection connection = null;
        try {
            connection = FileUtil.openConnection(folder, Connector.READ);
            if (connection.isDirectory()) {
                Enumeration e = connection.list();
                while (e.hasMoreElements()) {
                    names.add(e.nextElement());
                }
            }
        } catch (Exception e) {
            // An unreadable folder is skipped.
        }
        // Runs after a failure as well; connection may still be null here.
        FileUtil.closeConnection(connection);
        return names;
    }

    private void addPending() throws RecordStoreException {
        RecordStoreBase library = (RecordStoreBase) CacheManager.getOrCreateCache(2);
        int[] keys = pendingEntries.keyArray();
        library.beginBatch();
        try {
            for (int i = 0; i < keys.length; i++) {
                checkCancelled();
                library.saveRecord(readTrack((String) pendingEntries.getValue2(keys[i])));
                offsetX++;
                // Progress counts tracks already in the library plus files added so far, out of
                // all files found. Math.max keeps the total at least the number being added, as
                // when a type 1 step runs without a scan and extraA is 0.
                callback.onKey(extraB + i + 1, Math.max(extraA, keys.length), 0);
            }
        } finally {
            // The batch is ended even when a cancel or failure stops the loop.
            library.endBatch();
        }
    }

    /**
     * Names come from the file's tags where it has readable ones; a track without a title is
     * named after its file when it is saved. The cover is read from the file too (private).
     */
    private static MemberInfo readTrack(String url) {
        String title = "";
        String artist = "";
        String album = "";
        String genre = "";
        int number = -1;
        RandomAccessReader reader = null;
        try {
            // Types with no tag reader give null, and the names stay empty.
            if ((reader = StateStepLoader.open(url, false)) != null) {
                reader.loadSafely();
                title = textOf(reader.getTitle());
                // Both tag readers give the album as author and the (album) artist as description.
                artist = textOf(reader.getDescription());
                album = textOf(reader.getAuthor());
                genre = textOf(reader.getSubtitle());
                number = reader.getCount();
            }
        } catch (IOException e) {
            // No tags: the names stay empty.
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        MemberInfo track = MemberInfo.create(title, artist, album, genre, url, "", -1, -1, -1,
                number > 0 ? number : -1, FileUtil.getFileSize(url));
        track.setPrivate(true);
        String extension = UrlUtil.fileExtension(url);
        // dcf and odf files get their own member kinds; others keep the default.
        if ("dcf".equals(extension)) {
            track.setMemberKind(2);
        } else if ("odf".equals(extension)) {
            track.setMemberKind(3);
        }
        return track;
    }

    private static String textOf(String value) {
        return value != null ? value.trim() : "";
    }
}
