/*
 * Reads Android telephony values by calling methods by name through Java reflection, so a method
 * the running device lacks yields a caller-supplied default instead of an exception. Most getters
 * follow one pattern: look up a method on a TelephonyManager, ServiceState, SignalStrength or
 * SubscriptionManager instance, or a static method on a class named by string, with no argument,
 * one int or one long. They catch every exception and fall back when the method is absent, throws,
 * returns null or returns another type. Looped variants call an indexed method for 0 to n-1 to
 * build arrays. The dump methods walk a class's public methods, trim each signature's text, choose
 * a getter from the return type and parameter text, and append "signature = value" lines; many
 * class and method names come from app resources.
 */
package app.cellinfo;

import android.content.res.Resources;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.melrotia.cellinfolite.R;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Every member is static; the three public arg fields are the only shared state, and only
 * readTelephonyByKind reads them.
 */
public class ReflectiveTelephony {
    /**
     * Selectors for readTelephonyByKind's operation parameter: argNone calls the no-argument form,
     * argInt passes each loop index as int and argLong as long. Any other value leaves that
     * method's result an empty string.
     */
    public static int argNone = 0;
    public static int argInt = 1;
    public static int argLong = 2;

    /**
     * Calls the static method nameMethodD(int) of className for each index 0 to arrayListCount-1
     * and renders each returned int[] as "| i: a b c ", or "| i: null " for a null result. Two
     * calls returning {4, 7} and then null give "| 0: 4 7 | 1: null ".
     */
    public static String dumpStaticIntArrays(String className, String nameMethodD, int missing, int arrayListCount) {
        String output = "";
        try {
            Class classObj = Class.forName(className);
            Method method = classObj.getDeclaredMethod(nameMethodD, int.class);
            for (int i = 0; i < arrayListCount; i++) {
                Object retobj = method.invoke(null, i);
                if (retobj != null) {
                    // A result that is not an int[] makes this cast throw, which moves control to
                    // the catch block below.
                    int[] result = (int[]) retobj;
                    output = output + "| " + String.valueOf(i) + ": ";
                    for (int j = 0; j < result.length; j++) {
                        output = output + String.valueOf(result[j]) + " ";
                    }
                } else {
                    output = output + "| " + String.valueOf(i) + ": null ";
                }
            }
        } catch (Exception e) {
            // Failure text is appended on top of what was already built, so a throw on the third
            // call keeps the first two entries and then adds arrayListCount lines of "e", not just
            // the remaining ones.
            for (int i = 0; i < arrayListCount; i++) {
                output = output + "e\n";
            }
        }
        return output;
    }

    /**
     * Invokes a no-argument static method and unboxes its Long result. A missing class or method,
     * a null return or a non-Long return (an Integer fails the cast at the assignment) all leave
     * defaultValue.
     */
    public static long getStaticLong(String className, String nameMethod, long defaultValue) {
        long output = defaultValue;
        try {
            Class classObj = Class.forName(className);
            Method method = classObj.getDeclaredMethod(nameMethod);
            Object retobj = method.invoke(null);
            if (retobj != null) {
                output = (Long) retobj;
            }
        } catch (Exception e) {
        }
        return output;
    }

    /**
     * Pattern shared by the instance getters below: getDeclaredMethod on the runtime class sees
     * only methods that class itself declares, not inherited ones, and the cast to the expected
     * wrapper throws for any other type. Every such case, like a null result, returns
     * defaultValue.
     */
    public static String getServiceStateString(ServiceState serviceState, String nameMethod, String defaultValue) {
        String output = defaultValue;
        try {
            Class classObj = serviceState.getClass();
            Method method = classObj.getDeclaredMethod(nameMethod);
            Object retobj = method.invoke(serviceState);
            if (retobj != null) {
                output = (String) retobj;
            }
        } catch (Exception e) {
        }
        return output;
    }

    /**
     * Same lookup as getServiceStateString; only a Boolean result replaces defaultValue.
     */
    public static boolean getServiceStateBoolean(ServiceState serviceState, String nameMethod, boolean defaultValue) {
        boolean output = defaultValue;
        try {
            Class classObj = serviceState.getClass();
            Method method = classObj.getDeclaredMethod(nameMethod);
            Object retobj = method.invoke(serviceState);
            if (retobj != null) {
                output = (Boolean) retobj;
            }
        } catch (Exception e) {
        }
        return output;
    }

    /**
     * The lookup asks for exactly one int parameter, so an overload taking a long or two ints is
     * not matched and defaultValue comes back. dumpServiceState samples such methods at arguments
     * 0 to 14.
     */
    public static int getServiceStateIntArg(ServiceState serviceState, String nameMethod, int argValue, int defaultValue) {
        int output = defaultValue;
        try {
            Class classObj = serviceState.getClass();
            Method method = classObj.getDeclaredMethod(nameMethod, new Class[]{int.class});
            Object retobj = method.invoke(serviceState, argValue);
            if (retobj != null) {
                output = (Integer) retobj;
            }
        } catch (Exception e) {
        }
        return output;
    }

    /**
     * No-argument int read on the ServiceState runtime class; dumpServiceState calls it with -1000
     * as the marker for a failed read.
     */
    public static int getServiceStateInt(ServiceState serviceState, String nameMethod, int defaultValue) {
        int output = defaultValue;
        try {
            Class classObj = serviceState.getClass();
            Method method = classObj.getDeclaredMethod(nameMethod);
            Object retobj = method.invoke(serviceState);
            if (retobj != null) {
                output = (Integer) retobj;
            }
        } catch (Exception e) {
        }
        return output;
    }

    /**
     * Reads the no-argument instance method named by the getDefaultDataPhoneId resource on the
     * given SubscriptionManager; -1 means the method was absent, failed or returned something
     * other than an Integer.
     */
    public static int getDefaultDataPhone(Resources resources, SubscriptionManager subscriptionManager) {
        return getSubscriptionManagerInt(subscriptionManager, resources.getString(R.string.getDefaultDataPhoneId), -1);
    }

    /**
     * Tries three readings of static methods on the class named by the sm_class resource and stops
     * at the first one that gives something other than -1. A real answer of -1 cannot be told
     * apart from failure, so it also runs the later steps and may be replaced by them.
     */
    public static int getDefaultDataSubId(Resources resources) {
        int defaultDataSubId = -1;

        String nameMethod = resources.getString(R.string.getDefaultDataSubId);
        defaultDataSubId = getStaticIntValue(resources.getString(R.string.sm_class), nameMethod, -1);
        if (defaultDataSubId == -1) {
            // Second attempt: the same method read as Long, which the Integer cast in
            // getStaticIntValue rejects. The int cast keeps the low 32 bits, so 5L becomes 5.
            defaultDataSubId = (int) getStaticLong(resources.getString(R.string.sm_class), nameMethod, -1);
            if (defaultDataSubId == -1) {
                // Last attempt uses a different method name from resources, read as int; its -1 is
                // returned as the final answer.
                nameMethod = resources.getString(R.string.getDefaultDataSubscriptionId);
                defaultDataSubId = getStaticIntValue(resources.getString(R.string.sm_class), nameMethod, -1);
            }
        }

        return defaultDataSubId;
    }

    /**
     * Resolves the runtime class by its name through Class.forName before the declared-method
     * lookup. A missing method, a throw, null or a non-Integer result all give defaultValue.
     */
    public static int getSubscriptionManagerInt(SubscriptionManager subscriptionManager, String nameMethod, int defaultValue) {
        int output = defaultValue;
        try {
            Class classObj = Class.forName(subscriptionManager.getClass().getName());
            Method method = classObj.getDeclaredMethod(nameMethod);
            Object retobj = method.invoke(subscriptionManager);
            if (retobj != null) {
                output = (Integer) retobj;
            }
        } catch (Exception e) {
        }
        return output;
    }

