package com.melrotia.cellinfolite;

/**
 * One entry of the activity's cell event list (updateHistory keeps the newest ones): when a
 * SIM's serving cell changed, and the cell it changed to.
 */
public class CellEvent {
    public final long time;
    public final int slot;
    public final CellRecord cell;

    public CellEvent(long time, int slot, CellRecord cell) {
        this.time = time;
        this.slot = slot;
        this.cell = cell;
    }
}
