package unnamed;

/**
 * Receives command notifications
 */
public interface DialogCommandListener {

    /**
     *
     * Invoked when a command is triggered
     *
     * @param source - source instance
     * @param commandId - command id
     * @param data - optional data passed in by command source
     */
    void handle(DialogForm source, int commandId, Object data);
}