    /**
     * Builds an array of arrayListCount entries by calling nameMethod(int) on the instance with
     * each index, storing missing wherever the call returns null.
     */
    public static int[] getSubscriptionManagerIntArray(SubscriptionManager subscriptionManager, String nameMethod, int missing, int arrayListCount) {
        int[] result = new int[arrayListCount];
        try {
            Class classObj = Class.forName(subscriptionManager.getClass().getName());
            Method method = classObj.getDeclaredMethod(nameMethod, new Class[]{int.class});
            for (int i = 0; i < arrayListCount; i++) {
                Object retobj = method.invoke(subscriptionManager, i);
                if (retobj != null) {
                    result[i] = (Integer) retobj;
                } else {
                    result[i] = missing;
                }
            }
        } catch (Exception e) {
            // Any failure resets the whole array, discarding values already read: if the call for
            // index 2 of 4 throws, entries 0 and 1 are overwritten too and all four hold missing.
            for (int i = 0; i < arrayListCount; i++) {
                result[i] = missing;
            }
        }
        return result;
    }

    /**
     * Same as getSubscriptionManagerIntArray but matches nameMethod(long). invoke widens the boxed
     * int index to long, so index 3 reaches the method as 3L.
     */
    public static int[] getSubscriptionManagerLongIntArray(SubscriptionManager subscriptionManager, String nameMethod, int missing, int arrayListCount) {
        int[] result = new int[arrayListCount];
        try {
            Class classObj = Class.forName(subscriptionManager.getClass().getName());
            Method method = classObj.getDeclaredMethod(nameMethod, new Class[]{long.class});
            for (int i = 0; i < arrayListCount; i++) {
                Object retobj = method.invoke(subscriptionManager, i);
                if (retobj != null) {
                    result[i] = (Integer) retobj;
                } else {
                    result[i] = missing;
                }
            }
        } catch (Exception e) {
            for (int i = 0; i < arrayListCount; i++) {
                result[i] = missing;
            }
        }
        return result;
    }

    /**
     * Returns the int[] from a no-argument instance method, or the one-element array {missing}
     * when the method is absent, throws, returns null or returns another type. Callers see
     * {missing} both for failure and for a real one-element answer equal to missing;
     * getActiveSubIds relies on this shape.
     */
    public static int[] getSubscriptionManagerIntArrayNoArg(SubscriptionManager subscriptionManager, String nameMethod,  int missing) {
        int[] result = {missing};
        try {
            Class classObj = Class.forName(subscriptionManager.getClass().getName());
            Method method = classObj.getDeclaredMethod(nameMethod);
            Object retobj = method.invoke(subscriptionManager);
            if (retobj != null) {
                result = (int[]) retobj;
            }
        } catch (Exception e) {
            result = new int[]{missing};
        }
        return result;
    }

    /**
     * Boolean read on the runtime SignalStrength class; only a Boolean result replaces
     * defaultValue.
     */
    public static boolean getSignalStrengthBoolean(SignalStrength signalStrength, String nameMethod, boolean defaultValue) {
        boolean output = defaultValue;
        try {
            Class classObj = signalStrength.getClass();
            Method method = classObj.getDeclaredMethod(nameMethod);
            Object retobj = method.invoke(signalStrength);
            if (retobj != null) {
                output = (Boolean) retobj;
            }
        } catch (Exception e) {
        }
        return output;
    }

    /**
     * Reads nameMethod(int) declared on the runtime SignalStrength class; dumpSignalStrength calls
     * it for arguments 0 to 9 with -1000 as the failure marker.
     */
    public static int getSignalStrengthIntArg(SignalStrength signalStrength, String nameMethod, int argValue, int defaultValue) {
        int output = defaultValue;
        try {
            Class classObj = signalStrength.getClass();
            Method method = classObj.getDeclaredMethod(nameMethod, new Class[]{int.class});
            Object retobj = method.invoke(signalStrength, argValue);
            if (retobj != null) {
                output = (Integer) retobj;
            }
        } catch (Exception e) {
        }
        return output;
    }

    /**
     * No-argument int read on the SignalStrength runtime class, with the same fallbacks as the
     * other instance getters.
     */
    public static int getSignalStrengthInt(SignalStrength signalStrength, String nameMethod, int defaultValue) {
        int output = defaultValue;
        try {
            Class classObj = signalStrength.getClass();
            Method method = classObj.getDeclaredMethod(nameMethod);
            Object retobj = method.invoke(signalStrength);
            if (retobj != null) {
                output = (Integer) retobj;
            }
        } catch (Exception e) {
        }
        return output;
    }

    /**
     * Unlike the other TelephonyManager getters, this one uses getMethod, which finds public
     * methods including inherited ones but not non-public ones. readTelephonyByKind calls it for
     * each index when asked for the int form.
     */
    public static String getTelephonyStringIntArg(TelephonyManager telephonyManager, String nameMethod, int arg, String defaultValue) {
        String output = defaultValue;
        try {
            Class classObj = telephonyManager.getClass();
            Method method = classObj.getMethod(nameMethod, new Class[]{int.class});
            Object retobj = method.invoke(telephonyManager, arg);
            if (retobj != null) {
                output = (String) retobj;
            }
        } catch (Exception e) {
        }
        return output;
    }

    /**
     * String read through nameMethod(long) declared on the runtime class; dumpTelephonyManager and
     * readTelephonyByKind pass int loop indexes, which Java widens to long before the call.
     */
    public static String getTelephonyStringLongArg(TelephonyManager telephonyManager, String nameMethod, long arg, String defaultValue) {
        String output = defaultValue;
        try {
            Class classObj = telephonyManager.getClass();
            Method method = classObj.getDeclaredMethod(nameMethod, new Class[]{long.class});
            Object retobj = method.invoke(telephonyManager, arg);
            if (retobj != null) {
                output = (String) retobj;
            }
        } catch (Exception e) {
        }
        return output;
    }

    /**
     * No-argument String read; null, a missing method or a non-String result leave defaultValue.
     */
    public static String getTelephonyString(TelephonyManager telephonyManager, String nameMethod, String defaultValue) {
        String output = defaultValue;
        try {
            Class classObj = telephonyManager.getClass();
            Method method = classObj.getDeclaredMethod(nameMethod);
            Object retobj = method.invoke(telephonyManager);
            if (retobj != null) {
                output = (String) retobj;
            }
        } catch (Exception e) {
        }
        return output;
    }

    /**
     * Boolean read through nameMethod(int); dumpTelephonyManager samples it for each index up to
     * its read limit.
     */
    public static boolean getTelephonyBooleanIntArg(TelephonyManager telephonyManager, String nameMethod, int index, boolean defaultValue) {
        boolean output = defaultValue;
        try {
            Class classObj = telephonyManager.getClass();
            Method method = classObj.getDeclaredMethod(nameMethod, new Class[]{int.class});
            Object retobj = method.invoke(telephonyManager, index);
            if (retobj != null) {
                output = (Boolean) retobj;
            }
        } catch (Exception e) {
        }
        return output;
    }

    /**
     * Boolean read through nameMethod(long) declared on the runtime TelephonyManager class.
     */
    public static boolean getTelephonyBooleanLongArg(TelephonyManager telephonyManager, String nameMethod, long index, boolean defaultValue) {
        boolean output = defaultValue;
        try {
            Class classObj = telephonyManager.getClass();
            Method method = classObj.getDeclaredMethod(nameMethod, new Class[]{long.class});
            Object retobj = method.invoke(telephonyManager, index);
            if (retobj != null) {
                output = (Boolean) retobj;
            }
        } catch (Exception e) {
        }
        return output;
    }

    /**
     * No-argument boolean read; dumpTelephonyManager also uses it for isWorldPhone, defaulting to
     * false.
     */
    public static boolean getTelephonyBoolean(TelephonyManager telephonyManager, String nameMethod, boolean defaultValue) {
        boolean output = defaultValue;
        try {
            Class classObj = telephonyManager.getClass();
            Method method = classObj.getDeclaredMethod(nameMethod);
            Object retobj = method.invoke(telephonyManager);
            if (retobj != null) {
                output = (Boolean) retobj;
            }
        } catch (Exception e) {
        }
        return output;
    }

