/* Stand-in for the phone's JSR 135 class (MicroEmulator lacks javax.microedition.media.protocol). */
package javax.microedition.media.protocol;

public class ContentDescriptor {
    private final String contentType;

    public ContentDescriptor(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }
}
