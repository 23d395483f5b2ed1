/*
 * Holds the identifiers of one cell tower, taken from a legacy CellLocation or from a CDMA, GSM,
 * LTE, WCDMA or NR CellIdentity. Each constructor records the creation time and fills only the
 * fields of its own radio type, so the rest stay null. LTE and WCDMA also fill the generic cid and
 * lac fields, and equals compares those along with the CDMA fields. copy and toString each cover
 * only some of the fields.
 */
package com.pelmelix.sdk.vo;

import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.pelmelix.sdk.utility.AnalyticsCrashReporter;

/**
 * Data structure for holding parameters about cell towers
 */
public class CellTowerInfo {
    public static final String      TAG = "CellTowerInfo";

    // CDMA
    public Integer                  baseStationId = null;
    /**
     * Degrees, or null when the tower reports no position.
     */
    public Double                   baseStationLatitude = null;
    public Double                   baseStationLongitude = null;
    public Integer                  networkId = null;
    public Integer                  systemId = null;

    // GSM
    public Integer                  cid = null;  // Cell ID
    public Integer                  lac = null;  // Location Area Code

    // GSM/EDGE
    public Integer                  gsmArfcn = null;
    public Integer                  gsmBsic = null;

    // LTE
    public Integer                  lteEarfcn = null;
    public Integer                  lteCi = null;
    public Integer                  ltePci = null;
    public Integer                  lteTac = null;
    public Integer                  lteBandwidth  = null;

    // WCDMA / UMTS
    public Integer                  psc = null;
    public Integer                  wcdmaUarfcn = null;

    // NR
    public Long                     nrNci = null;
    public Integer                  nrArfcn = null;
    public Integer                  nrPci = null;
    public Integer                  nrTac = null;

    // Creation time in milliseconds
    public Long                    timeStamp;

    /**
     * Leaves every field null, timeStamp included. copy uses this constructor.
     */
    public CellTowerInfo(){}

    /**
     * Only CDMA and GSM locations are read. Any other subclass, or null, leaves every tower field
     * null, though timeStamp is still set.
     */
    public CellTowerInfo(CellLocation cellLoc)
    {
        timeStamp = System.currentTimeMillis();
        if (cellLoc instanceof CdmaCellLocation) {
            getCdmaCellLocation(cellLoc);
        } else if (cellLoc instanceof GsmCellLocation) {
            getGsmCellLocation(cellLoc);
        }
    }

    /**
     * Latitude and longitude arrive in quarter-seconds of arc, and 14400 of them make one degree,
     * so 576000 becomes 40.0. Integer.MAX_VALUE means unavailable and leaves the field null. The
     * id fields are copied as given, without that check.
     */
    public CellTowerInfo(final CellIdentityCdma identityCdma) {
        timeStamp = System.currentTimeMillis();
        baseStationId = identityCdma.getBasestationId();

        if (identityCdma.getLatitude() != Integer.MAX_VALUE) {
            baseStationLatitude = ((double)identityCdma.getLatitude()) / 14400.0;
        }

        if (identityCdma.getLongitude() != Integer.MAX_VALUE) {
            baseStationLongitude = ((double)identityCdma.getLongitude()) / 14400.0;
        }

        networkId = identityCdma.getNetworkId();
        systemId = identityCdma.getSystemId();
    }

