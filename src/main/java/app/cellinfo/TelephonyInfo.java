/*
 * Gathers a snapshot of one SIM slot's telephony state into public fields: SIM state, service
 * state, SIM and network operator, device identifiers, network type and generation, data state,
 * and voice/video capability flags. The constructor sets the order. SIM state comes first, then
 * service state from the subscriber's newest ServiceState, then SIM operator, identifiers, network
 * info via refresh, and voice flags, unless the SIM is absent and no refresh is forced. Most
 * values come from fallback chains: reflective TelephonyManager calls named by string resources
 * (int argument, then long), then direct platform calls. These are gated by SDK level, permission,
 * sourceType, allowDeviceQuery and isPrimarySlot. Missing values become the one_dash placeholder
 * or -1.
 */
package app.cellinfo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.ServiceState;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.pelmelix.sdk.vo.MNSIDataForSubscriber;
import com.melrotia.cellinfolite.R;

import java.util.Locale;

/**
 * Mutable result object whose public fields are written in place by the update methods and read by
 * callers after construction or after a later refresh call. MCC, MNC and serviceState use -1 for
 * unknown. Identifier strings end up as the one_dash placeholder or the read_phone_state_perm_req
 * text when they cannot be read.
 */
public class TelephonyInfo {
    /**
     * Identifier fields start null and are filled by updateDeviceIds, updateDeviceIdsSingle,
     * updatePhoneNumbers, fillUnavailableValues or the demo fill.
     */
    public String imei = null;
    public String phoneNumber = null;
    public String serialNumber = null;
    public String subscriberId = null;
    public String phoneTypeName;

    public String operatorName;
    public String country;
    /**
     * Stays "Unknown" until a network update method derives a label from networkType.
     */
    public String networkTypeLabel = "Unknown";
    public String simOperator;
    public String simStateName;
    /**
     * SIM-side country; country holds the network-side country, and the network update methods
     * copy country2 into it when the SIM and serving network agree.
     */
    public String country2;
    public String carrierName;
    public String networkOperator;

    public int phoneType;
    public int slotIndex;
    /**
     * SIM MCC/MNC parsed from the SIM operator numeric string; -1 means not parsed, which also
     * blocks reuse of SIM data as network data in the network update methods.
     */
    public int simMcc = -1;
    public int simMnc = -1;
    public int simState;
    public int dataState;
    public boolean voiceCapable;
    public boolean videoTelephonyAvailable;
    public boolean videoCallingAvailable;
    public boolean volteAvailable;
    public boolean wifiCallingAvailable;
    public boolean worldPhone;

    public int networkType = 0;
    /**
     * Generation code and name keep these initial values until a network update method derives
     * them from networkType through AppConstants.
     */
    public int networkGeneration = 6;
    public String networkGenerationName = "Unknown";
    public int voiceNetworkType;
    public int dataNetworkType;
    public String voiceNetworkTypeLabel;
    public String dataNetworkTypeLabel;

    public int networkMcc = -1;
    public int networkMnc = -1;

    public int subscriptionId;

    public boolean isPrimarySlot;

    /**
     * Set from the constructor's untrusted argument and reset in updateDeviceInfo; gates
     * SubscriptionInfo lookups, identifier reads and several direct TelephonyManager fallbacks.
     */
    public boolean phoneStateGranted = false;

    public boolean roaming;
    /**
     * Computed in refresh from the network type; see the type-18 handling there.
     */
    public boolean isIwlan = false;
    public boolean isGsmSimReadyData = false;
    /**
     * When true, the demo fill methods overwrite operator, identifier and network fields with
     * fixed per-slot values after the real lookups have run.
     */
    public boolean demoMode = false;
    /**
     * Overrides the SIM-absent short cut: when true, lookups run even if simState is
     * SIM_STATE_ABSENT.
     */
    public boolean forceRefresh;
    /**
     * Derived flags; refresh recomputes them only when its untrusted argument is true, otherwise
     * they keep their previous values.
     */
    public boolean isOtherPhoneType = true;
    public boolean isSimReady = false;
    public boolean isSimAbsent = false;
    public boolean isPowerOff = false;
    /**
     * -1 means no state has been read yet; updateServiceState fills it from the subscriber's
     * ServiceState or from reflective probes.
     */
    public int serviceState = -1;
    public String videoTelephonyText;
    public String videoCallingText;
    public String volteText;
    public String wifiCallingText;
    /**
     * A value of 1 selects the single-SIM paths that call TelephonyManager without slot or
     * subscription arguments; any other value uses slot/subscription-indexed lookups.
     */
    public int sourceType;
    public int mode;
    /**
     * Enables the reflective per-slot probes; when false on newer APIs the code relies on
     * SubscriptionManager data instead.
     */
    public boolean allowDeviceQuery;
    /**
     * Set true by the constructor; it selects the default-data-subscription branch in
     * getDataStateResolved.
     */
    public boolean hasSimSlotInfo;
    /**
     * SDK checks captured once at construction and reused by the update methods instead of
     * re-reading Build.VERSION.
     */
    public boolean apiAtLeast22 = android.os.Build.VERSION.SDK_INT >= 22;
    public boolean apiAtLeast24 = android.os.Build.VERSION.SDK_INT >= 24;
    public boolean apiAtLeast26 = android.os.Build.VERSION.SDK_INT >= 26;

    public TelephonyInfo(Context context,
                          MNSIDataForSubscriber subscriber,
                          TelephonyManager tm,
                          SubscriptionManager sm,
                          boolean needsRefresh,
                          boolean untrusted,
                          String localeCode,
                          int sourceType,
                          int slotIndex,
                          int subscriptionId,
                          boolean allowDeviceQuery) {
        // The untrusted argument is stored as phoneStateGranted, so every permission-gated branch
        // below follows the caller's flag rather than a fresh permission check.
        this.allowDeviceQuery = allowDeviceQuery;
        this.phoneStateGranted = untrusted;
        this.forceRefresh = needsRefresh;
        this.sourceType = sourceType;
        this.slotIndex = slotIndex;
        // Negative subscription ids are clamped, e.g. -1 becomes 0, so later reflective calls
        // always receive a non-negative index.
        this.subscriptionId = subscriptionId >= 0 ? subscriptionId : 0;
        // Voice and data types are resolved before the SIM-absent early return so their labels are
        // set even when the rest of the lookup is skipped.
        this.voiceNetworkType = getVoiceNetworkType2(context, subscriber);
        this.dataNetworkType = getDataNetworkType2(context, subscriber);
        this.voiceNetworkTypeLabel = AppConstants.networkTypeName(this.voiceNetworkType);
        this.dataNetworkTypeLabel = AppConstants.networkTypeName(this.dataNetworkType);
        // Slot 0 counts as primary; only the primary slot may fall back to the slot-agnostic
        // TelephonyManager calls in several chains.
        this.isPrimarySlot = slotIndex == 0;
        this.hasSimSlotInfo = true;
        // SIM state must be read first, since updateServiceState and the absent check below both
        // branch on simState.
        updateSimState(context.getResources(), tm);
        if (subscriber != null) {
            // Passing true lets a -1 state from ServiceState be retried through the reflective
            // getServiceState probe.
            updateServiceState(context.getResources(), subscriber.newestServiceState, tm, true);
        }
        // With no SIM and no forced refresh, identifiers and operator fields are set to
        // placeholders and the network lookups are skipped entirely.
        if (!this.forceRefresh && this.simState == TelephonyManager.SIM_STATE_ABSENT) {
            fillUnavailableValues(context.getResources(), tm);
            return;
        }
        // SIM operator data is loaded before refresh because the network update methods compare
        // operatorName, simMcc and simMnc against the ServiceState to decide whether SIM data can
        // be reused for the network fields.
        updateSimOperatorInfo(context.getResources(), tm, sm, this.forceRefresh, localeCode);
        updateDeviceInfo(context.getResources(), tm, sm, this.forceRefresh, untrusted);
        // refresh receives true as its last argument here, so roaming, the derived SIM flags and
        // network identity are computed regardless of phoneStateGranted.
        refresh(context, subscriber, tm, sm, this.forceRefresh, localeCode, true);
        updateVoiceFlags(context.getResources(), tm);
    }

    /**
     * Returns a fixed string constant built from three newline-terminated segments; no method in
     * this class reads it.
     */
    public static String getEncodedData() {
        return "dFZldFpvQ3duREN3RVBQcnorQUpwc1ZQUXJjODFUK3V1bk5kOG10Q3h0ZHhjQXZDVzFOQVVPd2Fv\n" +
                "SUZKeExCNEp1UlVyRjE3SHZWY2h5WGUvQmdEWGNWQmxEMUs0RXdEc1JWZTlUZEhjaHhYTElPaWcv\n" +
                "aTZrVzJjK0NwbHBWWXY5dmFaSW9KZUdaTU9GYTQxaFk4Q0ZyelpwZ2pRS3dJREFRQUI=\n";
    }

    /**
     * Chooses the roaming source by mode: the default TelephonyManager for sourceType 1,
     * SubscriptionManager per subscription on API 22+, and a reflective probe otherwise.
     */
    private void updateRoaming(Resources res, TelephonyManager tm, SubscriptionManager sm) {
        if (this.sourceType == 1) {
            this.roaming = tm.isNetworkRoaming();
        } else if (android.os.Build.VERSION.SDK_INT >= 22) {
            try {
                // If sm is null or the call throws, the RuntimeException (including
                // NullPointerException) is caught and the reflective fallback is used instead.
                this.roaming = sm.isNetworkRoaming(this.subscriptionId);
            } catch (RuntimeException e) {
                this.roaming = checkRoamingFallback(res, tm, this.subscriptionId, this.slotIndex);
            }
        } else {
            this.roaming = checkRoamingFallback(res, tm, this.subscriptionId, this.slotIndex);
        }
    }

    /**
     * Tries both the int and long argument forms of the same method name and ORs the results, so
     * either form reporting true wins; with both failing, the false defaults yield false.
     */
    private boolean checkRoamingFallback(Resources res, TelephonyManager tm, int subscriptionId, int slotIndex) {
        String methodName = res.getString(R.string.isNetworkRoaming);
        boolean roamingInt = ReflectiveTelephony.getTelephonyBooleanIntArg(tm, methodName, subscriptionId, false);
        boolean roamingLong = ReflectiveTelephony.getTelephonyBooleanLongArg(tm, methodName, subscriptionId, false);
        return roamingInt || roamingLong;
    }

