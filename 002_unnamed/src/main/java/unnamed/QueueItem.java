package unnamed;

import java.util.Hashtable;

/**
 * Queue block of a page header: the items of the block are laid out one under another, and buttons
 * or menu entries elsewhere on the page can be linked to one of them. A linked entry sends its
 * commands here; it is enabled while the item it is linked to is, and activating it activates that
 * item.
 */
public final class QueueItem extends FlowPanel {
    // linked entry -> queued item
    private final Hashtable targets = new Hashtable();

    public final void add(SizedWidget item) {
        this.addChild(item);
    }

    /**
     * Keyed by the linked entry, so linking the same entry again replaces its target; only
     * FormItem entries get this block as their command target.
     */
    public final void link(SizedWidget observed, SizedWidget observer) {
        this.targets.put(observer, observed);
        if (observer instanceof FormItem) {
            ((FormItem)observer).setCommand(this);
        }
    }

    public final boolean matchesKey(String action, Actionable item) {
        Object observed = this.targets.get(item);
        if (observed == null) {
            return super.matchesKey(action, item);
        }

        // The entry follows the linked item's enabled state; an item that is not a FormItem leaves
        // the entry enabled. Returning true claims the command.
        item.setEnabled(!(observed instanceof FormItem) || ((FormItem)observed).isEnabled());
        return true;
    }

    public final boolean matchesValue(String action, Actionable item) {
        Object observed = this.targets.get(item);
        if (observed instanceof FormItem) {
            ((FormItem)observed).activate();
            return true;
        }

        return super.matchesValue(action, item);
    }
}
