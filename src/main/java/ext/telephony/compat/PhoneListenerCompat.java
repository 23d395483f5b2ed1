package ext.telephony.compat;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Dual-SIM helper for phones whose TelephonyManager carries the per-slot "Gemini" methods
 * (listenGemini, getCellLocationGemini, ...). Each call is the plain TelephonyManager call with the
 * slot as the last argument. The constructor throws when the phone has no such methods, so callers
 * keep a null helper on every other phone.
 */
public class PhoneListenerCompat {
    private final TelephonyManager telephonyManager;

    public PhoneListenerCompat(Context context) throws NoSuchMethodException {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            throw new NoSuchMethodException("no TelephonyManager");
        }
        // probe: without listenGemini the phone has no dual-SIM helper
        telephonyManager.getClass().getMethod("listenGemini", PhoneStateListener.class, int.class, int.class);
    }

    /** Calls the named per-slot method; a failing call throws IllegalStateException. */
    private Object invoke(String name, Class<?>[] types, Object... args) {
        try {
            Method m = telephonyManager.getClass().getMethod(name, types);
            return m.invoke(telephonyManager, args);
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }

    public void listen(PhoneStateListener listener, int events, int slot) {
        invoke("listenGemini", new Class<?>[]{PhoneStateListener.class, int.class, int.class}, listener, events, slot);
    }

    public CellLocation getCellLocation(int slot) {
        return (CellLocation) invoke("getCellLocationGemini", new Class<?>[]{int.class}, slot);
    }

    @SuppressWarnings("unchecked")
    public List<NeighboringCellInfo> getNeighboringCellInfo(int slot) {
        return (List<NeighboringCellInfo>) invoke("getNeighboringCellInfoGemini", new Class<?>[]{int.class}, slot);
    }

    public int getSimState(int slot) {
        return (Integer) invoke("getSimStateGemini", new Class<?>[]{int.class}, slot);
    }
}
