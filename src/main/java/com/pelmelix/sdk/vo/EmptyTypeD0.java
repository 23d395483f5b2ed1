/*
 * A final class with no members, so it cannot be subclassed.
 */
package com.pelmelix.sdk.vo;

public final class EmptyTypeD0 {
}
