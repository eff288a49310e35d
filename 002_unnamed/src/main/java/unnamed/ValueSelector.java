/*
 * Mutable holder of a typed value whose kind tag records which setter filled it: 0 and 2 set only
 * intValue, 3 sets stringValue and intValue, 4 sets only stringValue, and -1 means unset. The
 * DownloadItem constructor picks the setter from item.type and always copies downloadId into
 * expiry; an unknown type leaves kind at -1.
 */
package unnamed;

public final class ValueSelector {
    public int intValue = -1;

    public String stringValue;
    public long expiry = -1L;
    public int kind = -1;

    public final void setCodeValue(int value) {
        this.intValue = value;
        this.kind = 0;
    }

    public final void setStatusValue(int value) {
        this.intValue = value;
        this.kind = 2;
    }

    public final void setNamedValue(String text, int value) {
        this.stringValue = text;
        this.intValue = value;
        this.kind = 3;
    }

    public final void setTextValue(String text) {
        this.stringValue = text;
        this.kind = 4;
    }

    public ValueSelector() {
    }

    public ValueSelector(DownloadItem item) {
        switch(item.type) {
            case 0:
                this.setCodeValue(item.serviceId);
                break;
            case 2:
                this.setStatusValue(item.serviceId);
                break;
            case 3:
                this.setNamedValue(item.signature, item.signatureVersion);
                break;
            case 4:
                this.setTextValue(item.signature);
        }

        this.expiry = item.downloadId;
    }
}
