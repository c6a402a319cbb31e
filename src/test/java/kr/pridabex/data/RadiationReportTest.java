/*
 * Robolectric tests for RadiationReport, run against the GreenMail SMTP server that MailTest
 * starts for each test. They check that authorization codes expire after a day and are erased when
 * their stored date lies in the future, and that recipient lists split on commas and semicolons.
 * They also check that weekly and monthly report mails carry the previous period's date range and
 * the recorded dose. Sending does not finish on the test thread, so mailOf waits for GreenMail to
 * receive one more message before reading its body.
 */
package kr.pridabex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.mail.internet.MimeMessage;

import kr.pridabex.TestSupport;
import kr.pridabex.common.AppData;
import kr.pridabex.common.StringUtil;

@RunWith(RobolectricTestRunner.class)
public class RadiationReportTest extends TestSupport.MailTest {
    /**
     * month1 is 1-based and is shifted to Calendar's 0-based month; noon keeps the instant well
     * inside the intended day.
     */
    private static Date date(int year, int month1, int day) {
        return new GregorianCalendar(year, month1 - 1, day, 12, 0).getTime();
    }

    /** Waits for the one mail a send starts and returns its body. */
    private String mailOf(boolean started) throws Exception {
        assertTrue(started);
        // Waiting for one message more than already received means each call sees only the mail
        // from the send it checks, and it gives up after 15 seconds.
        assertTrue(greenMail.waitForIncomingEmail(15000, greenMail.getReceivedMessages().length + 1));
        MimeMessage[] received = greenMail.getReceivedMessages();
        return (String) received[received.length - 1].getContent();
    }

    @Test
    public void authorizationCodeLastsADayAndClockBackWipesIt() {
        // A code stamped 23 hours ago is within a day and still valid.
        long hour = 3600_000L;
        prefs.edit().putString("keyAuthorizationCode", "123456")
                .putString("keyAuthCodeDate", StringUtil.stringFromDate(new Date(System.currentTimeMillis() - 23 * hour), null)).commit();
        assertTrue(report.isAuthorizationCodeValid(ctx));

        prefs.edit().putString("keyAuthCodeDate", StringUtil.stringFromDate(new Date(System.currentTimeMillis() - 25 * hour), null)).commit();
        // At 25 hours the code no longer counts as valid, but it stays stored and readable.
        assertFalse(report.isAuthorizationCodeValid(ctx));
        assertEquals("123456", report.getAuthorizationCode(ctx));

        // A stamp an hour in the future is taken as the clock having gone back, so both the code
        // and its date are wiped to empty strings.
        prefs.edit().putString("keyAuthCodeDate", StringUtil.stringFromDate(new Date(System.currentTimeMillis() + hour), null)).commit();
        assertFalse(report.isAuthorizationCodeValid(ctx));
        assertEquals("", report.getAuthorizationCode(ctx));
        assertEquals("", report.getAuthorizationCodeDate(ctx));
    }

    @Test
    public void recipientParsing() {
        assertTrue(Email.checkEmail("kim@example.com"));
        // Addresses may be separated by commas or semicolons, with spaces around them, and every
        // one must be well formed for checkEmail to pass.
        assertTrue(Email.checkEmail(" kim@example.com, lee@example.co.kr;park@test.org "));
        assertEquals(Arrays.asList("kim@example.com", "lee@example.co.kr", "park@test.org"),
                Email.getEmailAddress(" kim@example.com, lee@example.co.kr;park@test.org "));
        assertFalse(Email.checkEmail("kim@example.com, not an address"));
        assertFalse(Email.checkEmail(null));
    }

    @Test
    public void weekAndMonthRangesAndTheDose() throws Exception {
        // Mail goes through GreenMail under the test's account, authorization is switched on, and
        // recipient_email names where the reports are sent.
        TestSupport.useGreenMail(greenMail, report);
        report.setAuthorization(prefs, true);
        prefs.edit().putString("recipient_email", "kim@example.com").commit();

        // Wednesday 2021-01-06: Sunday to Saturday of the week before, across the new year.
        assertTrue(mailOf(report.sendReportWeekImmediately(ctx, date(2021, 1, 6), null)).contains("2020-12-27 ~ 2021-01-02"));
        // January: December of the year before.
        assertTrue(mailOf(report.sendReportMonthImmediately(ctx, date(2021, 1, 15), null)).contains("2020-12-01 ~ 2020-12-31"));
        // In a leap year the previous month's range ends on the 29th.
        assertTrue(mailOf(report.sendReportMonthImmediately(ctx, date(2024, 3, 31), null)).contains("2024-02-01 ~ 2024-02-29"));
        // a week sent on 31 March is still that week on 2 April, not on 31 December of that year
        RadiationReport.LastReport sent = report.new LastReport();
        sent.update(RadiationReport.ReportPeriod.WEEK, date(2021, 3, 31));
        assertTrue(sent.isSameWeek(date(2021, 4, 2)));
        sent.update(RadiationReport.ReportPeriod.WEEK, date(2021, 1, 1));
        assertFalse(sent.isSameWeek(date(2021, 12, 31)));

        // 37188 CPS-seconds today at 10.33 CPS per µSv/h is 1 µSv, mailed as 0.00100 (mSv).
        AppData.I().mFileDB.addRadiationValue(37188, AppData.gDefaultCalMagicNum, null, null);
        // Writes the in-memory reading out before the sends below.
        AppData.I().mFileDB.storeDBFile();
        // Seven days ahead, today falls inside the previous week that the weekly report covers.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 7);
        assertTrue(mailOf(report.sendReportWeekImmediately(ctx, c.getTime(), null)).contains("0.00100 mSv"));
        // Setting day 1 before adding a month stops the add from clamping a 31st into a shorter
        // month, and the current month becomes the one reported.
        c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, 1);
        assertTrue(mailOf(report.sendReportMonthImmediately(ctx, c.getTime(), null)).contains("0.00100 mSv"));
    }
}
