package com.pelmelix.sdk.utility;

/**
 * Has no members. Being final, it cannot be subclassed.
 */
public final class UtilityConstants {
}
