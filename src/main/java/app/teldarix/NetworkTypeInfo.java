/*
 * Holds one snapshot of the device's telephony state and turns a network type code into a display
 * name. The snapshot has the general, data and voice network type codes plus the operator's MCC
 * and MNC. The static updateFromTelephony reads each value from the system TelephonyManager into
 * an instance the caller supplies. A value it cannot read keeps its previous content, so the voice
 * and data types stay -1 and mcc/mnc stay null until a first successful read. setNetworkType is
 * the only writer of networkType, and it also refreshes the cached name so the two never disagree.
 */
package app.teldarix;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import app.chart.AnalyticsTracker;

public class NetworkTypeInfo {

    /**
     * Boxed so they stay null until an operator string has been parsed; the map manager appends
     * them straight into its query URL.
     */
    public Integer mnc;
    public Integer mcc;

    /**
     * Keeps the cached name in step with the code; e.g. 13 stores "LTE", 0 stores "UNKNOWN".
     */
    public void setNetworkType(int networkType) {
        this.networkType = networkType;
        this.networkTypeName = getNetworkTypeName(networkType);
    }

    private String networkTypeName;

    private int networkType;
    /**
     * -1 marks a type not read yet, which no platform code uses, since the platform's codes start
     * at 0 (UNKNOWN).
     */
    private int voiceNetworkType = -1;
    private int dataNetworkType = -1;

    // Display names of the telephony network types
    public static String getNetworkTypeName(int type) {
        // Codes outside 0..18 fall to the default message instead of throwing, so a newer platform
        // code still yields a string.
        switch (type) {
            case 1:
                return "GPRS";
            case 2:
                return "EDGE";
            case 3:
                return "UMTS";
            case 4:
                return "CDMA";
            case 5:
                return "EVDO_0";
            case 6:
                return "EVDO_A";
            case 7:
                return "1xRTT";
            case 8:
                return "HSDPA";
            case 9:
                return "HSUPA";
            case 10:
                return "HSPA";
            case 11:
                return "IDEN";
            case 12:
                return "EVDO_B";
            case 13:
                return "LTE";
            case 14:
                return "EHRPD";
            case 15:
                return "HSPAP";
            case 16:
                return "GSM";
            case 17:
                return "TD_SCDMA";
            case 18:
                return "IWLAN";

            case 0:
                return "UNKNOWN";
            default:
                return "failed to find networkType";
        }
    }

    public int getNetworkType() {
        return networkType;
    }

    public int getVoiceNetworkType() {
        return voiceNetworkType;
    }

    /**
     * Returns quietly without a context or telephony service. Each value below sits in its own
     * guard, so a failure on one still lets the later reads run.
     */
    public static void updateFromTelephony(NetworkTypeInfo networkInfo, Context appContext) {
        if (appContext == null) {
            return;
        }

        TelephonyManager manager = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            return;
        }

        // Up to Android 10 (Q) the call is made without a check; on later releases it runs only
        // when READ_PHONE_STATE is granted, otherwise networkType keeps its old value.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            networkInfo.setNetworkType(manager.getNetworkType());
        }

        try {
            // From N_MR1 the data and voice getters are called directly; a SecurityException from
            // a missing permission is logged by the outer catch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                networkInfo.setDataNetworkType(manager.getDataNetworkType());
                networkInfo.setVoiceNetworkType(manager.getVoiceNetworkType());
            } else {
                try {
                    // Earlier releases reach the getters by reflection; getMethod throws
                    // NoSuchMethodException when a method is absent, and because both lookups
                    // share one try, a missing data getter skips the voice lookup too.
                    final Method getDataNetworkTypeMethod = manager.getClass().getMethod("getDataNetworkType");
                    if (getDataNetworkTypeMethod != null) {
                        networkInfo.setDataNetworkType((int)getDataNetworkTypeMethod.invoke(manager));
                    }

                    final Method getVoiceNetworkTypeMethod = manager.getClass().getMethod("getVoiceNetworkType");
                    if (getVoiceNetworkTypeMethod != null) {
                        networkInfo.setVoiceNetworkType((int)getVoiceNetworkTypeMethod.invoke(manager));
                    }
                }
                catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException ex) {
                    AnalyticsTracker.getInstance(appContext).logException(ex, null);
                }
            }
        }
        catch (SecurityException ex){
            AnalyticsTracker.getInstance(appContext).logException(ex, null);
        }

        // The operator string is the three-digit MCC followed by the MNC; e.g. "310260" gives mcc
        // 310 and mnc 260. A null, short or non-numeric string throws, is logged, and leaves the
        // earlier codes; if only the MNC part fails, mcc is already updated.
        String networkOperator = manager.getNetworkOperator();
        try {
            networkInfo.mcc = Integer.parseInt(networkOperator.substring(0, 3));
            networkInfo.mnc = Integer.parseInt(networkOperator.substring(3, networkOperator.length()));
        } catch(Exception ex) {
            AnalyticsTracker.getInstance(appContext).logException(ex, null);
        }
    }

    public void setDataNetworkType(int dataNetworkType) {
        this.dataNetworkType = dataNetworkType;
    }

    public void setVoiceNetworkType(int voiceNetworkType) {
        this.voiceNetworkType = voiceNetworkType;
    }
}
