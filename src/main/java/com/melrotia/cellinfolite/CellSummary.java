package com.melrotia.cellinfolite;

/**
 * The activity's summary of the current cells; the text the activity shows comes from
 * buildSummary.
 */
public class CellSummary {
}
