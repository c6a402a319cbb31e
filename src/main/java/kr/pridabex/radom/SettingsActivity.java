/*
 * Hosts the app's preference screen and gives static getters and setters for the same default
 * SharedPreferences keys, so other code can read settings without opening this screen. The
 * embedded PreferenceFragmentCompat loads the preference XML. While the activity is resumed, a
 * change listener reacts to edited keys: it re-clamps the custom averaging time, derives the
 * Becquerel flag from the chosen purpose, and resets email authorization when the recipient
 * changes. The two buttons switch between requesting an authorization email, re-entering a
 * received code and sending a report, based on the state held in AppData's RadiationReport. Any
 * tracked change makes the back press return RESULT_OK to the caller.
 */
package kr.pridabex.radom;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import kr.pridabex.common.AppData;
import kr.pridabex.common.DialogUtil;
import kr.pridabex.common.EmailConfirmDialog;
import kr.pridabex.data.Email;
import kr.pridabex.data.RadiationReport;

////////////////////////////////////////////////////////////////////////////////
public class SettingsActivity extends AppCompatActivity {

    public final static String TAG = "SettingsActivity";

    /**
     * Set by the preference listener for each tracked key and kept across recreation through
     * onSaveInstanceState; the back handler reports RESULT_OK only when it is true.
     */
    public boolean bSettingChanged = false;

    /**
     * Name given to the back-stack entry that adds SettingsFragment; backStackListener checks for
     * it to know when the fragment transaction has actually been applied.
     */
    public static final String fragmentReplaceBackStack = "frbs";

    /**
     * Keys under which the preference screen stores its values and which the static getters below
     * read, so renaming one here changes where its value is stored and read.
     */
    public static final String prefKey_userid= "userid";
    public static final String prefKey_username= "username";
    public static final String prefKey_nameTitle= "name_title";
    public static final String prefKey_userdepartment = "userdepartment";
    public static final String prefKey_snedPeriod = "send_period";
    public static final String prefKey_email = "recipient_email";
    public static final String prefKey_emailSubject = "email_subject";
    public static final String prefKey_userPurpose = "user_purpose";
    public static final String prefKey_prefAuto = "pref_auto";
    public static final String prefKey_prefAverageTime = "pref_average_time";
    public static final String prefKey_prefAverageCust = "pref_average_cust";
    public static final String prefKey_prefShowBecquerel = "pref_show_becquerel";
    public static final String prefKey_prefWatchThreshold = "pref_watch_threshold";
    public static final String prefKey_prefDangerThreshold = "pref_danger_threshold";
    public static final String prefKey_prefThresholdUnit = "pref_warning_threshold_unit";

    public static final String prefKey_authorization = "keyAuthorization";
    public static final String prefKey_authorizationCode = "keyAuthorizationCode";
    public static final String prefKey_authCodeDate = "keyAuthCodeDate";

    /**
     * Stored values of the averaging-time list, parsed from strings; any other value, such as the
     * default "0", means one second.
     */
    public static final int prefAvgTime_60secIdx = 1;
    public static final int prefAvgTime_userDefinedIdx = 2;

    /**
     * Takes over the back press, so the fragment back stack is not popped: the activity finishes
     * at once and tells the caller whether settings changed.
     */
    private OnBackPressedCallback mBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            Log.d(TAG, "[OnBackPressedCallback] handleOnBackPressed()");

