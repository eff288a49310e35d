/*
 * Pairs an opaque tag, stored as the widget's data when a card opens, with the card's bitmap.
 */
package unnamed;

public final class CardItem {

    public Object tag;
    public Bitmap card;

}
