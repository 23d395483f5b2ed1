/*
 * Bundles one cell's Android identity, per-cell signal strength, registration flag, connection
 * status, SIM slot and subscription id. The CellInfo constructor derives the identity and strength
 * itself through toCellIdentity and toSignalStrength, while the seven-argument constructor takes
 * them ready made, along with display info. No constructor sets the tower info or the
 * SignalStrength, so both stay null until their setters are called.
 */
package app.cellinfo;

import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyDisplayInfo;

import com.pelmelix.sdk.vo.CellIdentityBase;
import com.pelmelix.sdk.vo.CellTowerInfo;

public class CellSnapshot {
    private CellSignalStrength cellSignalStrength;
    private CellIdentityBase cellIdentity;
    private TelephonyDisplayInfo displayInfo;
    private int connectionStatus;
    private CellTowerInfo towerInfo;
    private SignalStrength signalStrength;
    private int subscriptionId;
    private int simSlot;
    private boolean registered;

    /**
     * Picks the identity by the concrete CellInfo subtype, trying TD-SCDMA and NR only from
     * Android Q. An unmatched type, or a null cellInfo since instanceof is false for null, yields
     * null.
     */
    public CellIdentityBase toCellIdentity(CellInfo cellInfo) {
        CellIdentityBase cellIdentity = null;
        if (cellInfo instanceof CellInfoGsm)
            cellIdentity = new CellIdentityBase(((CellInfoGsm) cellInfo).getCellIdentity());
        else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && cellInfo instanceof CellInfoTdscdma)
            cellIdentity = new CellIdentityBase(((CellInfoTdscdma)cellInfo).getCellIdentity());
        else if (cellInfo instanceof CellInfoCdma)
            cellIdentity = new CellIdentityBase(((CellInfoCdma)cellInfo).getCellIdentity());
        else if (cellInfo instanceof CellInfoLte)
            cellIdentity = new CellIdentityBase(((CellInfoLte)cellInfo).getCellIdentity());
        else if (cellInfo instanceof CellInfoWcdma)
            cellIdentity = new CellIdentityBase(((CellInfoWcdma)cellInfo).getCellIdentity());
        else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && cellInfo instanceof CellInfoNr)
            cellIdentity = new CellIdentityBase(((CellInfoNr)cellInfo).getCellIdentity());
        return cellIdentity;
    }

    /**
     * Same dispatch as toCellIdentity but with no TD-SCDMA branch, so a TD-SCDMA cell gets a null
     * strength while its identity is filled.
     */
    public CellSignalStrength toSignalStrength(CellInfo cellInfo) {
        if (cellInfo == null)
            return null;
        CellSignalStrength cellSignalStrength = null;
        if (cellInfo instanceof CellInfoGsm) {
            cellSignalStrength = ((CellInfoGsm) cellInfo).getCellSignalStrength();
        } else if (cellInfo instanceof CellInfoCdma) {
            cellSignalStrength = ((CellInfoCdma)cellInfo).getCellSignalStrength();
        } else if (cellInfo instanceof CellInfoLte) {
            cellSignalStrength = ((CellInfoLte)cellInfo).getCellSignalStrength();
        } else if (cellInfo instanceof CellInfoWcdma) {
            cellSignalStrength = ((CellInfoWcdma)cellInfo).getCellSignalStrength();
        } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && cellInfo instanceof CellInfoNr) {
            cellSignalStrength = ((CellInfoNr)cellInfo).getCellSignalStrength();
        }
        return cellSignalStrength;
    }

    /**
     * Integer.MAX_VALUE equals CellInfo.UNAVAILABLE, and -1 stands for no subscription or slot.
     */
    public CellSnapshot() {
        cellSignalStrength = null;
        cellIdentity = null;
        signalStrength = null;
        subscriptionId = -1;
        simSlot = -1;
        displayInfo = null;
        towerInfo = null;
        registered = false;
        connectionStatus = Integer.MAX_VALUE;
    }

    public CellSnapshot(int subscriptionId, int simSlot, CellInfo cellInfo) {
        // Starts from the no-argument defaults, so any field a later step skips keeps them.
        cellSignalStrength = null;
        cellIdentity = null;
        signalStrength = null;
        this.subscriptionId = -1;
        this.simSlot = -1;
        displayInfo = null;
        towerInfo = null;
        registered = false;
        connectionStatus = Integer.MAX_VALUE;
        cellIdentity = toCellIdentity(cellInfo);
        cellSignalStrength = toSignalStrength(cellInfo);
        this.subscriptionId = subscriptionId;
        this.simSlot = simSlot;
        // cellInfo must be non-null here, because isRegistered is called on it directly.
        registered = cellInfo.isRegistered();
        // getCellConnectionStatus exists only from Android P, so on older versions the status
        // stays Integer.MAX_VALUE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            connectionStatus = cellInfo.getCellConnectionStatus();
    }

    /**
     * Stores the given identity and strength as they are and leaves the tower info and
     * SignalStrength null.
     */
    public CellSnapshot(int subscriptionId, int simSlot, boolean registered, int connectionStatus, CellIdentityBase cellIdentity, CellSignalStrength cellSignalStrength, TelephonyDisplayInfo displayInfo) {
        signalStrength = null;
        towerInfo = null;
        this.registered = registered;
        this.connectionStatus = connectionStatus;
        this.cellSignalStrength = cellSignalStrength;
        this.displayInfo = displayInfo;
        this.subscriptionId = subscriptionId;
        this.simSlot = simSlot;
        this.cellIdentity = cellIdentity;
    }

    public int getConnectionStatus() {
        return connectionStatus;
    }

    public CellIdentityBase getCellIdentity2() {
        return cellIdentity;
    }

    public CellSignalStrength getCellSignalStrength() {
        return cellSignalStrength;
    }

    public CellTowerInfo getTowerInfo() {
        return towerInfo;
    }

    public SignalStrength getSignalStrength() {
        return signalStrength;
    }

    public int getSimSlot() {
        return simSlot;
    }

    public TelephonyDisplayInfo getDisplayInfo() {
        return displayInfo;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setTowerInfo(CellTowerInfo towerInfo) {
        this.towerInfo = towerInfo;
    }

    public void setSignalStrength(SignalStrength signalStrength) {
        this.signalStrength = signalStrength;
    }
}
