/*
 * Declares an empty final class with no fields or methods.
 */
package com.melrotia.cellinfolite.utility;

public final class PlaceholderDelta {
}
