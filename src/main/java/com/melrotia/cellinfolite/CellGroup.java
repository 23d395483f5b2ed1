package com.melrotia.cellinfolite;

import app.cellinfo.CellLog;
import app.location.model.LocationSnapshot;

import java.util.ArrayList;

/**
 * A SIM's cell log built from the activity's cell records: the header fields come from the
 * serving cell (the first record), entries from the neighbours after it. As in CellLog,
 * timestampStart holds the serving cell id, so StateDiff reports a cell change through it.
 */
public class CellGroup extends CellLog {
    /** Signal of each record, serving cell first. */
    private int[] signalData = new int[0];
    /** Time the group was sampled, one per record. */
    private long[] timeData = new long[0];

    public CellGroup(boolean empty) {
        super(empty);
    }

    /**
     * records must not be null; an empty list gives an empty group. At most maxSize records are
     * kept. index is the sample's position in the history ring.
     */
    public CellGroup(ArrayList<CellRecord> records, int index, LocationSnapshot location, int maxSize, int sdkInt, String netCode) {
        super(records.size() == 0);
        if (empty) return;
        CellRecord serving = records.get(0);
        this.selectedIndex = index;
        this.simSlot = serving.slot;
        this.simId = serving.slot + 1;
        this.generation = serving.cellType;
        this.technology = serving.cellType;
        this.networkType = serving.networkType;
        this.mcc = serving.mcc;
        this.operatorName = serving.cellName;
        this.lac = serving.lac;
        this.cellId = (int) serving.cellId;
        this.timestampStart = serving.cellId;
        this.pci = serving.pci;
        this.tac = serving.tac;
        this.sid = serving.sid;
        this.nid = serving.nid;
        this.bid = serving.bid;
        this.rssiMax = serving.signal;
        this.rssiMin = serving.signal;
        this.label = netCode;
        this.sourceFlag = sdkInt;
        if (location != null) {
            this.latitude = location.latitude;
            this.longitude = location.longitude;
            this.accuracy = location.accuracy;
            this.fixTime = location.timestamp;
            this.altitude = location.altitude;
            this.speed = location.speed;
            this.bearing = location.bearing;
        }
        int count = Math.min(records.size(), maxSize);
        this.lastEntryIndex = records.size() - 1;
        this.lastIndex = count - 1;
        this.entries = new ArrayList<>();
        signalData = new int[count];
        timeData = new long[count];
        long sampledAt = location != null ? location.timestamp : System.currentTimeMillis();
        for (int i = 0; i < count; i++) {
            CellRecord r = records.get(i);
            signalData[i] = r.signal;
            timeData[i] = sampledAt;
            if (r.signal != -1000) {
                rssiMax = Math.max(rssiMax, r.signal);
                rssiMin = Math.min(rssiMin, r.signal);
            }
            if (i > 0) {
                entries.add(new CellEntry(r.networkType, r.lac, sampledAt, r.cid, r.signal, r.psc, r.pci));
            }
        }
    }

    public int[] getSignalData() {
        return signalData;
    }

    public long[] getTimeData() {
        return timeData;
    }
}
