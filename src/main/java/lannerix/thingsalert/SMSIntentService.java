/*
 * Checks a JSON data feed once per received intent and posts a notification when the newest
 * reading is above a configured limit, with a cap per day. onHandleIntent reads the feed URL,
 * threshold, daily cap and today's date string from default shared preferences, then calls
 * sendRequest only if the cap parses as an int. sendRequest fetches the feed, takes the last entry
 * of its feeds array and, if its field1 exceeds the threshold and today's count is below the cap,
 * calls sendNotification and stores the new count. The count's preference key is the formatted
 * date, so each calendar day starts from zero.
 */
package lannerix.thingsalert;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class SMSIntentService extends IntentService {

    public static final String TAG = "SMSIntentService";
    String urlToCall;
    SharedPreferences defaultPref;
    Thread pollingThread;
    String mobileNumberToSendSMS;
    double greaterThanValue;
    String numberOfRecordsToCheck = "50";
    int intervalForPolling = 1;
    String dateAsString;
    int maximumSMSPerDay = 0;

    public SMSIntentService() {
        super("SMSIntentService");
    }

    /**
     * Runs on the IntentService worker thread, so the blocking HTTP call in sendRequest does not
     * stall the UI.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onCreate:start");
        defaultPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        urlToCall = defaultPref.getString(ThingsConstants.urlForJsonFeed, "");
        Log.d(TAG, "urlForJsonFeed: " + urlToCall);
        mobileNumberToSendSMS = defaultPref.getString(ThingsConstants.receivers_mobile_number, "");
        Log.d(TAG, "mobileNumberToSendSMS: " + mobileNumberToSendSMS);
        try {
            // Falls back to 9999 when no threshold is set; a value that is not a number jumps to
            // the outer catch and nothing is fetched.
            String greaterThanValueAsString = defaultPref.getString(ThingsConstants.greater_than_value_for_trigger, "9999");
            Log.d(TAG, "greaterThanValueAsString: " + greaterThanValueAsString);
            greaterThanValue = Double.parseDouble(greaterThanValueAsString);
            Log.d(TAG, "greaterThanValue: " + greaterThanValue);
            numberOfRecordsToCheck = defaultPref.getString(ThingsConstants.no_of_records_to_check, "50");
            Log.d(TAG, "numberOfRecordsToCheck: " + numberOfRecordsToCheck);
            String numberOfSMSToBeSentPerDayAsString = defaultPref.getString(ThingsConstants.maximum_no_of_sms, "3");
            Log.d(TAG, "numberOfSMSToBeSentPerDayAsString: " + numberOfSMSToBeSentPerDayAsString);

            try {
                // Today's date in the device time zone, in the dd-MMM-yyyy pattern, becomes the
                // preference key for the day's alert count.
                SimpleDateFormat dateFormat = new SimpleDateFormat(
                        ThingsConstants.dateFormat);
                dateAsString = dateFormat.format(new Date());
                Log.d(TAG, "dateAsString: " + dateAsString);
            } catch (Exception e) {
                Log.d(TAG, "Exception during dateFormat" + e.toString());
            }

            try {
                // A cap that is not an integer throws here, so sendRequest is skipped for this
                // intent.
                maximumSMSPerDay = Integer.parseInt(numberOfSMSToBeSentPerDayAsString);
                Log.d(TAG, "numberOfSMSToBeSentPerDay: " + maximumSMSPerDay);
                sendRequest();
            } catch (Exception e) {
                Log.d(TAG, "Exception during checking intervalForPolling" + e.toString());
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.toString());
        }
    }

    /**
     * Parses only the first line of the response body, so the feed must be JSON on a single line.
     * It expects channel.name, a feeds array and, in the last feed entry, a numeric field1 and a
     * created_at string; an empty array or a missing field raises a JSONException that is logged
     * and ends the run without an alert.
     */
    private void sendRequest() {
        Log.d(TAG, "sendRequest:start");
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(urlToCall);
        try {
            HttpResponse response = httpClient.execute(httpGet);
            BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            JSONObject jo = new JSONObject(br.readLine());
            String name = jo.getJSONObject("channel").getString("name");
            Log.d(TAG, "Channel Name: " + name);
            JSONArray feeds = jo.getJSONArray("feeds");
            JSONObject last_feed = feeds.getJSONObject(feeds.length() - 1);
            double data = last_feed.getDouble("field1");
            Log.d(TAG, "data: " + data);
            String timeStamp = last_feed.getString("created_at");
            Log.d(TAG, "timeStamp: " + timeStamp);
            Date date = null;
            try {
                // If the timestamp does not parse, date stays null and the alert is still sent,
                // showing "null" as its time. The feed's time is in UTC.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                date = simpleDateFormat.parse(timeStamp);
                Log.d(TAG, "date: " + date);
                Log.d(TAG, "Value of the channel name: " + name + " at " + date + " is " + data);
            } catch (Exception e) {
                Log.d(TAG, "Exception: " + e.toString());
            }
            // The check is strict: with a limit of 30, a reading of 30.5 alerts but 30 does not.
            if (data > greaterThanValue) {
                // With a cap of 3 and a stored count of 2, one notification is posted and 3 is
                // saved; the next run that day finds 3, which is not below 3, and sends nothing.
                int numberOfSMSSentToday = defaultPref.getInt(dateAsString, 0);
                if (numberOfSMSSentToday < maximumSMSPerDay) {
                    Log.d(TAG, "Sending SMS");
                    String notificationMessage = "Value at " + date + " is " + data;
                    Log.d(TAG, "notificationMessage: " + notificationMessage);
                    sendNotification(notificationMessage);
                    numberOfSMSSentToday++;
                    defaultPref.edit().putInt(dateAsString, numberOfSMSSentToday).apply();
                    Log.d(TAG, "Incremented count of numberOfSMSSentToday: " + numberOfSMSSentToday);
                } else {
                    Log.d(TAG, "Count of numberOfSMSSentToday: " + numberOfSMSSentToday);
                    Log.d(TAG, "Maximum count of SMS reached. SMS not being sent");
                }
            } else {
                Log.d(TAG, "NOT Sending SMS");
            }

            Log.d(TAG, "sendRequest:end");
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.toString());
        } finally {
            // Runs on success and on any exception, releasing the client's connections.
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Send notification
     * @param notificationMessage
     */
    private void sendNotification(String notificationMessage) {
        // The fixed ID 0 makes each new alert replace the previous notification rather than add
        // another one.
        int NOTIFICATION_ID = 0;
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("Things Alert Notification")
                        .setContentText(notificationMessage);
// Creates an explicit intent for an Activity in your app which will be shown
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent for every alert, so
        // tapping any of them opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
// Builds the notification and issues it.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

}
