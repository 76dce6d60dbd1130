/*
 * Activity that shows the help layout and has no other behaviour.
 */
package healthapp.com.posturect.UI_Fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import healthapp.com.posturect.R;

public class help extends AppCompatActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
    }

}
