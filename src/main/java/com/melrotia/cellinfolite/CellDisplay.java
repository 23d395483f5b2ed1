package com.melrotia.cellinfolite;

/**
 * The activity's display slot for one SIM's cell view (cellViews holds one per SIM). The views
 * themselves live in the tabs; the activity keeps only these slots.
 */
public class CellDisplay {
}
