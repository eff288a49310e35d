/*
 * Abstract FormItem with a public label; subclasses must implement describe().
 */
package unnamed;

public abstract class LabeledItem extends FormItem {
    public String label;

    public abstract String describe();

    public LabeledItem() {
    }

    public LabeledItem(int x, int y) {
        super(x, y);
    }
}
