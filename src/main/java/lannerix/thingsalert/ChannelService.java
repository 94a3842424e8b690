/*
 * Polls a JSON feed in the background and sends a text message when the latest reading is too
 * high. onCreate reads the alert settings from default shared preferences, then starts a thread
 * that schedules sendRequest to repeat every few minutes on a single-thread executor. Each poll
 * takes the number and time of the last entry in the feed. When the value exceeds the threshold
 * and today's send count is below the daily cap, it sends an SMS and stores the new count under
 * today's date. onDestroy and onTaskRemoved shut the executor down.
 */
package lannerix.thingsalert;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelService extends Service {
    private static final String TAG = "ChannelService";
    /**
     * Created by startExec on the starter thread, then read and shut down from the lifecycle
     * callbacks on the main thread.
     */
    private ScheduledExecutorService exec;

    String urlToCall;
    String numberOfRecordsToCheck = "50";
    /**
     * Used both as the delay before the first poll and as the gap between polls; a value of 0 or
     * less makes scheduleWithFixedDelay throw IllegalArgumentException, so nothing gets scheduled.
     */
    int intervalForPolling = 1;//Minutes
    /**
     * With the field default of 0, the check numberOfSMSSentToday < maximumSMSPerDay is 0 < 0,
     * which is false, so no SMS is ever sent.
     */
    int maximumSMSPerDay = 0;


    /**
     * Key of the daily SMS counter; set again at each poll, so a new day starts a new count.
     */
    String dateAsString;
    /**
     * A reading must be strictly greater than this to trigger an SMS; it stays 0.0 if the stored
     * text fails to parse.
     */
    double greaterThanValue;
    String mobileNumberToSendSMS;

    public ChannelService() {
        Log.d(TAG, "Inside Constructor");
    }
    SharedPreferences defaultPref;

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate:start");
        // The service is being created
        //get the stored preference value
        defaultPref= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // An empty URL is not checked here; the request then fails inside sendRequest's catch on
        // every poll and is only logged.
        urlToCall = defaultPref.getString("urlForJsonFeed", "");


        Log.d(TAG, "urlForJsonFeed: "+urlToCall);

        mobileNumberToSendSMS = defaultPref.getString("receivers_mobile_number", "");
        Log.d(TAG, "mobileNumberToSendSMS: "+mobileNumberToSendSMS);
        // One outer try: if the threshold fails to parse, every later setting keeps its field
        // default (interval 1, SMS cap 0).
        try{
            String greaterThanValueAsString = defaultPref.getString("greater_than_value_for_trigger", "9999");
            Log.d(TAG, "greaterThanValueAsString: "+greaterThanValueAsString);
            greaterThanValue = Double.parseDouble(greaterThanValueAsString);
            Log.d(TAG, "greaterThanValue: "+greaterThanValue);

            numberOfRecordsToCheck  = defaultPref.getString("no_of_records_to_check", "50");
            Log.d(TAG, "numberOfRecordsToCheck: "+numberOfRecordsToCheck);

            String intervalForPollingAsString  = defaultPref.getString("interval_for_polling_data", "1");
            Log.d(TAG, "intervalForPollingAsString: "+intervalForPollingAsString);

            String numberOfSMSToBeSentPerDayAsString  = defaultPref.getString("maximum_no_of_sms", "3");
            Log.d(TAG, "numberOfSMSToBeSentPerDayAsString: "+numberOfSMSToBeSentPerDayAsString);

            // Guarded on its own so that a formatting failure does not skip the interval and cap
            // parsing below.
            try{
                SimpleDateFormat dateFormat = new SimpleDateFormat(DateTimeConstants.dateFormat);
                dateAsString = dateFormat.format(new Date());
                Log.d(TAG, "dateAsString: "+dateAsString);
            }
            catch(Exception e){
                Log.d(TAG, "Exception during dateFormat"+e.toString());
            }

            // Both values share one try, so a bad interval such as "abc" leaves the interval at 1
            // and also leaves the cap at 0, since the cap line is never reached.
            try{
                intervalForPolling = Integer.parseInt(intervalForPollingAsString);
                Log.d(TAG, "intervalForPolling: "+intervalForPolling);

                maximumSMSPerDay = Integer.parseInt(numberOfSMSToBeSentPerDayAsString);
                Log.d(TAG, "numberOfSMSToBeSentPerDay: "+(maximumSMSPerDay));

            }
            catch(Exception e){
                Log.d(TAG, "Exception during checking intervalForPolling"+e.toString());
            }
        }
        catch(Exception e){
            Log.d(TAG, "Exception: "+e.toString());
        }

        // This thread only sets up the scheduler and then ends; the polls themselves run on the
        // executor's own thread.
        pollingThread = new Thread(){
            @Override
            public void run() {
                startExec();
            }};

        pollingThread.start();
        Log.d(TAG, "onCreate:end");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("LocalService", "Received start id " + startId + ": " + intent);
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    /**
     * Binding is not supported; the service works only when started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    Thread pollingThread;
    /**
     * Fills the result only after all JSON parsing succeeds, so any earlier failure returns the
     * defaults ("", 0.0, ""); the scheduled Runnable ignores the return value.
     */
    private FeedData sendRequest(){
        Log.d(TAG, "sendRequest:start");
        FeedData temperatureData = new FeedData("", 0.0, "");

        HttpClient httpclient = new DefaultHttpClient();

        try {
            HttpGet httpget = new HttpGet(urlToCall);
            // Execute the request
            HttpResponse response;
            response = httpclient.execute(httpget);

            // Only the first line is read, so the whole JSON body must arrive on a single line or
            // the parse below fails.
            BufferedReader r = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            JSONObject jo = new JSONObject(r.readLine());
            JSONObject channel = jo.getJSONObject("channel");
            String name = channel.getString("name");
            Log.d(TAG, "Channel Name: "+name);

            JSONArray feeds = jo.getJSONArray("feeds");
            // Picks the last element of "feeds"; an empty array gives index -1, which throws a
            // JSONException that the outer catch only logs.
            JSONObject last_feed = feeds.getJSONObject((feeds.length()-1));
            double data = last_feed.getDouble("field1");
            Log.d(TAG, "data: "+data);
            String timeStamp = last_feed.getString("created_at");
            Log.d(TAG,"timeStamp: "+timeStamp);

            Date date = null;


            // The time is read in UTC, the feed's zone; a parse failure leaves date null and the
            // SMS shows "null".
            try{
                // The trailing Z in the timestamp is matched as a literal
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DateTimeConstants.timeStampWithX);
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                date = simpleDateFormat.parse(timeStamp);
                Log.d(TAG,"date: "+date);

                Log.d(TAG, "Value of the channel name: "+name+" at "+date+" is "+data);
            }
            catch(Exception e) {
                Log.d(TAG, "Exception: "+e.toString());
            }

            temperatureData.feedName = name;
            temperatureData.last_data = data;
            temperatureData.timestamp = timeStamp;

            // The comparison is strict, so with a threshold of 30 a reading of exactly 30.0 sends
            // nothing.
            if(data>greaterThanValue){
                // Recomputed here only when a reading crosses the threshold, from the device's
                // local date.
                dateAsString = new SimpleDateFormat(DateTimeConstants.dateFormat).format(new Date());
                // Each calendar day gets a new key starting from 0; keys from earlier days stay in
                // preferences.
                int numberOfSMSSentToday = defaultPref.getInt(dateAsString,0);
                // With a cap of 3, messages go out at counts 0, 1 and 2; at count 3 nothing more
                // is sent until the date key changes.
                if(numberOfSMSSentToday<(maximumSMSPerDay)){
                    Log.d(TAG, "Sending SMS");
                    String smsMessage = "Value of the channel name: "+name+" at "+date+" is "+data;
                    Log.d(TAG, "smsMessage: "+smsMessage);
                    SmsManager smsManager = SmsManager.getDefault();
                    // No sent or delivery intents are passed, so the count below rises whether or
                    // not the message is delivered.
                    smsManager.sendTextMessage(mobileNumberToSendSMS, null, smsMessage, null, null);

                    numberOfSMSSentToday++;
                    // apply() updates the in-memory preferences at once and writes to disk later,
                    // so the next poll already sees the new count.
                    defaultPref.edit().putInt(dateAsString, numberOfSMSSentToday).apply();
                    Log.d(TAG, "Incremented count of numberOfSMSSentToday: "+numberOfSMSSentToday);
                }
                else{
                    Log.d(TAG, "Count of numberOfSMSSentToday: "+numberOfSMSSentToday);
                    Log.d(TAG, "Maximum count of SMS reached. SMS not being sent");
                }
            }
            else{
                Log.d(TAG, "NOT Sending SMS");
            }

            Log.d(TAG, "sendRequest:end");
        }
        catch (Exception e) {
            Log.d(TAG, "Exception: "+e.toString());
        }
        finally {
            // A new client is built for each poll, and this releases its connections even when the
            // request or parsing fails.
            httpclient.getConnectionManager().shutdown();
        }
        return temperatureData;
    }

    private void startExec(){
        Log.d(TAG, "startExec:start");

        // Stops any earlier scheduler first, so only one keeps polling.
        shutDownExec();

        exec = Executors.newSingleThreadScheduledExecutor();
        Log.d(TAG, "creating new executor using Executors.newSingleThreadScheduledExecutor()");
        exec.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                sendRequest();
            }
        }, intervalForPolling, intervalForPolling, TimeUnit.MINUTES);//How frequently (before the first time)

    }
    /**
     * shutdown() lets a poll that is already running finish, while a scheduled executor by default
     * cancels the periodic task's later runs.
     */
    private void shutDownExec(){
        Log.d(TAG, "shutDownExec:start");
        if(exec != null && !exec.isTerminated()) {
            Log.d(TAG, "Inside !exec.isTerminated()");
            exec.shutdown();
        }
        Log.d(TAG, "shutDownExec:end");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy:start");
        shutDownExec();

        // The starter thread has usually ended once startExec returns, so this interrupt normally
        // does nothing.
        if (pollingThread != null && pollingThread.isAlive()) {
            pollingThread.interrupt();
            Log.d(TAG, "pollingThread.interrupt() is SUCCESS");
        }
        Log.d(TAG, "onDestroy:end");
    }

    /**
     * Inner, non-static class holding the last entry's channel name, numeric value and raw
     * timestamp text, so it needs a ChannelService instance.
     */
    public class FeedData {
        public String feedName;
        public double last_data;
        public String timestamp;

        public FeedData(String feedName, double last_data, String timestamp) {
            this.feedName = feedName;
            this.last_data = last_data;
            this.timestamp = timestamp;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved:start");
        super.onTaskRemoved(rootIntent);

        // Repeats the steps onDestroy takes so polling stops when the app's task is removed; the
        // service itself is not stopped here.
        if(exec != null && !exec.isTerminated()) {
            Log.d(TAG, "Inside !exec.isTerminated()");
            exec.shutdown();
            Log.d(TAG, "exec.shutdownNow() is SUCCESS");
        }

        if (pollingThread != null && pollingThread.isAlive()) {
            pollingThread.interrupt();
            Log.d(TAG, "pollingThread.interrupt() is SUCCESS");
        }

        Log.d(TAG, "onTaskRemoved:end");
    }
}
