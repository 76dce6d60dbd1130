/*
 * Drives the RunApp fragment's enable and disable buttons on the launched start screen. It checks
 * the write-settings prompt, the Brightness preference, and the starting and stopping of
 * Orientation_Service. Robolectric only records service starts and stops, so one test builds the
 * service from the recorded intent to see its destroy step restore the brightness.
 */
package healthapp.com.posturect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RunAppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads an int from the app's preferences; -1 means the key was never written.
     */
    private int saved(String key) {
        return app.getSharedPreferences("Posturect", 0).getInt(key, -1);
    }

    private void setBrightness(int level) {
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, level);
    }

    @Test
    public void withoutWriteSettingsTheRunScreenAsksForItAndEnableOnlySaves() throws Exception {
        // With write-settings access refused, showing the run screen opens the system's
        // manage-write-settings page and a toast asking for access.
        UI_ActivityTest.writeSettings(AppOpsManager.MODE_ERRORED);
        UI_Activity activity = UI_ActivityTest.launch();

        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("Please allow Posturect to modify your system's brightness", ShadowToast.getTextOfLatestToast());

        // Enable still stores a Brightness value, 70 here, but starts no service.
        activity.findViewById(R.id.enable_app).performClick();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(70, saved("Brightness"));
    }

    @Test
    public void enableSavesTheBrightnessAndStartsTheGuard() throws Exception {
        UI_ActivityTest.writeSettings(AppOpsManager.MODE_ALLOWED);
        // The level is set before the click so the saved value is known.
        setBrightness(120);
        UI_ActivityTest.launch().findViewById(R.id.enable_app).performClick();

        assertEquals(120, saved("Brightness"));
        assertEquals(Orientation_Service.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void disableStopsTheGuardWhichPutsBackTheSavedBrightness() throws Exception {
        UI_ActivityTest.writeSettings(AppOpsManager.MODE_ALLOWED);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        setBrightness(120);
        UI_Activity activity = UI_ActivityTest.launch();
        activity.findViewById(R.id.enable_app).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        // The recorded intent runs nothing by itself, so the service is built from it and started
        // by hand.
        ServiceController<Orientation_Service> guard =
                Robolectric.buildService(Orientation_Service.class, started).create().startCommand(0, 1);
        // This simulates a dimmed screen; disabling has to bring back the 120 saved at enable.
        setBrightness(0);

        // Disable asks to stop the same component that enable started. destroy then runs the
        // service's teardown, which writes back 120 and shows the deactive toast.
        activity.findViewById(R.id.disable_app).performClick();
        assertEquals(started.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        guard.destroy();

        assertEquals(120, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(app.getString(R.string.deactive), ShadowToast.getTextOfLatestToast());
    }
}
