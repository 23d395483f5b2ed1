package host;

import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each SIM's modem reports its own cells, as on a phone: Robolectric keeps one cell list for all
 * TelephonyManagers (the last one set), this keeps the list set for each subscription. A manager
 * for any subscription id is handed out, as Android does (Robolectric's is null for ids it wasn't given).
 */
@Implements(TelephonyManager.class)
public class SimCells extends ShadowTelephonyManager {
    private static final Map<Integer, List<CellInfo>> cells = new HashMap<>();

    /** A new process starts with no cells reported. */
    public static void clear() {
        cells.clear();
    }

    @Override
    public void setAllCellInfo(List<CellInfo> list) {
        cells.put(realTelephonyManager.getSubscriptionId(), list);
        super.setAllCellInfo(list);
    }

    @Implementation
    @Override
    protected List<CellInfo> getAllCellInfo() {
        List<CellInfo> own = cells.get(realTelephonyManager.getSubscriptionId());
        return own != null ? own : super.getAllCellInfo();
    }

    @Implementation(minSdk = android.os.Build.VERSION_CODES.N)
    @Override
    protected TelephonyManager createForSubscriptionId(int subId) {
        TelephonyManager tm = super.createForSubscriptionId(subId);
        if (tm == null) {
            tm = ReflectionHelpers.callConstructor(TelephonyManager.class,
                    ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()), ClassParameter.from(int.class, subId));
            setTelephonyManagerForSubscriptionId(subId, tm);
        }
        return tm;
    }
}
