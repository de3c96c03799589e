/*
 * Keeps an ordered queue of GET request URLs built from pings and sends them to the remote server
 * one at a time through the remote connection, which calls back as this object's delegate on
 * success or failure. At most one URL is in flight, held in currentURLBeingProcessed. A new URL
 * equal to the in-flight one or to a queued one is dropped; other URLs wait in unprocessedURLs.
 * Each change is written as a JSON list to a file, with the in-flight URL first, and the
 * constructor reloads that list so unsent requests survive a restart. A reply frees the in-flight
 * slot, starts the next queued URL and hands the parsed reply to a weakly held delegate.
 */
package com.garlano.agcrossselling2.server;

import com.garlano.agcrossselling2.ping.AGCrossSelling2Ping;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Gson;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Utils;
import com.garlano.agcrossselling2.utils.FileUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Connects the SDK with the Remote Server
 * Takes care of serializing/deserializing
 * requests in case they cannot be sent due to
 * network or other reasons
 */
public class AGCrossSelling2ServerBridge implements AGCrossSelling2RemoteConnection.AGCrossSelling2RemoteConnectionDelegate {
    /**
     * Held weakly so the bridge does not keep its delegate alive; a reply is not passed on once
     * the delegate has been collected.
     */
    private WeakReference<AGCrossSelling2ServerBridgeDelegate> delegate;

    private AGCrossSelling2RemoteConnection remoteConnection;
    /**
     * Null when no request is in flight; only one GET is sent at a time.
     */
    private String currentURLBeingProcessed = null;
    /**
     * Waiting URLs in send order; a URL that failed to reach the server is pushed back to the
     * head.
     */
    private LinkedList<String> unprocessedURLs = new LinkedList<String>();

    public AGCrossSelling2ServerBridge(AGCrossSelling2RemoteConnection remoteConnection) {
        this.remoteConnection = remoteConnection;

        // Only restores the saved queue; nothing is sent until executePendingRequests or sendPing
        // is called.
        load();
    }

    public WeakReference<AGCrossSelling2ServerBridgeDelegate> getDelegate() {
        return delegate;
    }

    public void setDelegate(AGCrossSelling2ServerBridgeDelegate delegate) {
        this.delegate = new WeakReference<AGCrossSelling2ServerBridgeDelegate>(delegate);
    }

    /**
     * Returns true only when this ping's URL went out at once. A queued or duplicate ping returns
     * false, and a ping with null attributes sends nothing.
     */
    public boolean sendPing(AGCrossSelling2Ping ping) {
        boolean generated = false;

        if (ping.getAttributes() != null) {
            String baseURL = AGCrossSelling2Utils.AGCS2_REMOTE_URL;
            String queryParameters = getQueryStringFromBaseURLWithAttributes(baseURL, ping.getAttributes());
            
            // Example: attributes a=1 and b="x y", iterated in that order, give the base URL
            // followed by ?a=1&b=x+y.
            String urlWithQueryParameters = baseURL + "?" + queryParameters;

            generated = sendRequestWithURL(urlWithQueryParameters, false);
        }

        return generated;
    }

    /**
     * isPending is true only for a URL just polled from the queue, so it skips the queue-first
     * branch and is sent directly.
     */
    private boolean sendRequestWithURL(String urlWithQueryParameters, boolean isPending) {
        boolean requestSent = false;

        // A URL equal to the in-flight one or to a queued one is dropped, and false is returned.
        if (!isRequestWithUrlAlreadyPresent(urlWithQueryParameters)) {
            if (isRequestInProgress()) {
                addURLToUnprocessed(urlWithQueryParameters);
                // Saved at once, so the queued URL is on disk if the process dies mid-request.
                save();
            }
            else if (!isPending && areUnprocessedRequests()) {
                addURLToUnprocessed(urlWithQueryParameters);
                executePendingRequests();
            }
            else {
                // Marked and saved before the GET so the file already lists this URL if the
                // process stops before the reply arrives.
                markRequestInProgressWithURL(urlWithQueryParameters);
                save();
                remoteConnection.sendGetRequestToUrlWithDelegate(urlWithQueryParameters, this);

                requestSent = true;
            }
        }

        return requestSent;
    }

    private boolean isRequestWithUrlAlreadyPresent(String urlWithQueryParameters) {
        return (currentURLBeingProcessed != null && currentURLBeingProcessed.equals(urlWithQueryParameters))
                || (unprocessedURLs.contains(urlWithQueryParameters));
    }

    private boolean areUnprocessedRequests() {
        return unprocessedURLs.size() > 0;
    }

    private boolean isRequestInProgress() {
        return currentURLBeingProcessed != null;
    }

