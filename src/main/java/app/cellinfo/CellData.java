/*
 * Flattens one cell's readings, taken from either a CellSignalInfo or a CellRecord, into public
 * fields, and builds a display label from the SIM slot and the registration state. Each
 * constructor sets simNumber, isActive and sometimes cellIndex, then calls the matching load
 * overload. Fields that a load leaves alone keep their declared sentinels, such as -1 or -1000.
 * The CellSignalInfo load chooses its values by technology name and passes the LTE, NR and CDMA
 * extras to applyLte, applyNr and applyCdmaSignal.
 */
package app.cellinfo;

import com.melrotia.cellinfolite.CellRecord;

import java.util.ArrayList;

public class CellData {
    public String displayName;
    public int signalLevel, rsrpLevel, rsrqLevel, technologyGroup, networkType;
    public String networkTypeName, operatorNumeric;
    public Boolean isDefault = false;
    public String bandName = "";
    /**
     * -1 marks a reading that no load step filled; any technology outside the load switch keeps
     * rsrp and rsrq at -1.
     */
    public int rsrp = -1, rsrq = -1, rssi = -1, rscp = -1, cqi = -1, pci = -1, band = -1;
    /**
     * -1000 marks an unset SNR, and applyLte overwrites it only when the source value is not -1000
     * as well.
     */
    public float rssnr = -1000;
    /*
    CDMA: ecio, evdoEcio, evdoSnr
    */
    public int ecio = -1000, evdoEcio = -1000, evdoSnr = -1000, cdmaDbm = -1000, evdoDbm = -1000;
    ArrayList<String> cellIdList = null;
    public int simNumber;
    public float signalScore = -1;
    public int mcc, mnc, cellId, earfcn, timingAdvance, ssRsrp, ssRsrq, ssSinr, csiRsrp, csiRsrq, csiSinr;
    public int simIndex = 0;
    public boolean isActive = false;
    public boolean isSelected = false;
    public int cellIndex = -1;
    public long timestamp;

    /**
     * Takes the SIM number from cellData.entryIndex instead of a parameter, and loads with
     * excludeInactive false.
     */
    public CellData(CellSignalInfo cellData, int index, String defaultCellText, String otherCellText, String unknownCellText) {
        simNumber = cellData.entryIndex;
        isActive = true;
        cellIndex = index;
        load(cellData, defaultCellText, otherCellText, unknownCellText, false);
    }

    public CellData(int simNum, CellSignalInfo cellData, int index, String defaultCellText, String otherCellText, String unknownCellText, boolean excludeInactive) {
        simNumber = simNum;
        isActive = true;
        cellIndex = index;
        load(cellData, defaultCellText, otherCellText, unknownCellText, excludeInactive);
    }

    /**
     * The only CellSignalInfo constructor that lets the caller set isActive; it leaves cellIndex
     * at -1.
     */
    public CellData(int simNum, CellSignalInfo cellData, String defaultCellText, String otherCellText, String unknownCellText, boolean excludeInactive, boolean active) {
        simNumber = simNum;
        isActive = active;
        load(cellData, defaultCellText, otherCellText, unknownCellText, excludeInactive);
    }

    /** The main activity's row for a SIM's serving cell; index is the number of cells listed. */
    public CellData(CellRecord cell, int index, String defaultCellText, String otherCellText) {
        // Passes simNum 0, so a cell that is not registered is labelled with " #0".
        this(0, cell, index, defaultCellText, otherCellText);
    }

    public CellData(int simNum, CellRecord cell, int index, String defaultCellText, String otherCellText) {
        simNumber = simNum;
        isActive = true;
        cellIndex = index;
        load(cell, defaultCellText, otherCellText, true);
    }

    /** The main activity's row for the cell at position simNum of a SIM's list. */
    public CellData(int simNum, CellRecord cell, String defaultCellText, String otherCellText, boolean showSlot) {
        simNumber = simNum;
        isActive = true;
        load(cell, defaultCellText, otherCellText, showSlot);
    }

    /**
     * A CellRecord in the places the CellSignalInfo load fills: signalLevel the reading in dBm,
     * band its level (the colour index), rscp the band, cellId the area, timestamp the cell id,
     * pci the PCI or PSC, earfcn the ASU, rsrpLevel the RSRQ. The SIM prefix is shown with showSlot.
     */
    private void load(CellRecord cell, String defaultCellText, String otherCellText, boolean showSlot) {
        simIndex = cell.slot;
        isDefault = cell.registered;
        displayName = showSlot ? "SIM" + (simIndex + 1) + ": " : "";
        // The ternary binds looser than +, so a registered cell gets defaultCellText alone, while
        // any other cell gets otherCellText, " #" and simNumber, e.g. " #3" for simNumber 3.
        displayName += isDefault ? defaultCellText : otherCellText + " #" + simNumber;
        networkType = cell.networkType;
        operatorNumeric = cell.operatorId;
        networkTypeName = cell.technology != null ? cell.technology : AppConstants.networkTypeName(networkType);
        technologyGroup = cell.cellType;
        mcc = cell.mcc;
        mnc = cell.mnc;
        signalLevel = cell.signal;
        // A level of -1 is stored as 0, so band is never -1 after this load.
        band = cell.signalLevel == -1 ? 0 : cell.signalLevel;
        rscp = cell.band;
        cellId = cell.area;
        timestamp = cell.cellId;
        // Falls back to the PSC when the PCI is -1, the same rule the CellSignalInfo load uses.
        pci = cell.pci != -1 ? cell.pci : cell.psc;
        earfcn = cell.asu;
        rsrpLevel = cell.rsrq;
        // rsrqLevel and timingAdvance have no CellRecord source and are set to -1 explicitly;
        // otherwise they would keep the int default 0.
        rsrqLevel = -1;
        timingAdvance = -1;
    }

