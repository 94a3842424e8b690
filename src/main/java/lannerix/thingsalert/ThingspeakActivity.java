/*
 * Shows the latest reading and chart for one ThingSpeak channel, shows today's notification count
 * kept in the default preferences, and starts or stops a repeating alarm that broadcasts to
 * SMSScheduleReceiver. onCreate checks the wake-lock permission, and only once it is granted,
 * either at once or through onRequestPermissionsResult, does processFurther load the layout, read
 * the settings, build the feed URL and wire the update button. Until then the view and preference
 * fields stay null. The update button runs sendRequest on a new thread, and the results come back
 * to the UI thread through mHandler and the shared feedData field. Daily counts are stored under a
 * key made from the date in dd-MMM-yyyy form.
 */
package lannerix.thingsalert;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class ThingspeakActivity extends AppCompatActivity {

    private static final String TAG = "ThingspeakActivity";

    WebView chartView;

    TextView responseView;
    TextView channelView;
    TextView triggerValueView;
    TextView smsTillTime;

    Button update;

    String channelId;
    String triggerValue;
    String chartUrl;
    String mobileNumberToSendSMS;
    String intervalForPollingAsString;


    String urlForJsonFeed;
    String numberOfRecordsToCheck = "50";


    /**
     * Created during construction on the main thread, so every runnable posted to it runs on the
     * UI thread, where views may be touched.
     */
    final Handler mHandler = new Handler();

    /**
     * Its timestamp starts empty, so updateResults shows the failure text until a fetch succeeds.
     * The worker thread writes it and updateResults reads it.
     */
    FeedData feedData = new FeedData("m", 0, "");

    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            updateResults();
        }
    };

    final Runnable mStartProgressBar = new Runnable() {
        public void run() {
            startProgressBar();
        }
    };

    final Runnable mStopProgressBar = new Runnable() {
        public void run() {
            stopProgressBar();
        }
    };


    /**
     * smsSchedulingIntent is built once and used for both setRepeating and cancel, so
     * stopMonitoring removes the same alarm that startMonitoring set.
     */
    AlarmManager smsSchedulingManager;
    Intent smsSchedulingReceiver;
    PendingIntent smsSchedulingIntent;
    SharedPreferences defaultPref;


    ProgressDialog progress;

    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;

    /**
     * Preference key for today's notification count. It is set in onCreate and set again in
     * refreshSMSCount and resetSMSCountSent, so those two follow a change of day.
     */
    String dateAsString = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate:Start");

        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
            dateAsString = dateFormat.format(new Date());
            Log.d(TAG, "dateAsString: " + dateAsString);
        }catch(Exception e) {
            Log.d(TAG, "Exception during dateFormat" + e.toString());
        }
        // The list gets at most one entry, the wake-lock permission, and only when it is not yet
        // granted.
        int permissionWakeLock = ContextCompat.checkSelfPermission(ThingspeakActivity.this.getApplicationContext(), Manifest.permission.WAKE_LOCK);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (permissionWakeLock != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WAKE_LOCK);
        }

        // The answer to this request arrives in onRequestPermissionsResult, which calls
        // processFurther or closes the activity.
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(ThingspeakActivity.this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
        } else {
            processFurther();
        }

        Log.d(TAG, "onCreate:end");
    }

    /**
     * Every setting is read once here. Changes made in SettingsActivity show only after the
     * activity is created again, except the polling interval, which startMonitoring reads fresh.
     */
    private void processFurther() {
        defaultPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        setContentView(R.layout.thingspeak_activity);

        chartView = findViewById(R.id.chart);

        responseView = findViewById(R.id.response);
        channelView = findViewById(R.id.channel);
        triggerValueView = findViewById(R.id.trigger_value_set);
        smsTillTime = findViewById(R.id.sms_count);

        // Shows 0 when nothing is stored yet under today's key.
        smsTillTime.setText("Notification sent till NOW: " + defaultPref.getInt(dateAsString,0));

        update = findViewById(R.id.get_channel_data);

        channelId = defaultPref.getString("channel_number", "");

        // An empty channel only warns. The code goes on and builds the feed and chart URLs with an
        // empty channel segment.
        if (channelId.equals("")) {
            Toast.makeText(getApplicationContext(), "Please update CHANNEL in SETTINGS", Toast.LENGTH_LONG).show();
        } else {
            channelView.setText("Selected CHANNEL: " + channelId);
            channelView.setTextColor(Color.parseColor("#000000"));

        }

        triggerValue = defaultPref.getString("greater_than_value_for_trigger", "");
        if (triggerValue.equals("")) {
            Toast.makeText(getApplicationContext(), "Please update TRIGGER value in SETTINGS", Toast.LENGTH_LONG).show();
        } else {
            triggerValueView.setText("TRIGGER value: " + triggerValue);
            triggerValueView.setTextColor(Color.parseColor("#000000"));

        }

        // Kept only for logging here, because startMonitoring reads its own copy with a default of
        // "" rather than "1".
        intervalForPollingAsString = defaultPref.getString("interval_for_polling_data", "1");
        Log.d(TAG, "intervalForPollingAsString: " + intervalForPollingAsString);

        // The URL always asks for 50 results, whatever no_of_records_to_check holds. It is saved
        // to the default preferences under "urlForJsonFeed". An empty channel leaves an empty path
        // segment. The server comes from the "thingspeak_server" setting.
        urlForJsonFeed = defaultPref.getString("thingspeak_server", "https://thingspeak.com") + "/channels/" + channelId + "/field/1.json?results=50";
        Log.d(TAG, "urlForJsonFeed: " + urlForJsonFeed);
        defaultPref.edit().putString("urlForJsonFeed", urlForJsonFeed).apply();

        mobileNumberToSendSMS = defaultPref.getString("receivers_mobile_number", "");
        Log.d(TAG, "mobileNumberToSendSMS: " + mobileNumberToSendSMS);

        // Same key as triggerValue. The "9999" default applies only when the key is absent, so
        // this check catches a stored empty string.
        String greaterThanValue = defaultPref.getString("greater_than_value_for_trigger", "9999");
        if (greaterThanValue.equals("")) {
            Toast.makeText(getApplicationContext(), "Please update greater than VALUE in SETTINGS", Toast.LENGTH_LONG).show();
        }

        // This one Intent carries the backgroundScanStart action for the receiver and is also
        // passed to startService and stopService later.
        smsSchedulingReceiver = new Intent(getApplicationContext(), SMSScheduleReceiver.class);
        smsSchedulingReceiver.putExtra(ThingsConstants.schedulingAction, ThingsConstants.backgroundScanStart);
        // Request code 0 and flags 0. Building the same broadcast again matches this
        // PendingIntent, which is what lets cancel find the alarm.
        smsSchedulingIntent = PendingIntent.getBroadcast(getBaseContext(), 0, smsSchedulingReceiver, 0);

        // The chart host is fixed, unlike the feed URL, which takes its server from the
        // "thingspeak_server" setting.
        chartUrl = "https://api.thingspeak.com/channels/" + channelId + "/charts/1";
        Log.d(TAG, "chartUrl: " + chartUrl);
        chartView.loadUrl(chartUrl);

        smsSchedulingManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        numberOfRecordsToCheck = defaultPref.getString("no_of_records_to_check", "50");

        progress = new ProgressDialog(this);



        // Each click starts a new thread, and clicks are not serialized.
        update.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Fire off a thread to do some work that we shouldn't do directly in the UI   thread
                Thread t = new Thread() {
                    public void run() {
                        // The posts run on the UI thread in this order. feedData is assigned
                        // before mUpdateResults is posted, so updateResults sees the new value.
                        mHandler.post(mStartProgressBar);
                        feedData = sendRequest();
                        mHandler.post(mUpdateResults);
                        mHandler.post(mStopProgressBar);
                    }
                };
                t.start();
            }

        });

    }

    /**
     * Reads the stored count again without changing it.
     */
    public void refreshSMSCount(View view) {
        Log.d(TAG, "refreshSMSCount:start");
        dateAsString = new SimpleDateFormat("dd-MMM-yyyy").format(new Date());
        smsTillTime.setText("Notifications sent till NOW: " + defaultPref.getInt(dateAsString,0));
        Toast.makeText(getApplicationContext(), "Notification Count is REFRESHED", Toast.LENGTH_LONG).show();
        Log.d(TAG, "refreshSMSCount:end");
    }

    /**
     * Writes 0 only under today's key, so counts kept under other days' keys stay as they are.
     */
    public void resetSMSCountSent(View view) {
        Log.d(TAG, "resetSMSCountSent:start");
        dateAsString = new SimpleDateFormat("dd-MMM-yyyy").format(new Date());
        defaultPref.edit().putInt(dateAsString,0).apply();
        smsTillTime.setText("Notification sent till NOW: " + defaultPref.getInt(dateAsString,0));
        Toast.makeText(getApplicationContext(), "Notification Count is RESET", Toast.LENGTH_SHORT).show();
        Log.d(TAG, "resetSMSCountSent:end");
    }

    /**
     * Runs on the worker thread. Any failure, such as no network, bad JSON, a missing field or an
     * empty feeds array (index 0 - 1 = -1 makes getJSONObject throw), is logged and returns a
     * FeedData with an empty name and timestamp.
     */
    private FeedData sendRequest() {
        Log.d(TAG, "sendRequest:start");
        FeedData temperatureData = new FeedData("", 0, "");

        DefaultHttpClient httpClient = new DefaultHttpClient();
        Log.d(TAG, "urlForJsonFeed: " + urlForJsonFeed);
        try {
            HttpGet httpGet = new HttpGet(urlForJsonFeed);
            HttpResponse response = httpClient.execute(httpGet);
            BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            // Only the first line of the body is parsed, so the response JSON must sit on one
            // line.
            JSONObject jo = new JSONObject(br.readLine());
            String name = jo.getJSONObject("channel").getString("name");
            Log.d(TAG, "Channel Name: " + name);

            JSONArray feeds = jo.getJSONArray("feeds");
            // Takes the last element of the feeds array, which holds at most 50 entries because of
            // results=50.
            JSONObject last_feed = feeds.getJSONObject(feeds.length() - 1);

            // getDouble accepts a number or a numeric string, while a null or non-numeric field1
            // throws and the fetch counts as failed.
            double data = last_feed.getDouble("field1");
            Log.d(TAG, "data: " + data);


            String timeStamp = last_feed.getString("created_at");
            Log.d(TAG, "timeStamp: " + timeStamp);

            // The three fields are filled only after every parse step has passed, so a failure
            // never leaves a half-filled result.
            temperatureData.feedName = name;
            temperatureData.last_data = data;
            temperatureData.timestamp = timeStamp;

            Log.d(TAG, "sendRequest:end");
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.toString());
        } finally {
            // The connection manager is shut down whether or not the request succeeded.
            httpClient.getConnectionManager().shutdown();
        }

        return temperatureData;
    }

    /**
     * Runs on the UI thread through mHandler after sendRequest has stored its result in feedData.
     */
    protected void updateResults() {


        Log.d(TAG, "updateResults:start");

        // Only a failed fetch leaves the timestamp empty.
        if (feedData.timestamp.equals("")) {
            responseView.setText("Could not get CHANNEL data");
            return;
        }

        StringBuilder sb = new StringBuilder();


        sb.append("Channel Name: " + feedData.feedName + "\n");
        sb.append("\n");

        String timeStamp = feedData.timestamp;
        System.out.println("timeStamp: " + timeStamp);

        Date date = null;
        try {
            // The quoted 'Z' is matched as literal text, so the format is set to UTC, the feed's
            // zone.
            SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            dt.setTimeZone(TimeZone.getTimeZone("UTC"));
            // If the text does not match the pattern, parse throws, date stays null, and the
            // output reads "Time:null".
            date = dt.parse(timeStamp);

            // Date.toString renders the parsed UTC instant in the device's default time zone.
            sb.append("Time" + date + "\n");
            Log.d(TAG, "Server Timestamp WITHOUT EXCEPTION:" + date);
            sb.append("\n");
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.toString());
            sb.append("Time:" + date + "\n");
            Log.d(TAG, "Server Timestamp DUE TO EXCEPTION:" + date);
        }

        sb.append("Last Value:" + feedData.last_data + "\n");
        sb.append("\n");


        responseView.setText(sb);

        responseView.setTextColor(Color.parseColor("#000000"));

        Log.d(TAG, "updateResults:end");

    }


    private void startProgressBar() {
    }

    private void stopProgressBar() {
        progress.cancel();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        Log.d(TAG, "onRequestPermissionsResult:start");
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Permissions Granted");
            processFurther();

        } else {
            Log.w(TAG, "Permissions DENIED");
            Toast.makeText(getApplicationContext(), "Permissions DENIED, Closing the APP", Toast.LENGTH_LONG).show();
            finish();
        }

    }

    /**
     * A missing interval only warns, and the alarm is still scheduled with the parsed value or 0.
     */
    public void startMonitoring(View view) {
        Log.d(TAG, "startMonitoring:start");

        String intervalForPollingAsString = defaultPref.getString("interval_for_polling_data", "");
        if (intervalForPollingAsString.equals("")) {
            Toast.makeText(this, "Please set INTERVAL in SETTINGS", Toast.LENGTH_SHORT).show();
        }

        int intervalForPolling = 0;
        try {
            intervalForPolling = Integer.parseInt(intervalForPollingAsString);
            Log.d(TAG, "intervalForPolling as int: " + intervalForPolling);
        } catch (Exception e) {
            Log.d(TAG, "Exception during parsing intervalForPolling");
        }

        // Set the alarm here.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // For example, an interval of 5 puts the first run 5 minutes from now and repeats every
        // 300000 ms.
        calendar.add(Calendar.MINUTE, intervalForPolling);
        // The first run is the interval in minutes from now, and it then repeats every interval
        // minutes. An empty or unparsable setting leaves 0, so the first run is now with a 0
        // repeat.
        long interval = intervalForPolling * 60 * 1000L;
        // RTC_WAKEUP uses wall-clock time and wakes the device to deliver the broadcast.
        smsSchedulingManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval, smsSchedulingIntent);
        Log.d(TAG, "Scheduled the SMSScheduleReceiver successfully");

        getApplicationContext().startService(smsSchedulingReceiver);
        Toast.makeText(getApplicationContext(), "Background MONITORING is STARTED", Toast.LENGTH_SHORT).show();

        Log.d(TAG, "startMonitoring:end");
    }

    /**
     * Cancels the alarm that matches smsSchedulingIntent and calls stopService with the same
     * Intent that startMonitoring used.
     */
    public void stopMonitoring(View view) {
        Log.d(TAG, "stopMonitoring:start");

        getApplicationContext().stopService(smsSchedulingReceiver);
        smsSchedulingManager.cancel(smsSchedulingIntent);
        Log.d(TAG, "Stopped the SMSScheduleReceiver");
        Toast.makeText(getApplicationContext(), "Background MONITORING is STOPPED", Toast.LENGTH_SHORT).show();

        Log.d(TAG, "stopMonitoring:end");
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The settings item opens SettingsActivity. Any other item goes to the superclass, and its
        // result is returned.
        switch (item.getItemId()) {
            case R.id.settings:
                Intent settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(settingsIntent);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    /**
     * Inner (non-static) holder for one fetch result: the channel name, the last field1 value, and
     * the raw created_at text that updateResults parses.
     */
    public class FeedData {
        public String feedName;
        public double last_data;
        public String timestamp;

        public FeedData(String name, double data, String timeStamp) {
            feedName = name;
            last_data = data;
            timestamp = timeStamp;
        }
    }
}
