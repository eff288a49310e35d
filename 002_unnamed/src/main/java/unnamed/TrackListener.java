/*
 * Four callbacks: two receive the ScrollPane involved, and two take no arguments.
 */
package unnamed;

public interface TrackListener {
    void onItemSelected(ScrollPane menu, boolean force);

    void onItemChosen(ScrollPane menu);

    void onClose();
    
    void onShow3();
}
