/*
 * Adds nothing to SimSlotData: both constructors forward their arguments unchanged, so it exists
 * only as a distinct type.
 */
package app.cellinfo;

public class ServingCell extends SimSlotData {
    public ServingCell() {
        super();
    }

    public ServingCell(CellSignalInfo cellSignal, TelephonyInfo telephonyInfo, String source, String summary, int simSlotId, int activeSubCellId, boolean hasSimOnDevice) {
        super(cellSignal, telephonyInfo, source, summary, simSlotId, activeSubCellId, hasSimOnDevice);
    }

}
