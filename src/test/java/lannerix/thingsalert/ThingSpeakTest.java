/*
 * Tests the ThingSpeak screen, its settings, the alarm-driven alert service and the SMS-sending
 * ChannelService against an in-process ThingSpeakServer. setUp moves the default time zone to
 * GMT+03:00, starts the server on a free port, writes 21.5 and then 30.25 to channel 42 and stores
 * matching preferences; tearDown stops the server and restores the zone. Because the newest entry
 * is written just before each test, any time the app shows for it must be the local time now,
 * which assertShowsNow checks. Sent-notification counts live in default preferences under a date
 * string, so tests compare the keys for today and yesterday.
 */
package lannerix.thingsalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import standin.ThingSpeakServer;

/**
 * The ThingSpeak screen and services, run from MainActivity against the ThingSpeak stand-in on
 * 127.0.0.1, on a phone whose time zone is not UTC.
 */
@RunWith(RobolectricTestRunner.class)
public class ThingSpeakTest {

    private final ThingSpeakServer server = new ThingSpeakServer("Greenhouse");
    private String serverUrl;
    private Application app;
    private SharedPreferences prefs;
    private String today;
    private String yesterday;
    /**
     * TimeZone.setDefault changes the whole JVM, so the zone is saved here and restored in
     * tearDown; otherwise later tests would run in GMT+03:00.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        // With the zone away from UTC, showing the server's UTC timestamps without converting them
        // gives a three-hour error, far outside assertShowsNow's five-minute window.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        // Port 0 lets the server pick a free port; start returns it, and serverUrl is what the
        // preferences point at.
        serverUrl = "http://127.0.0.1:" + server.start(0);
        write("42", "21.5");
        write("42", "30.25");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Trigger 25 lies between the two values, so only 30.25 exceeds it; polling interval 1
        // shows up as a 60000 ms alarm, and the daily cap of 3 matters in the ChannelService test.
        prefs.edit().putString("thingspeak_server", serverUrl)
                .putString("channel_number", "42")
                .putString("greater_than_value_for_trigger", "25")
                .putString("interval_for_polling_data", "1")
                .putString("receivers_mobile_number", "5551234")
                .putString("maximum_no_of_sms", "3").apply();
        // Keys are formatted with the app's date format in the shifted zone, so they match the
        // keys the app writes; yesterday is exactly 24 hours back.
        today = new SimpleDateFormat(ThingsConstants.dateFormat).format(new Date());
        yesterday = new SimpleDateFormat(ThingsConstants.dateFormat).format(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L));
    }

    @After
    public void tearDown() {
        server.stop();
        TimeZone.setDefault(zone);
    }

    private void write(String channel, String value) throws Exception {
        // Reading the whole response makes the write finish before the next write or the test goes
        // on.
        try (InputStream in = new URL(serverUrl + "/update?api_key=" + channel + "&field1=" + value).openStream()) {
            in.readAllBytes();
        }
    }

    private ThingspeakActivity openThingSpeak() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.open_thingspeak).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ThingspeakActivity.class, intent).setup().get();
    }

    /**
     * Calls done, then idles the main looper and sleeps 50 ms until done is true or millis have
     * passed; a last check fails with "timed out". NodeRedScanTest uses it too.
     */
    static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static String text(ThingspeakActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Waits up to 10 seconds for shown, so error texts as well as data can be awaited.
     */
    private String fetchedResponse(ThingspeakActivity activity, String shown) throws InterruptedException {
        activity.findViewById(R.id.get_channel_data).performClick();
        waitFor(() -> text(activity, R.id.response).contains(shown), 10000);
        return text(activity, R.id.response);
    }

    /** The newest entry was written in setUp, so the time shown must be the local time now. */
    private static void assertShowsNow(String text) throws Exception {
        // Finds Date.toString-style text (weekday, month, day, time, zone, year) and parses it in
        // Locale.US with the zone the text names.
        Matcher time = Pattern.compile("\\w{3} \\w{3} \\d\\d \\d\\d:\\d\\d:\\d\\d \\S+ \\d{4}").matcher(text);
        assertTrue(text, time.find());
        long shown = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(time.group()).getTime();
        // A time off by the three-hour zone offset falls well outside this five-minute window.
        assertTrue(text, Math.abs(System.currentTimeMillis() - shown) < 5 * 60 * 1000L);
    }

    /**
     * Runs SMSIntentService's handler once, synchronously on this thread, and returns the
     * notifications the shadow NotificationManager holds afterwards.
     */
    private List<Notification> runAlertService() {
        Robolectric.buildIntentService(SMSIntentService.class, new Intent(app, SMSIntentService.class))
                .create().handleIntent();
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void screenShowsSettingsAndFetchesTheNewestValue() throws Exception {
        ThingspeakActivity activity = openThingSpeak();
        assertEquals("Selected CHANNEL: 42", text(activity, R.id.channel));
        assertEquals("TRIGGER value: 25", text(activity, R.id.trigger_value_set));
        assertEquals("Notification sent till NOW: 0", text(activity, R.id.sms_count));
        assertEquals("https://api.thingspeak.com/channels/42/charts/1",
                shadowOf(activity.chartView).getLastLoadedUrl());

        String response = fetchedResponse(activity, "Last Value");
        assertTrue(response, response.startsWith("Channel Name: Greenhouse"));
        // 30.25 was written second, so the last value shown must be the newest entry.
        assertTrue(response, response.contains("Last Value:30.25"));
        assertFalse(response, response.contains("Time:null"));
        assertShowsNow(response);
    }

    @Test
    public void unknownChannelOrBadServerShowsThatNoDataCame() throws Exception {
        prefs.edit().putString("channel_number", "999").apply();
        fetchedResponse(openThingSpeak(), "Could not get CHANNEL data");
        prefs.edit().putString("channel_number", "42").putString("thingspeak_server", serverUrl + " ").apply();
        fetchedResponse(openThingSpeak(), "Could not get CHANNEL data");
    }

    @Test
    public void emptySettingsAskForThem() {
        // An empty channel and an empty trigger each give their own toast when the screen opens.
        prefs.edit().putString("channel_number", "").putString("greater_than_value_for_trigger", "").apply();
        openThingSpeak();
        assertTrue(ShadowToast.showedToast("Please update CHANNEL in SETTINGS"));
        assertTrue(ShadowToast.showedToast("Please update TRIGGER value in SETTINGS"));
    }

    @Test
    public void settingsMenuEditsTheKeysTheCodeReads() {
        ThingspeakActivity activity = openThingSpeak();
        shadowOf(activity).clickMenuItem(R.id.settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Every key the code reads needs an EditTextPreference in the settings; text set through
        // it must land under the same key in default preferences.
        String[] keys = {ThingsConstants.channel_number, ThingsConstants.greater_than_value_for_trigger,
                ThingsConstants.interval_for_polling_data, ThingsConstants.receivers_mobile_number,
                ThingsConstants.no_of_records_to_check, ThingsConstants.maximum_no_of_sms, "thingspeak_server"};
        for (String key : keys) {
            ((EditTextPreference) settings.findPreference(key)).setText("7");
            assertEquals(key, "7", prefs.getString(key, ""));
        }
    }

    @Test
    public void notificationCountRefreshesAndResets() {
        ThingspeakActivity activity = openThingSpeak();
        activity.dateAsString = yesterday; // the screen was opened before midnight
        prefs.edit().putInt(today, 2).apply();
        // Although dateAsString still says yesterday, refresh must show today's count of 2, and
        // reset must store 0 under today's key. The two texts differ ("Notifications" and
        // "Notification") and are matched exactly.
        activity.findViewById(R.id.refresh_count).performClick();
        assertEquals("Notifications sent till NOW: 2", text(activity, R.id.sms_count));
        activity.findViewById(R.id.reset_count).performClick();
        assertEquals("Notification sent till NOW: 0", text(activity, R.id.sms_count));
        assertEquals(0, prefs.getInt(today, -1));
    }

    @Test
    public void monitoringAlarmRunsTheAlertServiceAndStops() throws Exception {
        ThingspeakActivity activity = openThingSpeak();
        activity.findViewById(R.id.start_monitoring).performClick();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Polling interval 1 gives 60000 ms, so the setting counts minutes.
        assertEquals(60 * 1000L, alarm.getIntervalMs());

        // Firing the alarm's PendingIntent sends the broadcast, and idling the main looper lets
        // the receiver handle it.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Started services are skipped until SMSIntentService is found, since other services may
        // have been recorded first.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(SMSIntentService.class.getName()));

        // Robolectric only records the started intent, so the service is run directly.
        List<Notification> notifications = runAlertService();
        assertEquals(1, notifications.size());
        String message = notifications.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // With trigger 25, only one alert is posted, for 30.25, and its time must be filled in and
        // local.
        assertTrue(message, message.startsWith("Value at ") && message.endsWith(" is 30.25"));
        assertFalse(message, message.contains("null"));
        assertShowsNow(message);
        // The alert raises today's count in default preferences from 0 to 1.
        assertEquals(1, prefs.getInt(today, 0));
        // Tapping the notification must open MainActivity.
        Intent tap = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        activity.findViewById(R.id.refresh_count).performClick();
        assertEquals("Notifications sent till NOW: 1", text(activity, R.id.sms_count));
        activity.findViewById(R.id.stop_monitoring).performClick();
        // Stopping cancels the repeating alarm, so none is left scheduled.
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void alertNeedsAValueAboveTheTriggerAndStopsAtTheDailyMaximum() {
        // The alert service's feed URL is set directly; results=50 covers both entries.
        prefs.edit().putString("urlForJsonFeed", serverUrl + "/channels/42/field/1.json?results=50")
                .putString("greater_than_value_for_trigger", "30.25").apply();
        assertEquals(0, runAlertService().size());

        // At 30.2, 30.25 qualifies; with a cap of 1, the first run alerts and the second finds
        // today's count already at the cap, so the count stays 1.
        prefs.edit().putString("greater_than_value_for_trigger", "30.2")
                .putString("maximum_no_of_sms", "1").apply();
        assertEquals(1, runAlertService().size());
        runAlertService();
        assertEquals(1, prefs.getInt(today, 0));
    }

    @Test
    public void emptyFeedsArraySendsNothing() {
        // results=0 gives an empty feeds array; even with trigger 0, nothing is sent and today's
        // count stays 0.
        prefs.edit().putString("urlForJsonFeed", serverUrl + "/channels/42/field/1.json?results=0")
                .putString("greater_than_value_for_trigger", "0").apply();
        assertEquals(0, runAlertService().size());
        assertEquals(0, prefs.getInt(today, 0));
    }

    @Test
    public void channelServiceTextsTheValueEachIntervalAndStopsOnDestroy() throws Exception {
        openThingSpeak();
        // startCommand(0, 1) calls onStartCommand with flags 0 and start id 1.
        ServiceController<ChannelService> service = Robolectric.buildService(ChannelService.class,
                new Intent(app, ChannelService.class)).create().startCommand(0, 1);
        // The service was started before midnight, when that day's cap was reached.
        service.get().dateAsString = yesterday;
        // Yesterday's count is at the cap of 3, but the service must count today, which is still
        // at 0, so a text is sent.
        prefs.edit().putInt(yesterday, 3).apply();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // 90 seconds allows more than the one-minute polling interval set in setUp.
        waitFor(() -> sms.getLastSentTextMessageParams() != null, 90000);
        assertEquals("5551234", sms.getLastSentTextMessageParams().getDestinationAddress());
        String text = sms.getLastSentTextMessageParams().getText();
        assertTrue(text, text.startsWith("Value of the channel name: Greenhouse at ") && text.endsWith(" is 30.25"));
        assertShowsNow(text);
        assertEquals(1, prefs.getInt(today, 0));

        service.destroy();
        // exec is private, so reflection reads the executor to check that onDestroy shut it down.
        java.lang.reflect.Field exec = ChannelService.class.getDeclaredField("exec");
        exec.setAccessible(true);
        assertTrue(((ScheduledExecutorService) exec.get(service.get())).isShutdown());
    }
}
