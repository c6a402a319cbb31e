package kr.pridabex.radom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import kr.pridabex.TestSupport;
import kr.pridabex.common.AppData;
import kr.pridabex.common.RadiationService;
import kr.pridabex.data.FileDB;
import ky.labsource.LsBluetooth;
import stubs.Detector;

/** The live monitor fed by the detector stand-in: jobs 4 to 8 and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MonitorActivityTest {
    private Application app;
    private Detector det;
    private ActivityController<MonitorActivity> ctl;
    private MonitorActivity act;
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // as IntroActivity leaves things when Start opens the monitor
        TestSupport.resetAppData();
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AppData ad = AppData.New(app);
        ad.loadPreferences(AppData.getPrefs(app));
        LsBluetooth.CREATE(Robolectric.buildActivity(Activity.class).setup().get(), true, 2);
        det = new Detector("JS_RADE_0001", "00:11:22:33:44:55", -60);
        det.setCalibration(10f);
        ad.setDevice(det.getName(), det.getAddress());
        // the sound assets are known media; an asset is told by its offset in the package
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void tearDown() {
        if (ctl != null)
            ctl.close();
    }

    private void start() {
        ctl = Robolectric.buildActivity(MonitorActivity.class).setup();
        act = ctl.get();
        Detector.pump();
    }

    private void cps(int... values) {
        for (int v : values) {
            assertTrue(det.sendCps(v));
            Detector.pump();
        }
    }

    private void send(String line) {
        assertTrue(det.send(line));
        Detector.pump();
    }

    private static void pref(String key, Object value) {
        SharedPreferences.Editor e =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else e.putString(key, (String) value);
        e.commit();
    }

    private String text(int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    /** The main display: "int" or "int.dec" when the decimals show. */
    private String shown() {
        boolean dec = act.findViewById(R.id.textViewDecimal).getVisibility() == View.VISIBLE;
        return text(R.id.textViewInt) + (dec ? "." + text(R.id.textViewDecimal) : "");
    }

    private String sub() {
        return text(R.id.textViewSubRad) + " " + text(R.id.textViewSubUnit);
    }

    private int panelColor() {
        return ((ColorDrawable) act.findViewById(R.id.linearLayoutPanel).getBackground()).getColor();
    }

    private int color(int res) {
        return ContextCompat.getColor(app, res);
    }

    private void tapDisplay() {
        act.findViewById(R.id.linearLayoutDisplay).performClick();
    }

    private int batteryIcon() {
        ImageView iv = act.findViewById(R.id.imageViewBattery);
        return iv.getVisibility() == View.VISIBLE ? shadowOf(iv.getDrawable()).getCreatedFromResId() : 0;
    }

    /** The asset of the sound playing, null when none is. */
    private DataSource sound() {
        if (players.isEmpty())
            return null;
        ShadowMediaPlayer p = shadowOf(players.get(players.size() - 1));
        return players.get(players.size() - 1).isPlaying() ? p.getDataSource() : null;
    }

    private DataSource asset(String name) throws Exception {
        AssetFileDescriptor afd = app.getAssets().openFd(name);
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    private RecyclerView list() {
        RecyclerView rv = act.findViewById(R.id.recyclerViewRadiation);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 1000);
        return rv;
    }

    private TextView row(int pos, int id) {
        return list().findViewHolderForAdapterPosition(pos).itemView.findViewById(id);
    }

    private String rowText(int pos, int id) {
        return row(pos, id).getText().toString();
    }

    private int rowColor(int pos) {
        return row(pos, R.id.rad).getCurrentTextColor();
    }

    private String clip() {
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static List<String> alarms(FileDB db) {
        List<String> out = new ArrayList<>();
        db.populateAlarmYear((t, date, loc, cps, v) -> out.add(cps + "@" + loc),
                Calendar.getInstance().get(Calendar.YEAR));
        return out;
    }

    // Job 4: the link to the stored device, a reading on screen, and a new link after a drop.
    @Test
    public void liveMonitorShowsReadingsAndReconnects() throws Exception {
        start();
        assertTrue(det.isNotifying());
        assertEquals(Arrays.asList("M?", "SBT?"), det.getCommands());
        assertEquals(10f, AppData.I().getCalValue(), 0f);

        cps(20, 25);
        assertEquals("25", shown());
        assertEquals("2.50 \u03bcSv/h", sub());
        assertEquals(Color.BLACK, ((TextView) act.findViewById(R.id.textViewUnitCPS)).getCurrentTextColor());
        assertEquals(color(R.color.colorSafe), panelColor());
        assertEquals(R.drawable.ic_baseline_battery_4_bar_24, batteryIcon()); // 3900 of 3400..4200
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        act.findViewById(R.id.graphViewRad).draw(canvas);
        assertEquals(1, ((ShadowLegacyCanvas) Shadow.extract(canvas)).getLinePaintHistoryCount());

        det.disconnect();
        Detector.pump();
        assertFalse(det.isConnected());
        assertTrue(TestSupport.waitFor(3000, det::isNotifying));
        TestSupport.waitFor(500, () -> det.getCommands().size() == 4);
        assertEquals(Arrays.asList("M?", "SBT?", "M?", "SBT?"), det.getCommands());
        cps(40);
        assertEquals("40", shown());
    }

    // Rule: safe / watch / danger at the thresholds (5.5 and 55 µSv/h) set the panel colour and
    // the looping warning or danger sound.
    @Test
    public void thresholdsSetPanelColourAndSound() throws Exception {
        start();
        cps(54);
        assertEquals(color(R.color.colorSafe), panelColor());
        assertNull(sound());
        cps(55);
        assertEquals(color(R.color.colorWatch), panelColor());
        assertEquals(asset("sound/beep1.mp3"), sound());
        cps(549);
        assertEquals(color(R.color.colorWatch), panelColor());
        assertEquals(1, players.size()); // the warning sound goes on, not started again
        cps(550);
        assertEquals(color(R.color.colorDanger), panelColor());
        assertEquals(asset("sound/alarm1.mp3"), sound());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState()); // released
        cps(20);
        assertEquals(color(R.color.colorSafe), panelColor());
        assertNull(sound());
    }

    // Rule: tapping the display cycles CPS -> µSv/h (-> Bq/cm² only when enabled) -> CPS; µSv/h
    // above 1000 shows as mSv/h, on the main line and on the sub-value line.
    @Test
    public void unitCyclingAndConversion() {
        start();
        cps(2);
        assertEquals("0.36 \u03bcSv/h", sub()); // below 3 CPS: 0.18 µSv/h per count
        tapDisplay();
        assertEquals("0.36", shown());
        assertEquals("2 CPS", sub());
        assertEquals(View.GONE, act.findViewById(R.id.textViewUnitBqpcm2).getVisibility());
        cps(12500);
        assertEquals("1.25", shown());
        assertEquals("mSv/h", text(R.id.textViewUnitUsvph));
        tapDisplay();
        assertEquals("12500", shown());
        assertEquals("1.25 mSv/h", sub());
        cps(125);
        assertEquals("12.50 \u03bcSv/h", sub());

        pref("pref_show_becquerel", true);
        tapDisplay();
        tapDisplay();
        assertEquals(View.VISIBLE, act.findViewById(R.id.textViewUnitBqpcm2).getVisibility());
        assertEquals(Color.BLACK, ((TextView) act.findViewById(R.id.textViewUnitBqpcm2)).getCurrentTextColor());
        tapDisplay();
        assertEquals("125", shown());
    }

    // Rule: Bq/cm² replaces the raw count only after a run of readings above the source count
    // (3 CPS), one second apart, as long as the source elapse (5); a reading at 3 ends the run.
    @Test
    public void becquerelNeedsARunOfReadings() {
        pref("pref_show_becquerel", true);
        start();
        tapDisplay();
        tapDisplay();
        cps(100, 100, 100, 100, 100);
        assertEquals("100.00", shown());
        cps(100);
        assertEquals("1111.00", shown());
        cps(3);
        assertEquals("3.00", shown());
        cps(100);
        assertEquals("100.00", shown());
    }

    // Rule: the custom averaging window keeps the last n readings; the value is cut, not rounded.
    @Test
    public void averagingWindow() {
        pref("pref_average_time", "2");
        pref("pref_average_cust", "3");
        start();
        cps(10, 20, 30, 41);
        assertEquals("30.33", shown());
        assertEquals("3.03 \u03bcSv/h", sub());
        pref("pref_average_cust", "2"); // a shorter window drops the older readings at once
        cps(50);
        assertEquals("45.50", shown());
    }

    // Rule: battery bars: six steps of (full - low) / 6 below full.
    @Test
    public void batteryBars() {
        start();
        int[][] cases = {
                {4300, R.drawable.ic_baseline_battery_full_24}, {4150, R.drawable.ic_baseline_battery_6_bar_24},
                {4050, R.drawable.ic_baseline_battery_5_bar_24}, {3950, R.drawable.ic_baseline_battery_4_bar_24},
                {3850, R.drawable.ic_baseline_battery_3_bar_24}, {3750, R.drawable.ic_baseline_battery_2_bar_24},
                {3650, R.drawable.ic_baseline_battery_1_bar_24}, {3600, R.drawable.ic_baseline_battery_0_bar_24}};
        for (int[] c : cases) {
            det.setBattery(c[0], 4200, 3600);
            send("cal:10"); // a calibration reply asks for the battery
            cps(1);
            assertEquals("battery " + c[0], c[1], batteryIcon());
        }
        send(">SBT:4300,4200"); // not three fields: kept
        cps(1);
        assertEquals(R.drawable.ic_baseline_battery_0_bar_24, batteryIcon());
        send(">SBT:4300, 4200, 3600"); // padded fields
        send(">SBT:x,4200,3600"); // not a number: kept
        cps(1);
        assertEquals(R.drawable.ic_baseline_battery_full_24, batteryIcon());
    }

    // Rule: "M:" and "cal:" replies set the calibration and recompute the thresholds (from CPS
    // when that is their unit); zero and negative values are ignored.
    @Test
    public void calibrationReplies() {
        pref("pref_warning_threshold_unit", "1");
        pref("pref_watch_threshold", "100");
        pref("pref_danger_threshold", "1000");
        det.setCalibration(20f);
        start();
        AppData ad = AppData.I();
        assertEquals(20f, ad.getCalValue(), 0f);
        assertEquals(5f, ad.gSafeLimit, 1e-5f);
        assertEquals(50f, ad.gWatchLimit, 1e-5f);
        send("cal:40");
        send("M:0");
        send("cal:x");
        assertEquals(40f, ad.getCalValue(), 0f);
        assertEquals(2.5f, ad.gSafeLimit, 1e-5f);
        assertEquals(25f, ad.gWatchLimit, 1e-5f);
        cps(400);
        assertEquals("10.00 \u03bcSv/h", sub());
    }

    // Rule: a line that is not a whole number is neither shown nor recorded.
    @Test
    public void linesThatAreNotNumbersAreDropped() {
        start();
        cps(7);
        send("abc\r\n");
        send(":9");
        send(" 8 \r\n");
        assertEquals("8", shown());
        assertEquals(15, AppData.I().mFileDB.getYearCps());
    }

    // Rule: landscape rebuilds the display in its own layout (no list, graph or buttons); the
    // captured rows survive the rotation.
    @Test
    public void landscapeLayout() {
        start();
        cps(25);
        act.findViewById(R.id.buttonCapture).performClick();
        RuntimeEnvironment.setQualifiers("+land");
        ctl.configurationChange(app.getResources().getConfiguration());
        assertNull(act.findViewById(R.id.recyclerViewRadiation));
        assertNull(act.findViewById(R.id.graphViewRad));
        cps(125);
        assertEquals("125", shown());
        assertEquals("12.50 \u03bcSv/h", sub());
        assertEquals(color(R.color.colorWatch), panelColor());
        RuntimeEnvironment.setQualifiers("+port");
        ctl.configurationChange(app.getResources().getConfiguration());
        assertEquals(1, list().getAdapter().getItemCount());
    }

    // Job 5: Capture adds a row and an alarm; auto capture on watch/danger readings; a tapped row
    // is copied; Clear empties the list.
    @Test
    public void captureAndAlarmLog() {
        pref("pref_auto", true);
        start();
        cps(25);
        act.findViewById(R.id.buttonCapture).performClick();
        cps(30, 100, 600);
        tapDisplay(); // a unit change logs nothing new
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("2.50 \u03bcSv/h", rowText(0, R.id.rad));
        assertEquals("GPS: 0.0000000, 0.0000000", rowText(0, R.id.gps));
        assertEquals("---", rowText(0, R.id.addr));
        assertEquals(color(R.color.colorWatch), rowColor(1));
        assertEquals(color(R.color.colorDanger), rowColor(2));
        assertEquals(Arrays.asList("25@---", "100@---", "600@---"), alarms(AppData.I().mFileDB));

        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(clip().contains("10.0 [\u00b5Sv/h]"));
        assertTrue(clip().startsWith("[" + rowText(1, R.id.date) + "]"));

        act.findViewById(R.id.buttonClear).performClick();
        assertEquals(0, list().getAdapter().getItemCount());
    }

    // Job 6: every 5 s the GPS fix and its address are shown; tapping the coordinates copies them;
    // a capture carries them into the row and the alarm.
    /** The address service: every Geocoder answers with these (ShadowGeocoder keeps a list per instance). */
    @Implements(Geocoder.class)
    public static class AddressService {
        static List<Address> addresses;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            return addresses;
        }
    }

    @Test
    @Config(shadows = AddressService.class)
    public void locationShownAndCopied() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5665);
        fix.setLongitude(126.978);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Address addr = new Address(Locale.KOREA);
        addr.setLatitude(37.5665);
        addr.setLongitude(126.978);
        addr.setAddressLine(0, "110 Sejong-daero, Jung-gu, Seoul");
        addr.setThoroughfare("Sejong-daero");
        addr.setSubLocality("Jung-gu");
        addr.setAdminArea("Seoul");
        addr.setCountryCode("KR");
        AddressService.addresses = Collections.singletonList(addr);
        start();

        assertTrue(TestSupport.waitFor(7000, () -> text(R.id.textViewGpsCoord).startsWith("GPS: 37")));
        assertEquals("GPS: 37.5665000, 126.9780000", text(R.id.textViewGpsCoord));
        assertEquals("110 Sejong-daero, Jung-gu, Seoul", text(R.id.textViewLocation));
        act.findViewById(R.id.textViewGpsCoord).performClick();
        assertEquals("GPS: 37.5665000, 126.9780000", clip());

        cps(25);
        act.findViewById(R.id.buttonCapture).performClick();
        assertEquals("110 Sejong-daero, Jung-gu, Seoul", rowText(0, R.id.addr));
        assertEquals(Collections.singletonList("25@Sejong-daero, Jung-gu, Seoul/KR"), alarms(AppData.I().mFileDB));
    }

    // Job 7: every reading is recorded with its calibration and written on stop, so another
    // FileDB reads it back.
    @Test
    public void readingsRecordedAndWrittenOnStop() {
        start();
        cps(10, 20);
        send("cal:20");
        cps(40);
        ctl.pause().stop();

        FileDB db = new FileDB(app);
        db.loadYear(Calendar.getInstance().get(Calendar.YEAR));
        assertEquals(70, db.getYearCps());
        float[] dose = {0};
        db.populateMonth((t, date, loc, c, v) -> dose[0] += v);
        assertEquals((1 + 2 + 2) / 3600f, dose[0], 1e-7f); // µSv: 1, 2 and 2 µSv/h for a second each
    }

    // Job 8: with the monitor stopped, readings reach RadiationService's foreground notification.
    @Test
    public void backgroundNotificationShowsUsvph() {
        start();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RadiationService.class.getName(), started.getComponent().getClassName());
        ServiceController<RadiationService> svc =
                Robolectric.buildService(RadiationService.class, started).create().startCommand(0, 1);
        assertEquals("0.00 \u03bcSv/h", notificationText(shadowOf(svc.get()).getLastForegroundNotification()));

        ctl.pause().stop();
        cps(125);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("12.50 \u03bcSv/h", notificationText(shadowOf(nm).getNotification(1)));
        assertEquals("0", shown()); // not drawn while stopped
        svc.destroy();
    }

    private String notificationText(Notification n) {
        View v = n.contentView.apply(app, new FrameLayout(app));
        return ((TextView) v.findViewById(R.id.text)).getText().toString();
    }
}
