/*
 * Fragment for choosing the tilt threshold and, below Android 8.0, whether the service should
 * start when the screen turns on. A seek bar with steps of 10 maps its position to a minimum angle
 * and a spine image. The values are kept in min, prog and checked; onCreate loads them from the
 * Posturect preferences and SaveData writes them back. The checkbox saves at once, while the Apply
 * button saves and restarts Orientation_Service if it is running, so the new angle is read.
 */
package healthapp.com.posturect.UI_Fragments;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import healthapp.com.posturect.Orientation_Service;
import healthapp.com.posturect.R;

public class settings extends Fragment implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    View view;
    Button apply;
    TextView inf;
    SeekBar minimumseek;
    CheckBox box;
    /**
     * Threshold used when no Min_incline is saved; it matches the service's own default of 47.
     */
    private final byte minimum_angle = 47;
    /**
     * Threshold angle stored as Min_incline; a higher seek position gives a smaller angle.
     */
    private int min=0;
    /**
     * Last seek position accepted by onProgressChanged, stored as Prog.
     */
    private int prog=0;
    private static final String PREFS_NAME = "Posturect";
    ImageView spine_disp;
    boolean checked;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // LoadData runs before onCreateView, so the seek bar and the checkbox start from the saved
        // values.
        LoadData();

    }

    private void initSpinalDisp(View view) {
        spine_disp = view.findViewById(R.id.imageView);

    }

    /**
     * Shows the spine image for a seek position; any position other than 0, 10, 20, 30, 40 or 50
     * falls back to the straight image.
     */
    private void changeSpinalDisp(int progress) {

        switch(progress) {

            case 0: spine_disp.setImageResource(R.drawable.spine_straight); break;
            case 10: spine_disp.setImageResource(R.drawable.spine_10deg); break;
            case 20: spine_disp.setImageResource(R.drawable.spine_20deg); break;
            case 30: spine_disp.setImageResource(R.drawable.spine_30deg); break;
            case 40: spine_disp.setImageResource(R.drawable.spine_40deg); break;
            case 50: spine_disp.setImageResource(R.drawable.spine_50deg); break;
            default: spine_disp.setImageResource(R.drawable.spine_straight);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       // The layout for Android 8.0 and later wires no checkbox, so checked keeps its loaded value
       // there.
       if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
           view = inflater.inflate(R.layout.settings_v26, container, false);
           initSpinalDisp(view);
       }
      else {
           view = inflater.inflate(R.layout.settings, container, false);

           initSpinalDisp(view);

           box=view.findViewById(R.id.checkBox);
           box.setVisibility(View.VISIBLE);
           box.setChecked(checked);

           box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
               @Override
               public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                   if(b)
                       checked=true;
                   else checked=false;
                   // SaveData also writes the current min and prog, so toggling the box stores the
                   // seek setting as well.
                   SaveData();
               }
           });
       }

        apply = view.findViewById(R.id.apply);
        apply.setOnClickListener(this);

        inf = view.findViewById(R.id.necktxt);
        minimumseek = view.findViewById(R.id.minVal);
        minimumseek.setOnSeekBarChangeListener(this);
        // Set after the listener is attached, so a change of position here goes through
        // onProgressChanged in the same way as a user move.
        minimumseek.setProgress(prog);
        return view;
    }

    private void SaveData()
    {
        SharedPreferences.Editor editor = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt("Min_incline", min);
        editor.putInt("Prog",prog);
        editor.putBoolean("isChecked",checked);
        editor.apply();
    }

    private void LoadData()
    {
        SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        min = settings.getInt("Min_incline", minimum_angle);
        prog=settings.getInt("Prog",0);
        checked=settings.getBoolean("isChecked",false);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        if(seekBar.getId()==R.id.minVal)
        {
          // Only the positions 0, 10, 20, 30, 40 and 50 change the setting; for example, position
          // 30 gives min 40 and prog 30. Any other position, such as 34, keeps the previous prog,
          // and setProgress below snaps the bar back to it.
          switch(i) {
              case 0: min = 70 ;prog=0; break;
              case 10:min = 60 ;prog=10;break;
              case 20: min = 50 ;prog=20;break;
              case 30: min = 40 ;prog=30;break;
              case 40: min = 30 ;prog=40;break;
              case 50: min = 20 ;prog=50;break;
              default:;
          }
          changeSpinalDisp(prog);
          // Snaps the bar to the accepted step. Setting the same value again triggers no further
          // callback, which ends the recursion.
          minimumseek.setProgress(prog);   }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        changeSpinalDisp(prog);

    }

    @Override
    public void onClick(View view) {
      // Saved before the restart, so that the new onStartCommand reads the updated Min_incline.
      SaveData();
        // Stopping and then starting the service runs onDestroy and onStartCommand again, which
        // restores the brightness and reloads the threshold.
        if(isMyServiceRunning(Orientation_Service.class,getContext())) {
            getActivity().stopService(new Intent(getActivity(), Orientation_Service.class));
            getActivity().startService(new Intent(getActivity(), Orientation_Service.class));
        }
        Toast.makeText(getContext(), "Preferences saved", Toast.LENGTH_LONG).show();
    }
    /**
     * Checks whether a service of the given class is running by comparing class names with
     * ActivityManager's list of running services. From Android 8.0 that list contains only the
     * caller's own services.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }



}
