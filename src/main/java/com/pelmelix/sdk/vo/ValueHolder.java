package com.pelmelix.sdk.vo;

/**
 * holds single values
 */
public class ValueHolder {
    public double value;

    /**
     * Starts at zero; the float literal widens to double without loss.
     */
    public ValueHolder() {
        this.value = 0.0f;
    }

    // the time argument is not stored
    public ValueHolder(long time, double value) {
        this.value = value;
    }
}
