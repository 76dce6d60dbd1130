package healthapp.com.posturect;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import healthapp.com.posturect.UI_Fragments.help;

/**
 * The app's start: its layout holds the run and settings fragments and a Help button.
 */
public class UI_Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_activity);
    }

    /**
     * Must stay public with one View parameter so the layout's Help button click can reach it; the
     * launch test clicks R.id.help and expects help to open.
     */
    public void openHelp(View view) {
        startActivity(new Intent(this, help.class));
    }
}
