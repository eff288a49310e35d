/*
 * Edits text in a native MIDP Form instead of on the canvas. When shown, the single shared
 * instance opens a TextEditForm for the current editor and forwards key events other than type 2
 * into it as characters at the caret. The form copies the target field's secure flag, input mode
 * and hint. On leaving, it returns to the game canvas and either writes the edited text back and
 * runs the target's action, or just unfocuses the target.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class TextInputPanel extends CommandBar2 {
    private TextEditForm textForm;
    private static CommandBar2 instance;

    public static CommandBar2 getInstance() {
        if (instance == null) {
            instance = new TextInputPanel();
        }
        return instance;
    }

    public final boolean isActive() {
        return true;
    }

    public final void onShow() {
        // The form is created once and reused; each show reloads it from editor.
        if (textForm == null) {
            textForm = new TextEditForm();
        }
        textForm.open(editor);
    }

    public final void onEvent(Event event) {
        if (event.type == 2) return;
        if (textForm != null) {
            textForm.insertChar(event);
        }
    }

    public final boolean isFocusable() {
        return true;
    }

    private static final class TextEditForm extends Form implements CommandListener {
        private TextField inputField;
        private TextInputField target;
        private static final Command okCommand;
        private static final Command cancelCommand;

        public TextEditForm() {
            super(null);
            // Empty label and text, room for 1024 characters, and no constraints until open sets
            // them.
            this.inputField = new TextField("", "", 1024, 0);
            append(this.inputField);
            addCommand(okCommand);
            addCommand(cancelCommand);
            setCommandListener(this);
        }

        public final void open(TextInputField target) {
            this.target = target;
            int flags = 0;
            if (this.target.isSecure()) {
                flags |= TextField.PASSWORD;
            }
            // Mode 0 makes the field numeric and mode 3 capitalises sentences; other modes add
            // nothing.
            switch (this.target.getInputMode()) {
                case 0:
                    flags |= TextField.NUMERIC;
                    break;
                case 3:
                    flags |= TextField.INITIAL_CAPS_SENTENCE;
                    break;
            }
            setTitle(this.target.getHint());
            // An exception from setConstraints is ignored so the form still opens.
            try {
                this.inputField.setConstraints(flags);
            } catch (Exception ex) {}
            this.inputField.setString(target.getText());
            GameMidlet.getInstance().showScreen((Displayable) this);
        }

        public final void insertChar(Event event) {
            char[] ch = new char[1];
            // The key code is taken as one character and inserted at the caret.
            ch[0] = ((char) event.keyCode);
            this.inputField.insert(ch, 0, 1, this.inputField.getCaretPosition());
        }

        public final void commandAction(Command command, Displayable displayable) {
            // The canvas comes back first for either command.
            GameMidlet.getInstance().showScreen(
                (Displayable) GameMidlet.getInstance().canvas);
            if (command == okCommand) {
                String text;
                String newText;
                if ((text = this.inputField.getString()) == null) {
                    newText = "";
                } else {
                    // Null text counts as empty, and newlines become spaces so the target receives
                    // a single line.
                    newText = text.replace('\n', ' ');
                }
                this.target.clear();
                this.target.insert(newText);
                this.target.performAction(5, null);
            } else {
                this.target.unfocus();
            }
        }

        static {
            UiFactory res = GameMidlet.getInstance().resources;
            // Command types 4 and 2 are MIDP OK and BACK, with priorities 1 and 2 and labels from
            // the resources, built once for all forms.
            okCommand = new Command(res.getSoftKeyName(-8), 4, 1);
            cancelCommand = new Command(res.getSoftKeyName(-6), 2, 2);
        }
    }
}
