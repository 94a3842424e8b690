/*
 * Shows the main layout and opens one of two other screens. Both public handlers take a View, the
 * form Android requires for methods named in a layout's onClick attribute. Each handler starts its
 * target activity with an explicit Intent built from the application context.
 */
package lannerix.thingsalert;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    public void openThingSpeak(View v){
        Log.d(TAG, "openThingSpeak:start");
        Intent thingSpeak = new Intent(getApplicationContext(), ThingspeakActivity.class);
        startActivity(thingSpeak);
        Log.d(TAG, "openThingSpeak:end");
    }

    public void openNodeRed(View v){
        Log.d(TAG, "openNodeRed:start");
        Intent nodeRed = new Intent(getApplicationContext(), NodeRedScan.class);
        startActivity(nodeRed);
        Log.d(TAG, "openNodeRed:end");
    }
}
