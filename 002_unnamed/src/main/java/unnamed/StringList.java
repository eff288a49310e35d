/*
 * SlotTable whose slots hold strings, with helpers that measure them in a Font. maxWidth returns
 * the widest non-null slot in pixels, or 0 when all slots are null. getFirstItemHeight returns the
 * font height once any slot holds a non-empty string, else 0.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class StringList extends SlotTable {
    public StringList(int capacity) {
        super(capacity);
    }

    public final String getString(int index, boolean flag) {
        return (String)get(index, flag);
    }

    public final void addItem(String value, int slot) {
        put(value, slot);
    }

    public final int maxWidth(Font font) {
        int width = 0;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) {
                width = Math.max(width, font.stringWidth((String)slots[i]));
            }
        }
        return width;
    }

    public final int getFirstItemHeight(Font font) {
        for (int i = 0; i < slots.length; i++) {
            String item;
            if (StringUtils.isNotEmpty(item = (String)slots[i])) {
                return font.getHeight();
            }
        }
        return 0;
    }
}