    /**
     * Only a non-null ServiceState changes serviceState. With a SIM present or a forced refresh,
     * getState() is used and a -1 result is retried reflectively when needsRefresh is set. With
     * the SIM absent, only the reflective probe runs, and only when needsRefresh is set; otherwise
     * the previous value is kept.
     */
    private void updateServiceState(Resources res, ServiceState mServiceState, TelephonyManager tm, boolean needsRefresh) {
        if (mServiceState != null) {
            if (this.forceRefresh || this.simState != TelephonyManager.SIM_STATE_ABSENT) {
                this.serviceState = mServiceState.getState();
                if (needsRefresh && this.serviceState == -1) {
                    this.serviceState = getServiceStateValue(res, mServiceState, tm, this.sourceType, this.slotIndex);
                }
            } else if (needsRefresh) {
                this.serviceState = getServiceStateValue(res, mServiceState, tm, this.sourceType, this.slotIndex);
            }
        }
    }

    /**
     * Reads service state reflectively, without arguments for sourceType 1 or indexed by slot
     * otherwise. When that gives -1 and a ServiceState is available, the state is read
     * reflectively from the ServiceState object instead.
     */
    public static int getServiceStateValue(Resources res, ServiceState serviceState, TelephonyManager tm, int sourceType, int slotIndex) {
        String methodName = res.getString(R.string.getServiceState);
        int value = sourceType == 1 ? ReflectiveTelephony.getTelephonyInt(tm, methodName, -1) :
                                                ReflectiveTelephony.getTelephonyIntArg(tm, methodName, slotIndex, -1);
        return value == -1 && serviceState != null ?
                ReflectiveTelephony.getServiceStateInt(serviceState, res.getString(R.string.getState), -1) : value;
    }
    /**
     * Returns one SIM state per slot index 0..slotCount-1, with negative or failed reads
     * normalized to 0.
     */
    public static int[] getSimStates(Resources res, TelephonyManager tm, int slotCount) {
        // The array length follows slotCount directly: 0 gives an empty array and a negative count
        // throws NegativeArraySizeException.
        int[] states = new int[slotCount];
        if (slotCount == 1) {
            // A single slot needs no reflection; the default TelephonyManager state is that slot's
            // state.
            states[0] = tm.getSimState();
        } else {
            String methodName = res.getString(R.string.getSimState);
            int i = 0;
            while (true) {
                if (i >= slotCount) {
                    break;
                }
                int state = ReflectiveTelephony.getTelephonyIntArg(tm, methodName, i, -1);
                // Only slot 0 may fall back to the slot-agnostic getSimState. Example with two
                // slots where reflection returns -1 for both: states[0] becomes tm.getSimState()
                // and states[1] becomes 0 via the clamp below.
                if (i == 0 && state == -1) {
                    state = tm.getSimState();
                }
                if (state < 0) {
                    state = 0;
                }
                states[i] = state;
                i++;
            }
        }
        return states;
    }

