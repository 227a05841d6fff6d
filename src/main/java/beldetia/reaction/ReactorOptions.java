/*
 * Holds the run's tuning values: a settable parallelism, copied for each worker config, and a
 * fixed result queue multiplier.
 */
package beldetia.reaction;

/**
 * Options that control the process. They never affect the results.
 */
public class ReactorOptions {

    /**
     * Queues two groups of results, see {@link beldetia.reaction.util.AsyncCompositeTask#forkSubtasks}.
     */
    private static final int RESULT_QUEUE_SIZE_MULTIPLIER = 20;

    private int parallelism = 0;

    /**
     * @return The number of threads working on a reaction, {@code 0} means every processor.
     */
    public int getParallelism() {
        return parallelism;
    }

    /**
     * @param parallelism The number of threads working on a reaction, {@code 0} means every processor.
     */
    public void setParallelism(final int parallelism) {
        this.parallelism = parallelism;
    }

    /**
     * @return Bounds the queued results, see {@link beldetia.reaction.util.AsyncCompositeTask#forkSubtasks}.
     */
    public int getResultQueueSizeMultiplier() {
        // Fixed at 20 whatever the options hold; there is no setter.
        return RESULT_QUEUE_SIZE_MULTIPLIER;
    }

    ReactorOptions copy() {
        final ReactorOptions copy = new ReactorOptions();
        // Only parallelism belongs to the instance; the multiplier is a constant and needs no
        // copying.
        copy.parallelism = this.parallelism;
        return copy;
    }
}
