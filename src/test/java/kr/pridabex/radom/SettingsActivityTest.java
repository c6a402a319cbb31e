/*
 * Robolectric tests of the settings screen. They use the prefs, ctx, report and greenMail supplied
 * by TestSupport.MailTest. They check the result code returned on back, the dependencies and value
 * limits between preferences, the mailed authorization code and its confirm dialog, and report
 * mails sent to each recipient. open() idles the main looper after setup so the preference
 * fragment is attached before preferences are looked up.
 */
package kr.pridabex.radom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import kr.pridabex.TestSupport;
import kr.pridabex.common.AppData;
import kr.pridabex.common.EmailConfirmDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends TestSupport.MailTest {
    private static SettingsActivity open() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static <T extends Preference> T pref(SettingsActivity a, String key) {
        // The preference fragment lives in the R.id.settings container. The cast to T is
        // unchecked, so the caller's declared type must match, and an unknown key yields null.
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(R.id.settings);
        return f.findPreference(key);
    }

    private static String latestMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Types the code into the latest confirm dialog, presses OK and returns the answer. */
    private static String confirm(String code) {
        EmailConfirmDialog d = (EmailConfirmDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editTextAuthCode)).setText(code);
        d.findViewById(R.id.buttonOK).performClick();
        // The 50 ms idle lets the result dialog appear, so latestMessage reads the answer rather
        // than the confirm dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return latestMessage();
    }

    // Job 11
    @Test
    public void settingsScreenShowsEveryKeyAndHandsChangesBack() {
        // Backing out with nothing changed gives RESULT_CANCELED.
        ActivityController<SettingsActivity> unchanged = Robolectric.buildActivity(SettingsActivity.class).setup();
        unchanged.get().getOnBackPressedDispatcher().onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unchanged.get()).getResultCode());
        // The finished screen is torn down before the next one is built.
        unchanged.pause().stop().destroy(); // as the finished screen goes
        ActivityController<SettingsActivity> rotated = Robolectric.buildActivity(SettingsActivity.class).setup();
        prefs.edit().putString("email_subject", "Dose").commit();
        // A preference changed while the screen is open still counts after recreate(), so back
        // gives RESULT_OK.
        rotated.recreate();
        rotated.get().getOnBackPressedDispatcher().onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(rotated.get()).getResultCode());
        rotated.pause().stop().destroy();

        // Starting authorized with a stored code lets the recipient change below be seen to clear
        // both.
        report.setAuthorization(prefs, true);
        report.setAuthorizationCode(ctx, "123456");
        SettingsActivity a = open();
        String[] keys = {"userid", "username", "name_title", "userdepartment", "send_period", "recipient_email",
                "email_subject", "user_purpose", "pref_auto", "pref_average_time", "pref_average_cust",
                "pref_show_becquerel", "pref_watch_threshold", "pref_danger_threshold", "pref_warning_threshold_unit"};
        for (String key : keys)
            assertNotNull(key, pref(a, key));

        EditTextPreference cust = pref(a, "pref_average_cust");
        // The custom average stays disabled unless the average time is "2".
        assertFalse(cust.isEnabled());
        ((ListPreference) pref(a, "pref_average_time")).setValue("2");
        assertTrue(cust.isEnabled());
        cust.setText("75");
        // 75 is held to 60, and getSettingPrefAverageTime returns that 60.
        assertEquals("60", cust.getText());
        assertEquals(60, SettingsActivity.getSettingPrefAverageTime(a));
        cust.setText("abc");
        // A non-numeric entry is stored as "1".
        assertEquals("1", prefs.getString("pref_average_cust", null));
        ((ListPreference) pref(a, "pref_average_time")).setValue("1");
        assertFalse(cust.isEnabled());

        ListPreference purpose = pref(a, "user_purpose");
        // Purpose "2" turns Becquerel display on, and "1" turns it off.
        purpose.setValue("2");
        assertTrue(SettingsActivity.getSettingPrefShowBecquerel(a));
        purpose.setValue("1");
        assertFalse(SettingsActivity.getSettingPrefShowBecquerel(a));

        Button mail = a.findViewById(R.id.buttonMailSend);
        assertEquals(a.getString(R.string.email_report), mail.getText().toString());
        ((EditTextPreference) pref(a, "recipient_email")).setText("new@example.com");
        assertFalse(report.getAuthorization());
        assertEquals("", report.getAuthorizationCode(a));
        assertEquals(a.getString(R.string.email_authorization), mail.getText().toString());

        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());
        // Back still finishes with RESULT_OK because preferences changed earlier in this screen.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    // The account stays hidden: as committed, nothing is mailed.
    @Test
    public void hiddenAccountAnswersCheckSettings() {
        prefs.edit().putString("recipient_email", "first@example.com").commit();
        SettingsActivity a = open();
        Button mail = a.findViewById(R.id.buttonMailSend);
        assertTrue(mail.isEnabled());
        // No GreenMail is attached here, so pressing mail should end in the settings-check message
        // with nothing sent.
        mail.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("설정을 확인하세요.", latestMessage());
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    // Job 12
    @Test
    public void authorizationMailsCodeThatTheDialogTakes() throws Exception {
        TestSupport.useGreenMail(greenMail, report);
        prefs.edit().putString("userid", "k1").putString("username", "Kim")
                .putString("recipient_email", "first@example.com, second@example.com").commit();
        SettingsActivity a = open();
        Button mail = a.findViewById(R.id.buttonMailSend);
        Button authCode = a.findViewById(R.id.buttonAuthCode);
        // The code button stays disabled until a code has been mailed.
        assertFalse(authCode.isEnabled());

        mail.performClick();
        assertTrue(TestSupport.waitFor(15000, () -> ShadowDialog.getLatestDialog() instanceof EmailConfirmDialog));
        assertTrue(greenMail.waitForIncomingEmail(5000, 1));
        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(1, received.length);
        // Of the comma-separated recipients, only the first receives the code mail.
        assertEquals("first@example.com", received[0].getAllRecipients()[0].toString());
        // The code is the six digits in bold in the mail body.
        Matcher m = Pattern.compile("<b>(\\d{6})</b>").matcher((String) received[0].getContent());
        assertTrue(m.find());
        String code = m.group(1);

        // The wrong guess is picked so it always differs from the real code: 111111 when the code
        // is 000000, otherwise 000000.
        assertEquals("FAIL", confirm(code.equals("000000") ? "111111" : "000000"));
        assertFalse(report.getAuthorization());

        // After a failed entry, the code button reopens the confirm dialog.
        assertTrue(authCode.isEnabled());
        authCode.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SUCCESS", confirm(code));
        assertTrue(report.getAuthorization());
        // On success the mail button returns to its report label and the code button is hidden.
        assertEquals(a.getString(R.string.email_report), mail.getText().toString());
        assertEquals(View.GONE, authCode.getVisibility());
    }

    // Job 13
    @Test
    public void reportMailsTheSendPeriodsReportToEveryRecipient() throws Exception {
        TestSupport.useGreenMail(greenMail, report);
        report.setAuthorization(prefs, true);
        prefs.edit().putString("userid", "k1").putString("username", "Kim").putString("userdepartment", "Radiology")
                .putString("recipient_email", "a@example.com; b@example.com").putString("send_period", "1").commit();
        // The reading is stored under today, while send period "1" covers only yesterday. The
        // report therefore totals 0.00000 mSv.
        AppData.I().mFileDB.addRadiationValue(37188, AppData.gDefaultCalMagicNum, null, null);   // today: not in the report
        AppData.I().mFileDB.storeDBFile();

        SettingsActivity a = open();
        a.findViewById(R.id.buttonMailSend).performClick();
        assertTrue(greenMail.waitForIncomingEmail(15000, 1));   // counts SMTP messages, not mailboxes
        // The semicolon-separated list gives one message per recipient.
        assertEquals(2, greenMail.getReceivedMessages().length);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -1);
        String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
        for (MimeMessage msg : greenMail.getReceivedMessages()) {
            String body = (String) msg.getContent();
            assertTrue(body, body.contains("Radiology") && body.contains("Kim (k1)"));
            assertTrue(body, body.contains(yesterday + " ~ " + yesterday) && body.contains("0.00000 mSv"));
        }

        prefs.edit().putString("send_period", "0").commit();
        // Period "0" sends nothing immediately.
        assertFalse(report.sendReportImmediately(a, null));
        prefs.edit().putString("send_period", "2").commit();
        assertFalse(report.sendReport(a, null));   // the timer's first call for a period only primes it
        assertFalse(report.sendReport(a, null));
        // No third message arrives after the two period-2 calls.
        assertFalse(greenMail.waitForIncomingEmail(500, 3));
    }
}
