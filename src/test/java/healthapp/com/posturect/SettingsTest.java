/*
 * Exercises the settings fragment on the start screen: the minVal seek bar, the spine picture that
 * follows it, the Apply button and the auto-start check box. Apply writes Min_incline, Prog and
 * isChecked to the app's preferences, and restarts Orientation_Service if it is listed as running.
 * Reopening the screen reads the saved progress back.
 */
package healthapp.com.posturect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("Posturect", 0);

    @Before
    public void mayWriteSettings() {
        // RunApp checks the permission whenever the screen is shown; allowing it keeps the
        // settings prompt out of these tests.
        UI_ActivityTest.writeSettings(AppOpsManager.MODE_ALLOWED);
    }

    private static int shownSpine(UI_Activity activity) {
        // The shadow remembers which drawable resource the picture was loaded from.
        return shadowOf(((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void eachStepGivesItsMinimumAngleAndSpineAndOtherValuesSnapBack() throws Exception {
        UI_Activity activity = UI_ActivityTest.launch();
        SeekBar bar = activity.findViewById(R.id.minVal);
        int[] spines = {R.drawable.spine_straight, R.drawable.spine_10deg, R.drawable.spine_20deg,
                R.drawable.spine_30deg, R.drawable.spine_40deg, R.drawable.spine_50deg};
        // Progress moves in steps of 10 from 0 to 50, and Min_incline is 70 minus the progress.
        // Step 5 gives progress 50, spine_50deg and 20 degrees; step 0 gives progress 0, the
        // straight spine and 70 degrees.
        for (int step = 5; step >= 0; step--) {
            bar.setProgress(step * 10);
            assertEquals(spines[step], shownSpine(activity));
            activity.findViewById(R.id.apply).performClick();
            assertEquals(70 - step * 10, prefs.getInt("Min_incline", -1));
        }
        // Progress 15 is not a step, so the bar goes back to 10 and the picture stays at 10
        // degrees.
        bar.setProgress(10);
        bar.setProgress(15);
        assertEquals(10, bar.getProgress());
        assertEquals(R.drawable.spine_10deg, shownSpine(activity));
    }

    @Test
    public void applySavesRestartsARunningGuardAndIsShownOnReopening() throws Exception {
        // ActivityManager is made to report the service as running, so Apply must stop it and
        // start it again.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, Orientation_Service.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        UI_Activity activity = UI_ActivityTest.launch();

        ((SeekBar) activity.findViewById(R.id.minVal)).setProgress(20);
        activity.findViewById(R.id.apply).performClick();

        // Progress 20 gives 70 - 20 = 50 degrees. Prog keeps the raw progress for reopening, and
        // isChecked is written as false.
        assertEquals(50, prefs.getInt("Min_incline", -1));
        assertEquals(20, prefs.getInt("Prog", -1));
        assertFalse(prefs.getBoolean("isChecked", true));
        assertEquals(running.service, shadowOf(app).getNextStoppedService().getComponent());
        assertEquals(running.service, shadowOf(app).getNextStartedService().getComponent());
        assertEquals("Preferences saved", ShadowToast.getTextOfLatestToast());

        // A fresh launch reads Prog back, so the bar shows 20 and the matching spine.
        UI_Activity reopened = UI_ActivityTest.launch();
        assertEquals(20, ((SeekBar) reopened.findViewById(R.id.minVal)).getProgress());
        assertEquals(R.drawable.spine_20deg, shownSpine(reopened));
    }

    @Test
    public void theAutoStartOptionIsShownBelowApi26AndSavedWhenToggled() throws Exception {
        // At the default SDK level the check box is not in the layout, so the lookup returns null.
        assertNull(UI_ActivityTest.launch().findViewById(R.id.checkBox));

        prefs.edit().putBoolean("isChecked", true).commit();
        int sdk = Build.VERSION.SDK_INT;
        // Pretends to run on API 25, where the box is shown. The real value is restored in finally
        // so later tests are not affected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            CheckBox box = UI_ActivityTest.launch().findViewById(R.id.checkBox);
            assertEquals(View.VISIBLE, box.getVisibility());
            assertTrue(box.isChecked());

            // Unchecking the box writes false at once, without Apply.
            box.performClick();
            assertFalse(prefs.getBoolean("isChecked", true));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
