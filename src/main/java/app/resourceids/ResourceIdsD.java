/*
 * Holds int constants in five lettered series: resourceId plus an uppercase letter, the same with
 * 0, resourceIdLower plus a letter, that with 0, and that with 1. Each is a compile-time constant,
 * so javac copies its value into every class that reads it. A changed value here reaches those
 * classes only after they are recompiled.
 */
package app.resourceids;

/**
 * No two values are equal. Sorted by value, the series run in this order with no overlap:
 * lowercase (lowest), uppercase, lowercase 0, uppercase 0, then lowercase 1. Within each series
 * the values rise from A to the last letter. Because they are distinct, any of them can be a
 * separate case label in the same switch.
 */
public final class ResourceIdsD {
    /**
     * resourceIdA = 2131362036 is two above resourceIdLowerZ = 2131362034, the top of the
     * lowercase series.
     */
    public static final int resourceIdA = 2131362036;

    /**
     * The uppercase 0 series begins here at 2131362642, just one above resourceIdLowerZ0 =
     * 2131362641.
     */
    public static final int resourceIdA0 = 2131362642;

    public static final int resourceIdB = 2131362044;

    public static final int resourceIdB0 = 2131362643;

    public static final int resourceIdC = 2131362077;

    public static final int resourceIdC0 = 2131362644;

    public static final int resourceIdD = 2131362078;

    public static final int resourceIdD0 = 2131362645;

    public static final int resourceIdE = 2131362079;

    public static final int resourceIdE0 = 2131362646;

    public static final int resourceIdF = 2131362089;

    public static final int resourceIdF0 = 2131362652;

    public static final int resourceIdG = 2131362114;

    public static final int resourceIdG0 = 2131362653;

    public static final int resourceIdH = 2131362115;

    public static final int resourceIdH0 = 2131362668;

    public static final int resourceIdI = 2131362116;

    public static final int resourceIdI0 = 2131362669;

    public static final int resourceIdJ = 2131362119;

    public static final int resourceIdJ0 = 2131362678;

    public static final int resourceIdK = 2131362123;

    public static final int resourceIdK0 = 2131362717;

    public static final int resourceIdL = 2131362124;

    public static final int resourceIdL0 = 2131362722;

    public static final int resourceIdM = 2131362126;

    public static final int resourceIdM0 = 2131362726;

    public static final int resourceIdN = 2131362128;

    public static final int resourceIdN0 = 2131362736;

    public static final int resourceIdO = 2131362129;

    public static final int resourceIdO0 = 2131362760;

    public static final int resourceIdP = 2131362153;

    public static final int resourceIdP0 = 2131362761;

    public static final int resourceIdQ = 2131362163;

    public static final int resourceIdQ0 = 2131362762;

    public static final int resourceIdR = 2131362173;

    public static final int resourceIdR0 = 2131362782;

    public static final int resourceIdS = 2131362180;

    public static final int resourceIdS0 = 2131362784;

    public static final int resourceIdT = 2131362189;

    public static final int resourceIdT0 = 2131362785;

    public static final int resourceIdU = 2131362248;

    public static final int resourceIdU0 = 2131362788;

    /**
     * X, Y and Z run 2131362277, 2131362278 and 2131362279 in steps of one, continuing from V and
     * W.
     */
    public static final int resourceIdV = 2131362275;

    public static final int resourceIdV0 = 2131362789;

    public static final int resourceIdW = 2131362276;

    public static final int resourceIdW0 = 2131362790;

    public static final int resourceIdX = 2131362277;

    public static final int resourceIdX0 = 2131362792;

    public static final int resourceIdY = 2131362278;

    public static final int resourceIdY0 = 2131362793;

    /**
     * resourceIdZ = 2131362279 is the top of the uppercase series. The lowercase 0 series starts
     * above it, at resourceIdLowerA0 = 2131362293.
     */
    public static final int resourceIdZ = 2131362279;

    /**
     * resourceIdZ0 = 2131362794 tops the uppercase 0 series and sits below resourceIdLowerA1 =
     * 2131362827, where the 1 series begins.
     */
    public static final int resourceIdZ0 = 2131362794;

    /**
     * resourceIdLowerA = 2131361818 is the lowest value in the class.
     */
    public static final int resourceIdLowerA = 2131361818;

    public static final int resourceIdLowerA0 = 2131362293;

    public static final int resourceIdLowerA1 = 2131362827;