    /**
     * Int read through nameMethod(int); -1 is the default dumpTelephonyManager passes for a failed
     * read.
     */
    public static int getTelephonyIntArg(TelephonyManager telephonyManager, String nameMethod, int arg, int defaultValue) {
        int output = defaultValue;
        try {
            Class classObj = telephonyManager.getClass();
            Method method = classObj.getDeclaredMethod(nameMethod, new Class[]{int.class});
            Object retobj = method.invoke(telephonyManager, arg);
            if (retobj != null) {
                output = (Integer) retobj;
            }
        } catch (Exception e) {
        }
        return output;
    }

    /**
     * Takes the argument as long so the lookup matches a nameMethod(long) signature exactly; an
     * int-parameter overload of the same name is not found here.
     */
    public static int getTelephonyIntLongArg(TelephonyManager telephonyManager, String nameMethod, long arg, int defaultValue) {
        int output = defaultValue;
        try {
            Class classObj = telephonyManager.getClass();
            Method method = classObj.getDeclaredMethod(nameMethod, new Class[]{long.class});
            Object retobj = method.invoke(telephonyManager, arg);
            if (retobj != null) {
                output = (Integer) retobj;
            }
        } catch (Exception e) {
        }
        return output;
    }

    /**
     * Invokes a no-argument static method and unboxes an Integer result, else returns
     * defaultValue; dumpStaticMethods uses it with -1 as the default.
     */
    public static int getStaticInt(String className, String nameMethod, int defaultValue) {
        int output = defaultValue;
        try {
            Class classObj = Class.forName(className);
            Method method = classObj.getDeclaredMethod(nameMethod);
            Object retobj = method.invoke(null);
            if (retobj != null) {
                output = (Integer) retobj;
            }
        } catch (Exception e) {
        }
        return output;
    }

    /**
     * No-argument int read on the runtime TelephonyManager class; countSims uses it for the
     * phone-count method, where -1 signals that the read failed.
     */
    public static int getTelephonyInt(TelephonyManager telephonyManager, String nameMethod, int defaultValue) {
        int output = defaultValue;
        try {
            Class classObj = telephonyManager.getClass();
            Method method = classObj.getDeclaredMethod(nameMethod);
            Object retobj = method.invoke(telephonyManager);
            if (retobj != null) {
                output = (Integer) retobj;
            }
        } catch (Exception e) {
        }
        return output;
    }

    /**
     * Static counterpart of getSubscriptionManagerIntArray: calls className.nameMethod(int) for
     * indexes 0 to arrayListCount-1, stores missing for a null result, and resets every entry to
     * missing on any failure.
     */
    public static int[] getStaticIntArrayIntArg(String className, String nameMethod, int missing, int arrayListCount) {
        int[] result = new int[arrayListCount];
        try {
            Class classObj = Class.forName(className);
            Method method = classObj.getDeclaredMethod(nameMethod, new Class[]{int.class});
            for (int i = 0; i < arrayListCount; i++) {
                Object retobj = method.invoke(null, i);
                if (retobj != null) {
                    result[i] = (Integer) retobj;
                } else {
                    result[i] = missing;
                }
            }
        } catch (Exception e) {
            for (int i = 0; i < arrayListCount; i++) {
                result[i] = missing;
            }
        }
        return result;
    }

    /**
     * Same as getStaticIntArrayIntArg for a nameMethod(long) signature; each int index is widened
     * to long by invoke.
     */
    public static int[] getStaticLongArgIntArray(String className, String nameMethod, int missing, int arrayListCount) {
        int[] result = new int[arrayListCount];
        try {
            Class classObj = Class.forName(className);
            Method method = classObj.getDeclaredMethod(nameMethod, new Class[]{long.class});
            for (int i = 0; i < arrayListCount; i++) {
                Object retobj = method.invoke(null, i);
                if (retobj != null) {
                    result[i] = (Integer) retobj;
                } else {
                    result[i] = missing;
                }
            }
        } catch (Exception e) {
            for (int i = 0; i < arrayListCount; i++) {
                result[i] = missing;
            }
        }
        return result;
    }

