/*
 * Declares an action name, a payload, a kind code and an enabled switch.
 */
package unnamed;

public interface Actionable {
    String getAction();

    Object getPayload();

    int getKind();

    void setEnabled(boolean enabled);
}
