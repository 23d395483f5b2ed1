package com.pelmelix.sdk.vo;

import android.telephony.CellIdentity;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityTdscdma;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;

/**
 * Wraps a cell identity together with a PCI, TAC and LTE timing advance that callers may fill in
 * from another source when the identity itself lacks them.
 */
public class CellIdentityBase {
    private final CellIdentity cellIdentity;

    // Start from the identity's own values; types without them start at CellInfo.UNAVAILABLE.
    private int pci = CellInfo.UNAVAILABLE;
    private int tac = CellInfo.UNAVAILABLE;
    private int lteTimingAdvance = CellInfo.UNAVAILABLE;

    public CellIdentityBase(CellIdentity cellIdentity) {
        this.cellIdentity = cellIdentity;
        if (cellIdentity instanceof CellIdentityLte) {
            pci = ((CellIdentityLte) cellIdentity).getPci();
            tac = ((CellIdentityLte) cellIdentity).getTac();
        } else if (cellIdentity instanceof CellIdentityNr) {
            pci = ((CellIdentityNr) cellIdentity).getPci();
            tac = ((CellIdentityNr) cellIdentity).getTac();
        }
    }

    public CellIdentity get() {
        return cellIdentity;
    }

    /**
     * Type codes: 2 GSM, 3 CDMA, 4 LTE, 5 TD-SCDMA, 6 WCDMA, 7 NR. Any other code gives false.
     */
    public boolean isCellIdentity(int type) {
        switch (type) {
            case 2: return cellIdentity instanceof CellIdentityGsm;
            case 3: return cellIdentity instanceof CellIdentityCdma;
            case 4: return cellIdentity instanceof CellIdentityLte;
            case 5: return cellIdentity instanceof CellIdentityTdscdma;
            case 6: return cellIdentity instanceof CellIdentityWcdma;
            case 7: return cellIdentity instanceof CellIdentityNr;
            default: return false;
        }
    }

    public int getPCI() {
        return pci;
    }

    public void setPCI(int pci) {
        this.pci = pci;
    }

    public int getTAC() {
        return tac;
    }

    public void setTAC(int tac) {
        this.tac = tac;
    }

    public int getLteTimingAdvance() {
        return lteTimingAdvance;
    }

    public void setLteTimingAdvance(int lteTimingAdvance) {
        this.lteTimingAdvance = lteTimingAdvance;
    }
}
