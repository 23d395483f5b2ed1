/*
 * Generic one-method consumer that is handed one value of type T per accept call.
 */
package callbacks;

public interface ValueSink<T> {
    void accept(T object);
}
