package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the client keeps in record stores across a restart: the settings (AppConfig in
 * "applicationconfiguration") and the download queue's items (DownloadManager, cache 0).
 */
public class StoredStateTest {
    @BeforeClass
    public static void phone() throws Exception {
        LocalRig.start();
    }

    @Test
    public void settingsComeBackOverTheDefaultsAndARemovedOneFallsBackToItsDefault() {
        AppConfig config = AppConfig.getInstance();
        config.putString("server.locale", "de-DE");
        config.putString("homepage.url", "rn1://x?a=1&b=2");
        config.putBoolean("player.repeat.status", true);
        config.save();
        LocalRig.restart();

        config = AppConfig.getInstance();
        assertEquals("de-DE", config.getString("server.locale"));
        assertEquals("rn1://x?a=1&b=2", config.getString("homepage.url"));
        assertEquals(true, config.getBoolean("player.repeat.status", false));
        config.remove("server.locale");
        config.save();
        LocalRig.restart();
        assertEquals("en-USSPR", AppConfig.getInstance().getString("server.locale"));
    }

    @Test
    public void aQueuedDownloadsItemComesBackWhole() {
        DownloadItem item = new DownloadItem(2);
        item.key = "Song";
        item.serviceId = 42;
        item.mediaId = 7;
        item.rightsId = "rights";
        item.licenseId = "licence";
        item.token = "token";
        item.fileKey = "file";
        item.contentId = "c-1";
        item.downloadType = "mp3";
        item.expiryTime = 99L;
        item.checksum = "abc";
        item.segmentBounds = new int[] {3, 9};
        item.addUrl("http://h/a");
        item.addNextUrl("http://h/a-done");
        item.addSize(10);
        item.addUrl("http://h/b");
        item.addNextUrl("http://h/b-done");
        item.addSize(20);
        ((DownloadManager) CacheManager.getOrCreateCache(0)).storeRecord(item, false);
        LocalRig.restart();

        DownloadItem back = ((DownloadManager) CacheManager.getOrCreateCache(0)).getRecord(42);
        assertEquals("Song 7 rights licence token file c-1 mp3 99 abc", back.key + " "
                + back.mediaId + " " + back.rightsId + " " + back.licenseId + " " + back.token + " "
                + back.getFileKey() + " " + back.contentId + " " + back.downloadType + " "
                + back.expiryTime + " " + back.checksum);
        assertArrayEquals(new int[] {3, 9}, back.segmentBounds);
        assertArrayEquals(new String[] {"http://h/a", "http://h/b"}, back.getUrls());
        assertArrayEquals(new String[] {"http://h/a-done", "http://h/b-done"}, back.getNextUrls());
        assertEquals(30L, back.totalSize());
    }
}
