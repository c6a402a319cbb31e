/*
 * Robolectric tests of IntroActivity's startup: a splash, then a chain of prompts covering
 * notification permission, a location dialog, location settings, fine location, the Bluetooth
 * permissions and Bluetooth enable. After the chain comes a first-run use-type choice, then the
 * done screen, which searches for detectors, picks one and opens the other screens. answer drives
 * the chain by playing both the user and the system, idling the main looper between steps.
 * Detector objects advertise under names and addresses the test chooses, and Detector.pump is
 * called after each step that scans or connects. Each launch clears the AppData and LsBluetooth
 * singletons first.
 */
package kr.pridabex.radom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import kr.pridabex.TestSupport;
import kr.pridabex.common.AppData;
import stubs.Detector;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    private static final String SCAN = Manifest.permission.BLUETOOTH_SCAN;
    /**
     * A permission request intent carries the requested names and the returned results under these
     * keys; answer reads the names and puts both keys in its reply.
     */
    private static final String PERMS = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    private Application app;
    private SharedPreferences prefs;
    private ActivityController<IntroActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Bluetooth and location start switched off, so every launch has to pass through the
        // enable prompts as well.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        location(false);
    }

    /**
     * Both the GPS and network providers are switched together, so location reads as on or off
     * whichever provider the app checks.
     */
    private void location(boolean on) {
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    // a fresh start of the app: no AppData, no LsBluetooth yet
    private IntroActivity launch() throws Exception {
        TestSupport.resetAppData();
        // setup() runs create, start and resume, so the splash and the first steps are already
        // scheduled when this returns.
        controller = Robolectric.buildActivity(IntroActivity.class).setup();
        return controller.get();
    }

    /**
     * Answers each prompt as a user who allows it (all but the one named by refuse), the topmost
     * first, until the use-type cards or the done screen show or the app closes; returns the
     * prompts in order. A permission prompt is answered as the system does: its result comes
     * back to the activity with the granted names and results.
     */
    private List<String> answer(IntroActivity a, String refuse) throws Exception {
        List<String> prompts = new ArrayList<>();
        ShadowActivity sa = shadowOf(a);
        // The loop stops when the activity finishes or when either the use-type card or the search
        // button appears. The 10-second wall-clock limit fails the test and names the prompts seen
        // so far.
        long end = System.currentTimeMillis() + 10000;
        while (!a.isFinishing() && a.findViewById(R.id.cardViewPersonal) == null
                && a.findViewById(R.id.buttonSearch) == null) {
            assertTrue("stuck after " + prompts, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            ShadowActivity.IntentForResult top;
            // The dialog is checked before started activities; a showing AlertDialog is the
            // location dialog, and it is answered with its positive or negative button.
            if (dialog instanceof android.app.AlertDialog && dialog.isShowing()) {
                prompts.add("location dialog");
                int button = "location dialog".equals(refuse) ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE;
                ((android.app.AlertDialog) dialog).getButton(button).performClick();
            } else if ((top = sa.getNextStartedActivityForResult()) != null) { // the newest
                Intent prompt = top.intent;
                String[] perms = prompt.getStringArrayExtra(PERMS);
                String name = perms != null ? String.join(",", perms) : prompt.getAction();
                prompts.add(name);
                // refuse is matched as a prefix, so SCAN alone refuses the combined request for
                // scan, advertise and connect.
                boolean allow = refuse == null || !name.startsWith(refuse);
                Intent data = null;
                if (perms != null) {
                    // The grant is made before the reply, so the app's own permission checks after
                    // the result see it.
                    if (allow)
                        shadowOf(app).grantPermissions(perms);
                    int[] results = new int[perms.length];
                    Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                    data = new Intent().putExtra(PERMS, perms).putExtra(RESULTS, results);
                } else if (allow && name.equals(BluetoothAdapter.ACTION_REQUEST_ENABLE)) {
                    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
                } else if (allow) {
                    location(true);
                }
                // receiveResult finds the request code from the very intent the activity started,
                // which is why the same intent is passed back.
                sa.receiveResult(prompt, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
            }
            Thread.sleep(20); // the splash runs in real time, the app's 1 s delays in the looper's
            // Each pass advances the looper's clock by 100 ms, so the app's delayed posts fire
            // within a few passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return prompts;
    }

    /** Launches, allows everything, picks Personal on a first run; returns on the done screen. */
    private IntroActivity doneScreen() throws Exception {
        IntroActivity a = launch();
        answer(a, null);
        View personal = a.findViewById(R.id.cardViewPersonal);
        // The Personal card shows only on a first run; on later runs the chain goes straight to
        // the done screen.
        if (personal != null)
            personal.performClick();
        assertTrue(TestSupport.waitFor(3000, () -> a.findViewById(R.id.buttonSearch) != null));
        return a;
    }

    // a device picked on an earlier run
    private void storeDevice() {
        // A build number together with keyRunFirst false marks an earlier run, so the use-type
        // cards are skipped; the name and address are those of the device picked back then.
        prefs.edit().putInt("keyBuildNumber", 10).putBoolean("keyRunFirst", false)
                .putString(AppData.prefKey_devname, "JS_RADE_0001")
                .putString(AppData.prefKey_devaddr, "00:11:22:33:44:55").commit();
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private RecyclerView deviceList(Activity a) {
        RecyclerView rv = a.findViewById(R.id.recyclerViewDevices);
        // A RecyclerView creates its rows only on layout, so it is measured and laid out at a
        // fixed 480 by 800 before its children are read.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv;
    }

    @Test
    public void launchShowsSplashThenChainsEachPrompt() throws Exception {
        long start = System.currentTimeMillis();
        IntroActivity a = launch();
        // The splash shows the app name before any prompt appears.
        assertTrue(TestSupport.waitFor(2000, () -> a.findViewById(R.id.textView) != null));
        assertEquals(a.getString(R.string.app_name), text(a, R.id.textView));

        // Each prompt appears only after the one before it is allowed; this is the full order on a
        // device with everything switched off.
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS, "location dialog",
                Settings.ACTION_LOCATION_SOURCE_SETTINGS, Manifest.permission.ACCESS_FINE_LOCATION,
                SCAN + "," + Manifest.permission.BLUETOOTH_ADVERTISE + "," + Manifest.permission.BLUETOOTH_CONNECT,
                BluetoothAdapter.ACTION_REQUEST_ENABLE), answer(a, null));
        assertTrue(a.findViewById(R.id.cardViewPersonal) != null);
        // The splash and the waits between prompts add up to at least 3 seconds of wall-clock
        // time.
        assertTrue(System.currentTimeMillis() - start >= 3000);
        assertFalse(a.isFinishing());
    }

    @Test
    public void refusingAnyPromptClosesTheApp() throws Exception {
        // Each row pairs the prompt to refuse with the toast the app shows as it closes.
        String[][] cases = {
                {Manifest.permission.POST_NOTIFICATIONS, "Permission denied !!!"},
                {"location dialog", "Please Turn On Location!!!"},
                {Settings.ACTION_LOCATION_SOURCE_SETTINGS, "Please Turn On Location!!!"},
                {Manifest.permission.ACCESS_FINE_LOCATION, "Permission denied !!!"},
                {SCAN, "Permissions must be granted"},
                {BluetoothAdapter.ACTION_REQUEST_ENABLE, "Problem in BT Turning ON "}};
        for (String[] c : cases) {
            IntroActivity a = launch();
            List<String> prompts = answer(a, c[0]);
            // The refused prompt is the last one asked, so nothing follows a refusal.
            assertTrue(c[0], prompts.get(prompts.size() - 1).startsWith(c[0]));
            assertTrue(c[0], a.isFinishing());
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            shadowOf(Looper.getMainLooper()).idle(); // the stopped steps still post the done screen
        }
        // a later run: the done screen that still follows starts no search for the stored device
        storeDevice();
        IntroActivity a = launch();
        answer(a, Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(a.isFinishing());
        // Lets 3 seconds pass after the refusal, so anything the done screen still posts gets to
        // run.
        Detector.pump(3000);
    }

    @Test
    public void useTypeIsAskedOnTheFirstRunOnly() throws Exception {
        IntroActivity a = launch();
        answer(a, null);
        a.findViewById(R.id.cardViewHospital).performClick();
        assertTrue(TestSupport.waitFor(3000, () -> a.findViewById(R.id.buttonSearch) != null));
        // The reads default to true and null, so these checks fail if the Hospital choice never
        // wrote the keys.
        assertFalse(prefs.getBoolean(SettingsActivity.prefKey_prefAuto, true));
        assertFalse(prefs.getBoolean(SettingsActivity.prefKey_prefShowBecquerel, true));
        assertEquals("1", prefs.getString(SettingsActivity.prefKey_userPurpose, null));

        controller.pause().stop().destroy(); // stores the preferences
        IntroActivity later = launch();
        answer(later, null);
        // The second launch is not a first run, so the use-type cards never appear.
        assertNull(later.findViewById(R.id.cardViewPersonal));
        assertTrue(later.findViewById(R.id.buttonSearch) != null);
    }

    @Test
    public void searchListsTheDetectorAndPickingItEnablesStart() throws Exception {
        prefs.edit().putString(SettingsActivity.prefKey_username, "Kim").putString(SettingsActivity.prefKey_nameTitle, "Dr.").commit();
        Detector det = new Detector("JS_RADE_0001", "00:11:22:33:44:55", -60);
        IntroActivity a = doneScreen();
        // The name title and the user name are joined with three spaces.
        assertEquals("Dr.   Kim", text(a, R.id.textViewUserName));
        assertEquals("No device selected", text(a, R.id.textViewDeviceModel));
        assertFalse(a.findViewById(R.id.buttonStart).isEnabled());

        // Search opens the scan panel, and the detector's single advertisement should produce
        // exactly one row.
        a.findViewById(R.id.buttonSearch).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.linearLayoutScan).getVisibility());
        assertEquals(1, det.advertise());
        Detector.pump();
        RecyclerView rv = deviceList(a);
        assertEquals(1, rv.getAdapter().getItemCount());
        // The row shows a model label derived from the advertised name, not the name itself.
        assertEquals("RADE-c", ((TextView) rv.getChildAt(0).findViewById(R.id.date)).getText().toString());
        // Picking the row closes the panel, stores the address in AppData and enables Start.
        rv.getChildAt(0).performClick();
        Detector.pump();

        assertEquals(View.GONE, a.findViewById(R.id.linearLayoutScan).getVisibility());
        assertEquals("RADE-c", text(a, R.id.textViewDeviceModel));
        assertEquals("JS_RADE_0001", text(a, R.id.textViewDeviceName));
        assertEquals("00:11:22:33:44:55", AppData.I().mPrefDeviceAddr);
        assertTrue(a.findViewById(R.id.buttonStart).isEnabled());
        // Start opens MonitorActivity and Record opens ReviewActivity; pump(100) lets any posted
        // work run before the started intent is read.
        a.findViewById(R.id.buttonStart).performClick();
        Detector.pump(100);
        assertEquals(MonitorActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.buttonRecord).performClick();
        Detector.pump(100);
        assertEquals(ReviewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // the settings screen's RESULT_OK refreshes the user line
        a.findViewById(R.id.imageButtonSetting).performClick();
        // Settings is started for a result, and RESULT_OK makes the activity read the name from
        // preferences again.
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        prefs.edit().putString(SettingsActivity.prefKey_username, "Lee").commit();
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals("Dr.   Lee", text(a, R.id.textViewUserName));
    }

    @Test
    public void onlyDevicesNamedJsAreListed() throws Exception {
        Detector other = new Detector("HM10_0001", "00:11:22:33:44:66", -50);
        IntroActivity a = doneScreen();
        a.findViewById(R.id.buttonSearch).performClick();
        assertEquals(1, other.advertise());
        // A name without the JS prefix is never listed, even after 5 seconds of scanning, and the
        // empty-list text shows instead.
        Detector.pump(5000);
        assertEquals(0, deviceList(a).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.textViewEmpty).getVisibility());

        // a longer prefix is tried before a shorter one
        Detector square = new Detector("JS_RRPD_S0099", "00:11:22:33:44:77", -60);
        Detector card = new Detector("JS_RRPD0001", "00:11:22:33:44:88", -60);
        // The scan panel's own button starts the search again.
        a.findViewById(R.id.buttonScanScan).performClick();
        square.advertise();
        card.advertise();
        Detector.pump();
        RecyclerView rv = deviceList(a);
        // Both names start with the same prefix, and each gets the label of its longest matching
        // prefix, so the Square is not labelled as a Card.
        assertEquals("RRPD Square", ((TextView) rv.getChildAt(0).findViewById(R.id.date)).getText().toString());
        assertEquals("RRPD Card", ((TextView) rv.getChildAt(1).findViewById(R.id.date)).getText().toString());
    }

    @Test
    public void startIsEnabledOnlyWhileTheStoredDeviceIsSeen() throws Exception {
        // With a stored device, the done screen shows its name at once, but Start waits until a
        // search actually sees that device advertise.
        storeDevice();
        Detector det = new Detector("JS_RADE_0001", "00:11:22:33:44:55", -60);
        IntroActivity a = doneScreen();
        View start = a.findViewById(R.id.buttonStart);
        assertEquals("JS_RADE_0001", text(a, R.id.textViewDeviceName));
        // Five seconds without an advertisement leave Start disabled.
        Detector.pump(5000);
        assertFalse(start.isEnabled());

        assertEquals(1, det.advertise());
        Detector.pump();
        assertTrue(start.isEnabled());
        Detector.pump(10000); // the next 5 s searches do not see it
        assertFalse(start.isEnabled());
    }

    @Test
    public void backClosesTheScanPanelThenQuitStoresAndCloses() throws Exception {
        IntroActivity a = doneScreen();
        a.findViewById(R.id.buttonSearch).performClick();
        // The first back press only hides the open scan panel, and no quit dialog appears.
        a.onBackPressed();
        assertEquals(View.GONE, a.findViewById(R.id.linearLayoutScan).getVisibility());
        assertFalse(ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);

        // The second back press asks whether to quit; its positive button stores the run flags and
        // finishes the activity.
        a.onBackPressed();
        androidx.appcompat.app.AlertDialog quit = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(quit.isShowing());
        quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Detector.pump();
        assertTrue(a.isFinishing());
        // keyRunFirst false and build number 10 are the same values storeDevice plants to mark an
        // earlier run.
        assertFalse(prefs.getBoolean("keyRunFirst", true));
        assertEquals(10, prefs.getInt("keyBuildNumber", 0));
    }
}
