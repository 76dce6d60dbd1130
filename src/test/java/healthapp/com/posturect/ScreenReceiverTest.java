/*
 * Sends screen broadcasts to the app and checks that Orientation_Service is started on screen-on
 * and user-present only while the isChecked preference is true, and not on screen-off.
 */
package healthapp.com.posturect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Broadcasts are delivered on the main looper, so it is idled before the next recorded service
     * start is read; null means nothing was started.
     */
    private Intent startedAfter(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void screenOnAndUserPresentStartTheGuardOnlyWhenAutoStartIsChecked() {
        app.getSharedPreferences("Posturect", 0).edit().putBoolean("isChecked", true).commit();
        assertEquals(Orientation_Service.class.getName(), startedAfter(Intent.ACTION_SCREEN_ON).getComponent().getClassName());
        assertEquals(Orientation_Service.class.getName(), startedAfter(Intent.ACTION_USER_PRESENT).getComponent().getClassName());
        assertNull(startedAfter(Intent.ACTION_SCREEN_OFF));

        // With auto-start turned off, even screen-on starts nothing.
        app.getSharedPreferences("Posturect", 0).edit().putBoolean("isChecked", false).commit();
        assertNull(startedAfter(Intent.ACTION_SCREEN_ON));
    }
}
