/*
 * Captures a snapshot of a list of cell log entries. The constructor copies summary fields from
 * the list's first CellSignalInfo and from the LocationSnapshot, then fillEntries turns entries 1
 * through lastIndex into CellEntry rows. The empty flag marks a log built from an empty list; in
 * that case no entry fields, rows or location are read. Both the class and its nested CellEntry
 * implement Serializable, so the entries list can be serialized along with the log.
 */
package app.cellinfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.location.model.LocationSnapshot;

public class CellLog implements Serializable {

    public int simId;
    public int simSlot;
    /**
     * A value of -1 in lastIndex and selectedIndex means no entries were loaded. The full
     * constructor sets lastIndex to the clamped end of the list.
     */
    public int lastIndex;
    public int selectedIndex;
    /**
     * Stays null unless fillEntries runs, which happens only in the full constructor when the list
     * is non-empty.
     */
    public ArrayList<CellEntry> entries;
    public int generation;
    public int mcc;
    public String operatorName;
    public int networkType;

    public int lac;
    public int cellId;
    public int pci;
    public long timestampStart;
    public long lastSeen;
    public long duration;
    public double latitude;
    public double longitude;
    public int rssiMax;
    public int rssiMin;
    public int technology;
    public boolean empty;
    public String label;
    public int sourceFlag;
    public long fixTime;

    private float sinr;
    public int evdoSnr;
    private float pathLoss;
    public int cqi;
    public int ri;
    public float signalAverage;
    public float accuracy;
    public float altitude;
    public float speed;
    public float bearing;
    public int bandwidth;
    public int rat;
    public int eutranCell;
    public int tac;
    public int sid;
    public int nid;
    public int bid;
    public int ta;
    private float avgRssi;
    public long dataRate;
    public int rsrq;
    public int rsrpSample;
    public int rsrqSample;
    public int dbmRx;
    public int dbmTx;
    public int dlBand;
    public int lastEntryIndex;

    /**
     * Leaves entries null and both indexes at -1, with empty set to false.
     */
    public CellLog() {
        this.empty = false;
        this.selectedIndex = -1;
        this.lastIndex = -1;
    }

    /**
     * Rebuilds entries from scratch, reading list positions 1 through endIndex inclusive. Position
     * 0 is skipped because it supplies the log's own summary fields. endIndex must be below
     * logEntries.size() or get throws IndexOutOfBoundsException, and an endIndex of 0 or less
     * leaves the list empty.
     */
    void fillEntries(List<CellSignalInfo> logEntries, int endIndex) {
        CellEntry entry;
        CellSignalInfo currentEntry;

        this.entries = new ArrayList<CellEntry>();
        for (int i = 1; i <= endIndex; i++) {
            currentEntry = logEntries.get(i);
            // The third argument, which lands in CellEntry.timestamp, is summaryCell when techCode
            // is 0 and psc for any other techCode. cid is narrowed to int.
            entry = new CellEntry(currentEntry.techCode, currentEntry.maxDbm, currentEntry.techCode == 0 ? currentEntry.summaryCell : currentEntry.psc, (int) currentEntry.cid, currentEntry.signalAverage, currentEntry.signalDbm, currentEntry.rsrq);
            addEntry(entry);
        }
    }

    /**
     * Sets only the flags, so a caller can build a placeholder log with the empty value it
     * chooses. entries stays null.
     */
    public CellLog(boolean empty) {
        this.selectedIndex = -1;
        this.lastIndex = -1;
        this.empty = empty;
    }

    private void addEntry(CellEntry entry) {
        entries.add(entry);
    }

    /**
     * Uses formatTimestamp style 2, the same style CellMeasurement.formatMeasurement applies to
     * its own timestamp.
     */
    public String formatFixTime() {
        return CellInfoUtils.formatTimestamp(this.fixTime, 2);
    }

    public int getMcc() {
        return this.mcc;
    }

    /**
     * Passes the mcc field, which the full constructor fills from the first entry's networkType.
     */
    public String getCellTypeName() {
        return AppConstants.technologyName(this.mcc);
    }

    public int getGeneration() {
        return this.generation;
    }

    /**
     * generation indexes typeNames directly, so a value outside that array's bounds throws
     * ArrayIndexOutOfBoundsException. On an empty log the value is 0.
     */
    public String getGenerationName() {
        return AppConstants.typeNames[this.generation];
    }

    public int getTac() {
        return this.tac;
    }

    public int getSid() {
        return this.sid;
    }

    public int getRat() {
        return this.rat;
    }

    public float getAvgRssi() {
        return this.avgRssi;
    }

    public int getNid() {
        return this.nid;
    }

    public int getBid() {
        return this.bid;
    }

    public int getTa() {
        return this.ta;
    }