    /**
     * Returns the static method's int[] or {missing}. A result of another type throws in the cast
     * before result is reassigned, so it stays {missing}.
     */
    public static int[] getStaticIntArray(String className, String nameMethod, int missing) {
        int[] result = {missing};
        try {
            Class classObj = Class.forName(className);
            Method method = classObj.getDeclaredMethod(nameMethod);
            Object retobj = method.invoke(null);
            if (retobj != null) {
                result = (int[]) retobj;
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Only a Long result is returned as is; an Integer result fails the cast and, like a missing
     * method or a null return, yields missing widened to long, so -1 becomes -1L.
     */
    public static long getStaticLongOrInt(String className, String nameMethod, int missing) {
        try {
            Class classObj = Class.forName(className);
            Method method = classObj.getDeclaredMethod(nameMethod);
            Object retobj = method.invoke(null);
            if (retobj != null) {
                return (Long) retobj;
            }
        } catch (Exception e) {
        }
        return (long) missing;
    }

    /**
     * Returns the static method's long[] or the one-element array {missing}; a non-long[] result
     * fails the cast and leaves that array in place.
     */
    public static long[] getStaticLongArray(String className, String nameMethod, long missing) {
        long[] input = {missing};
        try {
            Class classObj = Class.forName(className);
            Method method = classObj.getDeclaredMethod(nameMethod);
            Object retobj = method.invoke(null);
            if (retobj != null) {
                input = (long[]) retobj;
            }
        } catch (Exception e) {
        }
        return input;
    }

    /**
     * Converts whatever the method returns through its text form, so Integer 3, Long 3 and the
     * String "3" all give 3. A Boolean, non-numeric text or a Long past the int range throws
     * inside and gives -1. getMethod is used, so public inherited methods are found.
     */
    private static int parseTelephonyIntArg(TelephonyManager telephonyManager, String methodName, int arg) {
        int result = -1;
        try {
            Class classObj = Class.forName(telephonyManager.getClass().getName());
            Method method = classObj.getMethod(methodName, new Class[]{int.class});
            Object retobj = method.invoke(telephonyManager, arg);
            if (retobj != null) {
                result = Integer.valueOf(retobj.toString());
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Tries each name in order and returns the first value parseSignalStrengthInt produces,
     * skipping names that throw. With names {a, b} where a is absent and b returns 7, the result
     * is 7; an empty array or failure on every name gives defaultValue.
     */
    public static int getFirstSignalStrengthInt(SignalStrength signalStrength, String[] methodNames, int defaultValue) {
        for (String methodName : methodNames) {
            try {
                return parseSignalStrengthInt(signalStrength, methodName);
            } catch (Exception e) {
            }
        }
        return defaultValue;
    }

    /**
     * Fills the array by calling the current name with indexes 0 to arrayListCount-1.
     * parseTelephonyIntArg reports every failure as -1 instead of throwing, so the first name
     * always completes and the loop breaks there; a failed index shows as -1, and later names in
     * methodNames are not reached.
     */
    public static int[] getFirstTelephonyIntArray(TelephonyManager telephonyManager, String[] methodNames, int arrayListCount) {
        int[] result = new int[arrayListCount];
        for (String methodName : methodNames) {
            try {
                for (int i = 0; i < arrayListCount; i++) {
                    result[i] = parseTelephonyIntArg(telephonyManager, methodName, i);
                }
                break;
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Same text-parsing rule as parseTelephonyIntArg. A missing method or a failed read throws,
     * so the caller tries the next name.
     */
    private static int parseSignalStrengthInt(SignalStrength signalStrength, String nameMethod) throws Exception {
        Class classObj = Class.forName(signalStrength.getClass().getName());
        Method method = classObj.getMethod(nameMethod);
        Object retobj = method.invoke(signalStrength);
        // A null result makes toString throw NullPointerException, which getFirstSignalStrengthInt
        // treats like a missing method and moves on to the next name.
        return Integer.valueOf(retobj.toString());
    }

    /**
     * -1000 is returned when no name yields a number, the same marker the dump methods use for
     * failed reads.
     */
    public static int getSignalStrengthIntFromNames(SignalStrength signalStrength, String[] reflectionKeys) {
        return getFirstSignalStrengthInt(signalStrength, reflectionKeys, -1000);
    }

    /**
     * Reads the resource-named network-type method for indexes 0 to 3, with -1 for each failed
     * read. With two subscriptions it keeps a pair: indexes 1 and 2 when index 0 holds 0 or below,
     * else indexes 0 and 1. Reads {-1, 13, 3, -1} give {13, 3}, as do {13, 3, -1, -1}; any other
     * subscription count returns all four entries.
     */
    public static int[] getNetworkTypes(Resources resources, TelephonyManager telephonyManager, int numSubscriptions) {
        int[] networkTypes = getFirstTelephonyIntArray(telephonyManager, new String[]{resources.getString(R.string.getNetworkType)}, 4);
        if (numSubscriptions == 2) {
            if (networkTypes[0] <= 0) {
                networkTypes = new int[]{networkTypes[1], networkTypes[2]};
            } else {
                networkTypes = new int[]{networkTypes[0], networkTypes[1]};
            }
        }
        return networkTypes;
    }

    /**
     * Lists every public method of the ServiceState runtime class, one line each, appending the
     * current value for getters it can call: int methods with no argument or one int, no-argument
     * String and boolean methods, and static int and boolean methods read on the class named
     * removeA. With removeB set to "android.telephony.ServiceState.", the signature "public
     * java.lang.String android.telephony.ServiceState.getOperatorAlphaLong()" is trimmed to
     * "public String getOperatorAlphaLong()" and handled by the String branch.
     */
    public static String dumpServiceState(ServiceState serviceState, String removeA, String removeB, String removeC, String exText, boolean showAll) {
        Method[] methods;
        String output = "";
        try {
            try {
                methods = serviceState.getClass().getMethods();
            } catch (Exception e) {
                // Falls back to the methods of the ServiceState class itself if listing the
                // runtime class's methods throws.
                methods = ServiceState.class.getMethods();
            }
            output = "";
            for (int i = 0; i < methods.length; i ++) {
                String printme = methods[i].toString();
                printme = printme.replace(removeB, "");
                printme = printme.replace("java.lang.", "");

                // Without showAll, a signature is kept only if it contains " get" or " is" and
                // does not contain " set"; "public void setRoaming(boolean)" is dropped, as is any
                // method whose text has neither marker.
                if ((!showAll) && ((!printme.contains(" get") && !printme.contains(" is")) || printme.contains(" set"))) {
                    continue;
                }

                // Branch order matters: "public static int" does not contain the text "public
                // int", so static methods skip this branch and reach their own branch below.
                if (printme.contains("public int")) {
                    String methodName = printme.replace("public int ", "");
                    if (methodName.contains("()")) {
                        // The method name is what remains after cutting the return-type prefix and
                        // the "()" suffix; -1000 in the output marks a failed read.
                        int ii = ReflectiveTelephony.getServiceStateInt(serviceState, methodName.replace("()", ""), -1000);
                        output += printme + String.format(Locale.US, "\t\t = %d\n", ii);
                    } else if (methodName.contains("(int)")){
                        methodName = methodName.replace("(int)", "");
                        String total = "";
                        // Methods taking one int are sampled at arguments 0 to 14, giving fifteen
                        // values inside the brackets, with -1000 wherever a call fails.
                        for (int k = 0; k < 15; k++) {
                            int ks = ReflectiveTelephony.getServiceStateIntArg(serviceState, methodName,k,-1000);
                            total += String.format(Locale.US, "%d ", ks);
                        }
                        output += printme + "\t\t = [" + total + "]\n";
                    } else {
                        // Other parameter lists get no value, and the line written is the
                        // signature without its "public int " prefix.
                        output += methodName + "\n";
                    }
                } else if (printme.contains("public String")) {
                    String methodName = printme.replace("public String ", "");
                    if (methodName.contains("()")) {
                        String ss = ReflectiveTelephony.getServiceStateString(serviceState, methodName.replace("()", ""), "na");
                        output += printme + "\t\t = " + ss + "\n";
                    } else {
                        output += methodName + "\n";
                    }
                } else if (printme.contains("public boolean")) {
                    String methodName = printme.replace("public boolean ", "");
                    // printme and methodName hold the same parameter text, so testing either for
                    // "()" selects the same methods.
                    if (printme.contains("()")) {
                        boolean bb = ReflectiveTelephony.getServiceStateBoolean(serviceState, methodName.replace("()", ""), false);
                        printme = printme + "\t\t = " + bb;
                    }
                    output += printme + "\n";
                } else if (printme.contains("public static int")) {
                    String methodName = printme.replace("public static int ", "");
                    if (methodName.contains("()")) {
                        // Static getters are looked up on the class named by removeA, not on the
                        // class of serviceState.
                        int ii = ReflectiveTelephony.getStaticIntValue(removeA, methodName.replace("()", ""), -1000);
                        output += printme + String.format(Locale.US, "\t\t = %d\n", ii);
                    } else if (methodName.contains("(int)")){
                        methodName = methodName.replace("(int)", "");
                        String total = "";
                        for (int k = 0; k < 15; k++) {
                            int ks = ReflectiveTelephony.getStaticIntArg(removeA, methodName,k,-1000);
                            total += String.format(Locale.US, "%d ", ks);
                        }
                        output += printme + "\t\t = [" + total + "]\n";
                    } else {
                        output += methodName + "\n";
                    }
                } else if (printme.contains("public static boolean")) {
                    String methodName = printme.replace("public static boolean ", "");
                    if (printme.contains("()")) {
                        boolean bb = ReflectiveTelephony.getStaticBoolean(removeA, methodName.replace("()", ""), false);
                        printme = printme + "\t\t = " + bb;
                    } else if (printme.contains("(int)")){
                        methodName = methodName.replace("(int)", "");
                        String total = "";
                        for (int k = 0; k < 15; k++) {
                            // Static boolean methods taking one int are sampled at 0 to 14,
                            // writing false where a call fails.
                            boolean bk = ReflectiveTelephony.getStaticBooleanIntArg(removeA, methodName,k,false);
                            total += bk + " ";
                        }
                        printme = printme + "\t\t = [" + total + "]";
                    }
                    output += printme + "\n";
                } else {
                    // Methods with other return types, such as void or object returns, are listed
                    // with no value.
                    output += printme + "\n";
                }
            }
        } catch (Exception e) {
            // A failure outside the per-method reads ends the listing, keeping the lines built so
            // far and adding exText with the exception text.
            output += exText + ": " + e.toString();
        }
        return output;
    }

    /**
     * Same scheme as dumpServiceState for the SignalStrength runtime class, but int-argument
     * methods are sampled at 0 to 9, and with no String or static boolean branch those methods
     * appear as bare signatures.
     */
    public static String dumpSignalStrength(SignalStrength signalStrength, String removeA, String removeB, String removeC, String exText, boolean showAll) {
        Method[] methods;
        String output = "";
        try {
            try {
                methods = signalStrength.getClass().getMethods();
            } catch (Exception e) {
                methods = SignalStrength.class.getMethods();
            }
            output = "";
            for (int i = 0; i < methods.length; i ++) {
                String printme = methods[i].toString();
                printme = printme.replace(removeB, "");
                printme = printme.replace("java.lang.", "");

                // Same filter as in dumpServiceState: only " get" or " is" signatures without "
                // set" survive unless showAll is set.
                if ((!showAll) && ((!printme.contains(" get") && !printme.contains(" is")) || printme.contains(" set"))) {
                    continue;
                }

                if (printme.contains("public int")) {
                    String methodName = printme.replace("public int ", "");
                    if (methodName.contains("()")) {
                        int ii = ReflectiveTelephony.getSignalStrengthInt(signalStrength, methodName.replace("()", ""), -1000);
                        output += printme + String.format(Locale.US, "\t\t = %d\n", ii);
                    } else if (methodName.contains("(int)")) {
                        methodName = methodName.replace("(int)", "");
                        String total = "";
                        // Ten samples, arguments 0 to 9, with -1000 for each failed call.
                        for (int k = 0; k < 10; k++) {
                            int ks = ReflectiveTelephony.getSignalStrengthIntArg(signalStrength, methodName,k,-1000);
                            total += String.format(Locale.US, "%d ", ks);
                        }
                        output += printme + "\t\t = [" + total + "]\n";
                    } else {
                        output += methodName + "\n";
                    }
                } else if (printme.contains("public static int")) {
                    String methodName = printme.replace("public static int ", "");
                    if (methodName.contains("()")) {
                        // Static int reads go to the class named removeA, not to the runtime class
                        // of signalStrength.
                        int ii = ReflectiveTelephony.getStaticIntValue(removeA, methodName.replace("()", ""), -1000);
                        output += printme + String.format(Locale.US, "\t\t = %d\n", ii);
                    } else if (methodName.contains("(int)")){
                        methodName = methodName.replace("(int)", "");
                        String total = "";
                        for (int k = 0; k < 10; k++) {
                            int ks = ReflectiveTelephony.getStaticIntArg(removeA, methodName,k,-1000);
                            total += String.format(Locale.US, "%d ", ks);
                        }
                        output += printme + "\t\t = [" + total + "]\n";
                    } else {
                        output += methodName + "\n";
                    }
                } else if (printme.contains("public boolean")) {
                    String methodName = printme.replace("public boolean ", "");
                    if (printme.contains("()")) {
                        boolean bb = ReflectiveTelephony.getSignalStrengthBoolean(signalStrength, methodName.replace("()", ""), false);
                        printme = printme + "\t\t = " + bb;
                    }
                    output += printme + "\n";
                } else {
                    output += printme + "\n";
                }
            }
        } catch (Exception e) {
            output += exText + ": " + e.toString();
        }
        return output;
    }


    /**
     * Lists the public methods of the class named classX and adds values for static int methods
     * with no argument, one int or one long (sampled at 0 to 9), static long, static int[] and
     * static long[] methods. Instance int and int[] methods are called on subscriptionManager when
     * it is given, and failed reads show as -1. Unlike the other dumps, "java.lang." is not
     * shortened away.
     */
    public static String dumpStaticMethods(SubscriptionManager subscriptionManager, String classX, String removeText, String exceptionTitle, boolean isVerbose) {
        String output = "";
        try {
            Class classObj = Class.forName(classX);
            Method[] methods = classObj.getMethods();
            output = "";
            for (int i = 0; i < methods.length; i ++) {
                String printme = methods[i].toString();
                printme = printme.replace(removeText, "");

                // Without isVerbose, only signatures containing " get" are kept; unlike the other
                // dumps there is no " is" or " set" test.
                if ((!isVerbose) && (!printme.contains(" get"))) {
                    continue;
                }

                if (printme.contains("public static int")) {
                    String methodName = printme.replace("public static int ", "");
                    if (methodName.contains("()")) {
                        int ii = getStaticInt(classX, methodName.replace("()", ""), -1);
                        output += printme + String.format(Locale.US,"\t\t = %d\n", ii);
                    } else if (methodName.contains("(int)")){
                        // Ten samples at arguments 0 to 9 through getStaticIntArrayIntArg; if any
                        // call fails, all ten show -1.
                        int[] kls = getStaticIntArrayIntArg(classX, methodName.replace("(int)", ""),-1, 10);
                        String total = "";
                        for (int k = 0; k < kls.length; k++) {
                            int ks = kls[k];
                            total += String.format(Locale.US, "%d ", ks);
                        }
                        output += printme + "\t\t = [" + total + "]\n";
                    } else if (methodName.contains("(long)")){
                        int[] kls = getStaticLongArgIntArray(classX, methodName.replace("(long)", ""),-1, 10);
                        String total = "";
                        for (int k = 0; k < kls.length; k++) {
                            int ks = kls[k];
                            total += String.format(Locale.US, "%d ", ks);
                        }
                        output += printme + "\t\t = [" + total + "]\n";
                    } else {
                        output += printme + "\n";
                    }
                } else if (printme.contains("public static long")) {
                    String methodName = printme.replace("public static long ", "");
                    if (methodName.contains("()")) {
                        // Only methods returning long reach this branch, so getStaticLongOrInt's
                        // Long cast matches their results.
                        long zz = ReflectiveTelephony.getStaticLongOrInt(classX, methodName.replace("()", ""), -1);
                        output += printme + String.format(Locale.US,"\t\t = %d\n", zz);
                    } else {
                        output += printme + "\n";
                    }
                } else if (printme.contains("public int[]") && subscriptionManager != null) {
                    String methodName = printme.replace("public int[] ", "");
                    if (methodName.contains("()")) {
                        int[] ii = getSubscriptionManagerIntArrayNoArg(subscriptionManager, methodName.replace("()", ""), -1);
                        String zz = "";
                        for (int k = 0; k < ii.length; k++) {
                            zz += String.format(Locale.US, "%d ", ii[k]);
                        }
                        output += printme + "\t\t = [" + zz + "]\n";
                    } else {
                        output += printme + "\n";
                    }
                } else if (printme.contains("public [I") && subscriptionManager != null) {
                    String methodName = printme.replace("public [I ", "");
                    if (methodName.contains("()")) {
                        int[] ii = getSubscriptionManagerIntArrayNoArg(subscriptionManager, methodName.replace("()", ""), -1);
                        String zz = "";
                        for (int k = 0; k < ii.length; k++) {
                            zz += String.format(Locale.US,"%d ", ii[k]);
                        }
                        output += printme + "\t\t = [" + zz + "]\n";
                    } else {
                        output += printme + "\n";
                    }
                } else if (printme.contains("public static [I")) {
                    String methodName = printme.replace("public static [I ", "");
                    if (methodName.contains("()")) {
                        int[] ii = getStaticIntArray(classX, methodName.replace("()", ""), -1);
                        String zz = "";
                        for (int k = 0; k < ii.length; k++) {
                            zz += String.format(Locale.US,"%d ", ii[k]);
                        }
                        output += printme + "\t\t = [" + zz + "]\n";
                    } else if (methodName.contains("(int)")){
                        // Static int[] methods taking one int are rendered by dumpStaticIntArrays,
                        // whose "| i: ..." segments go inside the brackets.
                        String total = dumpStaticIntArrays(classX, methodName.replace("(int)", ""), -1, 10);
                        output += printme + "\t\t = [" + total + "]\n";
                    } else {
                        output += printme + "\n";
                    }
                } else if (printme.contains("public static [J")) {
                    String methodName = printme.replace("public static [J ", "");
                    if (methodName.contains("()")) {
                        long[] ii = getStaticLongArray(classX, methodName.replace("()", ""), -1);
                        String zz = "";
                        for (int k = 0; k < ii.length; k++) {
                            zz += String.format(Locale.US,"%d ", ii[k]);
                        }
                        output += printme + "\t\t = [" + zz + "]\n";
                    } else {
                        output += printme + "\n";
                    }
                } else if (printme.contains("public int") && subscriptionManager != null) {
                    String methodName = printme.replace("public int ", "");
                    if (methodName.contains("()")) {
                        int ii = getSubscriptionManagerInt(subscriptionManager, methodName.replace("()", ""), -1);
                        output += printme + String.format(Locale.US, "\t\t = %d\n", ii);
                    } else if (methodName.contains("(int)")){
                        int[] kls = getSubscriptionManagerIntArray(subscriptionManager, methodName.replace("(int)", ""),-1, 10);
                        String total = "";
                        for (int k = 0; k < kls.length; k++) {
                            int ks = kls[k];
                            total += String.format(Locale.US, "%d ", ks);
                        }
                        output += printme + "\t\t = [" + total + "]\n";
                    } else if (methodName.contains("(long)")){
                        int[] kls = getSubscriptionManagerLongIntArray(subscriptionManager, methodName.replace("(long)", ""),-1, 10);
                        String total = "";
                        for (int k = 0; k < kls.length; k++) {
                            int ks = kls[k];
                            total += String.format(Locale.US, "%d ", ks);
                        }
                        output += printme + "\t\t = [" + total + "]\n";
                    } else {
                        output += printme + "\n";
                    }
                } else {
                    output += printme + "\n";
                }
            }
        } catch (Exception e) {
            // exceptionTitle and the exception text are appended after the lines already built,
            // ending with a newline.
            output += exceptionTitle + ": " + e.toString() + "\n";
        }
        return output;
    }

    /**
     * Lists the public methods of the TelephonyManager class, not the runtime subclass, after
     * cutting removeA and "java.lang." from each signature. A method gets a line if it is
     * getter-like, mentions listen or modem, or withTelephony is set. Instance reads go through
     * telephonyManager and static reads through the class named removeText; failed reads show as
     * -1, false or "na".
     */
    public static String dumpTelephonyManager(TelephonyManager telephonyManager, String removeText, boolean isVerbose, String removeA, String removeB, String exText, boolean withTelephony) {
        Method[] methods;
        // three sections: readable methods, other non-String methods, other String methods
        String output = "";
        String notPublicIntMethods = "";
        String notPublicStringMethods = "";
        try {
            Class classObj = TelephonyManager.class;
            methods = classObj.getMethods();
            output = "";
            notPublicIntMethods = "";
            notPublicStringMethods = "";
            for (int i = 0; i < methods.length; i ++) {
                String printme = methods[i].toString();
                printme = printme.replace(removeA, "");
                printme = printme.replace("java.lang.", "");
                // Marks signatures destined for the first output section and for String reads:
                // every method when withTelephony is set, else those mentioning getNetwork,
                // getSimCountry or getSimOperator.
                boolean isDoNotRead = withTelephony;
                isDoNotRead = isDoNotRead || printme.contains("getNetwork") || printme.contains("getSimCountry") || printme.contains("getSimOperator");

                // Indexed methods are sampled ten times, or twenty-five times for marked
                // signatures: "public int getNetworkType(int)" with withTelephony false is marked
                // by "getNetwork" and read at 0 to 24.
                int readArrayLimit = 10;
                if (isDoNotRead) {
                    readArrayLimit = 25;
                }

                boolean isGet = false;
                // Getter-like means the text contains " get" or " is" and none of the excluded
                // fragments below; one match among them clears the flag, e.g. any signature
                // containing "Sms".
                isGet =  isGet || printme.contains(" get") || printme.contains(" is");
                isGet = isGet && (!printme.contains("Message"));
                isGet = isGet && (!printme.contains("Sms"));
                isGet = isGet && (!printme.contains("Mms"));
                isGet = isGet && (!printme.contains("ActiveCall"));
                isGet = isGet && (!printme.contains("getCall"));
                isGet = isGet && (!printme.contains("VoiceMail"));
                isGet = isGet && (!printme.contains("getInt"));
                isGet = isGet && (!printme.contains("NetworkSettings"));
                isGet = isGet && (!printme.contains("CdmaEriI"));
                isGet = isGet && (!printme.contains("LockTyp"));
                isGet = isGet && (!printme.contains("USSDVerif"));
                isGet = isGet && (!printme.contains("Ringing"));
                isGet = isGet && (!printme.contains("mPinE"));
                isGet = isGet && (!printme.contains("HearingAid"));
                isGet = isGet && (!printme.contains("PackageNa"));
                isGet = isGet && (!printme.contains("UimLock"));
                isGet = isGet && (!printme.contains("SponImsi"));
                isGet = isGet && (!printme.contains("getIsim"));
                isGet = isGet && (!printme.contains("getKeyLife"));
                isGet = isGet && (!printme.contains("getUA"));
                // Signatures containing "listen" or "modem" are listed even when they are not
                // getter-like; they are read only if one of the typed branches below matches them.
                boolean isListen = printme.contains("listen") || printme.contains("modem");

                if (withTelephony || isGet || isListen) {
                    // Tested before the boolean branch so isWorldPhone is read only when isVerbose
                    // is set; otherwise a fixed permission notice replaces the value.
                    if (printme.contains("isWorldPhone")) {
                        try {
                            if (isVerbose) {
                                String nameMethod = printme.replace("public boolean ", "").replace("()", "");
                                printme = printme + " = ";
                                printme = printme + ReflectiveTelephony.getTelephonyBoolean(telephonyManager, nameMethod, false);
                            } else {
                                printme = printme + " = NO READ PHONE STATE Permission";
                            }
                        } catch (Exception e2) {
                        }
                    } else if (printme.contains("public int")) {
                        String methodName = printme.replace("public int ", "");
                        // Same shapes as the other dumps: no argument gives one value, one int or
                        // one long gives readArrayLimit samples, and other parameter lists get no
                        // value.
                        if (printme.contains("()")) {
                            int ii = ReflectiveTelephony.getTelephonyInt(telephonyManager, methodName.replace("()", ""), -1);
                            printme = printme + " = " + ii;
                        } else if (printme.contains("(int)")) {
                            methodName = methodName.replace("(int)", "");
                            String total = "";
                            for (int k = 0; k < readArrayLimit; k++) {
                                int ks = ReflectiveTelephony.getTelephonyIntArg(telephonyManager, methodName, k, -1);
                                total += String.format(Locale.US, "%d ", ks);
                            }
                            printme = printme + " = [" + total + "]";
                        } else if (printme.contains("(long)")) {
                            methodName = methodName.replace("(long)", "");
                            String total = "";
                            for (int k = 0; k < readArrayLimit; k++) {
                                int ks = ReflectiveTelephony.getTelephonyIntLongArg(telephonyManager, methodName, k, -1);
                                total += String.format(Locale.US, "%d ", ks);
                            }
                            printme = printme + " = [" + total + "]";
                        }
                    } else if (printme.contains("public static int")) {
                        String methodName = printme.replace("public static int ", "");
                        if (printme.contains("()")) {
                            // Static int reads use the class named removeText; failures show as
                            // -1.
                            int ii = getStaticIntValue(removeText, methodName.replace("()", ""), -1);
                            printme = printme + " = " + ii;
                        } else if (printme.contains("(int)")) {
                            methodName = methodName.replace("(int)", "");
                            String total = "";
                            for (int k = 0; k < readArrayLimit; k++) {
                                int ks = ReflectiveTelephony.getStaticIntArg(removeText, methodName, k, -1);
                                total += String.format(Locale.US, "%d ", ks);
                            }
                            printme = printme + " = [" + total + "]";
                        } else if (printme.contains("(long)")) {
                            methodName = methodName.replace("(long)", "");
                            String total = "";
                            for (int k = 0; k < readArrayLimit; k++) {
                                int ks = ReflectiveTelephony.getStaticIntLongArg(removeText, methodName, k, -1);
                                total += String.format(Locale.US, "%d ", ks);
                            }
                            printme = printme + " = [" + total + "]";
                        }
                    } else if (printme.contains("public boolean")) {
                        String methodName = printme.replace("public boolean ", "");
                        if (printme.contains("()")) {
                            boolean bb = ReflectiveTelephony.getTelephonyBoolean(telephonyManager, methodName.replace("()", ""), false);
                            printme = printme + " = " + bb;
                        } else if (printme.contains("(int)")){
                            methodName = methodName.replace("(int)", "");
                            String total = "";
                            for (int k = 0; k < readArrayLimit; k++) {
                                boolean bk = ReflectiveTelephony.getTelephonyBooleanIntArg(telephonyManager, methodName, k, false);
                                total += bk + " ";
                            }
                            printme = printme + " = [" + total + "]";
                        } else if (printme.contains("(long)")){
                            methodName = methodName.replace("(long)", "");
                            String total = "";
                            for (int k = 0; k < readArrayLimit; k++) {
                                boolean bk = ReflectiveTelephony.getTelephonyBooleanLongArg(telephonyManager, methodName, k, false);
                                total += bk + " ";
                            }
                            printme = printme + " = [" + total + "]";
                        }
                    } else if (printme.contains("public static boolean")) {
                        String methodName = printme.replace("public static boolean ", "");
                        if (printme.contains("()")) {
                            boolean ki = ReflectiveTelephony.getStaticBoolean(removeText, methodName.replace("()", ""), false);
                            printme = printme + " = " + ki;
                        }
                    } else if (printme.contains("public String") && isDoNotRead) {
                        String methodName = printme.replace("public String ", "");
                        if (printme.contains("()")) {
                            String ss = ReflectiveTelephony.getTelephonyString(telephonyManager, methodName.replace("()", ""), "na");
                            printme = printme + " = " + ss;
                        } else if (printme.contains("(int)")){
                            // The int form goes through readTelephonyByKind with argInt, which
                            // produces the same "v0, v1, ..., " list that the long branch below
                            // builds inline.
                            printme = printme + " = " + readTelephonyByKind(telephonyManager, methodName.replace("(int)", ""), argInt, readArrayLimit, "na");
                        } else if (printme.contains("(long)")){
                            methodName = methodName.replace("(long)", "");
                            String total = "";
                            String[] totalx = new String[readArrayLimit];
                            // Starts from the signature so the line reads "signature = v0, v1,
                            // ..., " with a trailing comma and space after the last value.
                            total = printme + " = ";
                            for (int k = 0; k < readArrayLimit; k++) {
                                totalx[k] = ReflectiveTelephony.getTelephonyStringLongArg(telephonyManager, methodName, k, "na");
                                total += totalx[k] + ", ";
                            }
                            printme = total;
                        }
                    } else if (printme.contains("public static String") && isDoNotRead) {
                        String methodName = printme.replace("public static String ", "");
                        if (printme.contains("()")) {
                            // A static no-argument String method that returns null writes "null"
                            // here, since getStaticStringNoArg does not substitute its default for
                            // null.
                            String ss = ReflectiveTelephony.getStaticStringNoArg(removeText, methodName.replace("()", ""), "na");
                            printme = printme + " = " + ss;
                        } else if (printme.contains("(int)")) {
                            methodName = methodName.replace("(int)", "");
                            String total = "";
                            String[] totalx = new String[readArrayLimit];
                            total = printme + " = ";
                            for (int k = 0; k < readArrayLimit; k++) {
                                totalx[k] = ReflectiveTelephony.getStaticString(removeText, methodName, k, "na");
                                total += totalx[k] + ", ";
                            }
                            printme = total;
                        } else if (printme.contains("(long)")) {
                            methodName = methodName.replace("(long)", "");
                            String total = "";
                            String[] totalx = new String[readArrayLimit];
                            total = printme + " = ";
                            for (int k = 0; k < readArrayLimit; k++) {
                                totalx[k] = ReflectiveTelephony.getStaticStringLongArg(removeText, methodName, k, "na");
                                total += totalx[k] + ", ";
                            }
                            printme = total;
                        }
                    }

                    // Marked entries go to the main output; others are split by whether the
                    // finished line contains "String ", which also sees the appended values, into
                    // the String and non-String sections that follow the main one.
                    if (isDoNotRead) {
                        output += printme + "\n";
                    } else if (printme.contains("String ")) {
                        notPublicStringMethods += printme + "\n";
                    } else {
                        notPublicIntMethods += printme + "\n";
                    }
                }
            }
        } catch (Exception e) {
            // A failure ends the listing and its message is added to the non-String section, so it
            // appears after the first "(*)" marker.
            notPublicIntMethods += exText + ": " + e.toString();
        }

        // Each extra section is preceded by a blank line and a "(*)" line, even when it is empty.
        output += "\n(*)\n" + notPublicIntMethods;
        output += "\n(*)\n" + notPublicStringMethods;

        return output;
    }

    /**
     * Concatenates readArrayLimit reads of methodName. argInt and argLong pass each index and
     * append ", " after every value, so with a limit of 2 and reads of "a" then null the result is
     * "a, na, " when defaultValue is "na". argNone repeats the same no-argument read with no
     * separator.
     */
    private static String readTelephonyByKind(TelephonyManager telephonyManager, String printme, int operation, int readArrayLimit, String defaultValue) {
        String result = "";
        String methodName = printme;
        if (operation == argNone)  {
            for (int k = 0; k < readArrayLimit; k++) {
                result += ReflectiveTelephony.getTelephonyString(telephonyManager, methodName, defaultValue);
            }
        } else if (operation == argInt)  {
            for (int k = 0; k < readArrayLimit; k++) {
                result += ReflectiveTelephony.getTelephonyStringIntArg(telephonyManager, methodName, k, defaultValue) + ", ";
            }
        } else if (operation == argLong)  {
            for (int k = 0; k < readArrayLimit; k++) {
                result += ReflectiveTelephony.getTelephonyStringLongArg(telephonyManager, methodName, k, defaultValue) + ", ";
            }
        }
        return result;
    }

    /**
     * Static String read through nameMethod(int); null, a missing method or a non-String result
     * leave defaultValue.
     */
    public static String getStaticString(String classX, String nameMethod, int arg, String defaultValue) {
        String output = defaultValue;
        try {
            Class classObj = Class.forName(classX);
            Method method = classObj.getDeclaredMethod(nameMethod, new Class[]{int.class});
            Object retobj = method.invoke(null, arg);
            if (retobj != null) {
                output = (String) retobj;
            }
        } catch (Exception e) {
        }
        return output;
    }

    /**
     * Static String read through nameMethod(long); callers pass int indexes that Java widens to
     * long.
     */
    public static String getStaticStringLongArg(String classX, String nameMethod, long arg, String defaultValue) {
        String output = defaultValue;
        try {
            Class classObj = Class.forName(classX);
            Method method = classObj.getDeclaredMethod(nameMethod, new Class[]{long.class});
            Object retobj = method.invoke(null, arg);
            if (retobj != null) {
                output = (String) retobj;
            }
        } catch (Exception e) {
        }
        return output;
    }

    /**
     * Unlike the other getters there is no null check, so a method that returns null gives null
     * rather than defaultValue; a non-String result still fails the cast and leaves defaultValue.
     */
    public static String getStaticStringNoArg(String classX, String nameMethod, String defaultValue) {
        String output = defaultValue;
        try {
            Class classObj = Class.forName(classX);
            Method method = classObj.getDeclaredMethod(nameMethod);
            output = (String) method.invoke(null);
        } catch (Exception e) {
        }
        return output;
    }

    /**
     * Static boolean read through nameMethod(int); dumpServiceState samples it at 0 to 14.
     */
    public static boolean getStaticBooleanIntArg(String className, String nameMethod, int argValue, boolean defaultValue) {
        boolean output = defaultValue;
        try {
            Class classObj = Class.forName(className);
            Method method = classObj.getDeclaredMethod(nameMethod, new Class[]{int.class});
            Object retobj = method.invoke(null, argValue);
            if (retobj != null) {
                output = (Boolean) retobj;
            }
        } catch (Exception e) {
        }
        return output;
    }

    /**
     * Static no-argument boolean read; only a Boolean result replaces defaultValue.
     */
    public static boolean getStaticBoolean(String className, String nameMethod, boolean defaultValue) {
        boolean output = defaultValue;
        try {
            Class classObj = Class.forName(className);
            Method method = classObj.getDeclaredMethod(nameMethod);
            Object retobj = method.invoke(null);
            if (retobj != null) {
                output = (Boolean) retobj;
            }
        } catch (Exception e) {
        }
        return output;
    }

    /**
     * True only when className declares nameMethod with no parameters; a method of that name
     * taking arguments, or one inherited from a superclass, gives false, as does a class that
     * cannot be loaded.
     */
    public static boolean hasStaticMethod(String className, String nameMethod) {
        boolean hasMethod = false;
        try {
            Class classObj = Class.forName(className);
            classObj.getDeclaredMethod(nameMethod);
            hasMethod = true;
        } catch (Exception e) {
        }
        return hasMethod;
    }

    /**
     * Static int read through nameMethod(int); mapSlots passes subscription ids as the argument,
     * and the dumps pass loop indexes.
     */
    public static int getStaticIntArg(String className, String nameMethod, int argValue, int defaultValue) {
        int output = defaultValue;
        try {
            Class classObj = Class.forName(className);
            Method method = classObj.getDeclaredMethod(nameMethod, new Class[]{int.class});
            Object retobj = method.invoke(null, argValue);
            if (retobj != null) {
                output = (Integer) retobj;
            }
        } catch (Exception e) {
        }
        return output;
    }

    /**
     * Static int read through nameMethod(long); the int loop index from dumpTelephonyManager is
     * widened to long.
     */
    public static int getStaticIntLongArg(String className, String nameMethod, long argValue, int defaultValue) {
        int output = defaultValue;
        try {
            Class classObj = Class.forName(className);
            Method method = classObj.getDeclaredMethod(nameMethod, new Class[]{long.class});
            Object retobj = method.invoke(null, argValue);
            if (retobj != null) {
                output = (Integer) retobj;
            }
        } catch (Exception e) {
        }
        return output;
    }

    /**
     * Same lookup and fallbacks as getStaticInt; getDefaultDataSubId and the dumps use this one.
     */
    public static int getStaticIntValue(String className, String nameMethod, int defaultValue) {
        int output = defaultValue;
        try {
            Class classObj = Class.forName(className);
            Method method = classObj.getDeclaredMethod(nameMethod);
            Object retobj = method.invoke(null);
            if (retobj != null) {
                output = (Integer) retobj;
            }
        } catch (Exception e) {
        }
        return output;
    }

    /**
     * True only when the runtime ServiceState class itself declares a no-argument method of that
     * name.
     */
    public static boolean hasServiceStateMethod(ServiceState serviceState, String methodName) {
        boolean hasMethod = false;
        try {
            Class classObj = serviceState.getClass();
            classObj.getDeclaredMethod(methodName);
            hasMethod = true;
        } catch (Exception e) {
        }
        return hasMethod;
    }

    /**
     * True only when the runtime TelephonyManager class itself declares a no-argument method of
     * that name; a public method inherited from TelephonyManager by a subclass is not seen.
     */
    public static boolean hasTelephonyMethod(TelephonyManager telephonyManager, String methodName) {
        boolean hasMethod = false;
        try {
            Class classObj = telephonyManager.getClass();
            classObj.getDeclaredMethod(methodName);
            hasMethod = true;
        } catch (Exception e) {
        }
        return hasMethod;
    }

    /**
     * Matches the exact parameter list given; with no parameters it behaves like
     * hasTelephonyMethod.
     */
    public static boolean hasTelephonyMethodWithParams(TelephonyManager telephonyManager, String methodName, Class<?>... parameters) {
        boolean hasMethod = false;
        try {
            Class classObj = telephonyManager.getClass();
            classObj.getDeclaredMethod(methodName, parameters);
            hasMethod = true;
        } catch (Exception e) {
        }
        return hasMethod;
    }

    /** The per-slot cell location (a slot-argument variant of getCellLocation), or null. */
    public static android.telephony.CellLocation getCellLocation(TelephonyManager telephonyManager, String nameMethod, int slot) {
        try {
            // Matches only a method declared on the runtime class with a single int parameter;
            // absence, a throw or a result of another type gives null, as does a null result.
            Method method = telephonyManager.getClass().getDeclaredMethod(nameMethod, int.class);
            return (android.telephony.CellLocation) method.invoke(telephonyManager, slot);
        } catch (Exception e) {
            return null;
        }
    }

    /** The per-slot neighbouring cells (a slot-argument variant of getNeighboringCellInfo), or null. */
    @SuppressWarnings("unchecked")
    public static java.util.List<android.telephony.NeighboringCellInfo> getNeighboringCells(TelephonyManager telephonyManager, String nameMethod, int slot) {
        try {
            // The cast checks only that the result is a List; element types are not checked here,
            // so a wrong element type surfaces later at the caller.
            Method method = telephonyManager.getClass().getDeclaredMethod(nameMethod, int.class);
            return (java.util.List<android.telephony.NeighboringCellInfo>) method.invoke(telephonyManager, slot);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Registers listener for events on one slot through a listen method taking the slot as its
     * last argument. False when the phone has no such method or the call failed.
     */
    public static boolean listenForSubscription(TelephonyManager telephonyManager, String nameMethod, int slot,
            android.telephony.PhoneStateListener listener, int events) {
        try {
            // The lookup signature is (PhoneStateListener, int, int), so a listen method with any
            // other parameter list is not found and false is returned.
            Method method = telephonyManager.getClass().getDeclaredMethod(nameMethod,
                    android.telephony.PhoneStateListener.class, int.class, int.class);
            // events is passed before slot; both are int, so swapping them would still match the
            // signature and register the wrong values without any error.
            method.invoke(telephonyManager, listener, events, slot);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Active subscription ids read through the subscription manager's id-list method, padded with
     * -2 (no subscription) to simCount entries.
     */
    public static int[] getActiveSubIds(Resources resources, SubscriptionManager subscriptionManager, int simCount) {
        // Reads the id list through the resource-named no-argument method; a failed read comes
        // back as {-1}.
        int[] ids = getSubscriptionManagerIntArrayNoArg(subscriptionManager, resources.getString(R.string.getActiveSubIdList), -1);
        // Any list whose first entry is -1, including the failure result, is returned as is,
        // without padding.
        if (ids.length > 0 && ids[0] == -1) {
            return ids;
        }
        // Pads to the larger of simCount and the list length: ids {3} with simCount 2 give {3,
        // -2}; an empty list with simCount 2 gives {-2, -2}; a list longer than simCount is copied
        // whole.
        int[] result = new int[Math.max(simCount, ids.length)];
        for (int i = 0; i < result.length; i++) {
            result[i] = i < ids.length ? ids[i] : -2;
        }
        return result;
    }

    /**
     * SIM count from the phone-count method, else (with READ_PHONE_STATE) the most active
     * subscriptions the phone allows; -1 when neither answers.
     */
    public static int countSims(TelephonyManager telephonyManager, android.content.Context context, boolean hasPhoneStatePermission) {
        // First try: the resource-named phone-count method read by reflection on TelephonyManager,
        // -1 on failure.
        int count = getTelephonyInt(telephonyManager, context.getString(R.string.getPhoneCount), -1);
        // The fallback runs only when the first read gave 0 or less, the caller reports the
        // phone-state permission, and the API level is at least 22, where SubscriptionManager.from
        // exists.
        if (count <= 0 && hasPhoneStatePermission && android.os.Build.VERSION.SDK_INT >= 22) {
            try {
                count = SubscriptionManager.from(context).getActiveSubscriptionInfoCountMax();
            } catch (Exception e) {
                count = -1;
            }
        }
        // Zero and negative counts collapse to -1, so callers see either a positive count or -1;
        // if getPhoneCount gives -1 and the fallback gives 2, the result is 2.
        return count > 0 ? count : -1;
    }

    /**
     * Slot index of each subscription id through the subscription manager's slot lookup. An id the
     * lookup can't place keeps its position when hasCdmaSlot is set (a CDMA slot may carry no
     * subscription), else gets -1.
     */
    public static int[] mapSlots(Resources resources, int[] subIds, boolean hasCdmaSlot) {
        // One slot per id, in the same order as subIds.
        int[] slots = new int[subIds.length];
        String className = resources.getString(R.string.sm_class);
        String nameMethod = resources.getString(R.string.getSlotIndex);
        for (int i = 0; i < subIds.length; i++) {
            int slot = getStaticIntArg(className, nameMethod, subIds[i], -1);
            // With subIds {1, 5} where the lookup gives 0 for the first and -1 for the second, the
            // result is {0, 1} when hasCdmaSlot is set and {0, -1} when it is not.
            slots[i] = slot >= 0 ? slot : (hasCdmaSlot ? i : -1);
        }
        return slots;
    }
}
