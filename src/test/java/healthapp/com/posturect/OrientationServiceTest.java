/*
 * Runs Orientation_Service under Robolectric with a shadow sensor manager, fake system brightness
 * settings and the app's shared preferences, and checks how tilt readings become screen
 * brightness. Each test starts the service with start, feeds gravity vectors through tilt and
 * reads the live level back with brightness. Setup stores 150 as both the saved and the live level
 * in manual mode, so any value other than 150 or 0 is one the service did not write. The tests
 * cover the foreground notification, the toasts, the tilt threshold, the brightness mode and
 * listener registration.
 */
package healthapp.com.posturect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrientationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final SharedPreferences prefs = app.getSharedPreferences("Posturect", 0);
    /**
     * This shadow of the real SensorManager controls which sensors the service can find and which
     * listeners it has registered.
     */
    private final ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
    /**
     * One sensor object is added to the manager and set on every event, so the events reach
     * listeners registered for it.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    /**
     * Runs before each test. commit writes synchronously, so the service reads 150 when it is
     * created.
     */
    @Before
    public void savedBrightnessAndManualMode() {
        prefs.edit().putInt("Brightness", 150).commit();
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 150);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    /**
     * With false, the manager lists no accelerometer, which drives the no-sensor path. The service
     * is created, then given one start command with flags 0 and start id 1.
     */
    private ServiceController<Orientation_Service> start(boolean withAccelerometer) {
        if (withAccelerometer) {
            sensors.addSensor(accelerometer);
        }
        return Robolectric.buildService(Orientation_Service.class).create().startCommand(0, 1);
    }

    /** Sends events from a phone tilted this many degrees from lying flat. */
    private void tilt(int degrees, int events) {
        double angle = Math.toRadians(degrees);
        // Gravity is split between y and z. At 0 degrees the vector is (0, 0, 9.81), a phone lying
        // flat; at 90 degrees it is about (0, 9.81, 0), a phone held upright.
        float[] gravity = {0f, (float) (9.81 * Math.sin(angle)), (float) (9.81 * Math.cos(angle))};
        // The same event is sent again and again, so a count of 17 reaches the event the service
        // acts on.
        SensorEvent event = SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(gravity).build();
        for (int i = 0; i < events; i++) {
            sensors.sendSensorEventToListeners(event);
        }
    }

    private int brightness() throws Settings.SettingNotFoundException {
        return Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS);
    }

    @Test
    public void guardRunsInTheForegroundAndDimsWhileThePhoneLiesFlat() throws Exception {
        ServiceController<Orientation_Service> guard = start(true);

        // The service must have called startForeground; the shadow keeps the last notification
        // passed to it.
        Notification notification = shadowOf(guard.get()).getLastForegroundNotification();
        assertEquals(Orientation_Service.NOTIFICATION_CHANNEL_ID, notification.getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("10001"));
        // Tapping the notification must open the start screen.
        assertEquals(UI_Activity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(app.getString(R.string.active), ShadowToast.getTextOfLatestToast());

        // Lying flat for 17 events dims the screen to 0. Upright for 17 more events puts back the
        // saved 150.
        tilt(0, 17);
        assertEquals(0, brightness());
        tilt(90, 17);
        assertEquals(150, brightness());

        // A second start command, with start id 2, finds the service already running and only
        // shows the runnin toast.
        guard.startCommand(0, 2);
        assertEquals(app.getString(R.string.runnin), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMinimumAngleIsTheThresholdAndOnlyEvery17thEventCounts() throws Exception {
        // With a minimum of 60, any tilt under 60 degrees counts as too flat.
        prefs.edit().putInt("Min_incline", 60).commit();
        start(true);

        // Sixteen events at 59 degrees change nothing. The seventeenth is the one read, and it
        // dims the screen. The 60 degree reading, taken on event 34, is not below the minimum, so
        // 150 comes back.
        tilt(59, 16);
        assertEquals(150, brightness());
        tilt(59, 1);
        assertEquals(0, brightness());
        tilt(60, 17);
        assertEquals(150, brightness());
    }

    @Test
    public void aLevelSetByHandIsKept() throws Exception {
        start(true);
        // The user changes the level while the service runs, after 150 was saved.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 200);

        // After upright, flat and upright again, both the restored level and the Brightness
        // preference are 200, not the 150 from setup.
        tilt(90, 17);
        tilt(0, 17);
        tilt(90, 17);
        assertEquals(200, brightness());
        assertEquals(200, prefs.getInt("Brightness", -1));
    }

    @Test
    public void automaticBrightnessIsSwitchedOffAndBackOn() throws Exception {
        // Starting in automatic mode lets the test check that the service turns it to manual on
        // start and back to automatic on destroy.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        ServiceController<Orientation_Service> guard = start(true);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));

        guard.destroy();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    @Test
    public void withoutAnAccelerometerItSaysSoAndStaysInTheForeground() {
        // With no accelerometer, the noaccel toast is shown, but the service still enters the
        // foreground.
        ServiceController<Orientation_Service> guard = start(false);

        assertEquals(app.getString(R.string.noaccel), ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf(guard.get()).getLastForegroundNotification());
    }

    @Test
    public void removingTheTaskRegistersTheListenerAgain() {
        sensors.addSensor(accelerometer);
        // The service is created but never started. After onTaskRemoved with a null intent, its
        // accelerometerListener must be registered with the manager.
        Orientation_Service service = Robolectric.buildService(Orientation_Service.class).create().get();

        service.onTaskRemoved(null);
        assertTrue(sensors.hasListener(service.accelerometerListener));
    }
}