    public void load(CellSignalInfo cellData, String defaultCellText, String otherCellText, String unknownCellText, boolean excludeInactive) {
        simIndex = cellData.simSlot;
        isDefault = cellData.registered;
        // simMode 1 drops the SIM prefix; any other mode adds the one-based slot, e.g. simSlot 0
        // gives "SIM1: ".
        if (cellData.simMode == 1) {
            displayName = "";
        } else {
            displayName = "SIM" + (simIndex + 1) + ": ";
        }
        if (isDefault) displayName += defaultCellText;
        else {
            displayName += unknownCellText + " #" + simNumber;
        }
        networkType = cellData.networkType;
        operatorNumeric = cellData.displayName;
        String name = cellData.technology;
        if (name == null) {
            networkTypeName = AppConstants.networkTypeName(networkType);
        } else {
            networkTypeName = name;
        }
        // With networkType 0 the group is looked up from the technology name; any other code is
        // looked up directly.
        if (networkType == 0) {
            technologyGroup = AppConstants.techCodeForTechnology(networkTypeName);
        } else {
            technologyGroup = AppConstants.techCodeFor(networkType);
        }
        mcc = cellData.mcc;
        mnc = cellData.mnc;
        rssi = cellData.arfcn;
        signalScore = cellData.bandScore;
        cqi = cellData.bandFlag;
        rscp = cellData.band;
        bandName = cellData.bandLabel;
        cellId = cellData.summaryArea;
        timestamp = cellData.summaryCell;
        pci = cellData.pci != -1 ? cellData.pci : cellData.psc;
        signalLevel = cellData.signalDbm;
        earfcn = cellData.asu;
        band = cellData.level;
        // The match is on the exact, case-sensitive name. Only these five cases fill rsrp and rsrq
        // and call the apply helpers, and any other name leaves those fields at their defaults.
        // LTECDMA runs both applyLte and applyCdmaSignal.
        switch (networkTypeName) {
            case "LTE":
                rsrp = (int) cellData.enbId;
                rsrq = (int) cellData.sectorId;
                applyLte(cellData);
                break;
            case "LTECDMA":
                rsrp = cellData.baseLatitude;
                rsrq = cellData.baseLongitude;
                applyLte(cellData);
                applyCdmaSignal(cellData);
                break;
            case "5G(SA)":
                rsrp = (int) cellData.lastSeen;
                rsrq = (int) cellData.sectorId;
                applyNr(cellData);
                break;
            case "UMTS":
                rsrp = (int) cellData.rncId;
                rsrq = (int) cellData.cid;
                break;
            case "CDMA":
                rsrp = cellData.baseLatitude;
                rsrq = cellData.baseLongitude;
                applyCdmaSignal(cellData);
                break;
        }
        // isSelected is true only when minDbm equals -121 exactly; any other value clears it.
        isSelected = (cellData.minDbm == -121);
    }

    /**
     * Each destination gets a differently named source field, for instance ecio from cdmaDbm and
     * cdmaDbm from evdoEcio, so the assignments, not the names, show what each field holds.
     */
    public void applyCdmaSignal(CellSignalInfo cellData) {
        ecio = cellData.cdmaDbm;
        evdoEcio = cellData.evdoDbm;
        evdoSnr = cellData.cdmaEcio;
        // CDMA variables
        cdmaDbm = cellData.evdoEcio;
        evdoDbm = cellData.evdoSnr;
    }

    public void applyLte(CellSignalInfo cellData) {
        rsrpLevel = cellData.rsrq;
        int rssnrValue = cellData.rssnr;
        // A raw -1000 is skipped, so rssnr keeps its -1000 default. Otherwise a true snrValid
        // scales the value by 0.1, e.g. 125 becomes 12.5, and a false one keeps 125.0.
        if (rssnrValue != -1000) {
            rssnr = rssnrValue * (cellData.snrValid ? 0.1f : 1.0f);
        }
        rsrqLevel = cellData.cqi;
        timingAdvance = cellData.timingAdvance;
    }

    /**
     * The SS fields take the CSI source values and the CSI fields take the SS ones, with RSRP and
     * RSRQ crossed in each group and SINR kept straight; timingAdvance comes from the same source
     * as in applyLte.
     */
    public void applyNr(CellSignalInfo cellData) {
        ssRsrp = cellData.nrCsiRsrq;
        ssRsrq = cellData.nrCsiRsrp;
        ssSinr = cellData.nrCsiSinr;
        csiRsrp = cellData.nrSsRsrq;
        csiRsrq = cellData.nrSsRsrp;
        csiSinr = cellData.nrSsSinr;
        timingAdvance = cellData.timingAdvance;
    }
}
