/*
 * Builds radiation dose reports and authorization-code messages as HTML email and sends them from
 * a host account whose address and password are decrypted when the object is created. A Timer
 * calls sendReport every ten minutes after a one-minute delay. sendReport reads the "send_period"
 * preference and uses the in-memory LastReport so that it sends at most once per day, week or
 * month, each time covering the previous such span. Report bodies fill asset HTML templates with
 * user preferences and a dose summed from FileDB year data. Reports and reviews need both the
 * persisted authorization flag and a decoded host account, while the authorization email needs
 * only the host account.
 */
package kr.pridabex.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import kr.pridabex.common.AppData;
import kr.pridabex.common.RecordItem;
import kr.pridabex.common.StringUtil;

public class RadiationReport {
    public static final String TAG = "RadiationReport";

    /**
     * Fallback subject, used when the "email_subject" preference is absent or empty.
     */
    public static final String DefaultEmailSubject = "[RADOM] Report";

    /**
     * Prefix of the authorization subject; sendAuthorizationEmail appends ":" and the user name.
     */
    public static final String AuthorizationEmailSubject = "[RADOM] Authorization";

    /**
     * Asset paths passed to readTemplateFromAssets: report_v1 for periodic reports, report_v2 for
     * reviews, and send_auth for the authorization code.
     */
    public static final String AssetsTemplate_Report = "template/report_v1.html";
    public static final String AssetsTemplate_Review = "template/report_v2.html";
    public static final String AssetsTemplate_SendAuth = "template/send_auth.html";

    /**
     * Length of the generated codes; isAuthorizationCodeValid rejects a stored code of any other
     * length.
     */
    private static final int AuthorizationCodeLength = 6;

    /**
     * Ciphertexts decoded in init with aesKeyStr and scrambles. If either of the first two is
     * null, init decodes nothing and never starts the timer.
     */
    public static String emailEncoded = "UFfafx81AEJsgc3J3HdFy4hBPrnXV6yZGLgAQM/M7YA=";
    public static String pwEncoded = "k54FUGbPEGyS3Z26YGnRyMhhmOFkdO88ul3Zw45OStk=";
    public static String masterAuthCodeEncoded = "Lbt6RpvnTapiaFxYOOPZrA==";
    public static String aesKeyStr = "AES_KEY_PLACEHOLDER";
    public static byte[] scrambles = new byte[]{0, 0, 0, 0};

    /**
     * toString yields the digit stored in the "send_period" preference, which sendReport and
     * sendReportImmediately compare against.
     */
    public enum ReportPeriod {
        NONE("0"), DAY("1"), WEEK("2"), MONTH("3");

        private String sz;

        ReportPeriod(final String szValue) {
            sz = szValue;
        }

        public String toString() {
            return sz;
        }
    }

    /**
     * Decoded host values. If any decode throws, all three are reset to null together, so
     * isHostEmailAvailable reports false.
     */
    public String mEmailDecoded = null;
    public String mPwDecoded = null;
    public String mMasterAuthDecoded = null;
    private Timer mReportTimer;
    /**
     * In-memory copy of the "keyAuthorization" preference; keep the two in step through
     * setAuthorization.
     */
    private boolean bAuthorized = false;
    /**
     * True from the start of sendAuthorizationEmail until its completion callback;
     * cancelAuthorizationEmail clears it so that the callback skips the listener.
     */
    private boolean bAuthorizationEmailSended = false;
    /**
     * Never persisted: it starts as NONE with the construction time, so the first timer tick after
     * a restart only records the period and sends nothing.
     */
    private LastReport mLastReport = new LastReport();
    /**
     * Per-year store used by the report builders; loadYear must precede the getYearCps or
     * makeListByMonth calls for that year.
     */
    private FileDB mFileDBForReport = null;


    public RadiationReport(Context ctx) {
        init(ctx);
    }

