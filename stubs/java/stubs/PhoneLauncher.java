/*
 * PhoneLauncher: the host's part of the start command; it is not part of the app. It stands in
 * for the phone's launcher and for a user who allows each system prompt:
 *   - starts the app by its launcher intent (getLaunchIntentForPackage: the manifest's
 *     MAIN/LAUNCHER activity, IntroActivity) while a Detector stand-in (JS_RADE_0001) advertises;
 *   - answers each prompt with "allow", the topmost first: the permission prompts (their result
 *     goes back to the activity as the system sends it), the location dialog (Enable GPS), the
 *     location settings (turns location on) and the Bluetooth enable prompt (turns Bluetooth on);
 *   - picks Personal on the first run, opens Search, picks the detector from the list and prints
 *     what the done screen shows.
 * Its name matches none of surefire's test patterns, so `mvn test` skips it. Run it with
 *   mvn -q test -Dtest=PhoneLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import kr.pridabex.radom.R;

@RunWith(RobolectricTestRunner.class)
public class PhoneLauncher {
    private static final String PERMS = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Detector detector = new Detector("JS_RADE_0001", "00:11:22:33:44:55", -60);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(main, launch).setup().get();

        allowUntil(a, R.id.buttonSearch, R.id.cardViewPersonal);
        if (a.findViewById(R.id.cardViewPersonal) != null)
            a.findViewById(R.id.cardViewPersonal).performClick();
        allowUntil(a, R.id.buttonSearch);

        a.findViewById(R.id.buttonSearch).performClick();
        detector.advertise();
        Detector.pump();
        RecyclerView list = a.findViewById(R.id.recyclerViewDevices);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        StringBuilder found = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            found.append("\n    ").append(text(row, R.id.date)).append("  ").append(text(row, R.id.gps))
                    .append("  rssi ").append(text(row, R.id.rad));
        }
        if (list.getChildCount() > 0)
            list.getChildAt(0).performClick(); // the detector
        Detector.pump();

        System.out.println("Done screen (" + main.getSimpleName() + ")"
                + "\n  user:   " + text(a, R.id.textViewUserName)
                + "\n  device: " + text(a, R.id.textViewDeviceModel) + "  " + text(a, R.id.textViewDeviceName)
                + "\n  found:  " + list.getChildCount() + " device(s)" + found
                + "\n  Start:  " + (a.findViewById(R.id.buttonStart).isEnabled() ? "enabled" : "disabled"));
    }

    private static String text(Object parent, int id) {
        View v = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    // the user: allows each prompt until one of the views shows (splash in real time, delays in looper time)
    private static void allowUntil(Activity a, int... views) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowActivity sa = shadowOf(a);
        long end = System.currentTimeMillis() + 15000;
        while (Arrays.stream(views).allMatch(id -> a.findViewById(id) == null)) {
            if (a.isFinishing() || System.currentTimeMillis() > end)
                throw new IllegalStateException("the app did not reach its screen");
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ShadowActivity.IntentForResult top;
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else if ((top = sa.getNextStartedActivityForResult()) != null) {
                String[] perms = top.intent.getStringArrayExtra(PERMS);
                Intent data = null;
                if (perms != null) {
                    shadowOf(app).grantPermissions(perms);
                    int[] results = new int[perms.length];
                    Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                    data = new Intent().putExtra(PERMS, perms).putExtra(RESULTS, results);
                } else if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(top.intent.getAction())) {
                    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
                } else { // location settings
                    shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
                }
                sa.receiveResult(top.intent, Activity.RESULT_OK, data);
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
