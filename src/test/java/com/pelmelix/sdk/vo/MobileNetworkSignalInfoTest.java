package com.pelmelix.sdk.vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.TelephonyManager;

import app.stats.db.TableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthNrBuilder;
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MobileNetworkSignalInfoTest {

    private static CellIdentityLte lteCell(int ci) {
        return CellIdentityLteBuilder.newBuilder().setMcc("202").setMnc("05").setCi(ci).setPci(123).setTac(4321).setEarfcn(6300).build();
    }

    private static CellSignalStrengthLte lteSignal(int timingAdvance) {
        return CellSignalStrengthLteBuilder.newBuilder().setRssi(-65).setRsrp(-95).setRsrq(-10).setRssnr(12).setCqi(9).setTimingAdvance(timingAdvance).build();
    }

    private static CellIdentityNr nrCell(long nci) {
        return CellIdentityNrBuilder.newBuilder().setMcc("202").setMnc("05").setNci(nci).setPci(301).setTac(77).setNrarfcn(632628).build();
    }

    private static CellSignalStrengthNr nrSignal() {
        return CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(-88).setSsRsrq(-11).setSsSinr(15).setCsiRsrp(-90).setCsiRsrq(-12).setCsiSinr(10).build();
    }

    @Test
    public void lteRecordCarriesTowerSignalAndTimingAdvance() {
        MobileNetworkSignalInfo info = new MobileNetworkSignalInfo(lteCell(0x12345), lteSignal(5));

        assertEquals(Integer.valueOf(-95), info.dbm);
        assertEquals(Integer.valueOf(-95), info.lteRsrp);
        assertEquals(Integer.valueOf(-10), info.lteRsrq);
        assertEquals(Integer.valueOf(12), info.lteRssnr);
        assertEquals(Integer.valueOf(-65), info.lteSignalStrength);
        assertEquals(Integer.valueOf(123), info.ltePci);
        assertEquals(Integer.valueOf(4321), info.lteTac);
        assertEquals(Integer.valueOf(0x12345), info.cellTowerInfo.lteCi);
        assertEquals(Integer.valueOf(5), info.getLteTimingAdvance());
    }

    /** An unavailable timing advance must stay null, so the builder can take the one merged into the base. */
    @Test
    public void lteTimingAdvanceOutsideItsRangeStaysUnset() {
        MobileNetworkSignalInfo info = new MobileNetworkSignalInfo(lteCell(1), lteSignal(CellInfo.UNAVAILABLE));
        assertNull(info.getLteTimingAdvance());
    }

    @Test
    public void gsmRecordCarriesTowerAndSignal() {
        MobileNetworkSignalInfo info = new MobileNetworkSignalInfo(
                CellIdentityGsmBuilder.newBuilder().setMcc("202").setMnc("01").setLac(1001).setCid(20002).setArfcn(60).setBsic(12).build(),
                CellSignalStrengthGsmBuilder.newBuilder().setRssi(-75).setBer(3).build());

        assertEquals(Integer.valueOf(-75), info.dbm);
        assertEquals(Integer.valueOf(-75), info.gsmDbm);
        assertEquals(Integer.valueOf(3), info.gsmBitError);
        assertEquals(Integer.valueOf(20002), info.cellTowerInfo.cid);
        assertEquals(Integer.valueOf(1001), info.cellTowerInfo.lac);
    }

    @Test
    public void wcdmaRecordCarriesTowerAndSignal() {
        MobileNetworkSignalInfo info = new MobileNetworkSignalInfo(
                CellIdentityWcdmaBuilder.newBuilder().setMcc("202").setMnc("10").setLac(300).setCid(400000).setPsc(211).setUarfcn(10700).build(),
                CellSignalStrengthWcdmaBuilder.newBuilder().setRssi(-80).setRscp(-85).setEcno(-7).build());

        assertEquals(Integer.valueOf(-85), info.dbm);
        assertEquals(Integer.valueOf(400000), info.cellTowerInfo.cid);
        assertEquals(Integer.valueOf(211), info.cellTowerInfo.psc);
    }

    @Test
    public void nrRecordCarriesTowerAndSignal() {
        MobileNetworkSignalInfo info = new MobileNetworkSignalInfo(nrCell(5000000123L), nrSignal());

        assertEquals(Integer.valueOf(-88), info.dbm);
        assertEquals(Integer.valueOf(-88), info.nrDbm);
        assertEquals(Integer.valueOf(-88), info.nrSsRsrp);
        assertEquals(Integer.valueOf(-12), info.nrCsiRsrq);
        assertEquals(Integer.valueOf(15), info.nrSsSinr);
        assertEquals(Long.valueOf(5000000123L), info.cellTowerInfo.nrNci);
        assertEquals(Integer.valueOf(301), info.cellTowerInfo.nrPci);
    }

    @Test
    public void cdmaRecordCarriesTowerAndSignal() {
        MobileNetworkSignalInfo info = new MobileNetworkSignalInfo(
                new CellIdentityCdma(7, 300, 4000, 336000, 576000, null, null),
                new CellSignalStrengthCdma(-90, -100, -90, -110, 6));

        assertEquals(Integer.valueOf(-90), info.dbm);
        assertEquals(Integer.valueOf(-90), info.cdmaDbm);
        assertEquals(Integer.valueOf(-100), info.cdmaEcio);
        assertEquals(Integer.valueOf(-110), info.evdoEcio);
        assertEquals(Integer.valueOf(6), info.evdoSnr);
        assertEquals(Integer.valueOf(4000), info.cellTowerInfo.baseStationId);
        assertEquals(40.0, info.cellTowerInfo.baseStationLatitude, 0.0);
    }

    @Test
    public void recordFromCellInfoTakesItsPairAndRegistration() {
        CellInfoLte cellInfo = CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(lteCell(77)).setCellSignalStrength(lteSignal(5)).build();

        MobileNetworkSignalInfo info = new MobileNetworkSignalInfo(cellInfo);

        assertEquals(Integer.valueOf(-95), info.dbm);
        assertEquals(Integer.valueOf(77), info.cellTowerInfo.lteCi);
        assertTrue(info.registered);
    }

    @Test
    public void networkTypesAreNamedAfterTheirConstants() {
        MobileNetworkSignalInfo info = new MobileNetworkSignalInfo();
        info.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        info.setVoiceNetworkType(TelephonyManager.NETWORK_TYPE_HSPAP);
        assertEquals("LTE", info.getNetworkTypeString());
        assertEquals("HSPAP", info.getVoiceNetworkTypeString());

        info.setNetworkType(TelephonyManager.NETWORK_TYPE_NR);
        info.setVoiceNetworkType(TelephonyManager.NETWORK_TYPE_1xRTT);
        assertEquals("NR", info.getNetworkTypeString());
        assertEquals("1xRTT", info.getVoiceNetworkTypeString());

        info.setNetworkType(TelephonyManager.NETWORK_TYPE_IWLAN);
        info.setVoiceNetworkType(99);
        assertEquals("IWLAN", info.getNetworkTypeString());
        assertEquals("UNKNOWN", info.getVoiceNetworkTypeString());

        assertEquals("GSM", MobileNetworkSignalInfo.getPhoneTypeString(TelephonyManager.PHONE_TYPE_GSM));
        assertEquals("CDMA", MobileNetworkSignalInfo.getPhoneTypeString(TelephonyManager.PHONE_TYPE_CDMA));
    }

    @Test
    public void sameAntennaMeansSameTower() {
        MobileNetworkSignalInfo first = new MobileNetworkSignalInfo(lteCell(1000), lteSignal(5));
        MobileNetworkSignalInfo sameCell = new MobileNetworkSignalInfo(lteCell(1000), lteSignal(7));
        MobileNetworkSignalInfo otherCell = new MobileNetworkSignalInfo(lteCell(1001), lteSignal(5));

        assertTrue(first.isSameAntenna(sameCell));
        assertFalse(first.isSameAntenna(otherCell));
        assertFalse(first.isSameAntenna(null));
    }

    /** CellTowerInfo.equals leaves NR out, so two NR cells must still differ by their NCI. */
    @Test
    public void nrCellsWithOtherNciAreOtherAntennas() {
        MobileNetworkSignalInfo first = new MobileNetworkSignalInfo(nrCell(100L), nrSignal());
        MobileNetworkSignalInfo second = new MobileNetworkSignalInfo(nrCell(101L), nrSignal());

        assertFalse(first.isSameAntenna(second));
        assertTrue(first.isSameAntenna(new MobileNetworkSignalInfo(nrCell(100L), nrSignal())));
    }

    @Test
    public void csvRowFollowsTheTableColumnsThenENodeBAndLcid() {
        MobileNetworkSignalInfo info = new MobileNetworkSignalInfo(lteCell(0x12345), lteSignal(5));
        info.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        info.networkOperatorName = "Op";
        info.latitude = 37.5;
        info.simSlot = 0;

        List<String> header = new ArrayList<>(Arrays.asList(TableColumns.MOBILE_SIGNAL_COLUMNS));
        header.add("lteENodeB");
        header.add("lteLCID");
        String[] row = MobileNetworkSignalInfo.toCsvString(info).split(",", -1);

        assertEquals(header.size(), row.length);
        assertEquals("\"LTE\"", row[header.indexOf("networkTypeString")]);
        assertEquals("-95", row[header.indexOf("dbm")]);
        assertEquals("\"Op\"", row[header.indexOf("networkOperatorName")]);
        assertEquals("37.5", row[header.indexOf("latitude")]);
        assertEquals("null", row[header.indexOf("longitude")]);
        assertEquals(String.valueOf(0x12345), row[header.indexOf("lteCi")]);
        assertEquals("123", row[header.indexOf("ltePci")]);
        assertEquals("5", row[header.indexOf("lteTimingAdvance")]);
        assertEquals("13", row[header.indexOf("networkType")]);
        assertEquals("0", row[header.indexOf("simslot")]);
        assertEquals(String.valueOf(0x123), row[header.indexOf("lteENodeB")]);
        assertEquals(String.valueOf(0x45), row[header.indexOf("lteLCID")]);
    }

    @Test
    public void noSignalRowFollowsTheNoSignalColumns() {
        NoNetworkSignalInfo info = new NoNetworkSignalInfo();
        info.timeStamp = 1700000000000L;
        info.timeZoneOffset = 7200000L;
        info.phoneType = "GSM";
        info.simOperatorName = "Op";
        info.simMcc = 202;
        info.simMnc = 5;
        info.simSlot = 1;

        // The no-signal table's columns, which the export reads as its header
        List<String> header = Arrays.asList("id", "transmitted", "timeStamp", "timeZone", "timeZoneOffset",
                "phoneType", "locationTimeStamp", "locationProvider", "latitude", "longitude", "accuracy",
                "simOperatorName", "simMnc", "simMcc", "simslot");
        String[] row = info.toCsvString().split(",", -1);

        assertEquals(header.size(), row.length);
        assertEquals("1700000000000", row[header.indexOf("timeStamp")]);
        assertEquals("7200000", row[header.indexOf("timeZoneOffset")]);
        assertEquals("\"GSM\"", row[header.indexOf("phoneType")]);
        assertEquals("202", row[header.indexOf("simMcc")]);
        assertEquals("5", row[header.indexOf("simMnc")]);
        assertEquals("1", row[header.indexOf("simslot")]);
    }
}