    /**
     * Clears the decoded values and the flag first, so a failed decode leaves nothing from an
     * earlier state.
     */
    private void init(Context ctx) {
        mEmailDecoded = null;
        mPwDecoded = null;
        mMasterAuthDecoded = null;
        bAuthorized = false;

        mFileDBForReport = new FileDB(ctx);

        // Without both ciphertexts, the flag stays false and the timer is never started.
        if (emailEncoded != null && pwEncoded != null) {
            AES256Chiper aes = new AES256Chiper(aesKeyStr, AES256Chiper.KeySize.KEYSIZE16, scrambles);
            try {
                mEmailDecoded = aes.AES_Decode(emailEncoded);
                mPwDecoded = aes.AES_Decode(pwEncoded);
                mMasterAuthDecoded = aes.AES_Decode(masterAuthCodeEncoded);

            } catch (NoSuchPaddingException | BadPaddingException |
                    InvalidKeyException | IllegalBlockSizeException securityEx) {
                // Each of the three catch blocks does the same thing: it nulls all decoded values
                // and prints the trace.
                mEmailDecoded = null;
                mPwDecoded = null;
                mMasterAuthDecoded = null;
                securityEx.printStackTrace();
            } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException securityEx) {
                mEmailDecoded = null;
                mPwDecoded = null;
                mMasterAuthDecoded = null;
                securityEx.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                mEmailDecoded = null;
                mPwDecoded = null;
                mMasterAuthDecoded = null;
                e.printStackTrace();
            }

            // The flag is read from preferences only after decoding, so that the check below can
            // revoke it.
            SharedPreferences prefs = AppData.getPrefs(ctx);
            bAuthorized = prefs.getBoolean("keyAuthorization", false);
            // A persisted authorization is revoked, both in memory and in preferences, when the
            // host account could not be decoded.
            if( mEmailDecoded == null || mPwDecoded == null )
                setAuthorization(prefs, false);

            // Runs even when decoding failed; the timer ticks, but _sendReport then returns false.
            start(ctx);
        }
    }

    /**
     * Cancels any running timer before starting a new one, so one instance never drives two
     * timers.
     */
    public void start(Context ctx) {
        Log.d(TAG, "Start ~~~~~~~");
        if (mReportTimer != null)
            timerStop();

        timerStart(ctx);
    }

    public void close() {
        Log.d(TAG, "Close ~~~~~~~");

        timerStop();
    }


    /**
     * Creates a new Timer without stopping an existing one, so call it through start, or after
     * timerStop. The task runs on the Timer's own thread, and its listener ignores the result.
     */
    public void timerStart(Context ctx) {
        mReportTimer = new Timer();

        TimerTask checkTimerTask = new TimerTask() {
            @Override
            public void run() {
                sendReport(ctx, new OnReportListener() {
                    @Override
                    public void onReport(String email, String subject, boolean bResult) {

                    }
                });
            }
        };

        // Timer.schedule is fixed-delay: the first run comes 60000 ms after this call, and each
        // later run is scheduled relative to when the previous one actually ran.
        mReportTimer.schedule(checkTimerTask, 60000, 600000); // 10 minute
    }

    /**
     * Safe to call repeatedly. A cancelled Timer cannot be rescheduled, so the field is nulled and
     * timerStart creates a fresh one.
     */
    public void timerStop() {
        if (mReportTimer != null) {
            mReportTimer.cancel();
            mReportTimer = null;
        }
    }

    /**
     * Both the address and the password must be non-null and non-empty.
     */
    public boolean isHostEmailAvailable() {
        return (mEmailDecoded != null && mEmailDecoded.length() != 0 &&
                mPwDecoded != null && mPwDecoded.length() != 0);
    }

    public boolean getAuthorization() {
        return bAuthorized;
    }

    /**
     * apply() writes the preference asynchronously, while the field changes at once, so
     * getAuthorization reflects the new value immediately.
     */
    public void setAuthorization(SharedPreferences prefs, boolean bAuth) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("keyAuthorization", bAuth);
        editor.apply();
        bAuthorized = bAuth;
    }

    /**
     * A code is valid when it has exactly AuthorizationCodeLength characters and was stored less
     * than 86400000 ms ago. Example: stored at 10:00, checked at 09:00 the next day (23 h) gives
     * true, and checked at 10:00 the next day gives false. A missing or empty date gives false.
     */
    public boolean isAuthorizationCodeValid(Context ctx) {
        String szAuthCode = getAuthorizationCode(ctx);
        String szAuthCodeDate = getAuthorizationCodeDate(ctx);

        // The empty-string default from getAuthorizationCode fails this length check, so an unset
        // code is invalid.
        if(szAuthCode != null && szAuthCode.length() == RadiationReport.AuthorizationCodeLength) {
            if(szAuthCodeDate == null || szAuthCodeDate.length() == 0)
                return false;

            // The null format matches the one setAuthorizationCode uses through stringFromDate, so
            // the stored string round-trips.
            Date authCodeDate = StringUtil.dateFromString(szAuthCodeDate, null);
            Date today = new Date();
            long authCodeTime = authCodeDate.getTime();
            long todayTime = today.getTime();

            // A stored date later than now is treated as invalid and also wipes the stored code
            // and date.
            if(todayTime < authCodeTime) {
                clearAuthorizationCode(ctx);
                return false;
            }
            else if(todayTime - authCodeTime < 86400000) // 1 day
                return true;
        } else {
            return false;
        }

        return false;
    }

    /**
     * Writes empty strings instead of removing the keys; the getters return "" either way.
     */
    public void clearAuthorizationCode(Context ctx) {
        SharedPreferences prefs = AppData.getPrefs(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("keyAuthorizationCode", "");
        editor.putString("keyAuthCodeDate", "");
        editor.apply();
    }

    /**
     * Stamps the current time, which starts the one-day window checked by
     * isAuthorizationCodeValid.
     */
    public void setAuthorizationCode(Context ctx, String code) {
        SharedPreferences prefs = AppData.getPrefs(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("keyAuthorizationCode", code);
        editor.putString("keyAuthCodeDate", StringUtil.stringFromDate(new Date(), null));
        editor.apply();
    }

    public String getAuthorizationCode(Context ctx) {
        return AppData.getPrefs(ctx).getString("keyAuthorizationCode", "");
    }

    public String getAuthorizationCodeDate(Context ctx) {
        return AppData.getPrefs(ctx).getString("keyAuthCodeDate", "");
    }

    /**
     * Reads the whole asset in one read, using available() as its size, and decodes it with the
     * platform default charset. Returns null on IOException, and buildAuthorizationEmailBody falls
     * back to inline HTML in that case.
     */
    public String readTemplateFromAssets(AssetManager am, String fileName) {
        try {
            InputStream is = am.open(fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            return new String(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Receives the generated code with the send result; sendAuthorizationEmail does not store the
     * code itself.
     */
    public interface OnAuthorizationListener {
        void onAuthorized(String recipient, String subject, String code, boolean bResult);
    }

    /**
     * Returns true once the message is handed to Email, not when it is delivered, and false when
     * the host account is unavailable or the recipient preference fails Email.checkEmail. Unlike
     * the report senders, it does not require bAuthorized.
     */
    public boolean sendAuthorizationEmail(Context ctx, final RadiationReport.OnAuthorizationListener listener) {
        if(!isHostEmailAvailable())
            return false;

        SharedPreferences prefs = AppData.getPrefs(ctx);
        String szUserId = prefs.getString("userid", "");
        String szUserName = prefs.getString("username", "");
        String szEmail = prefs.getString("recipient_email", "");
        String szEmailSubject = RadiationReport.AuthorizationEmailSubject + ":" + szUserName;
        if (szEmailSubject.length() == 0)
            szEmailSubject = RadiationReport.DefaultEmailSubject;

        if (!Email.checkEmail(szEmail))
            return false;

        ArrayList<String> alEmails = Email.getEmailAddress(szEmail);
        // Only the first parsed address receives the code, whereas reports go to every address.
        final String szEmail1 = alEmails.get(0);
        // Set before the send, so the completion callback can tell whether
        // cancelAuthorizationEmail ran in the meantime.
        bAuthorizationEmailSended = true;

        String szTemplate = readTemplateFromAssets(ctx.getAssets(), AssetsTemplate_SendAuth);
        // A fresh code on every call; an earlier code is only replaced if the listener stores the
        // new one.
        final String szCode = StringUtil.getRandomCode(AuthorizationCodeLength);
        String content = buildAuthorizationEmailBody(szUserId, szUserName, szCode, szTemplate);

        Email email = new Email(mEmailDecoded, mPwDecoded, Email.MailProvider.GMAIL);
        email.setPersonal("RADOM");
        email.viaHtml(szEmail1, szEmailSubject, content, new Email.OnEmailListener() {
            @Override
            public void onDone(String recipient, String subject, boolean bResult) {
                // The listener is skipped after a cancel, but the flag is reset in both cases,
                // ready for the next request.
                if (listener != null && bAuthorizationEmailSended)
                    listener.onAuthorized(recipient, subject, szCode, bResult);

                bAuthorizationEmailSended = false;
            }
        });

        return true;
    }

    /**
     * Only clears the flag; the listener of a pending sendAuthorizationEmail is then not called.
     */
    public void cancelAuthorizationEmail() {
        bAuthorizationEmailSended = false;
    }

    public interface OnReportListener {
        void onReport(String recipient, String subject, boolean bResult);
    }

    /**
     * Inner class whose state is shared by the sendReportX methods: it records which period was
     * last used and on what date.
     */
    public class LastReport {
        private RadiationReport.ReportPeriod period = RadiationReport.ReportPeriod.NONE;
        private Date date = new Date();

        /**
         * Called after a successful send, or when the period changes, to restart tracking from the
         * given date.
         */
        public void update(RadiationReport.ReportPeriod rp, Date date) {
            period = rp;
            this.date = date;
        }

        /**
         * Compares local calendar dates via the "yyyyMMdd" strings, so 23:59 and 00:01 of the next
         * day count as different.
         */
        public boolean isSameDate(Date date) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            return (sdf.format(this.date).equals(sdf.format(date)));
        }

        /**
         * Uses the default Calendar's week numbering. A late-December day and an early-January day
         * of the next year that both fall in week 1 match through the year-boundary branches.
         */
        public boolean isSameWeek(Date date) {
            Calendar c = Calendar.getInstance();

            c.setTime(this.date);
            int year1 = c.get(Calendar.YEAR);
            int month1 = c.get(Calendar.MONTH); // 0~11
            int weekOfYear1 = c.get(Calendar.WEEK_OF_YEAR);

            c.setTime(date);
            int year2 = c.get(Calendar.YEAR);
            int month2 = c.get(Calendar.MONTH); // 0~11
            int weekOfYear2 = c.get(Calendar.WEEK_OF_YEAR);

            boolean bSame = false;
            // WEEK_OF_YEAR alone repeats every year, so year and month are compared too; a week
            // can span two neighbouring months.
            if ((year1 == year2) && (Math.abs(month1 - month2) <= 1) && (weekOfYear1 == weekOfYear2))
                bSame = true;
            else if ((year1 + 1 == year2) && (month1 == Calendar.DECEMBER) && (weekOfYear1 == weekOfYear2))
                bSame = true;
            else if ((year2 + 1 == year1) && (month2 == Calendar.DECEMBER) && (weekOfYear1 == weekOfYear2))
                bSame = true;

            return bSame;
        }

        /**
         * True only when both the year and the 0-based month are equal.
         */
        public boolean isSameMonth(Date date) {
            Calendar c = Calendar.getInstance();

            c.setTime(this.date);
            int year1 = c.get(Calendar.YEAR);
            int month1 = c.get(Calendar.MONTH); // 0~11
            c.setTime(date);
            int year2 = c.get(Calendar.YEAR);
            int month2 = c.get(Calendar.MONTH); // 0~11

            return ((year1 == year2) && (month1 == month2));
        }

        public Date getDate() {
            return date;
        }

        /**
         * Identity comparison is enough, because ReportPeriod values are enum constants.
         */
        public boolean isSamePeriod(RadiationReport.ReportPeriod rp) {
            return (period == rp);
        }

        public RadiationReport.ReportPeriod getPeriod() {
            return period;
        }
    }

    /**
     * Replaces ${userid}, ${username} and ${code} in the template. When the template is null, it
     * builds a short inline HTML block with the same three values.
     */
    private String buildAuthorizationEmailBody(String userid, String username, String code, String szTemplate) {
        String szBody;

        if (szTemplate == null) {
            String szContent = "id:" + userid + "<br>name:" + username +
                    "<br>Authorization Code:<strong>" + code + "</strong>" +
                    "<br>Authorization codes expire in 1 day.";
            szBody = "<div style='color:black;'>" + szContent + "</div>";
        } else {
            szBody = szTemplate.replace("${userid}", userid).replace("${username}", username).replace("${code}", code);
        }

        return szBody;
    }

    /**
     * Fills the report placeholders and sums the counts over the inclusive span from fromDate to
     * toDate, year by year. Example: from 25 December of year Y to 5 January of Y+1 sums
     * getYearCps(11,25,11,31) for Y, skips the empty middle loop, and adds getYearCps(0,1,0,5) for
     * Y+1.
     */
    private String buildReportEmailBody(String userDepartment, String userid, String username, Date fromDate, Date toDate, String szTemplate) {
        String szBody = szTemplate.replace("${department}", userDepartment);
        // The id is shown in parentheses only when it is non-empty, for example "Kim (42)".
        szBody = szBody.replace("${user}", username + (userid.length() > 0 ? " (" + userid + ")" : ""));
        szBody = szBody.replace("${date}", StringUtil.stringFromDate(new Date(), "yyyy-MM-dd"));
        szBody = szBody.replace("${from}", StringUtil.stringFromDate(fromDate, "yyyy-MM-dd"));
        szBody = szBody.replace("${to}", StringUtil.stringFromDate(toDate, "yyyy-MM-dd"));

        Calendar c = Calendar.getInstance();

        c.setTime(fromDate);
        int yearFrom = c.get(Calendar.YEAR);
        int monthFrom = c.get(Calendar.MONTH); // 0~11
        int dayFrom = c.get(Calendar.DAY_OF_MONTH); // 1~31

        c.setTime(toDate);
        int yearTo = c.get(Calendar.YEAR);
        int monthTo = c.get(Calendar.MONTH); // 0~11
        int dayTo = c.get(Calendar.DAY_OF_MONTH); // 1~31

        long cpsSum = 0;
        // Each loadYear switches the store's current year, so each getYearCps call must directly
        // follow the loadYear of its own year.
        if (yearFrom == yearTo) {
            mFileDBForReport.loadYear(yearFrom);

            long cps = mFileDBForReport.getYearCps(monthFrom, dayFrom, monthTo, dayTo);

            cpsSum += cps;
        } else {
            mFileDBForReport.loadYear(yearFrom);

            long cps = mFileDBForReport.getYearCps(monthFrom, dayFrom, Calendar.DECEMBER, 31);

            cpsSum += cps;

            // Years strictly between the end years contribute their whole-year total through the
            // no-argument getYearCps.
            for (int iYear = yearFrom + 1; iYear < yearTo; ++iYear) {
                mFileDBForReport.loadYear(iYear);

                cps = mFileDBForReport.getYearCps();

                cpsSum += cps;
            }

            mFileDBForReport.loadYear(yearTo);

            cps = mFileDBForReport.getYearCps(Calendar.JANUARY, 1, monthTo, dayTo);

            cpsSum += cps;
        }

        AppData ad = AppData.I();
        // The summed counts are converted by calcCPS2Sv, divided by 1000, and formatted with five
        // decimals in the default locale.
        float radSum = ad.calcCPS2Sv(cpsSum) / 1000.0F;
        return szBody.replace("${dose}", String.format("%.5f", radSum));
    }

    /**
     * Builds one table row per RecordItem, with its date and its CPS value. An empty list yields a
     * table that has only its colgroup.
     */
    private String buildReviewAlarmContent(ArrayList<RecordItem> alWarn) {
        String szContent = "<table class=\"table-warn\"><colgroup><col width=\"60%\"><col width=\"30%\"><col width=\"10%\"></colgroup>";

        for(RecordItem ri : alWarn) {
            szContent += "<tr><td>" + ri.getDate() + "</td><td align=\"right\"><strong>" + ri.getCPS() + "</strong></td><td>[CPS]</td></tr>";
        }

        return szContent + "</table>";
    }

    /**
     * Below 0.01, the value is shown as is in μSv; otherwise it is divided by 1000 and shown in
     * mSv. Example: 0.005 gives "0.00500 μSv", and 25.0 gives "0.02500 mSv".
     */
    private String buildReviewEmailBody(String userDepartment, String userid, String username, String szDate, float uSvValue, String szAlarms, String szTemplate) {
        String szBody = szTemplate.replace("${department}", userDepartment);
        szBody = szBody.replace("${user}", username + (userid.length() > 0 ? " (" + userid + ")" : ""));
        szBody = szBody.replace("${date}", StringUtil.stringFromDate(new Date(), "yyyy-MM-dd"))
                .replace("${period}", szDate);

        if(uSvValue < 0.01F) {
            szBody = szBody.replace("${dose}", String.format("%.5f", uSvValue))
                        .replace("${unit}", "\u03bcSv");
        } else {
            uSvValue /= 1000;
            szBody = szBody.replace("${dose}", String.format("%.5f", uSvValue))
                        .replace("${unit}", "mSv");
        }

        return szBody.replace("${alarmList}", szAlarms);
    }

    /**
     * Lists per-day values only for the month of fromDate and the month of toDate, as one block
     * when they coincide. Each block asks makeListByMonth for days 1 to 31.
     */
    private String buildReportEmailBody(String userid, String username, Date fromDate, Date toDate) {
        Calendar c = Calendar.getInstance();

        c.setTime(fromDate);
        int yearFrom = c.get(Calendar.YEAR);
        int monthFrom = c.get(Calendar.MONTH); // 0~11
        int dayFrom = c.get(Calendar.DAY_OF_MONTH); // 1~31

        c.setTime(toDate);
        int yearTo = c.get(Calendar.YEAR);
        int monthTo = c.get(Calendar.MONTH); // 0~11
        int dayTo = c.get(Calendar.DAY_OF_MONTH); // 1~31

        String szContent = "";

        if (yearFrom == yearTo) {
            mFileDBForReport.loadYear(yearFrom);

            if (monthFrom == monthTo) {
                ArrayList<FileDB.RDataReport> fList = mFileDBForReport.makeListByMonth(monthFrom, 1, 31);

                szContent += String.format("DATE: %4d.%02d<br>---------------------<br>", yearFrom, monthFrom + 1);
                for (FileDB.RDataReport rdr : fList) {
                    // %f prints six decimals, unlike the five used in the template reports.
                    String szLine = String.format("  %02d | %f \u00b5Sv<br>", rdr.day, rdr.rad);
                    szContent += szLine;
                }
            } else {
                ArrayList<FileDB.RDataReport> fList = mFileDBForReport.makeListByMonth(monthFrom, 1, 31);

                szContent += String.format("DATE: %4d.%02d<br>---------------------<br>", yearFrom, monthFrom + 1);
                for (FileDB.RDataReport rdr : fList) {
                    String szLine = String.format("  %02d | %f \u00b5Sv<br>", rdr.day, rdr.rad);
                    szContent += szLine;
                }

                szContent += "<br>";

                fList = mFileDBForReport.makeListByMonth(monthTo, 1, 31);

                // Inside this branch both months lie in yearFrom, so that year labels the second
                // block too.
                szContent += String.format("DATE: %4d.%02d<br>---------------------<br>", yearFrom, monthTo + 1);
                for (FileDB.RDataReport rdr : fList) {
                    String szLine = String.format("  %02d | %f \u00b5Sv<br>", rdr.day, rdr.rad);
                    szContent += szLine;
                }
            }
        } else {
            mFileDBForReport.loadYear(yearFrom);

            ArrayList<FileDB.RDataReport> fList = mFileDBForReport.makeListByMonth(monthFrom, 1, 31);

            szContent += String.format("DATE: %4d.%02d<br>---------------------<br>", yearFrom, monthFrom + 1);
            for (FileDB.RDataReport rdr : fList) {
                String szLine = String.format("  %02d | %f \u00b5Sv<br>", rdr.day, rdr.rad);
                szContent += szLine;
            }

            szContent += "<br>";

            // Switches the store to the end year before listing that year's month.
            mFileDBForReport.loadYear(yearTo);

            ArrayList<FileDB.RDataReport> tList = mFileDBForReport.makeListByMonth(monthTo, 1, 31);

            szContent += String.format("DATE: %4d.%02d<br>---------------------<br>", yearTo, monthTo + 1);
            for (FileDB.RDataReport rdr : tList) {
                String szLine = String.format("  %02d | %f \u00b5Sv<br>", rdr.day, rdr.rad);
                szContent += szLine;
            }
        }

        String szHeader = "id:" + userid + "<br>name:" + username + "<br>----------------------------------------------------";
        return "<div style='color:black;'>" + szHeader + "<br>" + szContent + "</div>";
    }

    /**
     * Sends at once for the configured period, bypassing the LastReport check. An empty or unknown
     * "send_period" returns false.
     */
    public boolean sendReportImmediately(Context ctx, RadiationReport.OnReportListener listener) {
        String szSendPeriod = AppData.getPrefs(ctx).getString("send_period", "");
        Log.d(TAG, "sendReport(): period=" + szSendPeriod);
        if (szSendPeriod.compareTo(RadiationReport.ReportPeriod.DAY.toString()) == 0) {
            return sendReportDayImmediately(ctx, new Date(), listener);
        } else if (szSendPeriod.compareTo(RadiationReport.ReportPeriod.WEEK.toString()) == 0) {
            return sendReportWeekImmediately(ctx, new Date(), listener);
        } else if (szSendPeriod.compareTo(RadiationReport.ReportPeriod.MONTH.toString()) == 0) {
            return sendReportMonthImmediately(ctx, new Date(), listener);
        }

        return false;
    }

    /**
     * Entry point for the timer: it dispatches on the same preference, but each branch sends only
     * when LastReport shows the current period has not yet been reported.
     */
    public boolean sendReport(Context ctx, RadiationReport.OnReportListener listener) {
        String szSendPeriod = AppData.getPrefs(ctx).getString("send_period", "");
        if (szSendPeriod.compareTo(RadiationReport.ReportPeriod.DAY.toString()) == 0) {
            return sendReportDay(ctx, listener);
        } else if (szSendPeriod.compareTo(RadiationReport.ReportPeriod.WEEK.toString()) == 0) {
            return sendReportWeek(ctx, listener);
        } else if (szSendPeriod.compareTo(RadiationReport.ReportPeriod.MONTH.toString()) == 0) {
            return sendReportMonth(ctx, listener);
        }

        return false;
    }

    /**
     * Emails a review of a given dose and warning list right away; it needs authorization and a
     * host account, and does not touch LastReport.
     */
    public boolean sendReviewImmediately(Context ctx, String szDate, float uSvValue, ArrayList<RecordItem> alWarn, RadiationReport.OnReportListener listener) {
        if (!bAuthorized || !isHostEmailAvailable())
            return false;

        SharedPreferences prefs = AppData.getPrefs(ctx);
        String szUserId = prefs.getString("userid", "");
        String szUserName = prefs.getString("username", "");
        String szUserDepartment = prefs.getString("userdepartment", "");
        String szEmail = prefs.getString("recipient_email", "");
        String szEmailSubject = prefs.getString("email_subject", RadiationReport.DefaultEmailSubject);
        if (szEmailSubject.length() == 0)
            szEmailSubject = RadiationReport.DefaultEmailSubject;

        if (!Email.checkEmail(szEmail))
            return false;

        ArrayList<String> alEmails = Email.getEmailAddress(szEmail);
        // Every parsed address receives the review, joined into one comma-separated recipient
        // string.
        String szRecipients = String.join(",", alEmails);

        String szTemplate = readTemplateFromAssets(ctx.getAssets(), AssetsTemplate_Review);
        String szAlarms = buildReviewAlarmContent(alWarn);
        String szBody = buildReviewEmailBody(szUserDepartment, szUserId, szUserName, szDate, uSvValue, szAlarms, szTemplate);

        Email email = new Email(mEmailDecoded, mPwDecoded, Email.MailProvider.GMAIL);
        email.setPersonal("RADOM");
        email.viaHtml(szRecipients, szEmailSubject, szBody, new Email.OnEmailListener() {
            @Override
            public void onDone(String recipient, String subject, boolean bResult) {
                if (listener != null)
                    listener.onReport(recipient, subject, bResult);
            }
        });

        return true;
    }

    /**
     * Reports the single day before date, so the same Date serves as both bounds. LastReport
     * records date itself, not yesterday.
     */
    public boolean sendReportDayImmediately(Context ctx, Date date, RadiationReport.OnReportListener listener) {
        Calendar c = Calendar.getInstance();

        c.setTime(date);
        c.add(Calendar.DATE, -1); // yesterday

        Date yesterDay = c.getTime();
        boolean bResult = _sendReport(ctx, yesterDay, yesterDay, listener);
        if (bResult == true) {
            mLastReport.update(RadiationReport.ReportPeriod.DAY, date);
        }

        return bResult;
    }

    /**
     * The first tick after switching to DAY only records today. Later ticks on the same calendar
     * day do nothing, and the first tick after midnight sends the previous day. Because a failed
     * send leaves LastReport unchanged, it is retried on every tick.
     */
    public boolean sendReportDay(Context ctx, RadiationReport.OnReportListener listener) {
        boolean bResult = false;
        Date toDay = new Date();

        if (mLastReport.isSamePeriod(RadiationReport.ReportPeriod.DAY) == true) {
            if (mLastReport.isSameDate(toDay) == false) { // not sended
                bResult = sendReportDayImmediately(ctx, toDay, listener);
            }
        } else {
            mLastReport.update(RadiationReport.ReportPeriod.DAY, toDay);
        }

        return bResult;
    }

    /**
     * Reports the previous Sunday-to-Saturday week. Example: for a Wednesday, setting DAY_OF_WEEK
     * to Sunday moves back three days, -7 reaches the Sunday ten days earlier, and +6 gives the
     * Saturday four days before.
     */
    public boolean sendReportWeekImmediately(Context ctx, Date date, RadiationReport.OnReportListener listener) {
        Calendar c = Calendar.getInstance();

        c.setTime(date);

        // The first day must be set before DAY_OF_WEEK, so that Sunday resolves inside the current
        // Sunday-started week rather than the locale's.
        c.setFirstDayOfWeek(Calendar.SUNDAY);
        c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY); // 1~7
        c.add(Calendar.DAY_OF_MONTH, -7);
        Date fromDate = c.getTime();
        c.add(Calendar.DAY_OF_MONTH, 6);
        Date toDate = c.getTime();

        boolean bResult = _sendReport(ctx, fromDate, toDate, listener);
        if (bResult == true) {
            mLastReport.update(RadiationReport.ReportPeriod.WEEK, date);
        }

        return bResult;
    }

    /**
     * Follows the same pattern as sendReportDay, but detects a new week through
     * LastReport.isSameWeek.
     */
    public boolean sendReportWeek(Context ctx, RadiationReport.OnReportListener listener) {
        boolean bResult = false;
        Date toDay = new Date();

        if (mLastReport.isSamePeriod(RadiationReport.ReportPeriod.WEEK) == true) {
            if (mLastReport.isSameWeek(toDay) == false) { // not sended
                bResult = sendReportWeekImmediately(ctx, toDay, listener);
            }
        } else {
            mLastReport.update(RadiationReport.ReportPeriod.WEEK, toDay);
        }

        return bResult;
    }

    /**
     * Reports the whole previous month. Day 1 of the current month minus one day gives its last
     * day, and day 1 of that month starts it. Example: any March date covers 1 to 28 or 29
     * February; any January date covers December of the previous year.
     */
    public boolean sendReportMonthImmediately(Context ctx, Date date, RadiationReport.OnReportListener listener) {
        Calendar c = Calendar.getInstance();

        c.setTime(date);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH); // 0~11

        c.set(year, month, 1);
        c.add(Calendar.DATE, -1);
        Date toDate = c.getTime();

        // January wraps to December of the previous year, because the month is 0-based and c.set
        // would otherwise need month -1.
        if (month == Calendar.JANUARY) {
            year -= 1;
            month = Calendar.DECEMBER;
        } else {
            --month;
        }
        c.set(year, month, 1);
        Date fromDate = c.getTime();

        boolean bResult = _sendReport(ctx, fromDate, toDate, listener);
        if (bResult == true) {
            mLastReport.update(RadiationReport.ReportPeriod.MONTH, date);
        }

        return bResult;
    }

    /**
     * Follows the same pattern as sendReportDay, but detects a new month through
     * LastReport.isSameMonth.
     */
    public boolean sendReportMonth(Context ctx, RadiationReport.OnReportListener listener) {
        boolean bResult = false;
        Date toDay = new Date();

        if (mLastReport.isSamePeriod(RadiationReport.ReportPeriod.MONTH) == true) {
            if (mLastReport.isSameMonth(toDay) == false) { // not sended
                bResult = sendReportMonthImmediately(ctx, toDay, listener);
            }
        } else {
            mLastReport.update(RadiationReport.ReportPeriod.MONTH, toDay);
        }

        return bResult;
    }

    /**
     * Shared sender for the period reports. It returns true once the email is handed off, and the
     * callers treat that as sent when they update LastReport. The delivery result reaches only the
     * listener.
     */
    private boolean _sendReport(Context ctx, Date fromDate, Date toDate, final RadiationReport.OnReportListener listener) {
        if (!bAuthorized || !isHostEmailAvailable())
            return false;

        SharedPreferences prefs = AppData.getPrefs(ctx);
        String szUserId = prefs.getString("userid", "");
        String szUserName = prefs.getString("username", "");
        String szUserDepartment = prefs.getString("userdepartment", "");
        String szEmail = prefs.getString("recipient_email", "");
        String szEmailSubject = prefs.getString("email_subject", RadiationReport.DefaultEmailSubject);
        if (szEmailSubject.length() == 0)
            szEmailSubject = RadiationReport.DefaultEmailSubject;

        // The recipient preference must pass Email.checkEmail before any template is read or the
        // store is loaded.
        if (!Email.checkEmail(szEmail))
            return false;

        ArrayList<String> alEmails = Email.getEmailAddress(szEmail);
        String szRecipients = String.join(",", alEmails);

        String szTemplate = readTemplateFromAssets(ctx.getAssets(), AssetsTemplate_Report);
        String szBody = buildReportEmailBody(szUserDepartment, szUserId, szUserName, fromDate, toDate, szTemplate);

        Email email = new Email(mEmailDecoded, mPwDecoded, Email.MailProvider.GMAIL);
        email.setPersonal("RADOM");
        email.viaHtml(szRecipients, szEmailSubject, szBody, new Email.OnEmailListener() {
            @Override
            public void onDone(String recipient, String subject, boolean bResult) {
                if (listener != null)
                    listener.onReport(recipient, subject, bResult);
            }
        });

        return true;
    }
}
