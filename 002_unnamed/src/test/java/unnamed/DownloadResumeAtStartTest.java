package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * A download cut off by the end of MozartMidlet is offered again at its next start (the
 * phone restarted on the same home); accepted, it goes on from its ".part" with a Range and the
 * Downloads screen shows it.
 */
public class DownloadResumeAtStartTest {
    @ClassRule
    public static final ExternalResource PHONE = MozartPhone.phone();

    @Test
    public void anUnfinishedDownloadIsResumedAtTheNextStart() throws Exception {
        Messenger.instance.openUrl(StoreDownloadJobsTest.store("/mobile/music/product?type=TRACK&id=1000"));
        MozartPhone.waitFor("the track page", () -> Messenger.instance.currentPage.url.indexOf("id=1000") > 0);
        DownloadTask cut = StoreDownloadJobsTest.buy(1000, "Opening Hours");
        // Waits until enough bytes are saved that a ".part" is left to resume.
        MozartPhone.waitFor("a part of the file", () -> cut.getProgress() > 20000);
        // the exit asks first, as a download is running
        new Thread(() -> {
            try {
                StoreDownloadJobsTest.answer("Exit anyway?", "OK");
            } catch (Throwable gone) {
                // the client has ended
            }
        }).start();
        long done = ((Long) MozartPhone.coldRestart(DownloadResumeAtStartTest.class, "resumeAtStart")).longValue();
        assertTrue(done > 0);
        MozartPhone.waitFor("the download", () -> StoreDownloadJobsTest.music("The_Example_Band/First_Light/1000.mp3").exists());
        // The Range starts exactly at the length of the ".part" left.
        assertTrue(StoreDownloadJobsTest.asked("GET /media/1000.mp3 Range: bytes=" + done + "-"));
    }

    /** In the restarted phone: the length of the part left, then OK to the question at start. */
    static Object resumeAtStart() throws Exception {
        MozartPhone.waitFor("the question", () -> MozartPhone.find("OK") != null);
        // Measured before answering, so it is the length the resume starts from.
        long done = StoreDownloadJobsTest.music("The_Example_Band/First_Light/1000.part").length();
        StoreDownloadJobsTest.answer("1 downloads are not finished. Resume them now?", "OK");
        MozartPhone.waitForPage(DownloadsScreen.class);
        // Handed back across the restart to the test.
        return new Long(done);
    }
}
