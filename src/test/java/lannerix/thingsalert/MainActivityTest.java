/*
 * Checks under Robolectric that MainActivity's two buttons start the ThingSpeak and Node-RED
 * screens, by clicking each one and reading the intent the activity's shadow recorded.
 */
package lannerix.thingsalert;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherActivityOpensBothScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.open_thingspeak).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so the second check
        // reads the second click's intent and not the first.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ThingspeakActivity.class.getName(), started.getComponent().getClassName());

        main.findViewById(R.id.open_node_red).performClick();
        started = shadowOf(main).getNextStartedActivity();
        assertEquals(NodeRedScan.class.getName(), started.getComponent().getClassName());
    }
}
