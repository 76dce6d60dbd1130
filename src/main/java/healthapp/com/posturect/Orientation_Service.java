/*
 * Runs as a foreground service that reads the accelerometer and switches the screen between a
 * stored brightness and zero, depending on how far the device is tilted. onStartCommand and
 * onTaskRemoved load the threshold angle and the saved brightness from the Posturect preferences,
 * switch automatic brightness to manual (recording this in Brightness_Mode), and register
 * accelerometerListener. The listener passes only every seventeenth event to backLightHandler,
 * which computes the tilt and writes the brightness setting. Before restoring brightness,
 * checkIfBrightnessChanged adopts any nonzero level the user set in the meantime. onDestroy
 * unregisters the listener and restores either the saved level or automatic mode.
 */
package healthapp.com.posturect;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

public class Orientation_Service extends Service {

    /**
     * Last computed tilt in whole degrees: the angle between the device's z axis and the measured
     * acceleration vector, from 0 to 180.
     */
    short inclination;

    private SensorManager sensorManager;
    /**
     * Threshold angle from the Min_incline preference, with 47 as the default; a tilt at or above
     * it keeps the screen lit.
     */
    private int minimum;
    private static final String PREFS_NAME = "Posturect";
    /**
     * Set to 1 only when this service switched the system from automatic to manual brightness, so
     * that onDestroy turns automatic mode back on instead of writing a level.
     */
    private byte Brightness_Mode=-1;
    /**
     * Starts at 1 and becomes 0 after the first start or task removal; it selects which toast
     * onStartCommand and onDestroy show.
     */
    private byte Is_Running=1;
    /**
     * Level written back when the device is tilted enough; it is loaded from the Brightness
     * preference and updated by checkIfBrightnessChanged.
     */
    private int ScreenBrightness;
    private final int FILTER_FOR_ANGLE_DETECTION_SENSOR=17;
    /**
     * Number of events received since the last processed one; backLightHandler resets it to 0.
     */
    byte count=0;
    /**
     * Copy of the latest processed acceleration values; only its z component is normalised.
     */
    float[] g = new float[3];

    public static final String NOTIFICATION_CHANNEL_ID = "10001";
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service can only be started.
        return null;
    }
    int curBrightness=70;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        minimum = settings.getInt("Min_incline", 47);
        ScreenBrightness= settings.getInt("Brightness",70);
        // If the mode setting is missing, -2 stays in place, so the check below does not treat the
        // mode as automatic.
        int mode_int=-2;
        if(Is_Running==1)
        {
            Toast.makeText(this, R.string.active, Toast.LENGTH_SHORT).show();
        }
        if(Is_Running==0)
        {
            Toast.makeText(this, R.string.runnin, Toast.LENGTH_SHORT).show();

        }
        // Any later start shows the running toast instead of the active one.
        Is_Running=0;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        Intent notificationIntent = new Intent(this, UI_Activity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setColor(0x808080);
        builder.setContentIntent(contentIntent);

        builder.setSmallIcon(R.drawable.posturect_notif_icon_test);
        builder.setContentTitle(getString(R.string.appname));
        builder.setContentText(getString(R.string.notif));

        // Notification channels exist only from Android 8.0 (API 26), so only there is the builder
        // tied to one.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Posturect", NotificationManager.IMPORTANCE_LOW);
            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Notification notification = builder.build();
        // Marks the notification as ongoing, so the user cannot swipe it away.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        try {
            mode_int = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        // The SCREEN_BRIGHTNESS writes from backLightHandler are meant for manual mode, so
        // automatic mode is switched off here and Brightness_Mode records that onDestroy must
        // switch it back on.
        if (mode_int==Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            Brightness_Mode=1;
            Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        }

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);


        if(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null){
            Toast.makeText(this, R.string.noaccel, Toast.LENGTH_SHORT).show();
        }else{
            // SENSOR_DELAY_UI sets the event rate; because of the 17-event filter, only one in
            // seventeen of these events changes the brightness.
            sensorManager.registerListener(accelerometerListener, sensor, SensorManager.SENSOR_DELAY_UI);

        }
        // Keeps the service in the foreground with the ongoing notification; START_STICKY asks the
        // system to recreate the service if it is killed.
        startForeground(12, notification);
        return START_STICKY;
    }
    /**
     * When the app's task is removed, repeats the setup from onStartCommand without the toast or
     * the notification: it reloads the preferences, forces manual brightness and registers the
     * listener again.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Is_Running=0;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        minimum = settings.getInt("Min_incline", 47);
        ScreenBrightness= settings.getInt("Brightness",70);
        int mode_int=-2;
        try {
            mode_int = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        if (mode_int==Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            Brightness_Mode=1;

            Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        }

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        if(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null){
            Toast.makeText(this, R.string.noaccel, Toast.LENGTH_SHORT).show();
        }else{
            sensorManager.registerListener(accelerometerListener, sensor, SensorManager.SENSOR_DELAY_UI);

        }

    }


    @Override
    public void onDestroy() {

        super.onDestroy();
        // Stops further brightness writes before the setting is restored below.
        sensorManager.unregisterListener(accelerometerListener);
        if(Is_Running==0) {

            sensorManager.unregisterListener(accelerometerListener);
            Toast.makeText(this, R.string.deactive, Toast.LENGTH_SHORT).show();
        }
        if(Is_Running==1)
        {
            Toast.makeText(this, R.string.notstarted, Toast.LENGTH_SHORT).show();
        }
        // If this service did not turn off automatic mode, the saved level is written back;
        // otherwise automatic mode is turned on again.
        if(Brightness_Mode!=1)
        {

           Settings.System.putInt(getBaseContext().getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, ScreenBrightness);
        }


        else {
            Settings.System.putInt(getBaseContext().getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        }
    }
/**
 * The listener is held in a field so that the same instance can be registered and later
 * unregistered.
 */
