package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Hashtable;

import org.junit.Test;

/**
 * ##NAME## placeholders in the server's URL templates (UrlUtil.substitute): each is filled from
 * the values, and one left unknown stops the request (NetRequest and DownloadRequest pass every
 * URL through substitute(url, null)).
 */
public class UrlPlaceholderTest {

    @Test
    public void placeholdersAreFilledAndAnUnknownOneThrows() {
        Hashtable values = new Hashtable();
        values.put("TRACKID", "42");
        values.put("GENRENAME", "Jazz");
        // In "##GENRENAME###" the first "##" after the name closes it, and the last '#' stays in
        // the URL.
        assertEquals("http://h/GenreDetails.rcsa?trackId=42&genreName=Jazz#",
                UrlUtil.substitute("http://h/GenreDetails.rcsa?trackId=##TRACKID##&genreName=##GENRENAME###", values));
        // ALBUMID is absent from the values, and here it takes the third argument, "x".
        assertEquals("?id=x&t=42", UrlUtil.substitute("?id=##ALBUMID##&t=##TRACKID##", values, "x"));
        try {
            // With null values any placeholder left in the URL throws.
            UrlUtil.substitute("http://h/mobile/rt/product?id=##RINGTONEID##", null);
            fail("an unknown placeholder was left in the URL");
        } catch (IllegalArgumentException expected) {
            // the request is not sent
        }
    }
}