    private void addURLToUnprocessed(String URL) {
        unprocessedURLs.add(URL);
    }

    private void markRequestInProgressWithURL(String URL) {
        currentURLBeingProcessed = URL;
    }

    /**
     * Does nothing while a request is in flight or the queue is empty; otherwise it removes the
     * head and sends it, so one call starts at most one request.
     */
    public void executePendingRequests() {
        if (!isRequestInProgress()) {
            String nextRequestURL = fetchNextRequestURL();

            if (nextRequestURL != null) {
                sendRequestWithURL(nextRequestURL, true);
            }
        }
    }

    public String fetchNextRequestURL() {
        // Removes and returns the head, or null when the queue is empty.
        return unprocessedURLs.poll();
    }

    /**
     * Joins key=value pairs with & in the map's iteration order. Values are URL-encoded as UTF-8
     * and keys are not. A null value throws NullPointerException from toString.
     */
    public String getQueryStringFromBaseURLWithAttributes(String baseURL, AbstractMap<String, Object> attributes) {
        String queryString = "";

        Iterator<Map.Entry<String, Object>> it = attributes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> pairs = it.next();

            String value = null;
            try {
                value = pairs.getValue().toString();
                value = URLEncoder.encode(value, "UTF-8");
            }
            catch (UnsupportedEncodingException e) {}

            queryString += pairs.getKey().toString() + "=" + value;
            if (it.hasNext()) {
                queryString += "&";
            }
        }

        return queryString;
    }
    
    /* Remote  Connection Delegate */
    @Override
    public void receivedResponseFromTheServer(JsonElement serverResponse) {
        // The slot is freed and saved before draining, so the next queued URL can start and the
        // file no longer lists the finished one. The delegate sees the reply only after that next
        // request has been sent.
        urlBeingProcessedFinished();
        save();
        executePendingRequests();

        AGCrossSelling2ServerBridgeDelegate currentDelegate = delegate.get();
        if (currentDelegate != null) {
            // Gson turns the JSON object into a map with its default types; for example, numbers
            // become Double.
            HashMap<String, Object> responseAsMap = new Gson().fromJson(serverResponse, HashMap.class);
            currentDelegate.receivedResponseFromServer(responseAsMap);
        }
    }

    private void urlBeingProcessedFinished() {
        currentURLBeingProcessed = null;
    }

    @Override
    public void unableToReachToServer() {
        // The failed URL goes back to the head of the queue, so pings keep their order, and the
        // queue is saved. Nothing is retried here; it waits for the next
        // executePendingRequests or send.
        unprocessedURLs.addFirst(currentURLBeingProcessed);
        urlBeingProcessedFinished();
        save();
    }
    
    /* END OF - Remote Connection Delegate */

    private void save() {
        // Works on a copy so the live queue is not changed when the in-flight URL is put at index
        // 0.
        LinkedList<String> urlsWithCurrentURLAdded = (LinkedList<String>) unprocessedURLs.clone();
        if (currentURLBeingProcessed != null) {
            urlsWithCurrentURLAdded.add(0, currentURLBeingProcessed);
        }
        
        String json = AGCrossSelling2Gson.getSingleton().toJson(urlsWithCurrentURLAdded);
        FileUtils.saveStringToFileWithName(json, AGCrossSelling2Utils.AGCS2_REMOTE_REQUESTS_FILENAME);
    }

    private void load() {
        String jsonFromCache = FileUtils.loadStringFromFileWithName(AGCrossSelling2Utils.AGCS2_REMOTE_REQUESTS_FILENAME);

        if (jsonFromCache != null) {
            // The in-flight URL saved at the head becomes the first pending URL, so it is sent
            // again after a restart. A file holding JSON null gives null, which is replaced below
            // by an empty list.
            this.unprocessedURLs = AGCrossSelling2Gson.getSingleton().fromJson(jsonFromCache, LinkedList.class);

            if (this.unprocessedURLs == null) {
                this.unprocessedURLs = new LinkedList<String>();
            }
        }
    }

    public void reset() {
        // Clears the queue and the in-flight slot in memory, then deletes the file instead of
        // saving an empty list.
        unprocessedURLs = new LinkedList<String>();
        currentURLBeingProcessed = null;

        FileUtils.deleteFileWithName(AGCrossSelling2Utils.AGCS2_REMOTE_REQUESTS_FILENAME);
    }

    /**
     * Returns the live list, so changes made through it bypass the duplicate check and are not
     * written until the next save.
     */
    public LinkedList<String> getUnprocessedURLs() {
        return unprocessedURLs;
    }

    public String getCurrentURLBeingProcessed() {
        return currentURLBeingProcessed;
    }
}
