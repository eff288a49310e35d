/* Stand-in for the JSR 211 (content handler API) class, which neither MicroEmulator nor Maven Central has. */
package javax.microedition.content;

public final class ActionNameMap {
    private final String[] actions;
    private final String[] actionNames;

    public ActionNameMap(String[] actions, String[] actionNames, String locale) {
        if (actions == null || actionNames == null || locale == null) {
            throw new NullPointerException();
        }
        if (actions.length == 0 || actions.length != actionNames.length) {
            throw new IllegalArgumentException();
        }
        this.actions = actions;
        this.actionNames = actionNames;
    }
}
