/*
 * A processing step that acts on a context of type T.
 */
package co.melnoria.components.e57vpz.engine;

public interface Processor<T> {

    void process(T context);
}
