package unnamed;

/**
 * Told of a Slider's value while the thumb is dragged and of the value it is released at.
 */
public interface SliderListener {
    /**
     * Called repeatedly while dragging; valueFinished comes once, at release.
     */
    void valueChanged(float value);

    void valueFinished(float value);
}
