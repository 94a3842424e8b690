/*
 * Finds hosts on the phone's Wi-Fi subnet that accept connections on TCP port 1880, then lists
 * them with actions for each one. onCreate shows a progress dialog and starts ScanDevices, whose
 * background step hands each address from .0 to .254 of the subnet to a NodeRedCheck on a thread
 * pool and waits for the pool to end. Those workers add open hosts to reachableList and a
 * placeholder label to deviceIpAndNameMap, and the UI thread reads both. When the scan ends, and
 * in the button handlers, the layout is drawn from that list; listNames also starts GetHostName
 * tasks whose HTTP replies replace the labels.
 */
package lannerix.thingsalert;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.stealthcopter.networktools.PortScan;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import network.utils.OpenUrlInThread;

import okhttp3.HttpUrl;

import retrofit.RetrofitAPIInterface;
import retrofit.RetrofitClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import wifi_iot.HostDetails;

public class NodeRedScan extends AppCompatActivity {

    private static final String TAG = "NodeRedScan";
    /**
     * Application context, stored statically by onCreate; the scan gets the Wi-Fi service from it
     * and the button handlers build their intents with it.
     */
    private static Context mContext;
    /**
     * Addresses found with port 1880 open, in the order the scan callbacks report them. A
     * copy-on-write list lets scan threads append while the UI thread iterates over it in
     * updateList, listNames and listServices.
     */
    private List<String> reachableList = new CopyOnWriteArrayList<String>();
    /**
     * Maps an IP string to its display label. The scan stores the label "IP Address: x", and
     * GetHostName later overwrites it with the reported host name. Scan and reply threads put
     * into it at once, so it is synchronized.
     */
    private Map deviceIpAndNameMap = Collections.synchronizedMap(new HashMap());
    private LinearLayout linearLayout;
    WebView webView;
    /**
     * Default shared preferences; the service buttons write the target host, port and path here
     * before launching another screen.
     */
    SharedPreferences defaultPreferences = null;

