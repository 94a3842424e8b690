/*
 * Builds a device address from three default preferences once, in onCreate, and loads it into the
 * layout's WebView with JavaScript on.
 */
package lannerix.thingsalert;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a device's page: http://deviceIp:devicePort/urlAfterPort, as NodeRedScan stores them in
 * the default preferences.
 */
public class WebViewActivity extends AppCompatActivity {

    private static final String TAG = "WebViewActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        // The values must be stored before this activity starts, because they are read only here.
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String urlToCall = "http://" + defaultPreferences.getString("deviceIp", "") + ":"
                + defaultPreferences.getInt("devicePort", 1880) + "/"
                + defaultPreferences.getString("urlAfterPort", "");
        Log.d(TAG, "urlToCall: " + urlToCall);
        WebView webView = findViewById(R.id.webView);
        // The Node-RED editor needs JavaScript, and its links stay inside this WebView.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(urlToCall);
    }
}