    public static final int resourceIdLowerB = 2131361897;

    public static final int resourceIdLowerB0 = 2131362328;

    public static final int resourceIdLowerB1 = 2131362829;

    public static final int resourceIdLowerC = 2131361914;

    public static final int resourceIdLowerC0 = 2131362329;

    public static final int resourceIdLowerC1 = 2131362948;

    public static final int resourceIdLowerD = 2131361920;

    public static final int resourceIdLowerD0 = 2131362345;

    public static final int resourceIdLowerD1 = 2131362960;

    public static final int resourceIdLowerE = 2131361923;

    public static final int resourceIdLowerE0 = 2131362415;

    public static final int resourceIdLowerE1 = 2131362963;

    public static final int resourceIdLowerF = 2131361924;

    public static final int resourceIdLowerF0 = 2131362416;

    public static final int resourceIdLowerF1 = 2131362964;

    public static final int resourceIdLowerG = 2131361926;

    public static final int resourceIdLowerG0 = 2131362441;

    public static final int resourceIdLowerG1 = 2131363094;

    public static final int resourceIdLowerH = 2131361952;

    public static final int resourceIdLowerH0 = 2131362446;

    public static final int resourceIdLowerH1 = 2131363101;

    public static final int resourceIdLowerI = 2131361974;

    public static final int resourceIdLowerI0 = 2131362453;

    public static final int resourceIdLowerI1 = 2131363102;

    public static final int resourceIdLowerJ = 2131361975;

    public static final int resourceIdLowerJ0 = 2131362455;

    public static final int resourceIdLowerJ1 = 2131363103;

    public static final int resourceIdLowerK = 2131361976;

    public static final int resourceIdLowerK0 = 2131362492;

    public static final int resourceIdLowerK1 = 2131363104;

    public static final int resourceIdLowerL = 2131361977;

    public static final int resourceIdLowerL0 = 2131362508;

    public static final int resourceIdLowerL1 = 2131363105;

    public static final int resourceIdLowerM = 2131361979;

    public static final int resourceIdLowerM0 = 2131362538;

    public static final int resourceIdLowerM1 = 2131363106;

    public static final int resourceIdLowerN = 2131361983;

    public static final int resourceIdLowerN0 = 2131362548;

    public static final int resourceIdLowerN1 = 2131363127;

    public static final int resourceIdLowerO = 2131361996;

    public static final int resourceIdLowerO0 = 2131362554;

    public static final int resourceIdLowerO1 = 2131363143;

    public static final int resourceIdLowerP = 2131361997;

    public static final int resourceIdLowerP0 = 2131362557;

    public static final int resourceIdLowerP1 = 2131363147;

    public static final int resourceIdLowerQ = 2131361998;

    public static final int resourceIdLowerQ0 = 2131362558;

    /**
     * resourceIdLowerQ1 = 2131363150 is the highest value in the class and the last member of the
     * 1 series.
     */
    public static final int resourceIdLowerQ1 = 2131363150;

    /**
     * From R on, each lowercase letter has only a base and a 0 constant, so the 1 series stops at
     * Q.
     */
    public static final int resourceIdLowerR = 2131361999;

    public static final int resourceIdLowerR0 = 2131362560;

    public static final int resourceIdLowerS = 2131362009;

    public static final int resourceIdLowerS0 = 2131362564;

    public static final int resourceIdLowerT = 2131362013;

    public static final int resourceIdLowerT0 = 2131362565;

    public static final int resourceIdLowerU = 2131362014;

    public static final int resourceIdLowerU0 = 2131362568;

    public static final int resourceIdLowerV = 2131362018;

    public static final int resourceIdLowerV0 = 2131362569;

    public static final int resourceIdLowerW = 2131362031;

    public static final int resourceIdLowerW0 = 2131362582;

    public static final int resourceIdLowerX = 2131362032;

    public static final int resourceIdLowerX0 = 2131362600;

    public static final int resourceIdLowerY = 2131362033;

    public static final int resourceIdLowerY0 = 2131362640;

    /**
     * resourceIdLowerZ = 2131362034 ends the lowercase series. No constant here holds 2131362035,
     * so resourceIdA follows two above it.
     */
    public static final int resourceIdLowerZ = 2131362034;

    /**
     * resourceIdLowerZ0 = 2131362641 ends the lowercase 0 series, directly below resourceIdA0.
     */
    public static final int resourceIdLowerZ0 = 2131362641;
}