    /**
     * Horizontal dialog whose progress follows the last address handed to the pool, out of a
     * maximum of 255.
     */
    ProgressDialog progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_node_red_scan);
        mContext = getApplicationContext();
        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        progressBar = new ProgressDialog(this);
        progressBar.setCancelable(true);
        progressBar.setMessage("Scanning");
        progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressBar.setProgress(0);
        progressBar.setMax(255);
        progressBar.show();
        linearLayout = findViewById(R.id.list_layout);
        webView = findViewById(R.id.webView);
        // The task holds only a weak reference to the application context, so doInBackground does
        // nothing if that context has been collected.
        ScanDevices sniffTask = new ScanDevices(mContext);
        sniffTask.execute();
    }

    /**
     * Runs the subnet sweep off the UI thread and then, on the UI thread, draws the found hosts
     * and closes the dialog.
     */
    private class ScanDevices extends AsyncTask<Void, Void, Void> {

        private WeakReference<Context> mContextRef;

        public ScanDevices(Context context){
            mContextRef = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d("NodeRedScan", "Let's sniff the network");

            try
            {
                Context context = mContextRef.get();

                if (context != null)
                {
                    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo connectionInfo = wm.getConnectionInfo();
                    // The Wi-Fi address comes back as an int; Formatter turns it into dotted form,
                    // such as 192.168.1.23.
                    int ipAddress = connectionInfo.getIpAddress();
                    String ipString = Formatter.formatIpAddress(ipAddress);

                    Log.d("NodeRedScan", "activeNetwork: " + activeNetwork);
                    String networkInfo = "Network Info:" + activeNetwork + "\nSSID->" + connectionInfo.getSSID() + "\nNetworkId->" + connectionInfo.getNetworkId();
                    Log.d("NodeRedScan", "All Details: " + networkInfo);

                    String prefix = ipString.substring(0, ipString.lastIndexOf(".") + 1);
                    Log.d("NodeRedScan", "prefix: " + prefix);
                    // At most 100 checks run at once; the remaining addresses wait in the pool's
                    // queue.
                    ExecutorService executor = Executors.newFixedThreadPool(100);
                    for (int i = 0; i < 255; i++) {
                        String deviceIpToTest = prefix + String.valueOf(i);
                        // Progress follows submission, not completion, so the bar reaches 254 as
                        // soon as every task is queued.
                        progressBar.setProgress(i);
                        Runnable worker = new NodeRedCheck(deviceIpToTest);
                        executor.execute(worker);
                    }
                    // shutdown refuses new tasks but lets queued checks run; awaitTermination then
                    // blocks this background thread for up to 10 minutes, so onPostExecute reads
                    // the list only after the pool's tasks have ended or the wait has expired.
                    executor.shutdown();
                    try {
                        executor.awaitTermination(10, TimeUnit.MINUTES);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
            catch(Throwable t)
            {
                Log.e(TAG, "Exception during scanning", t);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void results) {
            Log.d("NodeRedScan", "onPostExecute:start");
            progressBar.setMessage("Checking connected DEVICES");
            progressBar.setProgress(0);
            // The maximum is reset to the host count, though the dialog is dismissed right after
            // the list is drawn.
            progressBar.setMax(reachableList.size());
            updateList();
            progressBar.dismiss();
            Log.d("NodeRedScan", "onPostExecute:end");
        }
    }

    /**
     * Appends, for each host in reachableList, a label built from its map entry and address,
     * followed by two empty TextViews as spacing. It does not clear the layout itself, so
     * refreshView and listNames clear it first. A host with no map entry shows the text null on
     * its first line.
     */
    private void updateList() {
        Log.d("NodeRedScan", "updateList:start");
        for (String deviceIp : reachableList) {
            TextView titleView = new TextView(getApplicationContext());
            titleView.setText(deviceIpAndNameMap.get(deviceIp) + "\n" + "IP Address: " + deviceIp);
            titleView.setTextColor(Color.parseColor("#802B67"));
            titleView.setBackgroundColor(Color.parseColor("#C9FA3D"));
            linearLayout.addView(titleView);
            TextView space = new TextView(getApplicationContext());
            space.setText("");
            linearLayout.addView(space);
            TextView space1 = new TextView(getApplicationContext());
            space1.setText("");
            linearLayout.addView(space1);
            Log.d("NodeRedScan", "updateList:end");
        }
    }

    /**
     * Checks one address for an open TCP port 1880, waiting at most 5000 ms for a connection.
     */
    public class NodeRedCheck implements Runnable {

        private final String address;

        NodeRedCheck(String address) {
            this.address = address;
        }

        @Override
        public void run() {
            try {
                PortScan.onAddress(address).setTimeOutMillis(5000).setPort(1880).doScan(new PortScan.PortListener() {
                    @Override
                    public void onResult(int portNo, boolean open) {
                        if (open) {
                            // The contains check keeps an address from being listed twice if the
                            // listener reports it open more than once, and gives the host the
                            // placeholder label that GetHostName may later replace.
                            if (!reachableList.contains(address)) {
                                reachableList.add(address);
                                deviceIpAndNameMap.put(address, "IP Address: " + address);
                                Log.d("NodeRedScan", "portNo is OPEN for IP Address: " + address);
                            }
                        }
                    }

                    @Override
                    public void onFinished(ArrayList<Integer> openPorts) {
                    }
                });
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Redraws the list from the current reachableList and map without scanning again, which picks
     * up any names that GetHostName replies have stored since the last draw.
     */
    public void refreshView(View view) {
        Log.d("NodeRedScan", "refreshView:start");
        linearLayout.removeAllViews();
        updateList();
        Log.d("NodeRedScan", "refreshView:end");
    }

    /**
     * Starts one GetHostName task per listed host on a pool of 10 threads, waits up to 10 minutes
     * for those tasks, then redraws. Each task only queues an asynchronous HTTP call, so the wait
     * covers the queuing; names that arrive after the redraw show up on the next refreshView.
     */
    public void listNames(View view) {
        Log.d("NodeRedScan", "listNames:start");
        linearLayout.removeAllViews();
        ExecutorService checkHostNameExecutor = Executors.newFixedThreadPool(10);
        for (String deviceIp : reachableList) {
            try {
                try {
                    Runnable worker = new GetHostName(deviceIp);
                    checkHostNameExecutor.execute(worker);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                Log.d("NodeRedScan", "deviceIp: " + deviceIp + " is not reachable and so REMOVED" + e.toString());
            }
        }
        try {
            checkHostNameExecutor.shutdown();
            checkHostNameExecutor.awaitTermination(10, TimeUnit.MINUTES);
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateList();
        Log.d("NodeRedScan", "listNames:end");
    }

    /**
     * Rebuilds the layout with each host's label plus buttons for Node-RED on port 1880, the web
     * page on port 80, starting the video stream and viewing it. Each host's buttons go into a
     * verticalLayout of its own.
     */
    public void listServices(View view) {
        linearLayout.removeAllViews();
        Log.d("NodeRedScan", "refreshIoTList:start");
        for (final String deviceIp : reachableList) {
            // Each host gets its own vertical layout holding its label and four buttons.
            LinearLayout verticalLayout = new LinearLayout(getApplicationContext());
            verticalLayout.setOrientation(LinearLayout.VERTICAL);
            verticalLayout.setVerticalGravity(4);
            verticalLayout.setHorizontalGravity(4);
            TextView hostIpAndName = new TextView(getApplicationContext());
            // Same label text as updateList: the map entry, which is the host name once
            // GetHostName has stored one, then the address.
            String hostIpAndNameStr = deviceIpAndNameMap.get(deviceIp) + "\n" + "IP Address: " + deviceIp;
            hostIpAndName.setText(hostIpAndNameStr);
            hostIpAndName.setTextColor(Color.parseColor("#802B67"));
            verticalLayout.addView(hostIpAndName);

                Button myNodeRed = new Button(getApplicationContext());
                myNodeRed.setText("Manage Flows");
                myNodeRed.setTextColor(Color.parseColor("#C180AD"));

                myNodeRed.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.d("NodeRedScan", "deviceIp: " + deviceIp);
                        // Each preference is written by its own edit and apply, and all three are
                        // written before WebViewActivity starts.
                        defaultPreferences.edit().putString("deviceIp", deviceIp).apply();
                        defaultPreferences.edit().putInt("devicePort", 1880).apply();
                        defaultPreferences.edit().putString("urlAfterPort", "").apply();
                        Intent webView = new Intent(mContext, WebViewActivity.class);
                        startActivity(webView);
                    }
                });
                verticalLayout.addView(myNodeRed);

                Button myNodeWebApp = new Button(getApplicationContext());
                myNodeWebApp.setText("WEB");
                myNodeWebApp.setTextColor(Color.parseColor("#C180AD"));

                myNodeWebApp.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.d("NodeRedScan", "deviceIp: " + deviceIp);
                        defaultPreferences.edit().putString("deviceIp", deviceIp).apply();
                        // Same keys as Manage Flows, but with port 80 for the host's web page.
                        defaultPreferences.edit().putInt("devicePort", 80).apply();
                        defaultPreferences.edit().putString("urlAfterPort", "").apply();
                        Intent webView = new Intent(mContext, WebViewActivity.class);
                        startActivity(webView);
                    }
                });

            final String urlAfterPortValue = "stream_simple.html";
            Button myNodeVideoStreamButton = new Button(getApplicationContext());
            myNodeVideoStreamButton.setText("View Video Stream");
            myNodeVideoStreamButton.setTextColor(Color.parseColor("#C180AD"));

            myNodeVideoStreamButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.d("NodeRedScan", "deviceIp: " + deviceIp);
                    defaultPreferences.edit().putString("deviceIp", deviceIp).apply();
                    defaultPreferences.edit().putInt("devicePort", 80).apply();
                    defaultPreferences.edit().putString("urlAfterPort", urlAfterPortValue).apply();
                    String urlToCall = "http://" + deviceIp + ":" + "80" + "/" + urlAfterPortValue.trim();
                    Uri uriUrl = Uri.parse(urlToCall);
                    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                    startActivity(launchBrowser);

                }
            });

            final String urlAfterPortValueStartVideo = "usbcam/startvideo";
            Button myNodeStartVideoStreamButton = new Button(getApplicationContext());
            myNodeStartVideoStreamButton.setText("Start Video Stream");
            myNodeStartVideoStreamButton.setTextColor(Color.parseColor("#C180AD"));

            myNodeStartVideoStreamButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.d("NodeRedScan", "deviceIp: " + deviceIp);
                    defaultPreferences.edit().putString("deviceIp", deviceIp).apply();
                    defaultPreferences.edit().putInt("devicePort", 1880).apply();
                    defaultPreferences.edit().putString("urlAfterPort", urlAfterPortValueStartVideo).apply();
                    String urlToCall = "http://" + deviceIp + ":" + "1880" + "/" + urlAfterPortValueStartVideo.trim();
                    // A one-thread executor runs OpenUrlInThread so the request is not made on the
                    // UI thread; shutdown lets that single task finish and then frees the thread.
                    ExecutorService startVideoExecutor = Executors.newFixedThreadPool(1);
                    try {
                        Runnable worker = new OpenUrlInThread(urlToCall);
                        startVideoExecutor.execute(worker);
                        startVideoExecutor.shutdown();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The toast appears as soon as the task is submitted; it does not wait for the
                    // device to answer.
                    Toast.makeText(getApplicationContext(), "Command SENT,", Toast.LENGTH_LONG).show();

                }
            });

            // Spacers go straight into linearLayout while the buttons go into verticalLayout, so
            // each host block appears below three blank lines, with its buttons in the order
            // Manage Flows, WEB, Start Video Stream, View Video Stream, and one more blank line
            // follows it.
            verticalLayout.addView(myNodeWebApp);
            TextView space2 = new TextView(getApplicationContext());
            space2.setText("");
            linearLayout.addView(space2);
            verticalLayout.addView(myNodeStartVideoStreamButton);
            TextView space3 = new TextView(getApplicationContext());
            space3.setText("");
            linearLayout.addView(space3);
            verticalLayout.addView(myNodeVideoStreamButton);
            TextView space4 = new TextView(getApplicationContext());
            space4.setText("");
            linearLayout.addView(space4);
            linearLayout.addView(verticalLayout);
            TextView space1 = new TextView(getApplicationContext());
            space1.setText("");
            linearLayout.addView(space1);
            Log.d("NodeRedScan", "refreshIoTList:end");
        }
    }

    /**
     * Asks one device for its details over HTTP on port 1880 and, on a reply with a body, replaces
     * that address's label in deviceIpAndNameMap with the reported host name.
     */
    public class GetHostName implements Runnable {

        private final String address;

        GetHostName(String address) {
            this.address = address;
        }

        @Override
        public void run() {
            try {
                Retrofit retrofit = RetrofitClient.getClient();
                String newUrl = "http://" + address + ":1880";
                // Point the shared Retrofit client at this device
                Field field = Retrofit.class.getDeclaredField("baseUrl");
                field.setAccessible(true);
                HttpUrl newHttpUrl = HttpUrl.parse(newUrl);
                field.set(retrofit, newHttpUrl);
                RetrofitAPIInterface.APIInterface apiInterface = retrofit.create(RetrofitAPIInterface.APIInterface.class);
                Call<HostDetails> call = apiInterface.getHostDetails();
                // enqueue returns at once and the callbacks run later on Retrofit's callback
                // thread, so this worker ends before any reply arrives.
                call.enqueue(new Callback<HostDetails>() {
                    @Override
                    public void onResponse(Call<HostDetails> call, Response<HostDetails> response) {
                        HostDetails hostDetails = response.body();
                        // An error status has no body; the address keeps its placeholder label.
                        if (hostDetails == null) {
                            return;
                        }
                        String hostName = hostDetails.getHostname();
                        Log.d(TAG, "Host Name of IP: " + address + " is " + hostName);
                        deviceIpAndNameMap.put(address, hostName);
                    }

                    @Override
                    public void onFailure(Call<HostDetails> call, Throwable t) {
                        call.cancel();
                    }
                });
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
