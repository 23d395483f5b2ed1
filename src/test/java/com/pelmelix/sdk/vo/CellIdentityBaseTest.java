package com.pelmelix.sdk.vo;

import static org.junit.Assert.assertEquals;

import android.telephony.CellIdentityCdma;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;

@RunWith(RobolectricTestRunner.class)
public class CellIdentityBaseTest {

    @Test
    public void typeCodesMatchTheWrappedIdentity() {
        CellIdentityBase gsm = new CellIdentityBase(CellIdentityGsmBuilder.newBuilder().setCid(1).setLac(2).build());
        CellIdentityBase cdma = new CellIdentityBase(new CellIdentityCdma(1, 2, 3, 0, 0, null, null));
        CellIdentityBase lte = new CellIdentityBase(CellIdentityLteBuilder.newBuilder().setCi(1).setPci(2).setTac(3).build());
        CellIdentityBase wcdma = new CellIdentityBase(CellIdentityWcdmaBuilder.newBuilder().setCid(1).setLac(2).setPsc(3).build());
        CellIdentityBase nr = new CellIdentityBase(CellIdentityNrBuilder.newBuilder().setNci(1L).setPci(2).setTac(3).build());

        CellIdentityBase[] bases = {gsm, cdma, lte, wcdma, nr};
        int[] codes = {2, 3, 4, 6, 7};
        for (int i = 0; i < bases.length; i++) {
            for (int code = 1; code <= 8; code++) {
                assertEquals("base " + i + " code " + code, code == codes[i], bases[i].isCellIdentity(code));
            }
        }
    }
}
