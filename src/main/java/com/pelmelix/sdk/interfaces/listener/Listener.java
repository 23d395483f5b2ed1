package com.pelmelix.sdk.interfaces.listener;

/**
 * Common type of the SDK's listeners; M2Sdk.registerListener takes any of them.
 */
public interface Listener {
}
