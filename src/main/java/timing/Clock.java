package timing;

/**
 * Source of the current time in milliseconds.
 */
public interface Clock {
    long currentTime();
}
