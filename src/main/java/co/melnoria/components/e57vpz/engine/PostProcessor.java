package co.melnoria.components.e57vpz.engine;

/**
 * Postprocessor called after the {@link Processor} has finished execution,
 * regardless of whether it was OK or not.
 *
 * @param <C> the compressor context
 * @param <R> the result type
 */
public interface PostProcessor<C, R> {

    /**
     * Called on success and failure alike, and error carries the processor's failure, if any.
     */
    void process(C context, R result, Throwable error);
}