    /**
     * location must be non-null whenever logEntries has items, because its fields are read then.
     * An empty list skips everything and only sets empty. An endIndex of -1 means up to the end of
     * the list.
     */
    public CellLog(List<CellSignalInfo> logEntries, int endIndex, LocationSnapshot location, int simSlot, int source, String label) {
        this.empty = false;
        this.selectedIndex = -1;
        this.lastIndex = -1;
        boolean validData = logEntries.size() > 0;
        if (validData) {
            CellSignalInfo currentEntry = logEntries.get(0);
            this.networkType = currentEntry.networkType;
            this.simSlot = simSlot;
            // The entry's simSlot is 0-based while simId is 1-based, so slot 0 gives SIM 1. The
            // simSlot argument is stored as given.
            this.simId = currentEntry.simSlot + 1;
            this.generation = currentEntry.techCode;
            this.mcc = currentEntry.networkType;
            this.operatorName = currentEntry.operatorName;
            this.lac = currentEntry.mcc;
            this.cellId = currentEntry.mnc;
            this.pci = currentEntry.summaryArea;
            this.timestampStart = currentEntry.summaryCell;
            // Generation 2 takes enbId; every other generation takes rncId.
            this.dataRate = this.generation == 2 ? currentEntry.enbId : currentEntry.rncId;
            this.lastSeen = currentEntry.lastSeen;
            // Generations 2 and 5 end up with sectorId and all others with cid, because the next
            // line overrides the generation 5 case.
            this.duration = this.generation == 2 ? currentEntry.sectorId : currentEntry.cid;
            if (this.generation == 5)
                this.duration = currentEntry.sectorId;
            this.rssiMax = currentEntry.maxDbm;
            // Generation 0 takes minDbm, generations 2 and 5 take pci, and every other generation
            // takes psc.
            this.rssiMin = this.generation == 0 ? currentEntry.minDbm : this.generation == 2 || this.generation == 5 ? currentEntry.pci : currentEntry.psc;
            this.selectedIndex = (int) currentEntry.cid;
            this.signalAverage = currentEntry.signalAverage;
            this.bandwidth = currentEntry.level;
            this.technology = currentEntry.asu;
            this.rsrq = currentEntry.signalDbm;

            this.latitude = location.latitude;
            this.longitude = location.longitude;
            this.accuracy = location.accuracy;
            this.fixTime = location.timestamp;
            this.altitude = location.speed;
            this.speed = location.bearing;
            this.bearing = location.altitude;

            this.rat = currentEntry.signalDbm;
            this.eutranCell = currentEntry.eutranCell;
            this.tac = currentEntry.rsrp;
            this.sid = currentEntry.rsrq;
            this.nid = currentEntry.nrSsRsrp;
            this.bid = currentEntry.nrSsRsrq;
            this.ta = currentEntry.nrSsSinr;
            // The chart's seven series: signal, RSRP, RSRQ, RSSNR and NR SS-RSRP/RSRQ/SINR. A valid
            // RSSNR is kept in tenths, e.g. 125 -> 12.5.
            this.avgRssi = currentEntry.snrValid ? currentEntry.rssnr * 0.1f : currentEntry.rssnr;
            this.dlBand = currentEntry.dataCode;
            this.rsrpSample = currentEntry.systemId;
            this.rsrqSample = currentEntry.extra;
            this.dbmRx = currentEntry.band;
            this.dbmTx = currentEntry.ulBand;
            this.pathLoss = currentEntry.bandwidth * 0.1f;
            // Unlike avgRssi, sinr scales rssnr by 0.1 whether or not snrValid is set, so 80
            // becomes 8.0. pathLoss scales bandwidth the same way.
            this.sinr = currentEntry.rssnr * 0.1f;
            this.evdoSnr = currentEntry.rssiDbm;
            this.cqi = currentEntry.cqi;
            this.ri = currentEntry.ri;

            this.lastEntryIndex = logEntries.size() - 1;
            // Clamps the requested end to the last list position. With 5 entries, lastEntryIndex
            // is 4, so an endIndex of -1 or 10 gives 4 and an endIndex of 2 gives 2. Other
            // negative values pass through unchanged and leave fillEntries with no rows.
            this.lastIndex = endIndex == -1 || endIndex > this.lastEntryIndex ? this.lastEntryIndex : endIndex;
            fillEntries(logEntries, this.lastIndex);
            this.sourceFlag = source;
            this.label = label;

        } else {
            // Nothing else is set here, so entries stays null and both indexes stay -1.
            this.empty = true;
        }
    }

    /**
     * One row of the log, built by fillEntries from one CellSignalInfo. netName is derived once
     * from netType when the row is constructed.
     */
    public static class CellEntry implements Serializable {
        public long timestamp;
        public int netType;
        public String netName;
        public int lac;
        public int pci;
        public int cid;
        public float signal;
        public int psc;

        public CellEntry(int netType, int lac, long timestamp, int cid, float signal, int psc, int pci) {
            this.netType = netType;
            this.netName = AppConstants.networkTypeName(netType);
            this.lac = lac;
            this.timestamp = timestamp;
            this.cid = cid;
            this.signal = signal;
            this.psc = psc;
            this.pci = pci;
        }
    }
}
