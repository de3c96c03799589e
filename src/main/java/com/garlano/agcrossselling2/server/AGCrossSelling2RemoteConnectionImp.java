/*
 * sendGetRequestToUrlWithDelegate returns at once. The thread it starts calls get, then posts a
 * runnable that only chooses between the delegate's two callbacks by whether get returned null.
 * get opens, reads, closes and disconnects the HttpURLConnection itself, and logs any exception
 * before returning null.
 */
package com.garlano.agcrossselling2.server;

import com.garlano.agcrossselling2.AGCrossSelling2;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Logger;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP GET on a thread of its own; the outcome is handed back on the AGCS2 queue. No answer, an
 * error status or a body that isn't a JSON object count as an unreachable server.
 */
public class AGCrossSelling2RemoteConnectionImp implements AGCrossSelling2RemoteConnection {
    /**
     * Used as both the connect and the read timeout. Running out of time throws inside get and so
     * ends as an unreachable server.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    @Override
    public void sendGetRequestToUrlWithDelegate(final String url, final AGCrossSelling2RemoteConnectionDelegate delegate) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JsonElement response = get(url);
                AGCrossSelling2.postSafeRunnableInAGCS2Queue(new Runnable() {
                    @Override
                    public void run() {
                        if (response != null) {
                            delegate.receivedResponseFromTheServer(response);
                        } else {
                            delegate.unableToReachToServer();
                        }
                    }
                });
            }
        }, "AGCS2-request").start();
    }

    private JsonElement get(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                // Any other status fails without reading the body, even another 2xx such as 204.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                try (Reader body = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                    JsonElement response = JsonParser.parseReader(body);
                    // A body that parses to an array, a primitive or a JSON null is refused in the
                    // same way as a failed request.
                    return response.isJsonObject() ? response : null;
                }
            } finally {
                // Runs after the early return on a bad status as well as after the body is read.
                connection.disconnect();
            }
        } catch (Exception e) {
            AGCrossSelling2Logger.logException(e);
            return null;
        }
    }
}
