/*
 * A Runnable that, when run, sends one GET to its URL and logs the status line; it returns
 * nothing, so a caller learns neither status nor failure.
 */
package network.utils;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Sends one GET to a URL off the UI thread and logs the answer's status.
 */
public class OpenUrlInThread implements Runnable {

    private static final String TAG = "OpenUrlInThread";
    private final String urlToCall;

    public OpenUrlInThread(String urlToCall) {
        this.urlToCall = urlToCall;
    }

    @Override
    public void run() {
        Log.d(TAG, "run:start " + urlToCall);
        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpResponse response = httpClient.execute(new HttpGet(urlToCall));
            Log.d(TAG, "Status: " + response.getStatusLine());
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.toString());
        } finally {
            // Runs whether or not the request worked, freeing the client's connections; the
            // response body is never read.
            httpClient.getConnectionManager().shutdown();
        }
        Log.d(TAG, "run:end");
    }
}