public SensorEventListener accelerometerListener=new SensorEventListener(){

    @Override
    public void onSensorChanged(SensorEvent event) {
        count++;
        // Example: count runs 1, 2, ... 17; at 17 the event is handled and count drops to 0, so
        // one event in seventeen is processed.
        if(count>=FILTER_FOR_ANGLE_DETECTION_SENSOR)
        {
            backLightHandler(event);
            count=0;
        }


    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
};

    // Dims the screen to 0 when the device tilt is below the configured minimum angle
    private void backLightHandler(SensorEvent event) {
        // The values are cloned because the framework may reuse the event's value array.
        g =  event.values.clone();


        // Length of the acceleration vector; at rest it is about gravity, 9.81 m/s².
        double norm_Of_g = Math.sqrt(g[0] * g[0] + g[1] * g[1] + g[2] * g[2]);


        // Dividing z by the length gives the cosine of the tilt. Example: a phone lying flat reads
        // about (0, 0, 9.81), which gives 1 and 0 degrees; a phone held upright reads about (0,
        // 9.81, 0), which gives 0 and 90 degrees.
        g[2] = (float)(g[2] / norm_Of_g);
        inclination=(short)Math.round(Math.toDegrees(Math.acos(g[2])));
        // With the default minimum of 47, a tilt of 60 degrees restores the saved brightness,
        // while a tilt of 30 sets the brightness to 0.
        if(inclination>=minimum) {
            // Runs first so that a level the user chose in the meantime is adopted rather than
            // overwritten.
            checkIfBrightnessChanged();
            Settings.System.putInt(getBaseContext().getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, ScreenBrightness);
            count=0;
        }

        else {
            Settings.System.putInt(getBaseContext().getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, 0);
            count=0;
        }
        count=0;
    }

   /**
    * Reads the current system brightness. If it differs from ScreenBrightness and neither value is
    * 0, it stores the new level in ScreenBrightness and in the Brightness preference. The zero
    * checks stop the dimmed level written by backLightHandler from being saved as the user's
    * choice. If the read fails, curBrightness keeps its previous value.
    */
   private void checkIfBrightnessChanged()
   {
       try {
           curBrightness = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
       } catch (Settings.SettingNotFoundException e) {
           Toast.makeText(Orientation_Service.this, "Fatal Error", Toast.LENGTH_SHORT).show();
       }
       if (curBrightness != ScreenBrightness && curBrightness!=0 &&ScreenBrightness!=0)
       {
           SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
           editor.putInt("Brightness", curBrightness);
           // commit writes synchronously, so the new level is stored before the next processed
           // event.
           editor.commit();
           ScreenBrightness=curBrightness;
       }
   }

}
