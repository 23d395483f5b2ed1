/*
 * Opens HTTP or HTTPS connections with shared JSON defaults and reads a whole response body into a
 * String. fetchResponse picks the opener from the URL scheme, and each opener applies
 * applyDefaults. readResponse then triggers the request through getResponseCode, after which the
 * connection is disconnected.
 */
package app.location;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpURLConnectionUtils {

    public static HttpURLConnection openHttpConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        applyDefaults(connection);
        return connection;
    }

    /**
     * The cast throws ClassCastException for a non-https URL, which is why fetchResponse only
     * calls it when the scheme is https.
     */
    public static HttpsURLConnection openHttpsConnection(URL url) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        applyDefaults(connection);
        return connection;
    }

    /**
     * On status 200 it joins the body lines with their line breaks removed. Any other status, 201
     * included, is logged and returned as text such as "error - 404", so callers must recognise
     * that prefix in the returned string.
     */
    private static String readResponse(HttpURLConnection connection) throws IOException {
        StringBuilder result = new StringBuilder();
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()),8192);
            String line = null;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            reader.close();
        }
        else {
            Log.e("HttpURLConnectionUtils", connection.getURL().toString() + " - " + connection.getResponseCode() + " - " + connection.getResponseMessage());
            result.append("error - " + connection.getResponseCode());
        }

        return result.toString();
    }

    public static String fetchResponse(URL url, Boolean isPut) throws IOException {
        HttpURLConnection connection = null;
        if (url.getProtocol().equalsIgnoreCase("https")) {
            connection = HttpURLConnectionUtils.openHttpsConnection(url);
        } else {
            connection = HttpURLConnectionUtils.openHttpConnection(url);
        }
        String data = HttpURLConnectionUtils.readResponse(connection);
        connection.disconnect();
        return data;
    }

    private static void applyDefaults(HttpURLConnection connection) throws IOException {
        // 6*60*1000 = 360000 ms.
        connection.setReadTimeout(6*60*1000); //wait up to 6 minutes to read data
        connection.setConnectTimeout(10*1000); //wait up to 10 seconds to open connection
        // A chunk length of 0 selects the default chunk size; this only matters when a request
        // body is written.
        connection.setChunkedStreamingMode(0);
        connection.setUseCaches(false); //dont cache
        connection.setRequestProperty("charset", "utf-8");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty( "Accept", "application/json");

    }

}
