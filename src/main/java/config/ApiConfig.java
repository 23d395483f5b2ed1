package config;

/**
 * Where the SDK's backend is: the API root the app sets, which is the base of each endpoint URL.
 */
public class ApiConfig {
    private static String apiRoot;

    public static String getApiRoot() {
        return apiRoot;
    }

    public static void setApiRoot(String root) {
        apiRoot = root;
    }

    /**
     * Endpoint names are appended directly, so the root must end with '/'.
     */
    public static String getBaseUrl() {
        return apiRoot;
    }
}
