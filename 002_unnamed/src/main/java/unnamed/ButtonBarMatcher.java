/*
 * Serves as the stateless shared callback target of every bar button. Each method casts the
 * accessor to CaptionedItem, reads the MenuItem stored in its data, and returns the result of the
 * app's command or action dispatch for that item.
 */
package unnamed;

public final class ButtonBarMatcher implements KeyValueMatcher {

    public static final ButtonBarMatcher INSTANCE = new ButtonBarMatcher();

    public final boolean matchesKey(String propName, Actionable accessor) {
        CaptionedItem item = (CaptionedItem) accessor;
        MenuItem menuItem = (MenuItem) item.data;
        return GameMidlet.getInstance().dispatchCommand(menuItem.listener, menuItem, null);
    }

    public final boolean matchesValue(String action, Actionable accessor) {
        CaptionedItem item = (CaptionedItem) accessor;
        MenuItem menuItem = (MenuItem) item.data;
        return GameMidlet.getInstance().dispatchAction(menuItem.action, menuItem.listener, menuItem, null);
    }
}
