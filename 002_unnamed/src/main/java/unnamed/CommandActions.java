/*
 * Shared dispatcher for command-bar buttons: each button's payload is a MenuItem, and the key path
 * runs that item's command while the value path runs its action, both through the item's own
 * listener.
 */
package unnamed;

public final class CommandActions implements KeyValueMatcher {
    public static final CommandActions INSTANCE = new CommandActions();

    public final boolean matchesKey(String key, Actionable item) {
        TitledItem titledItem = (TitledItem) item;
        MenuItem cfg = (MenuItem) titledItem.getPayload();
        return GameMidlet.getInstance().dispatchCommand(cfg.listener, cfg, (CommandChain) null);
    }

    public final boolean matchesValue(String value, Actionable item) {
        TitledItem titledItem = (TitledItem) item;
        MenuItem cfg = (MenuItem) titledItem.getPayload();
        return GameMidlet.getInstance().dispatchAction(cfg.action, cfg.listener, cfg, (CommandChain) null);
    }
}