    /**
     * Returns 0 unless a source is usable. Before API 24 it reads getVoiceNetworkType reflectively
     * from the newest ServiceState, but only when allowDeviceQuery is set. From API 24 it needs an
     * actual READ_PHONE_STATE grant and asks the subscriber's own TelephonyManager. Unlike
     * getDataNetworkType2, the pre-24 value is not passed through resolveNetworkType.
     */
    private int getVoiceNetworkType2(Context context, MNSIDataForSubscriber subscriber) {
        int voiceType = 0;
        if (subscriber != null) {
            if (android.os.Build.VERSION.SDK_INT < 24) {
                if (this.allowDeviceQuery && subscriber.newestServiceState != null) {
                    voiceType = ReflectiveTelephony.getServiceStateInt(subscriber.newestServiceState, "getVoiceNetworkType", 0);
                }
            } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                voiceType = subscriber.getTelephonyManagerForSubscriber(context).getVoiceNetworkType();
            }
        }
        return voiceType;
    }

    /**
     * Reports whether an isMultiSimEnabled method exists, as a static method on the class named by
     * tm_class or on the instance; it does not read the flag's value.
     */
    public static boolean isMultiSimEnabled(Resources res, TelephonyManager tm) {
        return ReflectiveTelephony.hasStaticMethod(res.getString(R.string.tm_class),
                res.getString(R.string.isMultiSimEnabled)) ||
                ReflectiveTelephony.hasTelephonyMethod(tm, res.getString(R.string.isMultiSimEnabled));
    }

    /**
     * Reads the flag both statically and from the instance, passing value as the default to each,
     * and ORs the results; a true default therefore always yields true.
     */
    public static boolean isMultiSimEnabledFallback(Resources res, TelephonyManager tm, boolean value) {
        boolean staticFlag = ReflectiveTelephony.getStaticBoolean(res.getString(R.string.tm_class),
                res.getString(R.string.isMultiSimEnabled), value);
        boolean instanceFlag = ReflectiveTelephony.getTelephonyBoolean(tm,
                res.getString(R.string.isMultiSimEnabled), value);
        return staticFlag || instanceFlag;
    }

    /**
     * Any exception from the reflective probe yields false, so an unsupported device reads as not
     * enabled.
     */
    public static boolean isVideoCallingEnabled(Resources res, TelephonyManager tm) {
        try {
            return ReflectiveTelephony.getTelephonyBoolean(tm, res.getString(R.string.isVideoCallingEnabled), false);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isVideoTelephonyAvailable(Resources res, TelephonyManager tm) {
        try {
            return ReflectiveTelephony.getTelephonyBoolean(tm, res.getString(R.string.isVideoTelephonyAvailable), false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only one probe is consulted: isVolteAvailable when that method exists, otherwise
     * isVolteRegistered. The unused local stays false, so the OR returns whichever probe ran.
     */
    public static boolean isVolteAvailable(Resources res, TelephonyManager tm) {
        boolean volteAvailable = false;
        boolean volteRegistered = false;
        try {
            String methodName = res.getString(R.string.isVolteAvailable);
            if (ReflectiveTelephony.hasTelephonyMethod(tm, methodName)) {
                volteAvailable = ReflectiveTelephony.getTelephonyBoolean(tm, methodName, false);
            } else {
                volteRegistered = ReflectiveTelephony.getTelephonyBoolean(tm, res.getString(R.string.isVolteRegistered), false);
            }
        } catch (Exception e) {
            // Ignore reflective probes that fail at runtime.
        }
        return volteAvailable || volteRegistered;
    }

    /**
     * API 22+ has a public isVoiceCapable; older releases use the reflective probe, where a
     * failure yields false.
     */
    public static boolean isVoiceCapable(Resources res, TelephonyManager tm) {
        if (android.os.Build.VERSION.SDK_INT >= 22) {
            return tm.isVoiceCapable();
        }
        try {
            return ReflectiveTelephony.getTelephonyBoolean(tm, res.getString(R.string.isVoiceCapable), false);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isWifiCallingAvailable(Resources res, TelephonyManager tm) {
        try {
            return ReflectiveTelephony.getTelephonyBoolean(tm, res.getString(R.string.isWifiCallingAvailable), false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns false without querying when untrusted is false; callers pass phoneStateGranted here.
     * API 23+ uses the public isWorldPhone, older releases the reflective probe.
     */
    public static boolean isWorldPhone(Resources res, TelephonyManager tm, boolean untrusted) {
        if (!untrusted) {
            return false;
        }
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            return tm.isWorldPhone();
        }
        try {
            return ReflectiveTelephony.getTelephonyBoolean(tm, res.getString(R.string.isWorldPhone), false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Used when the SIM is absent and no refresh is forced. IMEI and phone type are still queried,
     * while SIM- and network-derived strings get the placeholder and MCC/MNC get -1. dataState is
     * set to the fixed code -2.
     */
    private void fillUnavailableValues(Resources res, TelephonyManager tm) {
        String unavailableValue = res.getString(R.string.one_dash);
        updateImeiFields(res, tm);
        this.subscriberId = unavailableValue;
        this.serialNumber = unavailableValue;
        this.phoneNumber = unavailableValue;
        updatePhoneType(res, tm);
        this.country2 = unavailableValue;
        this.operatorName = unavailableValue;
        this.simOperator = unavailableValue;
        this.simMcc = -1;
        this.simMnc = -1;
        this.dataState = -2;
        this.country = unavailableValue;
        this.carrierName = unavailableValue;
        this.networkOperator = unavailableValue;
        this.networkMcc = -1;
        this.networkMnc = -1;
    }

    /**
     * Rewrites an operator name to "Fi / <carrier>" when it starts with one of three resource
     * prefixes and exactly equals that prefix's paired full name. AppConstants.getFiCarrierName
     * must also return a non-null name for the given MCC/MNC. A prefix match without the exact
     * full-name match, or a null carrier name, falls through and returns the name unchanged; null
     * input returns null.
     */
    public static String prefixFiOperator(Resources res, String operatorName, int mcc, int mnc) {
        if (operatorName == null) {
            return operatorName;
        }
        if (operatorName.startsWith(res.getString(R.string.goo))) {
            String fi = AppConstants.getFiCarrierName(mcc, mnc);
            if (fi != null && operatorName.equals(res.getString(R.string.goo_fi))) {
                return "Fi / " + fi;
            }
        } else if (operatorName.startsWith(res.getString(R.string.proj))) {
            String fi2 = AppConstants.getFiCarrierName(mcc, mnc);
            if (fi2 != null && operatorName.equals(res.getString(R.string.proj_fi))) {
                return "Fi / " + fi2;
            }
        } else if (operatorName.startsWith(res.getString(R.string.fi))) {
            String fi3 = AppConstants.getFiCarrierName(mcc, mnc);
            if (fi3 != null && operatorName.equals(res.getString(R.string.fi_nw))) {
                return "Fi / " + fi3;
            }
        }
        return operatorName;
    }

    /**
     * Demo SIM operator data: slot 0 gets demo_operator1 with "99901" parsed as MCC 999 and MNC 1;
     * any other slot gets demo_operator2 with "99902", MCC 999 and MNC 2.
     */
    private void fillDemoOperator(Resources res) {
        if (this.slotIndex == 0) {
            this.operatorName = res.getString(R.string.demo_operator1);
            this.country2 = "Country";
            this.simOperator = "99901";
            this.simMcc = 999;
            this.simMnc = 1;
            return;
        }
        this.operatorName = res.getString(R.string.demo_operator2);
        this.country2 = "Country";
        this.simOperator = "99902";
        this.simMcc = 999;
        this.simMnc = 2;
    }

    /**
     * Demo identifiers: slot 0 and every other slot get two fixed sets of digit strings, so two
     * slots show distinct values.
     */
    private void fillDemoPhoneNumbers() {
        if (this.slotIndex == 0) {
            this.imei = "1212121212";
            this.phoneNumber = "2222222222";
            this.subscriberId = "3333333333";
            this.serialNumber = "4444444444";
            return;
        }
        this.imei = "2121212121";
        this.phoneNumber = "7777777777";
        this.subscriberId = "8888888888";
        this.serialNumber = "9999999999";
    }

    /**
     * Demo network operator data, mirroring fillDemoOperator so SIM and network sides show the
     * same per-slot values.
     */
    private void fillDemoSimOperator(Resources res) {
        if (this.slotIndex == 0) {
            this.carrierName = res.getString(R.string.demo_operator1);
            this.country = "Country";
            this.networkOperator = "99901";
            this.networkMcc = 999;
            this.networkMnc = 1;
            return;
        }
        this.carrierName = res.getString(R.string.demo_operator2);
        this.country = "Country";
        this.networkOperator = "99902";
        this.networkMcc = 999;
        this.networkMnc = 2;
    }
    /**
     * Returns 0 without a subscriber. Before API 24 it reads getDataNetworkType reflectively from
     * the newest ServiceState, only with allowDeviceQuery, and passes it through
     * resolveNetworkType with the carrier-aggregation flag. From API 24 it needs a real
     * READ_PHONE_STATE grant and returns the subscriber TelephonyManager's raw data network type.
     */
    private int getDataNetworkType2(Context context, MNSIDataForSubscriber subscriber) {
        int dataType = 0;
        if (subscriber == null) {
            return 0;
        }
        if (android.os.Build.VERSION.SDK_INT < 24) {
            ServiceState serviceState = subscriber.newestServiceState;
            return (!this.allowDeviceQuery || serviceState == null) ? 0 : AppConstants.resolveNetworkType(
                    android.os.Build.VERSION.SDK_INT,
                    ReflectiveTelephony.getServiceStateInt(serviceState, "getDataNetworkType", 0),
                    isCarrierAggregation(serviceState));
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            dataType = subscriber.getTelephonyManagerForSubscriber(context).getDataNetworkType();
        }
        return dataType;
    }

    /**
     * Walks a chain of reflective identifier getters for the slot, each tried only while the
     * previous one returned the placeholder. The order is getImei (int), getDeviceId (long),
     * getDeviceIdDs (long then int), getDeviceIdGemini (long), then the Gemini SIM serial. For the
     * main SIM with no serial, the default getDeviceId is used, and SecurityException or null
     * becomes the placeholder. Otherwise the serial result is returned, which may itself be the
     * placeholder.
     */
    public static String getImeiValue(TelephonyManager tm, Resources res, boolean isMainSim, int slotIndex, String unavailableValue) {
        String value = ReflectiveTelephony.getTelephonyStringIntArg(tm, res.getString(R.string.getImei), slotIndex, unavailableValue);
        if (unavailableValue.equals(value)) {
            value = ReflectiveTelephony.getTelephonyStringLongArg(tm, res.getString(R.string.getDeviceId), slotIndex, unavailableValue);
            if (unavailableValue.equals(value)) {
                value = ReflectiveTelephony.getTelephonyStringLongArg(tm, res.getString(R.string.getDeviceIdDs), slotIndex, unavailableValue);
                if (unavailableValue.equals(value)) {
                    value = ReflectiveTelephony.getTelephonyStringIntArg(tm, res.getString(R.string.getDeviceIdDs), slotIndex, unavailableValue);
                    if (unavailableValue.equals(value)) {
                        value = ReflectiveTelephony.getTelephonyStringLongArg(tm, res.getString(R.string.getDeviceIdGemini), slotIndex, unavailableValue);
                        if (unavailableValue.equals(value)) {
                            String serialNumber = ReflectiveTelephony.getTelephonyStringLongArg(tm, res.getString(R.string.getSimSerialNumberGemini), slotIndex, unavailableValue);
                            if (isMainSim && unavailableValue.equals(serialNumber)) {
                                try {
                                    value = tm.getDeviceId();
                                } catch (SecurityException e) {
                                    value = unavailableValue;
                                }
                                return value == null ? unavailableValue : value;
                            }
                            return serialNumber;
                        }
                    }
                }
            }
        }
        return value;
    }

    /**
     * Prefers an isUsingCarrierAggregation method on ServiceState when it exists. Otherwise, only
     * on API 24+ with an LTE data type, it searches the ServiceState's toString text for
     * "UsingCarrierAggregation=true". A null state or any other case gives false.
     */
    private boolean isCarrierAggregation(ServiceState serviceState) {
        if (serviceState == null) {
            return false;
        }
        // The data type is read up front but only matters for the text-search fallback below.
        int dataType = ReflectiveTelephony.getServiceStateInt(serviceState, "getDataNetworkType", 0);
        if (ReflectiveTelephony.hasServiceStateMethod(serviceState, "isUsingCarrierAggregation")) {
            return ReflectiveTelephony.getServiceStateBoolean(serviceState, "isUsingCarrierAggregation", false);
        }
        if (android.os.Build.VERSION.SDK_INT < 24 || !AppConstants.isLteNetworkType(dataType)) {
            return false;
        }
        return serviceState.toString().contains("UsingCarrierAggregation=true");
    }

    /**
     * If the subscription-based getLine1NumberForSubscriber method exists in int or long form, it
     * is called with subscriptionId, int form first. Otherwise getLine1Number is called with the
     * slot index.
     */
    public static String getLine1Number(TelephonyManager tm, Resources res, int slotIndex, int subscriptionId, String unavailableValue) {
        String value;
        String methodName = res.getString(R.string.getLine1NumberForSubscriber);
        boolean supportsSubscriptionApi = ReflectiveTelephony.hasTelephonyMethodWithParams(tm, methodName, int.class) ||
                ReflectiveTelephony.hasTelephonyMethodWithParams(tm, methodName, long.class);
        if (supportsSubscriptionApi) {
            value = ReflectiveTelephony.getTelephonyStringIntArg(tm, methodName, subscriptionId, unavailableValue);
            if (unavailableValue.equals(value)) {
                value = ReflectiveTelephony.getTelephonyStringLongArg(tm, methodName, subscriptionId, unavailableValue);
            }
        } else {
            String line1Number = ReflectiveTelephony.getTelephonyStringIntArg(tm, res.getString(R.string.getLine1Number), slotIndex, unavailableValue);
            // Slot 1 on API 24+ also tries getLine1Number with the subscription id, accepting it
            // only above four characters; e.g. "1234" is rejected and the slot-indexed result is
            // returned instead.
            if (slotIndex == 1 && subscriptionId >= 0 && android.os.Build.VERSION.SDK_INT >= 24) {
                value = ReflectiveTelephony.getTelephonyStringIntArg(tm, res.getString(R.string.getLine1Number), subscriptionId, unavailableValue);
                if (value.length() > 4) {
                    return value;
                }
            }
            value = line1Number;
        }
        return value;
    }

    /**
     * Parses the MCC as the first three characters of the ServiceState's numeric operator, which
     * needs more than four characters; e.g. "12345" gives 123. Shorter text, the "-" default or a
     * parse error returns -1.
     */
    private int parseMcc(ServiceState ss) {
        if (ss != null) {
            String operator = CellInfoUtils.orDefault(ss.getOperatorNumeric(), "-");
            if (operator != null && operator.length() > 4) {
                try {
                    return Integer.parseInt(operator.substring(0, 3));
                } catch (Exception e) {
                }
            }
        }
        return -1;
    }

    /**
     * Parses the MNC as everything after the first three characters, so "12345" gives 45 and
     * "123045" gives 45 as well, since the leading zero is lost in the int.
     */
    private int parseMnc(ServiceState ss) {
        if (ss != null) {
            String operator = CellInfoUtils.orDefault(ss.getOperatorNumeric(), "-");
            if (operator != null && operator.length() > 4) {
                try {
                    return Integer.parseInt(operator.substring(3, operator.length()));
                } catch (Exception e) {
                }
            }
        }
        return -1;
    }

    /**
     * Prefers the long alpha name and uses the short one when the long name is null or empty, then
     * cleans it. Without a ServiceState, or when the cleaned name is empty, the result is "-".
     */
    private String getOperatorAlphaName(ServiceState ss) {
        String operatorName = "-";
        if (ss != null) {
            String alphaLong = ss.getOperatorAlphaLong();
            if (alphaLong == null || alphaLong.equals("")) {
                operatorName = ss.getOperatorAlphaShort();
            } else {
                operatorName = alphaLong;
            }
            operatorName = CellInfoUtils.orDefault(CellInfoUtils.cleanName(operatorName), "-");
        }
        return operatorName;
    }

    /**
     * Same source rules as getVoiceNetworkType2 but for the overall network type. Callers use it
     * mainly as a non-zero test before calling getNetworkTypeFallback.
     */
    private int getNetworkType2(Context context, MNSIDataForSubscriber subscriber) {
        int networkType = 0;
        if (subscriber != null) {
            if (android.os.Build.VERSION.SDK_INT < 24) {
                if (this.allowDeviceQuery) {
                    ServiceState ss = subscriber.newestServiceState;
                    return ss != null ? ReflectiveTelephony.getServiceStateInt(ss, "getNetworkType", 0) : 0;
                }
            } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                return subscriber.getTelephonyManagerForSubscriber(context).getNetworkType();
            }
        }
        return networkType;
    }

    /**
     * Re-reads SIM and service state, recomputes the derived SIM flags when untrusted is true, and
     * refreshes network identity and type unless the SIM is absent without a forced refresh.
     * carrierName is normalized to the placeholder on both exits.
     */
    public void refresh(Context context, MNSIDataForSubscriber subscriber, TelephonyManager tm, SubscriptionManager sm, boolean needsRefresh, String localeCode, boolean untrusted) {
        String unavailableValue = context.getResources().getString(R.string.one_dash);
        // Overwrites the stored flag, so the refresh argument governs this and later SIM-absent
        // checks.
        this.forceRefresh = needsRefresh;
        updateSimState(context.getResources(), tm);
        if (subscriber != null) {
            updateServiceState(context.getResources(), subscriber.newestServiceState, tm, untrusted);
        }
        if (untrusted) {
            this.isSimAbsent = this.simState == TelephonyManager.SIM_STATE_ABSENT;
            // serviceState 3 marks power-off here; isGsmSimReadyData needs a GSM phone with SIM
            // NOT_READY and serviceState 1.
            this.isPowerOff = this.serviceState == 3;
            this.isSimReady = this.simState == TelephonyManager.SIM_STATE_READY;
            this.isGsmSimReadyData = this.phoneType == TelephonyManager.PHONE_TYPE_GSM &&
                    this.simState == TelephonyManager.SIM_STATE_NOT_READY &&
                    this.serviceState == 1;
            // isOtherPhoneType is true only when none of the absent, power-off or GSM-not-ready
            // cases holds.
            this.isOtherPhoneType = !this.isSimAbsent && !this.isPowerOff && !this.isGsmSimReadyData;
        }
        if (this.forceRefresh || this.simState != TelephonyManager.SIM_STATE_ABSENT) {
            updateNetworkInfo(context, subscriber, tm, sm, localeCode, untrusted);
            this.voiceNetworkType = getVoiceNetworkType2(context, subscriber);
            this.dataNetworkType = getDataNetworkType2(context, subscriber);
            this.voiceNetworkTypeLabel = AppConstants.networkTypeName(this.voiceNetworkType);
            this.dataNetworkTypeLabel = AppConstants.networkTypeName(this.dataNetworkType);
            // A network type of 18 sets isIwlan; when a voice type is known it replaces the
            // network type so label and generation follow it, e.g. network 18 with voice 13
            // becomes 13.
            if (this.networkType == 18) {
                this.isIwlan = true;
                if (this.voiceNetworkType != 0) {
                    this.networkType = this.voiceNetworkType;
                    this.networkTypeLabel = AppConstants.networkTypeName(this.networkType);
                    this.networkGeneration = AppConstants.techCodeFor(this.networkType);
                    this.networkGenerationName = AppConstants.technologyName(this.networkType);
                }
            } else {
                this.isIwlan = false;
            }
            // The Fi prefix check runs only for network MCC 310 or 311 and only when untrusted is
            // true.
            if (untrusted && (this.networkMcc == 310 || this.networkMcc == 311)) {
                this.carrierName = prefixFiOperator(context.getResources(), this.carrierName, this.networkMcc, this.networkMnc);
            }
            // Demo values are applied after the real lookups so they overwrite the network fields.
            if (this.demoMode) {
                fillDemoSimOperator(context.getResources());
            }
            this.carrierName = CellInfoUtils.orDefault(this.carrierName, unavailableValue);
            return;
        }
        this.carrierName = CellInfoUtils.orDefault(this.carrierName, unavailableValue);
    }

    /**
     * Roaming is read only when untrusted is true, because the network update methods use it to
     * decide whether SIM data can stand in for network data. Data state is always refreshed before
     * the dispatch. The dispatch is: sourceType 1 goes to the single-SIM path; allowDeviceQuery
     * goes to the reflective per-subscription path; anything else goes to the SubscriptionManager
     * path.
     */
    public void updateNetworkInfo(Context context, MNSIDataForSubscriber subscriber, TelephonyManager tm, SubscriptionManager sm, String localeCode, boolean untrusted) {
        if (untrusted) {
            updateRoaming(context.getResources(), tm, sm);
        }
        updateDataState(context.getResources(), tm, sm);
        if (this.sourceType == 1) {
            updateSingleSimNetwork(context, subscriber, tm, localeCode, untrusted);
        } else if (this.allowDeviceQuery) {
            updateDualSimNetwork(context, subscriber, tm, sm, localeCode, untrusted);
        } else {
            updateSubscriptionNetwork(context, subscriber, tm, sm, localeCode, untrusted);
        }
    }

    /**
     * SubscriptionManager-based network update. Country, carrier name and MCC/MNC come from
     * SubscriptionInfo and the newest ServiceState; the network type comes from the subscriber or
     * a reflective chain.
     */
    public void updateSubscriptionNetwork(Context context, MNSIDataForSubscriber subscriber, TelephonyManager tm, SubscriptionManager sm, String localeCode, boolean untrusted) {
        int powerOffState = 0;
        String unavailableValue = context.getResources().getString(R.string.one_dash);
        if (this.serviceState == 3) {
            powerOffState = 1;
        }
        // SubscriptionInfo is fetched only on API 22+ with phoneStateGranted; in that case sm must
        // be non-null.
        SubscriptionInfo info = (android.os.Build.VERSION.SDK_INT < 22 || !this.phoneStateGranted) ? null : sm.getActiveSubscriptionInfoForSimSlotIndex(this.slotIndex);
        if (untrusted) {
            if (info != null) {
                String countryCode = info.getCountryIso();
                // The country name is rendered in the language given by localeCode, using the
                // SIM's ISO code as the region.
                Locale sourceLocale = new Locale(localeCode, countryCode);
                this.country = sourceLocale.getDisplayCountry(sourceLocale);
            }
            this.country = CellInfoUtils.orDefault(this.country, unavailableValue);
            // Without a subscriber there is no ServiceState, so the placeholder values are used.
            ServiceState subscriberState = subscriber != null ? subscriber.newestServiceState : null;
            String operatorAlphaName = getOperatorAlphaName(subscriberState);
            // A ServiceState alpha name wins; only when it is missing does the SubscriptionInfo
            // carrier name fill carrierName.
            if (!unavailableValue.equals(operatorAlphaName)) {
                this.carrierName = operatorAlphaName;
            } else {
                if (info != null) {
                    this.carrierName = info.getCarrierName().toString();
                }
                this.carrierName = CellInfoUtils.orDefault(this.carrierName, unavailableValue);
            }
            String networkDescriptor2 = null;
            if (info != null) {
                this.networkMcc = info.getMcc();
                this.networkMnc = info.getMnc();
                networkDescriptor2 = CellSignalInfo.formatPlmn(this.networkMcc, this.networkMnc, null);
            }
            int parsedMcc = parseMcc(subscriberState);
            // ServiceState MCC/MNC are used only when networkMcc is still -1 and the parsed MCC is
            // positive; the descriptor is then rebuilt from them.
            if (this.networkMcc == -1 && parsedMcc > 0) {
                this.networkMcc = parsedMcc;
                this.networkMnc = parseMnc(subscriberState);
                networkDescriptor2 = CellSignalInfo.formatPlmn(this.networkMcc, this.networkMnc, null);
            }
            this.networkOperator = CellInfoUtils.orDefault(networkDescriptor2, unavailableValue);
        }
        // A non-zero subscriber type means getNetworkTypeFallback can answer, preferring the data
        // type and then the resolved voice type.
        if (getNetworkType2(context, subscriber) != 0) {
            this.networkType = getNetworkTypeFallback(context, subscriber);
        } else if (!this.apiAtLeast22 || this.allowDeviceQuery) {
            if (this.allowDeviceQuery) {
                try {
                    String methodName = context.getResources().getString(R.string.getNetworkType);
                    int value = ReflectiveTelephony.getTelephonyIntArg(tm, methodName, this.subscriptionId, -1);
                    // Each step runs only while the previous one gave zero or less: getNetworkType
                    // (int, then long), getVoiceNetworkType (int, then long). The last resort is
                    // the default tm.getNetworkType, and only with phoneStateGranted, power on, on
                    // the primary slot.
                    if (value <= 0) {
                        value = ReflectiveTelephony.getTelephonyIntLongArg(tm, methodName, this.subscriptionId, -1);
                        if (value <= 0) {
                            value = ReflectiveTelephony.getTelephonyIntArg(tm, context.getResources().getString(R.string.getVoiceNetworkType), this.subscriptionId, -1);
                            if (value <= 0) {
                                value = ReflectiveTelephony.getTelephonyIntLongArg(tm, context.getResources().getString(R.string.getVoiceNetworkType), this.subscriptionId, -1);
                                if (this.phoneStateGranted && powerOffState == 0 && this.isPrimarySlot && value <= 0) {
                                    value = tm.getNetworkType();
                                }
                            }
                        }
                    }
                    // The raw value is stored first, so if resolving below throws, for example
                    // because subscriber is null, the catch keeps the unresolved value.
                    this.networkType = value;
                    this.networkType = AppConstants.resolveNetworkType(android.os.Build.VERSION.SDK_INT, value, isCarrierAggregation(subscriber.newestServiceState));
                } catch (Exception e) {
                }
            }
            // -1 from a fully failed chain is normalized to 0 before the label and generation are
            // derived.
            if (this.networkType == -1) {
                this.networkType = 0;
            }
        } else if (this.networkType == -1) {
            this.networkType = 0;
        }
        this.networkTypeLabel = AppConstants.networkTypeName(this.networkType);
        this.networkGeneration = AppConstants.techCodeFor(this.networkType);
        this.networkGenerationName = AppConstants.technologyName(this.networkType);
    }

    /**
     * Single-SIM network update using the default TelephonyManager. When untrusted is true,
     * network identity is either copied from the SIM fields or queried fresh; the network type is
     * then derived from tm.getNetworkType and fallbacks.
     */
    public void updateSingleSimNetwork(Context context, MNSIDataForSubscriber subscriber, TelephonyManager tm, String localeCode, boolean untrusted) {
        String unavailableValue = context.getResources().getString(R.string.one_dash);
        boolean powerOffState = this.serviceState == 3;
        if (untrusted) {
            // SIM data is reused only with a subscriber in service (state 0), not roaming, not
            // powered off, with a known SIM operator name equal to the ServiceState alpha name,
            // and with simMcc known and simMnc equal to the ServiceState MNC. Any mismatch
            // triggers a fresh network query.
            if (subscriber == null || powerOffState || this.roaming || this.serviceState != 0 || this.operatorName.equals(unavailableValue) || !this.operatorName.equals(getOperatorAlphaName(subscriber.newestServiceState)) || this.simMcc == -1 || this.simMnc != parseMnc(subscriber.newestServiceState)) {
                if (tm.getNetworkCountryIso() != null) {
                    Locale sourceLocale = new Locale(localeCode, tm.getNetworkCountryIso());
                    this.country = sourceLocale.getDisplayCountry(sourceLocale);
                }
                this.country = CellInfoUtils.orDefault(this.country, unavailableValue);
                this.networkOperator = tm.getNetworkOperator();
                // An empty or null network operator is retried through the reflective
                // getNetworkOperator probe, ignoring placeholder or empty results.
                if (this.networkOperator == null || this.networkOperator.equals("")) {
                    try {
                        String gsmOperator = ReflectiveTelephony.getTelephonyString(tm, context.getResources().getString(R.string.getNetworkOperator), unavailableValue);
                        if (!unavailableValue.equals(gsmOperator) && !gsmOperator.equals("")) {
                            this.networkOperator = gsmOperator;
                        }
                    } catch (Exception e) {
                    }
                }
                this.networkOperator = CellInfoUtils.orDefault(this.networkOperator, unavailableValue);
                // MCC/MNC are updated only when the operator string is long enough; otherwise
                // networkMcc/networkMnc keep their previous values.
                parseMccMnc(this.networkOperator);
                String operatorAlphaName = tm.getNetworkOperatorName();
                // The TelephonyManager operator name is used when non-empty or when there is no
                // ServiceState to fall back on.
                if (subscriber == null || subscriber.newestServiceState == null || (operatorAlphaName != null && !"".equals(operatorAlphaName))) {
                    this.carrierName = CellInfoUtils.orDefault(CellInfoUtils.cleanName(operatorAlphaName), unavailableValue);
                } else {
                    this.carrierName = getOperatorAlphaName(subscriber.newestServiceState);
                }
            } else {
                this.country = this.country2;
                this.networkOperator = this.simOperator;
                this.networkMcc = this.simMcc;
                this.networkMnc = this.simMnc;
                this.carrierName = this.operatorName;
            }
        }
        if (this.phoneStateGranted) {
            this.networkType = tm.getNetworkType();
        }
        // A zero type triggers fallbacks: the subscriber types if available, otherwise reflective
        // getNetworkType then getVoiceNetworkType, accepted only when positive. Types up to 19 are
        // passed through resolveNetworkType with the carrier-aggregation flag; larger values are
        // kept as they are.
        if (this.networkType == 0) {
            if (getNetworkType2(context, subscriber) != 0) {
                this.networkType = getNetworkTypeFallback(context, subscriber);
            } else {
                try {
                    int value = ReflectiveTelephony.getTelephonyInt(tm, context.getResources().getString(R.string.getNetworkType), -1);
                    if (value <= 0) {
                        value = ReflectiveTelephony.getTelephonyInt(tm, context.getResources().getString(R.string.getVoiceNetworkType), -1);
                    }
                    if (value > 0) {
                        this.networkType = value;
                        this.networkType = AppConstants.resolveNetworkType(android.os.Build.VERSION.SDK_INT, this.networkType, subscriber != null ? isCarrierAggregation(subscriber.newestServiceState) : false);
                    }
                } catch (Exception e2) {
                }
            }
        } else if (this.networkType <= 19) {
            this.networkType = AppConstants.resolveNetworkType(android.os.Build.VERSION.SDK_INT, this.networkType, subscriber != null ? isCarrierAggregation(subscriber.newestServiceState) : false);
        }
        this.networkTypeLabel = AppConstants.networkTypeName(this.networkType);
        this.networkGeneration = AppConstants.techCodeFor(this.networkType);
        this.networkGenerationName = AppConstants.technologyName(this.networkType);
    }

    /**
     * Reflective per-subscription network update used when allowDeviceQuery is set. It applies the
     * same SIM-reuse test as the single-SIM path, then fills country, carrier and operator through
     * int/long reflective chains, with default TelephonyManager calls reserved for the primary
     * slot.
     */
    public void updateDualSimNetwork(Context context, MNSIDataForSubscriber subscriber, TelephonyManager tm, SubscriptionManager sm, String localeCode, boolean untrusted) {
        String operatorName;
        int powerOffState = 0;
        String unavailableValue = context.getResources().getString(R.string.one_dash);
        if (this.serviceState == 3) {
            powerOffState = 1;
        }
        if (untrusted) {
            if (powerOffState != 0 || this.roaming || this.serviceState != 0 || this.operatorName.equals(unavailableValue) || subscriber == null || !this.operatorName.equals(getOperatorAlphaName(subscriber.newestServiceState)) || this.simMcc == -1 || this.simMnc != parseMnc(subscriber.newestServiceState)) {
                try {
                    // Country chain: getNetworkCountryIsoForSubscription (int), then
                    // getNetworkCountryIso (long, then int). Only the primary slot may fall back
                    // to the default tm.getNetworkCountryIso when the result is still the
                    // placeholder or empty.
                    String country = ReflectiveTelephony.getTelephonyStringIntArg(tm, context.getResources().getString(R.string.getNetworkCountryIsoForSubscription), this.subscriptionId, unavailableValue);
                    if (unavailableValue.equals(country)) {
                        country = ReflectiveTelephony.getTelephonyStringLongArg(tm, context.getResources().getString(R.string.getNetworkCountryIso), this.subscriptionId, unavailableValue);
                        if (unavailableValue.equals(country)) {
                            country = ReflectiveTelephony.getTelephonyStringIntArg(tm, context.getResources().getString(R.string.getNetworkCountryIso), this.subscriptionId, unavailableValue);
                            if (this.isPrimarySlot && (unavailableValue.equals(country) || country.equals(""))) {
                                country = tm.getNetworkCountryIso();
                                if (country == null) {
                                    country = unavailableValue;
                                }
                            }
                        }
                    }
                    if (!unavailableValue.equals(country)) {
                        Locale sourceLocale = new Locale(localeCode, country);
                        this.country = sourceLocale.getDisplayCountry(sourceLocale);
                    }
                } catch (Exception e) {
                }
                this.country = CellInfoUtils.orDefault(this.country, unavailableValue);
                // The reflective operator-name chain runs only when the ServiceState has no alpha
                // name; otherwise the ServiceState name is used directly.
                if (subscriber == null || unavailableValue.equals(getOperatorAlphaName(subscriber.newestServiceState))) {
                    try {
                        operatorName = ReflectiveTelephony.getTelephonyStringIntArg(tm, context.getResources().getString(R.string.getNetworkOperatorName), this.subscriptionId, unavailableValue);
                        if (unavailableValue.equals(operatorName)) {
                            operatorName = ReflectiveTelephony.getTelephonyStringLongArg(tm, context.getResources().getString(R.string.getNetworkOperatorName), this.subscriptionId, unavailableValue);
                            if (this.isPrimarySlot && unavailableValue.equals(operatorName)) {
                                operatorName = tm.getNetworkOperatorName();
                                if (operatorName == null) {
                                    operatorName = unavailableValue;
                                }
                            }
                        }
                        if (!unavailableValue.equals(operatorName)) {
                            this.carrierName = CellInfoUtils.cleanName(operatorName);
                        }
                    } catch (Exception e2) {
                    }
                    this.carrierName = CellInfoUtils.orDefault(this.carrierName, unavailableValue);
                } else {
                    this.carrierName = getOperatorAlphaName(subscriber.newestServiceState);
                }
                try {
                    this.networkOperator = ReflectiveTelephony.getTelephonyStringIntArg(tm, context.getResources().getString(R.string.getNetworkOperatorForSubscription), this.subscriptionId, unavailableValue);
                    if (unavailableValue.equals(this.networkOperator)) {
                        this.networkOperator = ReflectiveTelephony.getTelephonyStringLongArg(tm, context.getResources().getString(R.string.getNetworkOperator), this.subscriptionId, unavailableValue);
                        if (unavailableValue.equals(this.networkOperator)) {
                            this.networkOperator = ReflectiveTelephony.getTelephonyStringIntArg(tm, context.getResources().getString(R.string.getNetworkOperator), this.subscriptionId, unavailableValue);
                            // The default tm.getNetworkOperator is consulted only for the primary
                            // slot with a READY SIM, after all subscription-indexed probes
                            // returned the placeholder.
                            if (unavailableValue.equals(this.networkOperator) && this.isPrimarySlot && (unavailableValue.equals(this.networkOperator) || this.networkOperator.equals("")) && this.simState == TelephonyManager.SIM_STATE_READY) {
                                this.networkOperator = tm.getNetworkOperator();
                                if (this.networkOperator == null) {
                                    this.networkOperator = unavailableValue;
                                }
                            }
                        }
                    }
                    // The placeholder is turned into null so that the orDefault call below handles
                    // it the same way as an exception.
                    if (unavailableValue.equals(this.networkOperator)) {
                        this.networkOperator = null;
                    }
                } catch (Exception e3) {
                    this.networkOperator = null;
                }
                this.networkOperator = CellInfoUtils.orDefault(this.networkOperator, unavailableValue);
                parseMccMnc(this.networkOperator);
                // If the operator string could not be parsed, the ServiceState numeric operator
                // supplies MCC/MNC, and the formatted PLMN replaces networkOperator.
                if (subscriber != null) {
                    int parsedMcc = parseMcc(subscriber.newestServiceState);
                    if (this.networkMcc == -1 && parsedMcc > 0) {
                        this.networkMcc = parsedMcc;
                        this.networkMnc = parseMnc(subscriber.newestServiceState);
                        this.networkOperator = CellInfoUtils.orDefault(CellSignalInfo.formatPlmn(this.networkMcc, this.networkMnc, null), unavailableValue);
                    }
                }
            } else {
                this.country = this.country2;
                this.networkOperator = this.simOperator;
                this.networkMcc = this.simMcc;
                this.networkMnc = this.simMnc;
                this.carrierName = this.operatorName;
            }
        }
        // Without a usable subscriber type, the same reflective getNetworkType/getVoiceNetworkType
        // chain as the subscription path runs. resolveNetworkType is applied only when a
        // subscriber exists, since it needs the ServiceState for the carrier-aggregation flag.
        if (subscriber == null || getNetworkType2(context, subscriber) == 0) {
            try {
                String methodName = context.getResources().getString(R.string.getNetworkType);
                int value = ReflectiveTelephony.getTelephonyIntArg(tm, methodName, this.subscriptionId, -1);
                if (value <= 0) {
                    value = ReflectiveTelephony.getTelephonyIntLongArg(tm, methodName, this.subscriptionId, -1);
                    if (value <= 0) {
                        value = ReflectiveTelephony.getTelephonyIntArg(tm, context.getResources().getString(R.string.getVoiceNetworkType), this.subscriptionId, -1);
                        if (value <= 0) {
                            value = ReflectiveTelephony.getTelephonyIntLongArg(tm, context.getResources().getString(R.string.getVoiceNetworkType), this.subscriptionId, -1);
                            if (this.phoneStateGranted && powerOffState == 0 && this.isPrimarySlot && value <= 0) {
                                value = tm.getNetworkType();
                            }
                        }
                    }
                }
                this.networkType = value;
                if (subscriber != null) {
                    this.networkType = AppConstants.resolveNetworkType(android.os.Build.VERSION.SDK_INT, value, isCarrierAggregation(subscriber.newestServiceState));
                }
            } catch (Exception e4) {
            }
            if (this.networkType == -1) {
                this.networkType = 0;
            }
        } else {
            this.networkType = getNetworkTypeFallback(context, subscriber);
        }
        this.networkTypeLabel = AppConstants.networkTypeName(this.networkType);
        this.networkGeneration = AppConstants.techCodeFor(this.networkType);
        this.networkGenerationName = AppConstants.technologyName(this.networkType);
    }

    /**
     * Fills phoneNumber, serialNumber and subscriberId. On API 24+ without device queries it reads
     * SubscriptionInfo. With allowDeviceQuery it walks reflective chains. On older APIs without
     * device queries the fields are left untouched.
     */
    public void updatePhoneNumbers(Resources res, TelephonyManager tm, SubscriptionManager sm) {
        String unavailableValue = res.getString(R.string.one_dash);
        // SubscriptionInfo needs a non-null sm, phoneStateGranted and API 22+; otherwise info
        // stays null.
        SubscriptionInfo info = (sm == null || !this.phoneStateGranted || android.os.Build.VERSION.SDK_INT < 22) ? null : sm.getActiveSubscriptionInfoForSimSlotIndex(this.slotIndex);
        if (this.apiAtLeast24 && !this.allowDeviceQuery) {
            if (this.phoneStateGranted && info != null) {
                this.phoneNumber = info.getNumber();
                this.serialNumber = info.getIccId();
                // The subscriber id is read from the default TelephonyManager only when this
                // slot's subscription is the default data subscription.
                if (SubscriptionManager.getDefaultDataSubscriptionId() == this.subscriptionId) {
                    this.subscriberId = tm.getSubscriberId();
                }
            }
            this.phoneNumber = CellInfoUtils.orDefault(this.phoneNumber, unavailableValue);
            this.serialNumber = CellInfoUtils.orDefault(this.serialNumber, unavailableValue);
            this.subscriberId = CellInfoUtils.orDefault(this.subscriberId, unavailableValue);
            return;
        }
        if (this.allowDeviceQuery) {
            try {
                String number = info != null && android.os.Build.VERSION.SDK_INT >= 22 ? info.getNumber() : null;
                // A SubscriptionInfo number shorter than four characters is treated as missing;
                // e.g. "123" sends the lookup to getLine1Number.
                if (number == null || number.length() < 4) {
                    number = getLine1Number(tm, res, this.slotIndex, this.subscriptionId, unavailableValue);
                }
                // Only slot 0 falls back to the default tm.getLine1Number, with SecurityException
                // or null mapped to the placeholder.
                if (this.slotIndex == 0 && (number == null || unavailableValue.equals(number))) {
                    try {
                        number = tm.getLine1Number();
                        if (number == null) {
                            number = unavailableValue;
                        }
                    } catch (SecurityException e) {
                        number = unavailableValue;
                    }
                }
                this.phoneNumber = number;
            } catch (Exception e2) {
            }
            this.phoneNumber = CellInfoUtils.orDefault(this.phoneNumber, unavailableValue);
            try {
                String serialNumber = ReflectiveTelephony.getTelephonyStringIntArg(tm, res.getString(R.string.getSimSerialNumber), this.subscriptionId, unavailableValue);
                if (unavailableValue.equals(serialNumber)) {
                    serialNumber = ReflectiveTelephony.getTelephonyStringLongArg(tm, res.getString(R.string.getSimSerialNumber), this.subscriptionId, unavailableValue);
                    // The default getSimSerialNumber is tried only with phoneStateGranted on the
                    // primary slot after both reflective forms returned the placeholder.
                    if (this.phoneStateGranted && this.isPrimarySlot && unavailableValue.equals(serialNumber)) {
                        try {
                            serialNumber = tm.getSimSerialNumber();
                        } catch (SecurityException e3) {
                            serialNumber = unavailableValue;
                        }
                        if (serialNumber == null) {
                            serialNumber = unavailableValue;
                        }
                    }
                }
                if (!unavailableValue.equals(serialNumber)) {
                    this.serialNumber = serialNumber;
                }
            } catch (Exception e4) {
            }
            this.serialNumber = CellInfoUtils.orDefault(this.serialNumber, unavailableValue);
            try {
                String subscriber = ReflectiveTelephony.getTelephonyStringIntArg(tm, res.getString(R.string.getSubscriberId), this.subscriptionId, unavailableValue);
                if (unavailableValue.equals(subscriber)) {
                    subscriber = ReflectiveTelephony.getTelephonyStringLongArg(tm, res.getString(R.string.getSubscriberId), this.subscriptionId, unavailableValue);
                    if (this.isPrimarySlot && unavailableValue.equals(subscriber)) {
                        try {
                            subscriber = tm.getSubscriberId();
                        } catch (SecurityException e5) {
                            subscriber = unavailableValue;
                        }
                        if (subscriber == null) {
                            subscriber = unavailableValue;
                        }
                    }
                }
                // A subscriber id is kept only if it starts with the decimal simMcc; e.g. simMcc
                // 999 requires the prefix "999", and simMcc -1 requires "-1". Otherwise the
                // previous subscriberId stays and is normalized below.
                if (!unavailableValue.equals(subscriber) && subscriber.startsWith(String.valueOf(this.simMcc))) {
                    this.subscriberId = subscriber;
                }
            } catch (Exception e6) {
            }
            this.subscriberId = CellInfoUtils.orDefault(this.subscriberId, unavailableValue);
        }
    }

    /**
     * Copies SIM country, display name, MCC/MNC and a formatted PLMN from SubscriptionInfo when it
     * is present on API 22+. The three string fields are then normalized to the placeholder
     * whether or not info was used.
     */
    public void updateFromSubscriptionInfo(Resources res, TelephonyManager tm, SubscriptionManager sm, SubscriptionInfo info, String localeCode) {
        String unavailableValue = res.getString(R.string.one_dash);
        if (info != null && android.os.Build.VERSION.SDK_INT >= 22) {
            Locale sourceLocale = new Locale(localeCode, info.getCountryIso());
            this.country2 = sourceLocale.getDisplayCountry(sourceLocale);
            this.operatorName = CellInfoUtils.cleanName(info.getDisplayName().toString());
            this.simMcc = info.getMcc();
            this.simMnc = info.getMnc();
            this.simOperator = CellSignalInfo.formatPlmn(this.simMcc, this.simMnc, null);
        }
        this.country2 = CellInfoUtils.orDefault(this.country2, unavailableValue);
        this.operatorName = CellInfoUtils.orDefault(this.operatorName, unavailableValue);
        this.simOperator = CellInfoUtils.orDefault(this.simOperator, unavailableValue);
    }

    /**
     * Reflective SIM operator update in three chains: SIM country ISO, SIM operator name and SIM
     * numeric operator. Each chain tries int then long forms and finally a default
     * TelephonyManager call. A placeholder result never overwrites an existing field value.
     */
    public void updateSimOperator(Resources res, TelephonyManager tm, String localeCode) {
        String unavailableValue = res.getString(R.string.one_dash);
        try {
            String simCountry = ReflectiveTelephony.getTelephonyStringIntArg(tm, res.getString(R.string.getSimCountryIso), this.subscriptionId, unavailableValue);
            if (unavailableValue.equals(simCountry)) {
                simCountry = ReflectiveTelephony.getTelephonyStringLongArg(tm, res.getString(R.string.getSimCountryIso), this.subscriptionId, unavailableValue);
                if (unavailableValue.equals(simCountry)) {
                    simCountry = tm.getSimCountryIso();
                    if (simCountry == null) {
                        simCountry = unavailableValue;
                    }
                }
            }
            if (!unavailableValue.equals(simCountry)) {
                Locale sourceLocale = new Locale(localeCode, simCountry);
                this.country2 = sourceLocale.getDisplayCountry(sourceLocale);
            }
        } catch (Exception e) {
        }
        this.country2 = CellInfoUtils.orDefault(this.country2, unavailableValue);
        try {
            String operatorName = ReflectiveTelephony.getTelephonyStringIntArg(tm, res.getString(R.string.getSimOperatorNameForSubscription), this.subscriptionId, unavailableValue);
            if (unavailableValue.equals(operatorName)) {
                operatorName = ReflectiveTelephony.getTelephonyStringLongArg(tm, res.getString(R.string.getSimOperatorName), this.subscriptionId, unavailableValue);
                if (unavailableValue.equals(operatorName)) {
                    operatorName = ReflectiveTelephony.getTelephonyStringIntArg(tm, res.getString(R.string.getSimOperatorName), this.subscriptionId, unavailableValue);
                    if (unavailableValue.equals(operatorName)) {
                        // On API 24+ the final fallback asks a TelephonyManager bound to this
                        // subscription; older releases use the default one.
                        if (android.os.Build.VERSION.SDK_INT >= 24) {
                            operatorName = tm.createForSubscriptionId(this.subscriptionId).getSimOperatorName();
                        } else {
                            operatorName = tm.getSimOperatorName();
                        }
                        if (operatorName == null) {
                            operatorName = unavailableValue;
                        }
                    }
                }
            }
            if (!unavailableValue.equals(operatorName)) {
                this.operatorName = CellInfoUtils.cleanName(operatorName);
            }
        } catch (Exception e2) {
        }
        this.operatorName = CellInfoUtils.orDefault(this.operatorName, unavailableValue);
        try {
            String simOperator = ReflectiveTelephony.getTelephonyStringIntArg(tm, res.getString(R.string.getSimOperatorNumericForSubscription), this.subscriptionId, unavailableValue);
            if (unavailableValue.equals(simOperator)) {
                simOperator = ReflectiveTelephony.getTelephonyStringLongArg(tm, res.getString(R.string.getSimOperator), this.subscriptionId, unavailableValue);
                if (unavailableValue.equals(simOperator)) {
                    simOperator = ReflectiveTelephony.getTelephonyStringIntArg(tm, res.getString(R.string.getSimOperator), this.subscriptionId, unavailableValue);
                    if (unavailableValue.equals(simOperator)) {
                        simOperator = tm.getSimOperator();
                        if (simOperator == null) {
                            simOperator = unavailableValue;
                        }
                    }
                }
            }
            if (!unavailableValue.equals(simOperator)) {
                this.simOperator = simOperator;
            }
        } catch (Exception e3) {
        }
        this.simOperator = CellInfoUtils.orDefault(this.simOperator, unavailableValue);
        // MCC/MNC come from the numeric string when it has more than four characters; e.g. "99901"
        // gives MCC 999 and MNC 1. A parse error leaves the earlier values, and simMcc may already
        // be set if only the MNC fails.
        if (this.simOperator != null && this.simOperator.length() > 4) {
            try {
                this.simMcc = Integer.parseInt(this.simOperator.substring(0, 3));
                this.simMnc = Integer.parseInt(this.simOperator.substring(3, this.simOperator.length()));
            } catch (Exception e4) {
            }
        }
    }

    /**
     * Runs the reflective SIM lookup, then on API 22+ lets a non-null SubscriptionInfo carrier
     * name replace operatorName.
     */
    public void updateSimOperatorWithCarrier(Resources res, TelephonyManager tm, SubscriptionInfo info, String localeCode) {
        updateSimOperator(res, tm, localeCode);
        if (android.os.Build.VERSION.SDK_INT >= 22 && info != null) {
            String unavailableValue = res.getString(R.string.one_dash);
            CharSequence carrierName = info.getCarrierName();
            if (carrierName != null) {
                this.operatorName = CellInfoUtils.cleanName(carrierName.toString());
            }
            this.operatorName = CellInfoUtils.orDefault(this.operatorName, unavailableValue);
        }
    }

    /**
     * For sourceType 1 the default SIM state is used. Otherwise the slot-indexed reflective
     * getSimState is tried, and the primary slot falls back to the default state on -1. Any
     * negative result becomes 0, which TelephonyManager defines as SIM_STATE_UNKNOWN.
     */
    public void updateSimState(Resources res, TelephonyManager tm) {
        if (this.sourceType == 1) {
            this.simState = tm.getSimState();
            this.simStateName = AppConstants.getSimStateName(this.simState, res);
            return;
        }
        this.simState = ReflectiveTelephony.getTelephonyIntArg(tm, res.getString(R.string.getSimState), this.slotIndex, -1);
        if (this.isPrimarySlot && this.simState == -1) {
            this.simState = tm.getSimState();
        }
        if (this.simState < 0) {
            this.simState = 0;
        }
        this.simStateName = AppConstants.getSimStateName(this.simState, res);
    }

    /**
     * With phoneStateGranted, the IMEI comes from getImei(slot) on API 26+, getDeviceId(slot) on
     * 23+, or the getImeiValue chain below that. SecurityException becomes "" and then the
     * placeholder, and updatePhoneNumbers fills the other identifiers. Without the flag, all four
     * identifiers show the permission-request text.
     */
    public void updateDeviceIds(Resources res, TelephonyManager tm, SubscriptionManager sm) {
        String unavailableValue = res.getString(R.string.one_dash);
        if (this.phoneStateGranted) {
            try {
                if (android.os.Build.VERSION.SDK_INT >= 26) {
                    this.imei = tm.getImei(this.slotIndex);
                } else if (android.os.Build.VERSION.SDK_INT >= 23) {
                    this.imei = tm.getDeviceId(this.slotIndex);
                } else {
                    String imeiValue = getImeiValue(tm, res, this.isPrimarySlot, this.slotIndex, unavailableValue);
                    if (!unavailableValue.equals(imeiValue)) {
                        this.imei = imeiValue;
                    }
                }
            } catch (SecurityException e) {
                this.imei = "";
            }
            this.imei = CellInfoUtils.orDefault(this.imei, unavailableValue);
            updatePhoneNumbers(res, tm, sm);
            return;
        }
        String permissionReq = res.getString(R.string.read_phone_state_perm_req);
        this.imei = permissionReq;
        this.phoneNumber = permissionReq;
        this.serialNumber = permissionReq;
        this.subscriberId = permissionReq;
    }

    /**
     * Single-SIM version of updateDeviceIds using slot-less TelephonyManager calls. Each
     * identifier is guarded separately, so one SecurityException does not blank the others.
     */
    public void updateDeviceIdsSingle(Resources res, TelephonyManager tm) {
        String unavailableValue = res.getString(R.string.one_dash);
        if (this.phoneStateGranted) {
            try {
                if (android.os.Build.VERSION.SDK_INT >= 26) {
                    this.imei = tm.getImei();
                } else {
                    this.imei = tm.getDeviceId();
                }
            } catch (SecurityException e) {
                this.imei = "";
            }
            this.imei = CellInfoUtils.orDefault(this.imei, unavailableValue);
            try {
                this.phoneNumber = tm.getLine1Number();
            } catch (SecurityException e2) {
                this.phoneNumber = "";
            }
            this.phoneNumber = CellInfoUtils.orDefault(this.phoneNumber, unavailableValue);
            try {
                this.serialNumber = tm.getSimSerialNumber();
            } catch (SecurityException e3) {
                this.serialNumber = "";
            }
            this.serialNumber = CellInfoUtils.orDefault(this.serialNumber, unavailableValue);
            try {
                this.subscriberId = tm.getSubscriberId();
            } catch (SecurityException e4) {
                this.subscriberId = "";
            }
            this.subscriberId = CellInfoUtils.orDefault(this.subscriberId, unavailableValue);
            return;
        }
        String permissionReq = res.getString(R.string.read_phone_state_perm_req);
        this.imei = permissionReq;
        this.phoneNumber = permissionReq;
        this.serialNumber = permissionReq;
        this.subscriberId = permissionReq;
    }

    /**
     * Data state selection: sourceType 1 reads tm.getDataState with -1001 on any exception. With
     * allowDeviceQuery, getDataStateResolved is used. On API 24+ without device queries, only the
     * default data subscription reads the live state, and others get -2 if their SIM is READY or
     * -1001 otherwise. On older APIs without device queries, dataState is left unchanged.
     */
    public void updateDataState(Resources res, TelephonyManager tm, SubscriptionManager sm) {
        if (this.sourceType == 1) {
            try {
                this.dataState = tm.getDataState();
            } catch (Exception e) {
                this.dataState = -1001;
            }
        } else if (!this.apiAtLeast24 || this.allowDeviceQuery) {
            if (this.allowDeviceQuery) {
                this.dataState = getDataStateResolved(res, tm, sm, this.dataState);
            }
        } else {
            try {
                if (SubscriptionManager.getDefaultDataSubscriptionId() == this.subscriptionId) {
                    try {
                        this.dataState = tm.getDataState();
                    } catch (Exception e2) {
                        this.dataState = -1001;
                    }
                } else if (this.simState == TelephonyManager.SIM_STATE_READY) {
                    this.dataState = -2;
                } else {
                    this.dataState = -1001;
                }
            } catch (Exception e3) {
                // Reached only if reading the default data subscription id throws; the reflective
                // resolution then supplies the value.
                this.dataState = getDataStateResolved(res, tm, sm, this.dataState);
            }
        }
    }

    /**
     * Returns the reflective per-subscription state when it is not -1. Otherwise the default
     * TelephonyManager state is returned only when this slot is the data slot. With hasSimSlotInfo
     * true, as the constructor sets it, that means matching the default data subscription id or,
     * when that id is -1, the default data phone slot. A non-data slot gets -2 if its SIM is
     * READY, else -1001, and a final -1 is mapped to -1001.
     */
    public int getDataStateResolved(Resources res, TelephonyManager tm, SubscriptionManager sm, int dataState) {
        int state = getDataStateFromSlot(res, tm, dataState);
        if (state != -1) {
            return state;
        }
        if (!this.hasSimSlotInfo) {
            if (this.isPrimarySlot) {
                try {
                    state = tm.getDataState();
                } catch (Exception e) {
                    state = -1001;
                }
            } else if (this.slotIndex == 1) {
                // Without slot info, slot 1 reads the live data state only when SIM states show
                // slot 0 absent and slot 1 present.
                int[] simStates = getSimStates(res, tm, this.sourceType);
                if (simStates[0] != TelephonyManager.SIM_STATE_ABSENT || simStates[1] == TelephonyManager.SIM_STATE_ABSENT) {
                    state = -1001;
                } else {
                    try {
                        state = tm.getDataState();
                    } catch (Exception e2) {
                        state = -1001;
                    }
                }
            } else {
                state = -1001;
            }
        } else {
            try {
                int defaultDataSubId = ReflectiveTelephony.getDefaultDataSubId(res);
                if (defaultDataSubId == this.subscriptionId) {
                    try {
                        state = tm.getDataState();
                    } catch (Exception e3) {
                        state = -1001;
                    }
                } else if (defaultDataSubId == -1 && sm != null) {
                    if (ReflectiveTelephony.getDefaultDataPhone(res, sm) == this.slotIndex) {
                        try {
                            state = tm.getDataState();
                        } catch (Exception e4) {
                            state = -1001;
                        }
                    } else {
                        state = -1001;
                    }
                } else if (this.simState == TelephonyManager.SIM_STATE_READY) {
                    state = -2;
                } else {
                    state = -1001;
                }
            } catch (Exception e5) {
                state = -1001;
            }
        }
        return state != -1 ? state : -1001;
    }

    /**
     * Tries the subscription-indexed getDataState in int form, then long form when the first gives
     * -1; only an exception returns the given fallback, so a -1 from the long form is passed back
     * as is.
     */
    public int getDataStateFromSlot(Resources res, TelephonyManager tm, int fallback) {
        try {
            String methodName = res.getString(R.string.getDataState);
            int value = ReflectiveTelephony.getTelephonyIntArg(tm, methodName, this.subscriptionId, -1);
            return value == -1 ?
                    ReflectiveTelephony.getTelephonyIntLongArg(tm, methodName, this.subscriptionId, -1) :
                    value;
        } catch (Exception e) {
            return fallback;
        }
    }


    /**
     * voiceCapable is always refreshed, and worldPhone is gated by phoneStateGranted. The video,
     * VoLTE and Wi-Fi calling probes run only with allowDeviceQuery; otherwise their texts become
     * the placeholder and their booleans keep their previous values.
     */
    public void updateVoiceFlags(Resources res, TelephonyManager tm) {
        String unavailableValue = res.getString(R.string.one_dash);
        this.voiceCapable = isVoiceCapable(res, tm);
        if (!this.allowDeviceQuery) {
            this.videoTelephonyText = unavailableValue;
            this.videoCallingText = unavailableValue;
            this.volteText = unavailableValue;
            this.wifiCallingText = unavailableValue;
        } else {
            this.videoTelephonyAvailable = isVideoTelephonyAvailable(res, tm);
            this.videoTelephonyText = String.valueOf(this.videoTelephonyAvailable);
            this.videoCallingAvailable = isVideoCallingEnabled(res, tm);
            this.videoCallingText = String.valueOf(this.videoCallingAvailable);
            this.volteAvailable = isVolteAvailable(res, tm);
            boolean supportsVolteProbe = ReflectiveTelephony.hasTelephonyMethod(tm, res.getString(R.string.isVolteAvailable));
            boolean supportsVolteRegisteredProbe = ReflectiveTelephony.hasTelephonyMethod(tm, res.getString(R.string.isVolteRegistered));
            // The text shows the boolean only when at least one VoLTE probe method exists, so an
            // unsupported device displays the placeholder rather than "false"; Wi-Fi calling text
            // below follows the same rule.
            this.volteText = supportsVolteProbe || supportsVolteRegisteredProbe ? String.valueOf(this.volteAvailable) : unavailableValue;
            this.wifiCallingAvailable = isWifiCallingAvailable(res, tm);
            this.wifiCallingText = ReflectiveTelephony.hasTelephonyMethod(tm, res.getString(R.string.isWifiCallingAvailable)) ?
                    String.valueOf(this.wifiCallingAvailable) :
                    unavailableValue;
        }
        this.worldPhone = isWorldPhone(res, tm, this.phoneStateGranted);
    }

    /**
     * Stores the refresh flag and, unless the SIM is absent without forced refresh, loads SIM
     * operator data by mode, then applies demo values. With the SIM absent only the phone type is
     * refreshed; operatorName is normalized on both paths.
     */
    public void updateSimOperatorInfo(Resources res, TelephonyManager tm, SubscriptionManager sm, boolean needsRefresh, String localeCode) {
        String unavailableValue = res.getString(R.string.one_dash);
        this.forceRefresh = needsRefresh;
        if (this.forceRefresh || this.simState != TelephonyManager.SIM_STATE_ABSENT) {
            if (this.sourceType == 1) {
                updateSimOperatorSingle(res, tm, sm, localeCode);
            } else {
                updateOperatorSubscription(res, tm, sm, localeCode);
            }
            this.operatorName = CellInfoUtils.orDefault(this.operatorName, unavailableValue);
            if (this.demoMode) {
                fillDemoOperator(res);
            }
            return;
        }
        updatePhoneType(res, tm);
        this.operatorName = CellInfoUtils.orDefault(this.operatorName, unavailableValue);
    }

    /**
     * Single-SIM SIM operator lookup through the default TelephonyManager, with SubscriptionInfo
     * carrier name used only when the SIM operator name is null or empty on API 22+.
     */
    public void updateSimOperatorSingle(Resources res, TelephonyManager tm, SubscriptionManager sm, String localeCode) {
        SubscriptionInfo info = (android.os.Build.VERSION.SDK_INT < 22 || !this.phoneStateGranted) ? null : sm.getActiveSubscriptionInfoForSimSlotIndex(this.slotIndex);
        String unavailableValue = res.getString(R.string.one_dash);
        updatePhoneType(res, tm);
        String simCountryIso = tm.getSimCountryIso();
        // A null ISO code is replaced by an empty string because the Locale constructor throws on
        // a null country.
        if (simCountryIso == null) {
            simCountryIso = "";
        }
        Locale sourceLocale = new Locale(localeCode, simCountryIso);
        this.country2 = sourceLocale.getDisplayCountry(sourceLocale);
        this.country2 = CellInfoUtils.orDefault(this.country2, unavailableValue);
        this.operatorName = CellInfoUtils.cleanName(tm.getSimOperatorName());
        if ((this.operatorName == null || this.operatorName.equals("")) && android.os.Build.VERSION.SDK_INT >= 22 && info != null) {
            CharSequence carrierName = info.getCarrierName();
            if (carrierName != null) {
                this.operatorName = CellInfoUtils.cleanName(carrierName.toString());
            }
        }
        this.operatorName = CellInfoUtils.orDefault(this.operatorName, unavailableValue);
        this.simOperator = tm.getSimOperator();
        this.simOperator = CellInfoUtils.orDefault(this.simOperator, unavailableValue);
        if (this.simOperator != null && this.simOperator.length() > 4) {
            try {
                this.simMcc = Integer.parseInt(this.simOperator.substring(0, 3));
                this.simMnc = Integer.parseInt(this.simOperator.substring(3, this.simOperator.length()));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Chooses the SIM operator source for multi-slot mode. With phoneStateGranted:
     * SubscriptionInfo on API 22+ without device queries; the reflective chain plus carrier name
     * with allowDeviceQuery on 22+; the reflective chain alone below 22; nothing when neither
     * applies. Without the flag, device queries still run the reflective chain, and otherwise both
     * fields show the permission-request text.
     */
    public void updateOperatorSubscription(Resources res, TelephonyManager tm, SubscriptionManager sm, String localeCode) {
        if (this.allowDeviceQuery) {
            updatePhoneType(res, tm);
        } else {
            updatePhoneType(res, tm);
        }
        if (this.phoneStateGranted) {
            SubscriptionInfo info = android.os.Build.VERSION.SDK_INT >= 22 ? sm.getActiveSubscriptionInfoForSimSlotIndex(this.slotIndex) : null;
            if (this.apiAtLeast22 && !this.allowDeviceQuery) {
                updateFromSubscriptionInfo(res, tm, sm, info, localeCode);
                return;
            }
            if (this.allowDeviceQuery) {
                if (this.apiAtLeast22) {
                    updateSimOperatorWithCarrier(res, tm, info, localeCode);
                    return;
                } else {
                    updateSimOperator(res, tm, localeCode);
                    return;
                }
            }
            return;
        }
        try {
            if (this.allowDeviceQuery) {
                updateSimOperator(res, tm, localeCode);
            } else {
                String permissionReq = res.getString(R.string.read_phone_state_perm_req);
                this.simOperator = permissionReq;
                this.operatorName = permissionReq;
            }
        } catch (Exception e) {
            String permissionReq2 = res.getString(R.string.read_phone_state_perm_req);
            this.simOperator = permissionReq2;
            this.operatorName = permissionReq2;
        }
    }

    /**
     * IMEI-only variant of the identifier lookups, used by fillUnavailableValues so the device
     * IMEI is still shown while SIM fields are blanked.
     */
    public void updateImeiFields(Resources res, TelephonyManager tm) {
        String unavailableValue = res.getString(R.string.one_dash);
        String permissionReq = res.getString(R.string.read_phone_state_perm_req);
        if (this.sourceType == 1) {
            if (this.phoneStateGranted) {
                try {
                    if (android.os.Build.VERSION.SDK_INT >= 26) {
                        this.imei = tm.getImei();
                    } else {
                        this.imei = tm.getDeviceId();
                    }
                } catch (SecurityException e) {
                    this.imei = "";
                }
                this.imei = CellInfoUtils.orDefault(this.imei, unavailableValue);
            } else {
                this.imei = permissionReq;
            }
        } else if (this.phoneStateGranted) {
            try {
                if (android.os.Build.VERSION.SDK_INT >= 26) {
                    this.imei = tm.getImei(this.slotIndex);
                } else if (android.os.Build.VERSION.SDK_INT >= 23) {
                    this.imei = tm.getDeviceId(this.slotIndex);
                } else {
                    String imeiValue = getImeiValue(tm, res, this.isPrimarySlot, this.slotIndex, unavailableValue);
                    if (!unavailableValue.equals(imeiValue)) {
                        this.imei = imeiValue;
                    }
                }
            } catch (SecurityException e2) {
                this.imei = "";
            }
            this.imei = CellInfoUtils.orDefault(this.imei, unavailableValue);
        } else {
            this.imei = permissionReq;
        }
    }

    /**
     * Sets networkMcc/networkMnc from a numeric operator of more than four characters. A parse
     * error stops at the failing field, so "123ab" updates networkMcc to 123 and leaves networkMnc
     * unchanged.
     */
    public void parseMccMnc(String operator) {
        if (operator != null && operator.length() > 4) {
            try {
                this.networkMcc = Integer.parseInt(operator.substring(0, 3));
                this.networkMnc = Integer.parseInt(operator.substring(3, operator.length()));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Overwrites forceRefresh and phoneStateGranted from the arguments before deciding; with the
     * SIM absent and no forced refresh, placeholders are filled instead of identifiers being read.
     */
    public void updateDeviceInfo(Resources res, TelephonyManager tm, SubscriptionManager sm, boolean needsRefresh, boolean untrusted) {
        this.forceRefresh = needsRefresh;
        this.phoneStateGranted = untrusted;
        if (this.forceRefresh || this.simState != TelephonyManager.SIM_STATE_ABSENT) {
            if (this.sourceType == 1) {
                updateDeviceIdsSingle(res, tm);
            } else {
                updateDeviceIds(res, tm, sm);
            }
            if (this.demoMode) {
                fillDemoPhoneNumbers();
                return;
            }
            return;
        }
        fillUnavailableValues(res, tm);
    }

    /**
     * sourceType 1 reads the default phone type. Multi-slot mode queries per subscription only
     * with allowDeviceQuery; otherwise phoneType and phoneTypeName keep their previous values.
     */
    public void updatePhoneType(Resources res, TelephonyManager tm) {
        res.getString(R.string.one_dash);
        if (this.sourceType == 1) {
            this.phoneType = tm.getPhoneType();
            this.phoneTypeName = AppConstants.getPhoneTypeName(this.phoneType);
        } else if (this.allowDeviceQuery) {
            updatePhoneTypeFromApi(res, tm);
        }
    }

    /**
     * Tries getCurrentPhoneType by subscription (int, then long), then a static getPhoneType by
     * slot. phoneType takes the result even when it is -1, but phoneTypeName is set only for a
     * real value. A primary slot still without a name falls back to the default tm.getPhoneType.
     */
    public void updatePhoneTypeFromApi(Resources res, TelephonyManager tm) {
        try {
            int value = ReflectiveTelephony.getTelephonyIntArg(tm, res.getString(R.string.getCurrentPhoneType), this.subscriptionId, -1);
            if (value == -1) {
                value = ReflectiveTelephony.getTelephonyIntLongArg(tm, res.getString(R.string.getCurrentPhoneType), this.subscriptionId, -1);
            }
            if (value == -1) {
                value = ReflectiveTelephony.getStaticIntArg(res.getString(R.string.tm_class), res.getString(R.string.getPhoneType), this.slotIndex, -1);
            }
            this.phoneType = value;
            if (value != -1) {
                this.phoneTypeName = AppConstants.getPhoneTypeName(this.phoneType);
            }
        } catch (Exception e) {
        }
        if (this.isPrimarySlot && this.phoneTypeName == null) {
            this.phoneType = tm.getPhoneType();
            this.phoneTypeName = AppConstants.getPhoneTypeName(this.phoneType);
        }
    }

    /**
     * Returns 0 without a subscriber; otherwise the data network type when non-zero (already
     * resolved below API 24), else the voice type passed through resolveNetworkType with the
     * carrier-aggregation flag.
     */
    public int getNetworkTypeFallback(Context context, MNSIDataForSubscriber subscriber) {
        if (subscriber == null) {
            return 0;
        }
        int dataNetworkType = getDataNetworkType2(context, subscriber);
        if (dataNetworkType != 0) {
            return dataNetworkType;
        }
        int voiceNetworkType = getVoiceNetworkType2(context, subscriber);
        return AppConstants.resolveNetworkType(android.os.Build.VERSION.SDK_INT, voiceNetworkType,
                isCarrierAggregation(subscriber.newestServiceState));
    }
}