            if(bSettingChanged)
                setResult(Activity.RESULT_OK);
            finish();
        }
    };

    /**
     * Held in a field because SharedPreferences keeps only weak references to its listeners, so an
     * anonymous instance passed inline could be collected and stop getting callbacks.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
            AppData ad = AppData.I();

            // Keys not listed fall to default and do not mark a change; this includes the
            // Becquerel flag written by updatePurpose, which does have its own case.
            switch (key) {
                case prefKey_snedPeriod:
                    bSettingChanged = true;
                    Log.d(TAG, "key=" + key + ", value=" + sp.getString(key, ""));
                    break;
                case prefKey_email:
                    // A new recipient makes any stored code and granted authorization stale, so
                    // both are dropped and the buttons go back to the request-authorization state.
                    ad.mRadiationReport.clearAuthorizationCode(SettingsActivity.this);
                    updateAuthorization(false);
                    bSettingChanged = true;
                    break;
                case prefKey_emailSubject:
                    bSettingChanged = true;
                    break;
                case prefKey_prefAuto:
                    bSettingChanged = true;
                    break;
                case prefKey_prefAverageTime:
                    updateAverageTime();
                    bSettingChanged = true;
                    break;
                case prefKey_prefAverageCust:
                    // Writes a clamped value back when the entry was out of range. That write
                    // fires this listener again, but the second pass finds the value already in
                    // range and stops.
                    updateAverageTimeCust();
                    bSettingChanged = true;
                    break;
                case prefKey_prefShowBecquerel:
                    bSettingChanged = true;
                    break;
                case prefKey_prefWatchThreshold:
                    bSettingChanged = true;
                    break;
                case prefKey_prefDangerThreshold:
                    bSettingChanged = true;
                    break;
                case prefKey_prefThresholdUnit:
                    bSettingChanged = true;
                    break;

                case prefKey_userPurpose:
                    // Writes the Becquerel flag, which comes back through this listener as its own
                    // key change.
                    updatePurpose();
                    bSettingChanged = true;
                    break;

                case prefKey_userid:
                    bSettingChanged = true;
                    break;

                case prefKey_nameTitle:
                    bSettingChanged = true;
                    break;

                case prefKey_username:
                    bSettingChanged = true;
                    break;

                case prefKey_userdepartment:
                    bSettingChanged = true;
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Debug-only dump of the identity and email settings; it changes nothing.
     */
    public static void printSettingValue(Context ctx) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String szUserId = prefs.getString(SettingsActivity.prefKey_userid, "");
        String szNameTitle = prefs.getString(SettingsActivity.prefKey_nameTitle, "");
        String szUserName = prefs.getString(SettingsActivity.prefKey_username, "");
        String szUserDepartment = prefs.getString(SettingsActivity.prefKey_userdepartment, "");
        String szSendPeriod = prefs.getString(SettingsActivity.prefKey_snedPeriod, "");
        String szEmail = prefs.getString(SettingsActivity.prefKey_email, "");
        String szEmailSubject = prefs.getString(SettingsActivity.prefKey_emailSubject, "");

        Log.d(TAG, "=====================================");
        Log.d(TAG, " userid: " + szUserId);
        Log.d(TAG, " title: " + szNameTitle);
        Log.d(TAG, " username: " + szUserName);
        Log.d(TAG, " belong to: " + szUserDepartment);
        Log.d(TAG, " send period: " + szSendPeriod);
        Log.d(TAG, " email: " + szEmail);
        Log.d(TAG, " email subject: " + szEmailSubject);
        Log.d(TAG, "=====================================");

    }

    public static String getSettingNameTitle(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getString(SettingsActivity.prefKey_nameTitle, "");
    }

    public static String getSettingUserName(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getString(SettingsActivity.prefKey_username, "");
    }

    /**
     * Purpose is stored as a string list value: 0, 1 or 2 by the preset setters below. A stored
     * value that is not an integer makes parseInt throw NumberFormatException.
     */
    public static int getSettingUserPurpose(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String szPurpose = prefs.getString(SettingsActivity.prefKey_userPurpose, "0");
        return Integer.parseInt(szPurpose);
    }

    public static Boolean getSettingPrefAuto(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getBoolean(SettingsActivity.prefKey_prefAuto, false);
    }

    public static Boolean getSettingPrefShowBecquerel(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getBoolean(SettingsActivity.prefKey_prefShowBecquerel, false);
    }

    /**
     * apply() writes asynchronously, but getters called right after on the same SharedPreferences
     * already see the new value in memory.
     */
    public static void setSettingPrefShowBecquerel(Context ctx, Boolean bShowBq) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SettingsActivity.prefKey_prefShowBecquerel, bShowBq);
        editor.apply();
    }

    /**
     * Turns the list index into seconds. Index 2 reads the custom value, clamped again to 1..60;
     * index 1 gives 60; every other index gives 1. For example, "2" with a custom "45" gives 45,
     * and "0" gives 1.
     */
    public static int getSettingPrefAverageTime(Context ctx) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String szPref = prefs.getString(SettingsActivity.prefKey_prefAverageTime, "0");
        int val = Integer.parseInt(szPref);

        if (val == prefAvgTime_userDefinedIdx) {
            val = getSettingPrefAverageCust(ctx);

            if(val > 60) val = 60;
            else if(val < 1) val = 1;
        }
        else if (val == prefAvgTime_60secIdx) {
            val = 60;   // 1 min.
        }
        else {
            val = 1;    // 1 sec.
        }

        return val;
    }

    /**
     * Returns the custom averaging time limited to 1..60 seconds. Unparsable text such as "abc"
     * gives 1, and "90" gives 60.
     */
    public static int getSettingPrefAverageCust(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String szAvgCust = prefs.getString(SettingsActivity.prefKey_prefAverageCust, "1");

        int val;
        try {
            val = Integer.parseInt(szAvgCust);
        }
        catch (Exception ex) {
            return 1;
        }

        if(val < 1) val = 1;
        else if(val > 60) val = 60;

        return val;
    }

    /**
     * If the stored text does not parse, the assignment in the try never happens, so the caught
     * branch returns the initial default of 5.5.
     */
    public static float getSettingWatchThreshold(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String szWatchThreshold = prefs.getString(SettingsActivity.prefKey_prefWatchThreshold, "5.5");

        float watchValue = 5.5f;
        try {
            watchValue = Float.parseFloat(szWatchThreshold);
        }
        catch (Exception ex) {
            return watchValue;
        }

        return watchValue;
    }

    /**
     * Same pattern as the watch threshold, with 55.0 as both the stored default and the fallback
     * for unparsable text.
     */
    public static float getSettingDangerThreshold(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String szDangerThreshold = prefs.getString(SettingsActivity.prefKey_prefDangerThreshold, "55.0");

        float dangerValue = 55.0f;
        try {
            dangerValue = Float.parseFloat(szDangerThreshold);
        }
        catch (Exception ex) {
            return dangerValue;
        }

        return dangerValue;
    }

    /**
     * Like the purpose getter, a non-integer stored value makes parseInt throw.
     */
    public static int getSettingWarningThresholdUnit(Context ctx) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String szPref = prefs.getString(SettingsActivity.prefKey_prefThresholdUnit, "0");
        return Integer.parseInt(szPref);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static void setUserPersonal(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SettingsActivity.prefKey_prefAuto, true);
        editor.putBoolean(SettingsActivity.prefKey_prefShowBecquerel, false);
        editor.putString(SettingsActivity.prefKey_userPurpose, "0");
        editor.apply();
    }

    public static void setUserHospital(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SettingsActivity.prefKey_prefAuto, false);
        editor.putBoolean(SettingsActivity.prefKey_prefShowBecquerel, false);
        editor.putString(SettingsActivity.prefKey_userPurpose, "1");
        editor.apply();
    }

    public static void setUserFood(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SettingsActivity.prefKey_prefAuto, false);
        editor.putBoolean(SettingsActivity.prefKey_prefShowBecquerel, true);
        editor.putString(SettingsActivity.prefKey_userPurpose, "2");
        editor.apply();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void updatePurpose() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String szPurpose = prefs.getString(SettingsActivity.prefKey_userPurpose, "0");
        int val = Integer.parseInt(szPurpose);
        if(val == 1) {
            setSettingPrefShowBecquerel(this, false);
        }
        else if(val == 2) {
            setSettingPrefShowBecquerel(this, true);
        }
        else {
            setSettingPrefShowBecquerel(this, false);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override public void onBackStackChanged() {
            int entryCount = getSupportFragmentManager().getBackStackEntryCount();
            String name = "";
            if(entryCount != 0) {
                FragmentManager.BackStackEntry backEntry = getSupportFragmentManager().getBackStackEntryAt(entryCount -1);
                name = backEntry.getName();
            }

            Log.d("BackStack", "=====> backEntry name="+name);
            if(entryCount != 0 && name.compareTo(fragmentReplaceBackStack) == 0) {
                updateAverageTime();
            }
        }
    };

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private Button buttonAuthCode;
    private Button buttonMailSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved instance state means the fragment manager restores the fragment itself, so the
        // fragment is added only on a first creation.
        setContentView(R.layout.activity_settings);
        // A change made before the screen was recreated, e.g. rotated, still counts.
        if(savedInstanceState != null)
            bSettingChanged = savedInstanceState.getBoolean("bSettingChanged");

        getOnBackPressedDispatcher().addCallback(this, mBackPressedCallback);
        if(savedInstanceState == null) {
            getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings, new SettingsFragment())
                    .addToBackStack(fragmentReplaceBackStack)
                    .commit();
        }

        getSupportActionBar();

        AppData ad = AppData.I();

        // The buttons must be looked up before updateAuthorization, which sets their text,
        // listeners and visibility.
        buttonMailSend = (Button) findViewById(R.id.buttonMailSend);
        buttonAuthCode = (Button) findViewById(R.id.buttonAuthCode);

        updateAverageTime();
        // Repaints the buttons from the stored authorization flag. Because the flag already
        // matches, nothing is written back.
        updateAuthorization(ad.mRadiationReport.getAuthorization());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("bSettingChanged", bSettingChanged);
    }

    @Override
    protected void onStop() {
        AppData ad = AppData.I();
        // Leaving the screen cancels any authorization email still in progress, so its callback
        // does not arrive for a screen that is no longer visible.
        ad.mRadiationReport.cancelAuthorizationEmail();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Change tracking happens only while the screen is resumed; edits made through the static
        // setters while it is paused do not set bSettingChanged.
        prefs.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    @Override
    protected void onPause() {
        super.onPause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    /**
     * Starts the email-authorization request. A false return means it could not start, so the user
     * is told to check the settings; otherwise the result comes later through the listener.
     */
    private View.OnClickListener mListenerAuthorization = new View.OnClickListener() {
        @Override
        public void onClick(View v) {


            final AppData ad = AppData.I();

            boolean bSendAuth = ad.mRadiationReport.sendAuthorizationEmail(SettingsActivity.this, new RadiationReport.OnAuthorizationListener() {
                @Override
                public void onAuthorized(final String email, final String subject, final String code, final boolean bResult) {
                    // The callback's result touches views and shows dialogs, so it is handed to
                    // the UI thread first.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if(bResult) {
                                // The code is saved before the dialog is shown, so the code button
                                // can reopen the confirmation later while the code is still valid.
                                ad.mRadiationReport.setAuthorizationCode(SettingsActivity.this, code);
                                buttonAuthCode.setVisibility(View.VISIBLE);
                                buttonAuthCode.setEnabled(true);

                                showEmailConfirmDialog(email, subject, code);
                            }
                            else {
                                DialogUtil.showDialogMessage(SettingsActivity.this, getString(R.string.email_authorization), "전송에 실패하였습니다.", null);
                            }
                        }
                    });
                }
            });

            if(bSendAuth == false) {
                DialogUtil.showDialogMessage(SettingsActivity.this, getString(R.string.email_authorization), "설정을 확인하세요.", null);
            }
        }
    };

    /**
     * Reopens the code-entry dialog for a code that was sent earlier. It needs a usable host email
     * address and a stored code that is still valid, and shows an error message otherwise.
     */
    private View.OnClickListener mListenerAuthCode = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            final AppData ad = AppData.I();
            if(ad.mRadiationReport.isHostEmailAvailable() == false) {
                DialogUtil.showDialogMessage(SettingsActivity.this, getString(R.string.email_authorization), "이메일 주소를 확인하세요.", null);
                return;
            }

            boolean bValidAuthCode = ad.mRadiationReport.isAuthorizationCodeValid(SettingsActivity.this);
            if(bValidAuthCode) {

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
                final String szUserName = prefs.getString(SettingsActivity.prefKey_username, "");
                String szEmail = prefs.getString(SettingsActivity.prefKey_email, "");

                // The subject here is built from the user name, not read from the stored
                // email-subject setting.
                String szEmailSubject = "[RADOM] Authorization:" + szUserName;

                if(szEmailSubject.length() == 0) szEmailSubject = "[RADOM] Report";

                final String code = ad.mRadiationReport.getAuthorizationCode(SettingsActivity.this);
                showEmailConfirmDialog(szEmail, szEmailSubject, code);
            }
            else {
                DialogUtil.showDialogMessage(SettingsActivity.this, getString(R.string.email_authorization), "승인코드의 유효기간이 만료되었습니다.", null);
            }
        }
    };

    private View.OnClickListener mListenerReport = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final AppData ad = AppData.I();

            // Sends a report at once. The result passed to onReport is not used on this screen.
            ad.mRadiationReport.sendReportImmediately(SettingsActivity.this, new RadiationReport.OnReportListener() {
                @Override
                public void onReport(String _email, String _subject, final boolean _bResult) {

                }
            });
        }

    };

    /**
     * Persists the authorization flag only when it differs from the one held in RadiationReport,
     * then sets up both buttons for that state.
     */
    private void updateAuthorization(boolean bAuth) {
        final AppData ad = AppData.I();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
        if(ad.mRadiationReport.getAuthorization() != bAuth) {
            ad.mRadiationReport.setAuthorization(prefs, bAuth);
        }

        // When authorized, the main button sends reports and the code button is hidden, since no
        // code needs to be entered.
        if(bAuth) {

            buttonAuthCode.setVisibility(View.GONE);
            buttonAuthCode.setEnabled(false);

            buttonMailSend.setText(R.string.email_report);
            buttonMailSend.setOnClickListener(mListenerReport);
            buttonMailSend.setEnabled(true);
        }
        else {
            buttonMailSend.setText(R.string.email_authorization);
            buttonMailSend.setOnClickListener(mListenerAuthorization);

            // When not authorized, requesting an authorization email is possible only once the
            // stored recipient passes Email.checkEmail; an empty recipient leaves the button
            // disabled.
            boolean bEnable = Email.checkEmail(prefs.getString(SettingsActivity.prefKey_email, ""));
            Log.d(TAG, "Check Email:" + prefs.getString(SettingsActivity.prefKey_email, "") + "---->" + bEnable);
            buttonMailSend.setEnabled(bEnable);

            boolean bValidAuthCode = ad.mRadiationReport.isAuthorizationCodeValid(SettingsActivity.this);
            buttonAuthCode.setVisibility(View.VISIBLE);
            buttonAuthCode.setOnClickListener(mListenerAuthCode);
            // The code button stays visible but is usable only while a previously sent code has
            // not expired.
            buttonAuthCode.setEnabled(bValidAuthCode);
        }
    }

    /**
     * Enables the custom-seconds entry only when the averaging list is set to the user-defined
     * index 2. It does nothing while the fragment is not yet attached.
     */
    private void updateAverageTime() {

        SettingsFragment fragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.settings);
        if(fragment != null) {
            Preference pref = fragment.findPreference(SettingsActivity.prefKey_prefAverageCust);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String szPref = prefs.getString(SettingsActivity.prefKey_prefAverageTime, "0");
            int avgTimeIdx = Integer.parseInt(szPref);
            Log.d(TAG, "---> PrefAverageTime=" + avgTimeIdx);
            if (avgTimeIdx == prefAvgTime_userDefinedIdx) {
                pref.setEnabled(true);
            }
            else {
                pref.setEnabled(false);
            }
        }
    }

    /**
     * Writes the clamped custom time back only when the stored text differs from it. For example,
     * "0" clamps to 1 and is rewritten as "1", "30" stays as it is, and non-numeric text also gets
     * rewritten as "1".
     */
    private void updateAverageTimeCust() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String szPref = prefs.getString(SettingsActivity.prefKey_prefAverageCust, "1");
        Log.d(TAG, "===> updateAverageTimeCust(): szPref=" + szPref);
        int avgTimeCust = getSettingPrefAverageCust(this);
        String szAvgTimeCust;

        boolean bUpdate = false;
        try {
            int val = Integer.parseInt(szPref);
            if(val != avgTimeCust) {
                bUpdate = true;
            }
        }
        catch (Exception ex) {
            bUpdate = true;
        }

        if(bUpdate) {
            szAvgTimeCust = "" + avgTimeCust;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(SettingsActivity.prefKey_prefAverageCust, szAvgTimeCust);
            editor.apply();
            Log.d(TAG, "===> updateAverageTimeCust(): avgTimeCust=" + avgTimeCust);

            SettingsFragment fragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.settings);
            if(fragment != null) {
                EditTextPreference pref = fragment.findPreference(SettingsActivity.prefKey_prefAverageCust);
                // The preference is updated as well as the stored value, so the visible field
                // shows the clamped number rather than what the user typed.
                pref.setText(szAvgTimeCust);
            }
        }
    }

    /**
     * Asks the user to type the code received by email. A match is checked against the code passed
     * in, or against mMasterAuthDecoded when that is not null.
     */
    private void showEmailConfirmDialog(String email, String subject, final String code) {

        EmailConfirmDialog emailConfirmDlg = new EmailConfirmDialog(this, R.style.Theme_RADOM_PopupDialogTheme);
        emailConfirmDlg.setEmailAddress(email);
        emailConfirmDlg.setEmailSubject(subject);

        emailConfirmDlg.setDialogListener(new EmailConfirmDialog.EmailConfirmDialogListener() {
            @Override
            public void onPositiveClicked(final String userCode) {

                // The check runs 10 ms later on a Handler bound to the calling thread's looper, so
                // it happens after the dialog's own click handling has finished.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {

                        AppData ad = AppData.I();
                        String mCode = ad.mRadiationReport.mMasterAuthDecoded;
                        if (userCode.compareTo(code) == 0 || (mCode != null && userCode.compareTo(mCode) == 0)) {

                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
                            // On a match, authorization is persisted and the buttons switch to the
                            // report state. updateAuthorization is not called, so the buttons are
                            // set here directly.
                            ad.mRadiationReport.setAuthorization(prefs, true);
                            buttonMailSend.setText(R.string.email_report);
                            buttonMailSend.setOnClickListener(mListenerReport);

                            buttonAuthCode.setVisibility(View.GONE);
                            buttonAuthCode.setEnabled(false);

                            DialogUtil.showDialogMessage(SettingsActivity.this, getString(R.string.email_authorization), "SUCCESS", null);
                        } else {
                            DialogUtil.showDialogMessage(SettingsActivity.this, getString(R.string.email_authorization), "FAIL", null);
                        }
                    }
                },10);
            }

            @Override
            public void onNegativeClicked() {

            }
        });

        emailConfirmDlg.show();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static class SettingsFragment extends PreferenceFragmentCompat {


        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
            Log.d("SettingsFragment", "onCreatePreferences()");
        }
    }

}
