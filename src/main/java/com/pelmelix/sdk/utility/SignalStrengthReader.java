/*
 * Reads cell signal metrics from a SignalStrength object by looking up its getters by name through
 * reflection, and gathers the results into a MobileNetworkSignalInfo. toMobileNetworkSignalInfo
 * calls readSignalMethod once per metric. readSignalMethod finds the getter and hands it to
 * invokeIntMethod. A getter that is not declared on the object's class yields that metric's
 * default and is reported. readSignalField reads a declared field instead and is not used by the
 * conversion.
 */
package com.pelmelix.sdk.utility;

import android.telephony.SignalStrength;

import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Extraction of some of the code that gets cell signal strength information
 */
public class SignalStrengthReader {
    /**
     * A null input gives a null result. Each metric passes its own default, which is used only
     * when the getter is absent. For example, a class that does not declare getLteRsrp leaves
     * lteRsrp at Integer.MAX_VALUE.
     */
    public static MobileNetworkSignalInfo toMobileNetworkSignalInfo(SignalStrength signalStrength) {
        if (signalStrength == null) {
            return null;
        }

        MobileNetworkSignalInfo info = new MobileNetworkSignalInfo();

        // LTE
        info.lteSignalStrength = readSignalMethod("getLteSignalStrength", signalStrength, 99);
        info.lteRssnr = readSignalMethod("getLteRssnr", signalStrength, Integer.MAX_VALUE);
        info.lteRsrp = readSignalMethod("getLteRsrp", signalStrength, Integer.MAX_VALUE);
        info.lteRsrq = readSignalMethod("getLteRsrq", signalStrength, Integer.MAX_VALUE);
        info.lteCqi = readSignalMethod("getLteCqi", signalStrength, Integer.MAX_VALUE);
        info.lteDbm = readSignalMethod("getLteDbm", signalStrength, Integer.MAX_VALUE);
        info.lteAsu = readSignalMethod("getLteAsuLevel", signalStrength, 255);

        // CDMA
        info.cdmaDbm = readSignalMethod("getCdmaDbm", signalStrength, -120);
        info.cdmaAsu = readSignalMethod("getCdmaAsuLevel", signalStrength, 99);
        info.cdmaEcio = readSignalMethod("getCdmaEcio", signalStrength, -160);

        // EVDO
        info.evdoDbm = readSignalMethod("getEvdoDbm", signalStrength, -120);
        info.evdoAsu = readSignalMethod("getEvdoAsuLevel", signalStrength, 99);
        info.evdoEcio = readSignalMethod("getEvdoEcio", signalStrength, -1);

        // GSM
        info.gsmDbm = readSignalMethod("getGsmDbm", signalStrength, -1);
        info.gsmAsu = readSignalMethod("getGsmAsuLevel", signalStrength, 99);
        info.gsmBitError = readSignalMethod("getGsmBitErrorRate", signalStrength, Integer.MAX_VALUE);

        // TDSCDMA
        info.tdscdmaDbm = readSignalMethod("getTdScdmaDbm", signalStrength, Integer.MAX_VALUE);
        info.tdscdmaAsu = readSignalMethod("getTdScdmaAsuLevel", signalStrength, 255);

        // Generic
        info.asu = readSignalMethod("getAsuLevel", signalStrength, Integer.MAX_VALUE);
        info.dbm = readSignalMethod("getDbm", signalStrength, Integer.MAX_VALUE);
        return info;
    }

    /**
     * Only methods whose return type is the primitive int are invoked, and the boxed result is
     * parsed back from its string. Any other return type, a null result or an exception from
     * invoke gives -1, and exceptions are reported.
     */
    public static int invokeIntMethod(final Method method,
                                      final Object signalStrengthObj) {
        int value = -1;
        try {
            final String returnType = method.getReturnType().toString();
            if (returnType.equals("int")) {
                final Object returnValue = method.invoke(signalStrengthObj);
                if (returnValue != null) {
                    value = Integer.parseInt(returnValue.toString());
                }
            }
        } catch (Exception ignore) {
            AnalyticsCrashReporter.getInstance().recordException(ignore, null);
        }

        return value;
    }

    /**
     * getDeclaredMethod finds only methods declared on the object's own runtime class. A getter
     * inherited from a superclass is therefore treated as missing and yields defaultValue. A
     * getter that exists but fails yields -1 from invokeIntMethod, not the default.
     */
    public static Integer readSignalMethod(String method,
                                           final Object signalStrength,
                                           final int defaultValue) {
        Integer result = null;
        Method getLteSignalStrength = null;
        Class<?> cls = signalStrength.getClass();
        final Class<?>[] noparams = new Class[] {};

        try {
            getLteSignalStrength = cls.getDeclaredMethod(method, noparams);
            result = invokeIntMethod(getLteSignalStrength, signalStrength);

            if (result == defaultValue) {
                result = defaultValue;
            }

        } catch (NoSuchMethodException e) {
            AnalyticsCrashReporter.getInstance().recordException(e, method);
            result = defaultValue;
        }

        return result;
    }

    /**
     * Looks up a declared field by name and calls setAccessible before reading it. A missing or
     * inaccessible field is reported and gives null. The value is cast to Integer, so the field
     * has to hold an int or an Integer.
     */
    public static Integer readSignalField(String field, final Object signalStrength) {
        Integer result = null;
        Field fieldObj = null;
        Class<?> cls = signalStrength.getClass();
        try {
            fieldObj = cls.getDeclaredField(field);
            fieldObj.setAccessible(true);
            result = (Integer) fieldObj.get(signalStrength);
        } catch (NoSuchFieldException nsfe) {
            AnalyticsCrashReporter.getInstance().recordException(nsfe, null);
        } catch (IllegalAccessException iae) {
            AnalyticsCrashReporter.getInstance().recordException(iae, null);
        }
        return result;
    }
}