    /**
     * ARFCN and BSIC are read only on Android N and later, and stay null on older versions.
     */
    public CellTowerInfo(final CellIdentityGsm identityGsm) {
        timeStamp = System.currentTimeMillis();
        cid = identityGsm.getCid();
        lac = identityGsm.getLac();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            gsmArfcn = identityGsm.getArfcn();
            gsmBsic = identityGsm.getBsic();
        }
    }

    /**
     * CI and TAC are also written into cid and lac, so equals can tell LTE towers apart, since it
     * compares only the generic and CDMA fields. EARFCN needs Android N and bandwidth needs
     * Android P, and otherwise they stay null.
     */
    public CellTowerInfo(final CellIdentityLte identityLte) {
        timeStamp = System.currentTimeMillis();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            lteEarfcn = identityLte.getEarfcn();
        }
        lteCi = identityLte.getCi();
        ltePci = identityLte.getPci();
        lteTac = identityLte.getTac();

        // Also stored in the generic cell fields
        cid = identityLte.getCi();
        lac = identityLte.getTac();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lteBandwidth = identityLte.getBandwidth();
        }
    }

    /**
     * Also fills cid and lac. UARFCN is read only from Android N onward.
     */
    public CellTowerInfo(final CellIdentityWcdma identityWcdma) {
        timeStamp = System.currentTimeMillis();
        cid = identityWcdma.getCid();
        lac = identityWcdma.getLac();
        psc = identityWcdma.getPsc();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            wcdmaUarfcn = identityWcdma.getUarfcn();
        }
    }

    /**
     * Unlike the other identifiers, the NCI is a long. equals does not compare the NR fields.
     */
    public CellTowerInfo(final CellIdentityNr identityNr) {
        timeStamp = System.currentTimeMillis();
        nrNci = identityNr.getNci();
        nrArfcn = identityNr.getNrarfcn();
        nrPci = identityNr.getPci();
        nrTac = identityNr.getTac();
    }

    /**
     * Copies only the timestamp, the CDMA fields, cid, lac and the NR fields. GSM ARFCN and BSIC,
     * the LTE fields, psc and UARFCN stay null in the copy.
     */
    public CellTowerInfo copy() {
        CellTowerInfo cellTowerInfo = new CellTowerInfo();
        cellTowerInfo.timeStamp = timeStamp;

        // CDMA
        cellTowerInfo.baseStationId = baseStationId;
        cellTowerInfo.baseStationLatitude = baseStationLatitude;
        cellTowerInfo.baseStationLongitude = baseStationLongitude;
        cellTowerInfo.networkId = networkId;
        cellTowerInfo.systemId = systemId;

        // GSM
        cellTowerInfo.cid = cid;
        cellTowerInfo.lac = lac;

        // 5G NR
        cellTowerInfo.nrPci = nrPci;
        cellTowerInfo.nrNci = nrNci;
        cellTowerInfo.nrArfcn = nrArfcn;
        cellTowerInfo.nrTac = nrTac;

        return cellTowerInfo;
    }

    /**
     * Prints space-separated values in a fixed order: time, cid, lac, network, system, base
     * station id, latitude, longitude, then the four NR fields. Null values print as null.
     */
    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();
        builder.append("CellTowerInfo: ");
        builder.append(timeStamp);
        builder.append(" ");
        builder.append(cid);
        builder.append(" ");
        builder.append(lac);
        builder.append(" ");
        builder.append(networkId);
        builder.append(" ");
        builder.append(systemId);
        builder.append(" ");
        builder.append(baseStationId);
        builder.append(" ");
        builder.append(baseStationLatitude);
        builder.append(" ");
        builder.append(baseStationLongitude);
        builder.append(" ");

        builder.append(nrNci);
        builder.append(" ");
        builder.append(nrArfcn);
        builder.append(" ");
        builder.append(nrPci);
        builder.append(" ");
        builder.append(nrTac);
        return builder.toString();
    }


    /**
     * This overloads equals rather than overriding equals(Object), so code that calls
     * equals(Object) still compares identity. It compares cid, lac, networkId, systemId,
     * baseStationId and both coordinates, and null equals only null. timeStamp and the
     * radio-specific fields are ignored. A null argument throws NullPointerException.
     */
    public boolean equals(CellTowerInfo cellInfo){
        if(cid == null) {
            if (cellInfo.cid != null){
                return false;
            }
        } else {
            if (!cid.equals(cellInfo.cid)) {
                return false;
            }
        }

        if(lac == null) {
            if (cellInfo.lac != null)
                return false;
        } else {
            if (!lac.equals(cellInfo.lac)) {
                return false;
            }
        }

        if(networkId == null) {
            if (cellInfo.networkId != null)
                return false;
        } else {
            if (!networkId.equals(cellInfo.networkId)) {
                return false;
            }
        }

        if(systemId == null) {
            if (cellInfo.systemId != null)
                return false;
        } else {
            if (!systemId.equals(cellInfo.systemId)) {
                return false;
            }
        }

        if(baseStationId == null) {
            if (cellInfo.baseStationId != null)
                return false;
        } else {
            if (!baseStationId.equals(cellInfo.baseStationId)) {
                return false;
            }
        }

        if(baseStationLatitude == null) {
            if (cellInfo.baseStationLatitude != null)
                return false;
        } else {
            if (!baseStationLatitude.equals(cellInfo.baseStationLatitude)) {
                return false;
            }
        }

        if(baseStationLongitude == null) {
            if (cellInfo.baseStationLongitude != null)
                return false;
        } else {
            if (!baseStationLongitude.equals(cellInfo.baseStationLongitude)) {
                return false;
            }
        }

        return true;
    }

    // CDMA
    private void getCdmaCellLocation(CellLocation cellLocation)
    {
        // The constructor checks instanceof before calling this, so the cast succeeds on that
        // path. If the cast fails, the method returns early and the fields stay null.
        CdmaCellLocation cell;
        try {
            cell = (CdmaCellLocation) cellLocation;
        } catch (ClassCastException e){
            e.printStackTrace();
            AnalyticsCrashReporter.getInstance().recordException(e, null);
            return;
        }

        baseStationId = cell.getBaseStationId();
        // Uses the same conversion as the CDMA identity constructor: Integer.MAX_VALUE gives null,
        // and anything else is divided by 14400 quarter-seconds per degree.
        if( cell.getBaseStationLongitude() == Integer.MAX_VALUE){
            baseStationLongitude = null;
        } else {
            baseStationLongitude = cell.getBaseStationLongitude() / 14400.0;
        }

        if( cell.getBaseStationLatitude() == Integer.MAX_VALUE) {
            baseStationLatitude = null;
        } else{
            baseStationLatitude = cell.getBaseStationLatitude() / 14400.0;
        }

        networkId = cell.getNetworkId();
        systemId = cell.getSystemId();
    }

    // GSM
    private void getGsmCellLocation(CellLocation cellLocation)
    {
        GsmCellLocation cell;
        try {
            cell = (GsmCellLocation) cellLocation;
        } catch (ClassCastException e){
            e.printStackTrace();
            AnalyticsCrashReporter.getInstance().recordException(e, null);
            return;
        }

        // The values are stored exactly as the platform reports them, with no check for unknown
        // values.
        cid = cell.getCid();
        lac = cell.getLac();
    }
}
