package app.cellinfo;

/**
 * One SIM card as the widget and the main screen show it: the serving cell, the SIM's telephony
 * state, its label and gauge label, the slot value handed to the network label, the label colour
 * resource and whether the SIM is ready. Posted on the EventBus as ServingCell (SIM 1) and
 * NeighborCell (SIM 2).
 */
public class SimSlotData {
    public CellSignalInfo signal;
    public TelephonyInfo info;
    public String label;
    public String gaugeLabel;
    public int slotIndex;
    public int colorRes;
    public boolean ready;

    public SimSlotData() {
    }

    public SimSlotData(CellSignalInfo signal, TelephonyInfo info, String label, String gaugeLabel, int slotIndex, int colorRes, boolean ready) {
        this.signal = signal;
        this.info = info;
        this.label = label;
        this.gaugeLabel = gaugeLabel;
        this.slotIndex = slotIndex;
        this.colorRes = colorRes;
        this.ready = ready;
    }
}
