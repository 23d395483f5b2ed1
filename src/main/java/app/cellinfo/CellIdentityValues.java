/*
 * Holds one cell's identity numbers, with -1 meaning unavailable. reset sets all seven fields to
 * -1, and setValues turns the sentinel of four inputs into -1 and splits pointId into a group and
 * a position within it.
 */
package app.cellinfo;

public class CellIdentityValues {
    int lac, cid, psc, uarfcn, groupIndex, subIndex, rawId;

    public CellIdentityValues() {
        reset();
    }

    public void reset() {
        cid = -1;
        lac = -1;
        psc = -1;
        uarfcn = -1;
        rawId = -1;
        groupIndex = -1;
        subIndex = -1;
    }

    public void setValues(int cellId, int areaCode, int scrambleCode, int networkCode, int pointId) {
        // Unavailable values are reported as their maximum and stored as -1
        if (cellId == Integer.MAX_VALUE) {
            cid = -1;
        } else {
            cid = cellId;
        }
        if (areaCode == 8388607) {
            lac = -1;
        } else {
            lac = areaCode;
        }
        if (scrambleCode == 255) {
            psc = -1;
        } else {
            psc = scrambleCode;
        }
        if (networkCode == Integer.MAX_VALUE) {
            uarfcn = -1;
        } else {
            uarfcn = networkCode;
        }
        rawId = pointId;
        // Integer division, e.g. pointId 7 gives groupIndex 2 and subIndex 1.
        groupIndex = (int) Math.floor(pointId / 3);
        subIndex = rawId % 3;
    }
}
