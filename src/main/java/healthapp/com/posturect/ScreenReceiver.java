/*
 * Starts Orientation_Service when the screen turns on or the user unlocks the device, but only if
 * the isChecked preference saved by the settings screen is true.
 */
package healthapp.com.posturect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

public class ScreenReceiver extends BroadcastReceiver{
    private static final String PREFS_NAME = "Posturect";
    boolean checker;
    Context context=null;

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The preference is read on every broadcast, so a change to the checkbox takes effect
        // without re-creating the receiver.
        checker = settings.getBoolean("isChecked", false);
        this.context = context;
        Log.d("PPOL", "Broadcast Reciever detected change");
        if (checker && (intent.getAction().equals(Intent.ACTION_SCREEN_ON) || (intent.getAction().equals(Intent.ACTION_USER_PRESENT)))) {
            Intent serviceIntent = new Intent(context, Orientation_Service.class);
            // Waits 200 ms on the receiver's thread before the service is started.
            SystemClock.sleep(200);
            context.startService(serviceIntent);
        }
    }
}
