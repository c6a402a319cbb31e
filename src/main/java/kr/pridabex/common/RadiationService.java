/*
 * Keeps a foreground service alive with an ongoing notification that shows the latest dose rate.
 * Any component calls sendMessage with a CPS count; the local broadcast reaches radiationReceiver,
 * which converts it with AppData.I().convertCPS2uSvph and rebuilds the notification through
 * updateRadiation. onCreate must run first: it makes the channel, the shared builder and the
 * RemoteViews that updateRadiation reuses, calls startForeground and registers the receiver, which
 * onDestroy unregisters. Removing the app's task from recents stops the service.
 */
package kr.pridabex.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import kr.pridabex.radom.R;

public class RadiationService extends Service {
    private static final String TAG = "RadiationService";
    /**
     * On Android 8 and above a channel's settings are fixed once created, so changes to its sound
     * or importance only take effect under a new id.
     */
    private static final String CHANNEL_ID = "radiation_service_channel_01";
    /**
     * startForeground and notify share this id, so each reading replaces the foreground
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    public static final String  EXTRA_CPS = "cps";
    public static final String FILTER_RADIATION = "radiation.message";

    private BackgroundThread    _thread = null;
    private NotificationCompat.Builder _builder = null;
    private RemoteViews _notificationLayout = null;


    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind()");
        // Returning null means clients cannot bind; the service runs through start requests.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnBind()");
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "Service started...");

        // notification creation..
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "Radiation Service Channel", NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.enableLights(false);
            channel.enableVibration(false);
            // No sound, lights or vibration, so the frequent reading updates stay silent.
            channel.setSound(null, null);
            NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);

            _builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        }
        else {
            _builder = new NotificationCompat.Builder(this);
        }


        _notificationLayout = new RemoteViews(getPackageName(), R.layout.radiation_notification);
        // setting service view values..
        _notificationLayout.setImageViewResource(R.id.image,  R.mipmap.ic_launcher);
        _notificationLayout.setTextViewText(R.id.title, "RADOM");
        _notificationLayout.setTextViewText(R.id.text, "0.00 \u03bcSv/h");

        _builder.setSmallIcon(R.mipmap.ic_launcher_round)
                .setContent(_notificationLayout)
                .setOngoing(true);

        Notification notification =_builder.build();
        // cancel the notification when the user taps it..
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Zero clears the default sound, vibration and lights flags.
        notification.defaults = 0;


        // Android 14 and above require a foreground service type; this one must also be declared
        // for the service in the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // executed on android 14 or above..
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } else {
            // executed on old...
            startForeground(NOTIFICATION_ID, notification);
        }

        // Broadcasts sent before this registration are not delivered, so readings arriving earlier
        // are lost.
        initBroadcast();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes when the system restarts the sticky service after killing it;
        // returning NOT_STICKY then stops further automatic restarts.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Toast.makeText(this, "RADOM:Service stopped", Toast.LENGTH_SHORT).show();
        Log.i(TAG, "Service stopped...");

        // Unregistering first means no reading can rebuild the notification after the service is
        // gone.
        stopBroadcast();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i(TAG, "onTaskRemoved...");
        // Triggers onDestroy, which unregisters the receiver.
        stopSelf();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.i(TAG, "onLowMemory()");
    }




    private void initBroadcast() {
        LocalBroadcastManager.getInstance(this).registerReceiver(radiationReceiver, new IntentFilter(FILTER_RADIATION));
    }

    private void stopBroadcast() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(radiationReceiver);
    }

    private BroadcastReceiver radiationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // receive radiation value (CPS)...
            int cpsValue = intent.getIntExtra(EXTRA_CPS, 0);

            Log.d(TAG, "BroadcastReceiver: onReceive cps=" + cpsValue);

            // change value to radiation value...
            float usvphValue = AppData.I().convertCPS2uSvph(cpsValue);

            // update the notification...
            updateRadiation(usvphValue);
        }
    };

    private void updateRadiation(float radValue) {
        // Set in onCreate on both version branches, so this guards only calls made before
        // onCreate.
        if (_builder != null) {
            // Example: 0.5f becomes "0.50 μSv/h", using the default locale's decimal mark.
            String szRadValue = String.format("%.2f \u03bcSv/h", radValue);
            _notificationLayout.setTextViewText(R.id.text, szRadValue);

            _builder.setSmallIcon(R.mipmap.ic_launcher_round)
                    .setContent(_notificationLayout)
                    .setOngoing(true);

            Notification notification = _builder.build();
            // cancel the notification when the user taps it..
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults = 0;

            NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            manager.notify(NOTIFICATION_ID, notification);
        }

    }



    /**
     * Static so callers need no service instance; the intent stays within this app and only
     * reaches the receiver while the service is registered.
     */
    public static void sendMessage(Context ctx, int cps) {
        Intent intent = new Intent(FILTER_RADIATION);
        intent.putExtra(EXTRA_CPS, cps);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }




    /**
     * Loop sleeps about one second, then bumps value and logs it; an interrupt is caught and the
     * loop goes on, so only clearing bRunning ends it.
     */
    class BackgroundThread extends Thread {
        public boolean bRunning = false;
        public long value = 0;

        @Override
        public void run() {
            bRunning = true;

            while (bRunning) {
                // do thread job repeatedly in this loop..
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                value++;
                Log.d(TAG, "Thread: value=" + value);
            }
        }
    }

    /**
     * Clears the flag and drops the reference; the thread exits after its current sleep finishes.
     */
    public void stopThread() {
        if (_thread != null) {
            _thread.bRunning = false;
            _thread = null;
        }
    }
}
