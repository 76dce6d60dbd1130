/*
 * Fragment with enable and disable buttons for Orientation_Service. When its view is created on
 * Android 6.0 or later, it opens the system screen for granting settings-write permission if that
 * permission is missing. Each click first saves the current system brightness as the Brightness
 * preference, which the service later restores, and then starts or stops the service. On Android
 * 6.0 and later, a click without that permission only saves the brightness.
 */
package healthapp.com.posturect.UI_Fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import healthapp.com.posturect.Orientation_Service;
import healthapp.com.posturect.R;

public class RunApp extends Fragment implements View.OnClickListener{

    Button enable,disable;
    View view;
    /**
     * Brightness captured at click time, or 70 if the setting cannot be read.
     */
    int ScreenBrightness=0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.run_app,container, false);

        enable = view.findViewById(R.id.enable_app);
        enable.setOnClickListener(this);
        disable= view.findViewById(R.id.disable_app);
        disable.setOnClickListener(this);

        // From API 23, writing system settings needs a grant that the user gives on a system
        // screen; on older versions no such screen is opened.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(getActivity())) {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                Toast.makeText(getActivity(), "Please allow Posturect to modify your system's brightness", Toast.LENGTH_LONG).show();
                startActivity(intent);
            }
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        try {
            ScreenBrightness= Settings.System.getInt(getContext().getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);

        } catch (Settings.SettingNotFoundException e) {
            ScreenBrightness=70;

        }
        // Saved before the service starts, so that its onStartCommand picks up this level.
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("Posturect", Context.MODE_PRIVATE).edit();
        editor.putInt("Brightness", ScreenBrightness);
        editor.apply();
        Intent srv=new Intent(getActivity(),Orientation_Service.class);
        // Both branches switch on the same two buttons; they differ only in the permission check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(getActivity())) {
                switch (view.getId()) {
                    case R.id.enable_app:

                        getActivity().startService(srv);
                        break;
                    case R.id.disable_app:

                        getActivity().stopService(srv);
                        break;
                }
            }
        }
        else
        {
            switch (view.getId()) {
                case R.id.enable_app:

                    getActivity().startService(srv);
                    break;
                case R.id.disable_app:

                    getActivity().stopService(srv);
                    break;
            }
        }
    }
}
