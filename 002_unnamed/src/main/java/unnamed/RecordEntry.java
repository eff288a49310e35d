package unnamed;

/**
 * Marks a playable item as video: the player streams it with the video content-type guess and does
 * not count it as a pre-listen item.
 */
public interface RecordEntry extends Labeled {
}
