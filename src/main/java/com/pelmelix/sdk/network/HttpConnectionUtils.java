/*
 * Builds SDK API requests, sends them as POST bodies over HTTP or HTTPS, and decodes the server's
 * reply into an ApiResponseMessage. createRequestBuilder fills the common request fields, and
 * postMessage encodes the message with its ADAPTER. postBytesWithContentType then opens and
 * configures the connection, gzips large bodies, writes the body with a fixed length and hands the
 * connection to readResponse. Every connection passes through configureConnection before the
 * per-request headers are set, so those later headers override the JSON defaults it writes. A
 * response is returned only for a 200 status that decodes; any other outcome is logged and yields
 * null.
 */
package com.pelmelix.sdk.network;

import android.content.Context;
import android.os.Build;

import com.pelmelix.sdk.messages.ApiRequestMessage;
import com.pelmelix.sdk.messages.ApiResponseMessage;
import com.pelmelix.sdk.model.M2SDKModel;
import com.pelmelix.sdk.utility.AnalyticsCrashReporter;
import com.pelmelix.sdk.utility.M2SdkLogger;
import com.pelmelix.sdk.utility.PermissionChecker;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.util.ByteArrayBuffer;

/**
 * This class contains common utilities used for making network connections.
 */
public class HttpConnectionUtils {

    /**
     * Media types sent as the Content-Type header; toString returns the raw media type so it can
     * be passed straight to setRequestProperty.
     */
    public enum ContentType {
        JSON("application/json"),
        PROTOCOL_BUFFERS("application/x-protobuf");

        private final String mediaType;

        /**
         * Construct a ContentType
         *
         * @param mediaType the string representation of the media type of the content
         */
        ContentType(String mediaType) {
            this.mediaType = mediaType;
        }

        /**
         * Get the string representation of the media type of the content
         *
         * @return the string representation of the media type of the content
         */
        @Override
        public String toString() {
            return mediaType;
        }
    }

    /**
     * Open an HTTPS connection based on the URL
     *
     * @param url URL to open the connection for
     * @throws IOException
     */
    public static HttpsURLConnection openHttpsConnection(URL url) throws IOException {
        // The cast holds only for https URLs; postBytesWithContentType checks the protocol before
        // calling this, but a direct caller passing an http URL would get a ClassCastException.
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        configureConnection(connection);
        return connection;
    }

    /**
     * Configure the HTTP connection to be used for posting data.
     *
     * @param connection the connection to configure
     * @throws IOException
     */
    private static void configureConnection(HttpURLConnection connection) throws IOException {
        // Only logs the timeouts already on the connection; nothing here changes them, so whatever
        // the connection already has stays in effect.
        M2SdkLogger.getLogger().v("HttpURLConnectionUtils", "Timeouts = " + connection.getConnectTimeout() + ", " + connection.getReadTimeout());
        connection.setDoInput(true);
        // Output must be enabled before getOutputStream is called to write the request body.
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("charset", "utf-8");
        // These are defaults: postBytesWithContentType later replaces Content-Type, so only Accept
        // and charset keep the values set here.
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
    }

    /**
     * Create a new ApiRequestMessage with some common fields set.
     *
     * @return An ApiRequestMessage.Builder
     */
    public static ApiRequestMessage.Builder createRequestBuilder(Context context) {
        ApiRequestMessage.Builder requestBuilder = new ApiRequestMessage.Builder();
        M2SDKModel sdkModel = M2SDKModel.getInstance();
        // The version string and version code are fixed literals, the company id and API key come
        // from the M2SDKModel singleton, and the two permission flags are read through
        // PermissionChecker on every call, sent as 1 when true and 0 otherwise.
        requestBuilder.version("8.2.1.18")
                .company_id(sdkModel.company_id)
                .api_key(sdkModel.getAPIKey())
                .version_code(278)
                .android_version(Build.VERSION.SDK_INT)
                .permission_location(PermissionChecker.refreshFineLocation(context) ? 1 : 0)
                .permission_read_phone_state(PermissionChecker.refreshPhoneState(context) ? 1 : 0);
        return requestBuilder;
    }

    /**
     * Post an ApiRequestMessage to the given website.
     *
     * @param url     the URL to send the HTTP request to
     * @param message the ApiRequestMessage to encode, send, and parse a response for
     * @return an ApiResponseMessage
     * @throws IOException
     */
    public static ApiResponseMessage postMessage(URL url, ApiRequestMessage message) throws IOException {
        // postMessage always sends protocol buffers, matching the ADAPTER encoding used on the
        // line above.
        byte[] messageBytes = ApiRequestMessage.ADAPTER.encode(message);
        return postBytesWithContentType(url, messageBytes, ContentType.PROTOCOL_BUFFERS);
    }

    /**
     * Post bytes to the given URL
     *
     * @param url   URL to send the HTTP request to
     * @param bytes the raw bytes to send to the given URL
     * @return an ApiResponseMessage
     * @throws IOException
     */
    public static ApiResponseMessage postBytes(URL url, byte[] bytes) throws IOException {
        return postBytesWithContentType(url, bytes, ContentType.PROTOCOL_BUFFERS);
    }

