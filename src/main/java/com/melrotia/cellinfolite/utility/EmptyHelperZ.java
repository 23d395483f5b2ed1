/*
 * Declares an empty final class that has no fields, methods or behavior.
 */
package com.melrotia.cellinfolite.utility;

public final class EmptyHelperZ {
}
