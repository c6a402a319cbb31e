/*
 * Robolectric tests of the review screen. setUp seeds the shared AppData store with readings and
 * alarms for today and for last year's December 31. Each test then opens ReviewActivity, drives it
 * with clicks, row taps and hand-built touch events, and checks titles, row text or mailed HTML
 * bodies. The helpers idle the paused main looper after each action so that posted work runs.
 * list() measures and lays out a RecyclerView so its view holders exist before they are read. The
 * mail tests start a local GreenMail SMTP server, which tearDown stops and whose host and port
 * properties it clears.
 */
package kr.pridabex.radom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.mail.internet.MimeMessage;

import kr.pridabex.TestSupport;
import kr.pridabex.common.AppData;
import kr.pridabex.common.RadUnit;
import kr.pridabex.data.FileDBTest;
import kr.pridabex.data.RadiationReport;

@RunWith(RobolectricTestRunner.class)
public class ReviewActivityTest {
    private AppData ad;
    private ReviewActivity act;
    private GreenMail mail;
    private String y, ly, month, today, hour, alarmTime;
    /**
     * The total CPS expected in the 12-months box. setUp derives it from the current date.
     */
    private long cps12;

    /** Today: three readings of 100 CPS and an alarm of 200 CPS; last year: 50 CPS and an alarm of 77 CPS on 12-31. */
    @Before
    public void setUp() throws Exception {
        TestSupport.resetAppData();
        Context ctx = RuntimeEnvironment.getApplication();
        ad = AppData.New(ctx);
        Date now = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(now);
        int year = c.get(Calendar.YEAR);
        y = "" + year;
        ly = "" + (year - 1);
        month = new SimpleDateFormat("yyyy-MM").format(now);
        today = new SimpleDateFormat("yyyy-MM-dd").format(now);
        hour = new SimpleDateFormat("HH").format(now);
        alarmTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now);
        // The 12 months up to today reach last year's 12-31 except on a 12-31.
        cps12 = (c.get(Calendar.MONTH) == 11 && c.get(Calendar.DATE) == 31) ? 300 : 350;

