/*
 * A lazily created singleton that turns key events into text-editor actions. For type 2 events,
 * only non-character codes are forwarded as editor action 6. For other events, listed codes map to
 * the send and handle methods, printable codes are inserted as characters, and anything else goes
 * to showCommand.
 */
package unnamed;

public final class KeyHandler extends CommandBar2 {

    private static CommandBar2 instance;


    public static CommandBar2 getInstance() {
        if (instance == null) {
            instance = new KeyHandler();
        }
        return instance;
    }

    public final boolean isActive() {
        return false;
    }

    public final void onEvent(Event event) {
        int keyCode = event.keyCode;
        if (event.type == 2) {
            // A code counts as a character only if its upper 16 bits are zero and it is at least
            // 32. For example, 'A' (65) passes and 13 does not.
            if ((keyCode & 0xFFFF0000) != 0 || keyCode < 32) {
                editor.performAction(6, event);
            }
            return;
        }

        switch (keyCode) {
            case -8:
            case 8:
                sendCancel();
                break;

            case -5:
            case 10:
            case 13:
                sendBackKey();
                break;

            case -4:
                sendNone();
                break;

            case -3:
                sendFire();
                break;

            case -2:
                sendDownKey();
                break;

            case -1:
                sendUpKey();
                break;

            case -10004:
                handleSelect(event);
                break;

            default:
                if ((keyCode & 0xFFFF0000) == 0 && keyCode >= 32) {
                    appendChar((char)keyCode);
                } else {
                    showCommand(event);
                }
        }
    }

    private void appendChar(char c) {
        // Input mode 0 accepts only digits. For example, '7' is inserted and 'a' is dropped.
        if (inputMode == 0 && !Character.isDigit(c)) {
            return;
        }
        editor.insert(String.valueOf(c));
    }

    public final boolean isFocusable() {
        boolean focusable;
        // Focusable only when the pool size is 2 or 4.
        switch (getPoolSize()) {
            case 2:
            case 4:
                focusable = true;
                break;
            default:
                focusable = false;
        }
        return focusable;
    }
}