    /**
     * Post bytes to the given URL with the specified content type
     *
     * @param url         URL to send the HTTP request to
     * @param bytes       the raw bytes to send to the given URL
     * @param contentType the type of content being transmitted
     * @return an ApiResponseMessage
     * @throws IOException
     */
    public static ApiResponseMessage postBytesWithContentType(URL url, byte[] bytes, ContentType contentType) throws IOException {
        // Open Connection
        HttpURLConnection connection;
        // The protocol is compared ignoring case; any scheme other than http or https produces a
        // failed response message without opening a connection or throwing.
        if (url.getProtocol().equalsIgnoreCase("https")) {
            connection = HttpConnectionUtils.openHttpsConnection(url);
        } else if (url.getProtocol().equalsIgnoreCase("http")) {
            connection = (HttpURLConnection) url.openConnection();
            configureConnection(connection);
        } else {
            return new ApiResponseMessage.Builder()
                    .success(false)
                    .details("Invalid URL protocol")
                    .build();
        }

        // Set content type
        connection.setRequestProperty("Accept-Encoding", "");
        // Replaces the application/json Content-Type written by configureConnection with the
        // chosen media type.
        connection.setRequestProperty("Content-Type", contentType.toString());

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Bodies longer than 860 bytes are gzipped into baos, so a 2000-byte body goes out
        // compressed with Content-Encoding gzip, while an 860-byte body is copied unchanged with
        // identity.
        if (bytes.length > 860) {
            connection.setRequestProperty("Content-Encoding", "gzip");
            OutputStream StreamZip = new GZIPOutputStream(baos);
            StreamZip.write(bytes);
            StreamZip.flush();
            // Closing the GZIPOutputStream writes the gzip trailer, so the buffer is complete only
            // after this call and before its length is measured.
            StreamZip.close();
        } else {
            connection.setRequestProperty("Content-Encoding", "identity");
            baos.write(bytes, 0, bytes.length);
        }

        // The length is taken after compression so that Content-Length and fixed-length streaming
        // match the bytes actually written; a mismatch would make the write fail.
        int zip_length = baos.toByteArray().length;
        connection.setRequestProperty("Content-Length", Integer.toString(zip_length));
        connection.setFixedLengthStreamingMode(zip_length);

        // Writing to getOutputStream sends the request; the response is read next, and disconnect
        // runs only after readResponse has consumed the stream.
        baos.writeTo(connection.getOutputStream());
        baos.flush();
        baos.close();

        // Read response
        ApiResponseMessage message = readResponse(connection);

        // Disconnect
        connection.disconnect();

        return message;

    }

    /**
     * Read an ApiResponseMessage from an HTTP response.
     *
     * @param connection the HTTP(S) connection to read from
     * @return an ApiResponseMessage, if it could be read, otherwise null
     * @throws IOException
     */
    private static ApiResponseMessage readResponse(HttpURLConnection connection) throws IOException {
        M2SdkLogger logger = M2SdkLogger.getLogger();
        ApiResponseMessage responseMessage = null;
        // getResponseCode waits for the server's reply; only HTTP 200 is decoded, and every other
        // status falls through to logging and a null result.
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            // Read what was received from the server
            ByteArrayBuffer baf = new ByteArrayBuffer(50);
            int current;

            BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
            byte[] readBytes = new byte[512];

            while ((current = bis.read(readBytes)) != -1) {
                baf.append(readBytes, 0, current);
            }
            bis.close();
            try {
                // A body that fails to decode is logged with the URL and status, and the method
                // still returns null rather than throwing; Exceptions are also sent to the crash
                // reporter, while Errors are only logged.
                responseMessage = ApiResponseMessage.ADAPTER.decode(baf.toByteArray());
            } catch (Exception e) {
                logger.e("HttpURLConnectionUtils",
                        "Exception Parsing Response",
                        connection.getURL().toString() + " - " + connection.getResponseCode() + " - " + e.getMessage());
                AnalyticsCrashReporter.getInstance().recordException(e, null);
            } catch (Error e) {
                logger.e("HttpURLConnectionUtils",
                        "Error Parsing Response",
                        connection.getURL().toString() + " - " + connection.getResponseCode() + " - " + e.getMessage());
            }
        } else {
            // The flag passed to the logger is false for 502, 408 and 504, and true for every
            // other non-200 status.
            boolean retryable = true;

            // Timeout and gateway errors pass false to the logger
            switch (connection.getResponseCode()) {
                case HttpURLConnection.HTTP_BAD_GATEWAY:
                case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                    retryable = false;
                    break;
            }

            logger.e("HttpURLConnectionUtils",
                    "Bad Response Code",
                    connection.getURL().toString() + " - " + connection.getResponseCode() + " - " + connection.getResponseMessage(), retryable);
        }
        return responseMessage;

    }

}
