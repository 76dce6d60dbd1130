/*
 * Holds helpers shared by the other test classes, and checks that the launcher entry opens
 * UI_Activity with both fragments and that its Help button opens the help screen. writeSettings
 * has to run before launch, because the run screen checks the permission while it is being set up.
 */
package healthapp.com.posturect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import healthapp.com.posturect.UI_Fragments.RunApp;
import healthapp.com.posturect.UI_Fragments.help;
import healthapp.com.posturect.UI_Fragments.settings;

@RunWith(RobolectricTestRunner.class)
public class UI_ActivityTest {

    /** Sets whether the app may write system settings; RunApp checks it as soon as it is shown. */
    static void writeSettings(int mode) {
        // Sets the mode for this process's uid and the app's package name.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), "healthapp.com.posturect", mode);
    }

    /** Starts the activity that the launcher resolves for this app. */
    static UI_Activity launch() throws Exception {
        // The activity class comes from the launcher intent filter rather than a fixed name, so a
        // change of launcher activity shows up here. asSubclass throws if that activity is not a
        // UI_Activity.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("healthapp.com.posturect");
        ResolveInfo start = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        Class<? extends UI_Activity> activity = Class.forName(start.activityInfo.name).asSubclass(UI_Activity.class);
        // setup runs the lifecycle through resume and makes the activity visible, so the fragments
        // and their views exist when this returns.
        return Robolectric.buildActivity(activity, main).setup().get();
    }

    @Test
    public void launcherStartShowsBothScreensAndOpensHelp() throws Exception {
        writeSettings(AppOpsManager.MODE_ALLOWED);
        UI_Activity activity = launch();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.run_app) instanceof RunApp);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.settings) instanceof settings);
        assertTrue(activity.findViewById(R.id.enable_app).isShown());
        assertTrue(activity.findViewById(R.id.minVal).isShown());

        // The click lands in openHelp, which starts the help activity; the shadow only records the
        // intent.
        activity.findViewById(R.id.help).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(help.class.getName(), opened.getComponent().getClassName());

        // The recorded intent is launched by hand. The help text sits in a TextView that is the
        // first child of the content view's first child.
        help helpScreen = Robolectric.buildActivity(help.class, opened).setup().get();
        ViewGroup content = helpScreen.findViewById(android.R.id.content);
        TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(helpScreen.getString(R.string.help_text), text.getText().toString());
    }
}
