/*
 * Tests the Node-RED screen end to end against two in-process NodeRedDevice servers. setUp starts
 * both servers and sets the shadow Wi-Fi address before it builds the activity, so the scan that
 * setup() begins can reach them; it then waits until the progress dialog has closed. Tests read
 * the screen by walking the view tree under list_layout: labels gives the sorted non-button texts,
 * and button finds one host's button by its caption. Names and other device answers arrive
 * asynchronously, so tests poll with waitFor and click refresh_view again until the list shows
 * them.
 */
package lannerix.thingsalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.webkit.WebView;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.NodeRedDevice;

/**
 * The Node-RED screen, run from MainActivity with the Wi-Fi address 127.0.0.1 and device stand-ins
 * on 127.0.0.2 and 127.0.0.3.
 */
@RunWith(RobolectricTestRunner.class)
public class NodeRedScanTest {

    /**
     * Each server answers hostdetails with its own name, so a label shows which host answered.
     */
    private final NodeRedDevice two = new NodeRedDevice("node-two");
    private final NodeRedDevice three = new NodeRedDevice("node-three");
    private NodeRedScan scan;

    @Before
    public void setUp() throws Exception {
        // Both must be listening before the activity is built, because the scan probes port 1880
        // on the hosts around the phone's address.
        two.start("127.0.0.2", 1880);
        three.start("127.0.0.3", 1880);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(wifi);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.open_node_red).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Building NodeRedScan from the intent MainActivity started keeps whatever extras that
        // launch adds.
        scan = Robolectric.buildActivity(NodeRedScan.class, intent).setup().get();
        // progressBar hides when the scan ends; waitFor idles the main looper so that UI updates
        // posted by the scan get to run.
        waitFor(() -> !scan.progressBar.isShowing());
    }

    @After
    public void tearDown() {
        two.stop();
        three.stop();
    }

    /**
     * Polls for up to 30 seconds, idling the main looper between 50 ms sleeps, and fails with
     * "timed out" if done is still false.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        ThingSpeakTest.waitFor(done, 30000);
    }

    /**
     * Depth-first walk that adds root and each descendant of the given type to found in layout
     * order, and returns that same list.
     */
    private static <T extends View> List<T> views(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                views(((ViewGroup) root).getChildAt(i), type, found);
            }
        }
        return found;
    }

    private List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (TextView view : views(scan.findViewById(R.id.list_layout), TextView.class, new ArrayList<>())) {
            // Buttons are TextViews too, so they are left out, as are empty texts; sorting makes
            // the order in which hosts answered irrelevant.
            if (!(view instanceof Button) && view.length() > 0) {
                labels.add(view.getText().toString());
            }
        }
        labels.sort(null);
        return labels;
    }

    private Button button(String host, String text) {
        for (ViewGroup block : views(scan.findViewById(R.id.list_layout), ViewGroup.class, new ArrayList<>())) {
            if (((TextView) block.getChildAt(0)).getText().toString().endsWith(host)) {
                for (Button button : views(block, Button.class, new ArrayList<>())) {
                    if (button.getText().toString().equals(text)) {
                        return button;
                    }
                }
            }
        }
        // No block for that host held a button with that caption, so the test fails and names what
        // it looked for.
        throw new AssertionError(text + " for " + host);
    }

    /**
     * Clicks the button, builds the WebViewActivity it started from that intent, and returns the
     * URL its WebView last loaded, so the URL is checked as actually loaded.
     */
    private String pageOpenedBy(Button button) {
        button.performClick();
        Intent intent = shadowOf(scan).getNextStartedActivity();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        return shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void scanListsEachAnsweringHostOnce() {
        assertFalse(scan.progressBar.isShowing());
        // Before names are fetched, each host's label repeats its IP address on both lines;
        // exactly these two entries means each host with port 1880 open is listed once.
        assertEquals(List.of("IP Address: 127.0.0.2\nIP Address: 127.0.0.2",
                "IP Address: 127.0.0.3\nIP Address: 127.0.0.3"), labels());
        // A refresh must redraw the list without adding the hosts again.
        scan.findViewById(R.id.refresh_view).performClick();
        assertEquals(2, labels().size());
    }

    @Test
    public void listNamesLabelsEachHostWithItsOwnName() throws Exception {
        scan.findViewById(R.id.list_names).performClick();
        List<String> named = List.of("node-three\nIP Address: 127.0.0.3", "node-two\nIP Address: 127.0.0.2");
        // Each pass clicks refresh so names that have arrived since are drawn; because labels
        // sorts, node-three comes before node-two.
        waitFor(() -> {
            scan.findViewById(R.id.refresh_view).performClick();
            return labels().equals(named);
        });
    }

    @Test
    public void hostThatDoesNotAnswerKeepsItsPlaceholder() throws Exception {
        // With .3's server stopped before names are requested, only .2 can answer hostdetails.
        three.stop();
        scan.findViewById(R.id.list_names).performClick();
        waitFor(() -> {
            scan.findViewById(R.id.refresh_view).performClick();
            return labels().contains("node-two\nIP Address: 127.0.0.2");
        });
        // A host that does not answer keeps its IP placeholder rather than losing its entry.
        assertTrue(labels().contains("IP Address: 127.0.0.3\nIP Address: 127.0.0.3"));
    }

    @Test
    public void listServicesOpensEachDevicesPages() throws Exception {
        scan.findViewById(R.id.list_services).performClick();
        // Four buttons for each of the two devices gives 8.
        assertEquals(8, views(scan.findViewById(R.id.list_layout), Button.class, new ArrayList<>()).size());

        assertEquals("http://127.0.0.2:1880/", pageOpenedBy(button("127.0.0.2", "Manage Flows")));
        // Manage Flows opens Node-RED's port 1880 and WEB opens port 80, both with an empty path.
        assertEquals("http://127.0.0.3:80/", pageOpenedBy(button("127.0.0.3", "WEB")));

        button("127.0.0.2", "Start Video Stream").performClick();
        waitFor(() -> two.videoStarts() == 1);
        // The start command must reach only the clicked host, so .3's count must stay 0.
        assertEquals(0, three.videoStarts());

        button("127.0.0.2", "View Video Stream").performClick();
        // View Video Stream does not use WebViewActivity; it hands port 80's stream page to
        // another app with ACTION_VIEW.
        Intent browser = shadowOf(scan).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.2:80/stream_simple.html", browser.getDataString());
    }
}
