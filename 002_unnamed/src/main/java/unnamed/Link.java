package unnamed;

/**
 * Where a player bar leads when it is selected; type 1 is a URL link.
 */
public final class Link {
    public int type;
    public String url;
}
