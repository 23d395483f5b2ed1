package com.pelmelix.sdk.utility;

// Empty placeholder class.
public final class NoOpHolderC {
}