        for (int i = 0; i < 3; i++)
            ad.mFileDB.addRadiationValue(100, 10.33f, "Seoul", "Seoul, Korea");
        ad.mFileDB.addRadiationAlarm(now, 200, 10.33f, "Seoul", "Seoul, Korea");
        // Calendar months are zero-based, so 11 is December. This puts the alarm at 23:30 in the
        // last hour of last year, which the prev/next checks later cross.
        c.set(year - 1, 11, 31, 23, 30);
        ad.mFileDB.addRadiationAlarm(c.getTime(), 77, 10.33f, "Busan", null);
        ad.mFileDB.storeDBFile();
        FileDBTest.writeYear(ctx, year - 1, 11, 31, 23, 50);
    }

    @After
    public void tearDown() {
        if (mail != null)
            mail.stop();
        System.clearProperty("radom.smtp.host");
        System.clearProperty("radom.smtp.port");
    }

    /**
     * Advances the main looper clock by ms, running posted tasks and any delayed tasks that fall
     * due in that window.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void open() {
        act = Robolectric.buildActivity(ReviewActivity.class).setup().get();
    }

    private void click(int id) {
        act.findViewById(id).performClick();
        // The 100 ms gives the handler's posted list and title updates time to run before anything
        // is read.
        idle(100);
    }

    private RecyclerView list(int id) {
        RecyclerView rv = act.findViewById(id);
        // Runs pending adapter notifications, then re-measures and lays out the list at its
        // current bounds so its rows are bound. Without this, findViewHolderForAdapterPosition can
        // return null for a row that is not laid out.
        idle(0);
        rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rv.getHeight(), View.MeasureSpec.EXACTLY));
        rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
        return rv;
    }

    private String text(int listId, int row, int viewId) {
        View item = list(listId).findViewHolderForAdapterPosition(row).itemView;
        return ((TextView) item.findViewById(viewId)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private void tap(int row) {
        list(R.id.recyclerViewRec).findViewHolderForAdapterPosition(row).itemView.performClick();
        idle(100);
    }

    /** The title, and the rows' dates (the side rows of the warning tab show their text) when given. */
    private void check(String title, String... dates) {
        assertEquals(title, text(R.id.textViewTitle));
        if (dates.length == 0)
            return;
        RecyclerView rv = list(R.id.recyclerViewRec);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++)
            shown.add(((TextView) rv.getChildAt(i).findViewById(R.id.date)).getText().toString());
        assertEquals(List.of(dates), shown);
    }

    @Test
    public void reviewListsDrillDownUnitsAndWarnings() {
        open();
        click(R.id.buttonYear);
        check("Yearly", ly, y);
        // The 12-months box starts in Sv, formatted to 5 decimals from the cps12 total.
        assertEquals(String.format("%.5f", ad.calcCPS2Sv(cps12)), text(R.id.textView12Months));
        tap(1);
        check("Monthly: " + y, month);
        tap(0);
        check("Daily: " + month, today);
        tap(0);
        check("Hourly: " + today, today + " " + hour + ":00");
        // The hour row sums the three 100 CPS readings: 3 × calcCPS2Sv(100, 10.33).
        assertEquals(String.format("%.5f", 3 * ad.calcCPS2Sv(100, 10.33f)), text(R.id.recyclerViewRec, 0, R.id.rad));
        assertEquals(RadUnit.uSv.toString(), text(R.id.recyclerViewRec, 0, R.id.unit));

        // Switching to CPS stores unit 1, and the same row then shows 3 × 100 = 300.
        click(R.id.switchUnit);
        assertEquals(1, ad.getRecordValueUnit());
        assertEquals("300", text(R.id.recyclerViewRec, 0, R.id.rad));
        assertEquals("CPS", text(R.id.recyclerViewRec, 0, R.id.unit));
        assertEquals(cps12 + "", text(R.id.textView12Months));
        assertEquals("CPS", text(R.id.textView12MonthsUnit));

        click(R.id.textViewTabAlarm);
        // On the alarm tab, hourly rows are labelled with an hour span. For example, hour "09"
        // gives "09-10".
        check("Hourly: " + today, String.format("%s-%02d", hour, Integer.parseInt(hour) + 1));
        // Tapping the hour row loads its alarms into the warning list, which should hold only
        // today's 200 CPS alarm.
        tap(0);
        assertEquals(alarmTime, text(R.id.recyclerViewWarn, 0, R.id.date));
        assertEquals("Seoul", text(R.id.recyclerViewWarn, 0, R.id.gps));
        assertEquals("200", text(R.id.recyclerViewWarn, 0, R.id.rad));
        assertEquals(1, list(R.id.recyclerViewWarn).getAdapter().getItemCount());
        click(R.id.switchUnit);
        // In Sv mode the alarm shows the uSv/h conversion to two decimals.
        assertEquals(String.format("%.2f", ad.convertCPS2uSvph(200, 10.33f)), text(R.id.recyclerViewWarn, 0, R.id.rad));
        // Turns the unit back to Sv and returns to the summary tab before the navigation checks.
        click(R.id.switchUnit);
        click(R.id.textViewTabSum);

        // Prev and next across the month and year end.
        click(R.id.buttonYear);
        // Yearly rows are ordered last year then this year, so row 0 is last year.
        tap(0);
        check("Monthly: " + ly, ly + "-12");
        click(R.id.imageButtonNext);
        check("Monthly: " + y, month);
        click(R.id.imageButtonPrev);
        check("Monthly: " + ly, ly + "-12");
        tap(0);
        check("Daily: " + ly + "-12", ly + "-12-31");
        click(R.id.imageButtonNext);
        // This month and day hold no seeded data, so only the title is checked there.
        check("Daily: " + y + "-01");
        click(R.id.imageButtonPrev);
        check("Daily: " + ly + "-12", ly + "-12-31");
        tap(0);
        check("Hourly: " + ly + "-12-31", ly + "-12-31 23:00");
        click(R.id.imageButtonNext);
        check("Hourly: " + y + "-01-01");
        click(R.id.imageButtonPrev);
        check("Hourly: " + ly + "-12-31", ly + "-12-31 23:00");

        // The unit is remembered by the next review screen.
        open();
        assertTrue(((Switch) act.findViewById(R.id.switchUnit)).isChecked());
        click(R.id.buttonHour);
        assertEquals("300", text(R.id.recyclerViewRec, 0, R.id.rad));
    }

    /**
     * Must run after open(), because it reads the prefs through act. dynamicPort binds the server
     * to a free local port, and useGreenMail points the report's sender at it. With no account,
     * the decoded email and password are cleared. The authorization flag is set separately so each
     * case can be tested on its own.
     */
    private void mailSetup(boolean account, boolean authorized) throws Exception {
        mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        mail.start();
        TestSupport.useGreenMail(mail, ad.mRadiationReport);
        SharedPreferences prefs = AppData.getPrefs(act);
        prefs.edit().putString("recipient_email", "boss@test.local").commit();
        if (!account)
            ad.mRadiationReport.mEmailDecoded = ad.mRadiationReport.mPwDecoded = null;
        ad.mRadiationReport.setAuthorization(prefs, authorized);
    }

    private static void touch(View v, long down, int action, float x, float y) {
        // Every event in a gesture shares the down time, and the event time is now, so the
        // recycler sees one continuous gesture.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Swipes the first row left past the threshold as a finger does, then taps the revealed SEND at its right end. */
    private void swipeAndSend() {
        RecyclerView rv = list(R.id.recyclerViewRec);
        View item = rv.findViewHolderForAdapterPosition(0).itemView;
        // The gesture starts 10 px inside the row's right edge at its vertical centre.
        float x = item.getRight() - 10, yc = (item.getTop() + item.getBottom()) / 2f;
        long down = SystemClock.uptimeMillis();
        touch(rv, down, MotionEvent.ACTION_DOWN, x, yc);
        for (int i = 1; i <= 10; i++) {
            idle(10);
            // Ten moves of 1/12 of the row width each reach 10/12 of the width. The 10 ms idles
            // between moves give the events real elapsed time.
            touch(rv, down, MotionEvent.ACTION_MOVE, x - i * item.getWidth() / 12f, yc);
        }
        touch(rv, down, MotionEvent.ACTION_UP, x - 10 * item.getWidth() / 12f, yc);
        // Lets the swipe settle before the tap, which lands at the starting x where SEND is
        // revealed.
        idle(1000);
        down = SystemClock.uptimeMillis();
        touch(rv, down, MotionEvent.ACTION_DOWN, x, yc);
        touch(rv, down, MotionEvent.ACTION_UP, x, yc);
        idle(100);
    }

    private String body(int i) throws Exception {
        return (String) mail.getReceivedMessages()[i].getContent();
    }

    @Test
    public void swipeSendAndWarningMailButtonMailThePeriodWithItsAlarms() throws Exception {
        open();
        mailSetup(true, true);
        click(R.id.buttonDay);
        swipeAndSend();
        // Polls for up to 10 s for delivery.
        assertTrue(TestSupport.waitFor(10000, () -> mail.getReceivedMessages().length == 1));
        MimeMessage m = mail.getReceivedMessages()[0];
        assertEquals(RadiationReport.DefaultEmailSubject, m.getSubject());
        assertEquals("boss@test.local", m.getAllRecipients()[0].toString());
        String body = body(0);
        // The day report holds today's 200 alarm and leaves out last year's 77 alarm.
        assertTrue(body, body.contains("Daily, " + today) && body.contains(alarmTime)
                && body.contains("<strong>200</strong>") && !body.contains("<strong>77</strong>"));

        click(R.id.buttonYear);
        click(R.id.textViewTabAlarm);
        // Row 0 of the yearly alarm list is last year, so the warning mail should carry only the
        // 77 alarm.
        tap(0);
        click(R.id.imageButtonSendMail);
        assertTrue(TestSupport.waitFor(10000, () -> mail.getReceivedMessages().length == 2));
        body = body(1);
        assertTrue(body, body.contains("Yearly, " + ly) && body.contains("<strong>77</strong>")
                && !body.contains("<strong>200</strong>"));
    }

    @Test
    public void nothingIsMailedWithoutAccountOrAuthorization() throws Exception {
        open();
        click(R.id.buttonYear);
        click(R.id.textViewTabAlarm);
        // Row 1 is this year, which holds the 200 alarm.
        tap(1);
        for (boolean account : new boolean[] {false, true}) {
            // The first pass has no account but authorization, and the second has an account but
            // no authorization. Each pass gets a new server.
            mailSetup(account, !account);
            click(R.id.imageButtonSendMail);
            // Waits a full second and expects that nothing arrived.
            assertFalse(TestSupport.waitFor(1000, () -> mail.getReceivedMessages().length > 0));
            mail.stop();
        }
    }
}
