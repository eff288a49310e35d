package unnamed;

/**
 * Callback interface for notifications about operations on a model.
 */
public interface ResultListener {

    /**
     * Called when the operation for the given model has finished.
     *
     * @param model the model whose operation completed
     */
    void onDone(Menu model);

    /**
     * Called to report progress for the given model's operation.
     *
     * @param model      the model reporting progress
     * @param percentage the reported progress value
     */
    void onProgress(Menu model, int percentage);
}
