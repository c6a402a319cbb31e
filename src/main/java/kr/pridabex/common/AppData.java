package kr.pridabex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import kr.pridabex.data.FileDB;
import kr.pridabex.data.RadiationReport;
import kr.pridabex.radom.BuildConfig;
import kr.pridabex.radom.R;

public class AppData {
    /**
     * These defaults seed the mutable g fields below; the setters change only those instance
     * fields, and these constants stay fixed.
     */
    public final static float gDefaultCalMagicNum = 10.33f;
    public final static float gDefaultSafeLimit = 5.5f;
    public final static float gDefaultWatchLimit = 55.0f;
    public final static float gDefaultConvBecquerel = 11.11f;
    public final static int gDefaultCPSForRadiationSource = 3;
    public final static int gDefaultElapseForRadiationSource = 5;

    /**
     * Text forms of the safe and watch defaults, matching the float values above.
     */
    public final static String gszDefaultSafeLimit = "5.5";
    public final static String gszDefaultWatchLimit = "55.0";
    /**
     * Used only by convertCPS2uSvph for counts below 3, in place of dividing by the calibration
     * value.
     */
    public final static float _unitconv_to_usvph = 0.18f; // cps 1 is 0.18 uSv/h

    private final static String TAG = AppData.class.getSimpleName();
    private static AppData _appData = null;
    private static final String prefKey_buildNumber = "keyBuildNumber";
    private static final String prefKey_runFirst = "keyRunFirst";

    public BuildTarget gConf = new BuildTarget();
    public Product gProduct = new Product();

    // normally, its 10.33 -> 10.33 cps is 1 uSv/h
    public float gCalMagicNum = gDefaultCalMagicNum;
    public float gSafeLimit = gDefaultSafeLimit;
    public float gWatchLimit = gDefaultWatchLimit;
    public float gConstBecquerel = gDefaultConvBecquerel;
    public int gCPSForRadiationSource = gDefaultCPSForRadiationSource;
    public int gElapseForRadiationSource = gDefaultElapseForRadiationSource;

    public FileDB mFileDB = null;
    public RadiationReport mRadiationReport = null;

    /** Loaded from SharedPreference
     */
    public int mBuildNumber = 0;
    public boolean mAppRunFirst = false;

    public static final String prefKey_devname = "keyDevName";
    public static final String prefKey_devaddr = "keyDevAddr";
    public static final String prefKey_startyear = "keyStartYear";
    public static final String prefKey_recordValueUnit = "keyRecordValueUnit";
    public String mPrefDeviceName = null;
    public String mPrefDeviceAddr = null;
    public int mRecordValueUnit = 0;



    public AppData(Context ctx) {
    }

    /**
     * If an instance already exists it is returned, so the ctx of later calls is ignored; only the
     * first call builds FileDB and loads its file.
     */
    public static AppData New(Context ctx) {
        if(_appData != null)
            return _appData;

        _appData = new AppData(ctx);
        _appData.initAppData(ctx);
        return _appData;
    }

    /**
     * Returns null until New has been called.
     */
    public static AppData I() {
        return _appData;
    }

    public void initAppData(Context ctx) {
        mFileDB = new FileDB(ctx);
        mFileDB.loadDBFile();
        mRadiationReport = new RadiationReport(ctx);
    }

    /**
     * Requires initAppData to have run; otherwise mFileDB is null and this throws
     * NullPointerException.
     */
    public void closeAppData() {
        mFileDB.storeDBFile();
    }

    /**
     * need to change calValue Formula
     */
    public float calValueWith(String macAddr) {
        return gDefaultCalMagicNum;
    }

    //----------------------------------------------------------------------------------------------
    public void setCalValue(float calValue) {
        gCalMagicNum = calValue;
    }

    public float getCalValue() {
        return gCalMagicNum;
    }

    /**
     * convert cps to uSv/h unit
     *
     * @param cpsValue
     *
     * @return uSv/h unit value
     */
    public float convertCPS2uSvph(long cpsValue, float calValue) {
        // Worked: 20 cps with 10.33 gives about 1.936 uSv/h. Below 3 cps the division is replaced
        // by a fixed factor, so 2 cps gives 0.36 whatever calValue is; negative counts also take
        // that branch. A calValue of 0 with 3 or more cps gives infinity from float division.
        float usvphValue = cpsValue / calValue;

        if(cpsValue < 3) {
            usvphValue = cpsValue * _unitconv_to_usvph;
        }

        return usvphValue;
    }

    public float convertCPS2uSvph(long cpsValue) {
        return convertCPS2uSvph(cpsValue, gCalMagicNum);
    }

    //----------------------------------------------------------------------------------------------
    /**
     * convert uSv/h to Sievert (1/3600 value)
     *
     * @param cpsValue
     *
     * @return Sv Value
     */
    public float calcCPS2Sv(long cpsValue, float calValue) {
        // Dividing the hourly rate by 3600 gives dose per second; 20 cps at 10.33 gives about
        // 0.000538.
        float svValue = convertCPS2uSvph(cpsValue, calValue) / 3600.f;
        return svValue;
    }

    public float calcCPS2Sv(long cpsValue) {
        float svValue = convertCPS2uSvph(cpsValue) / 3600.f;
        return svValue;
    }

    //----------------------------------------------------------------------------------------------
    /**
     * convert cps to Bq/cm2 value
     *
     * @param cpsValue
     *
     * @return Bq/cm2 Value
     */
    public float constantBecquerel() {
        return gConstBecquerel ;
    }
    public void setConstantBecquerel(float cVal) {
        gConstBecquerel = cVal;
    }
    public float convertCPS2Bqpcm2(long cpsValue) {
        // Linear scale with no low-count branch: 10 cps at the default 11.11 gives 111.1.
        float bqValue = cpsValue * gConstBecquerel;
        return bqValue;
    }

    public int getCPSForRadiationSource() { return gCPSForRadiationSource; }
    public void setgCPSForRadiationSource(int cps) { gCPSForRadiationSource = cps; }
    public int getElapseForRadiationSource() {return gElapseForRadiationSource; }
    public void setElapseForRadiationSource(int elapse) { gElapseForRadiationSource = elapse; }

    /**
     * The first argument becomes gSafeLimit and the second gWatchLimit.
     */
    public void setWarningThreshold(float waringWatch, float warningDanger) {
        gSafeLimit = waringWatch;
        gWatchLimit = warningDanger;
    }

    public void setStartYear(int year) {
        // Only a zero start year is replaced, so the first non-zero year set here stays;
        // loadPreferences still overwrites it unconditionally.
        if (mFileDB.getAvailableStartYear() == 0) {
            mFileDB.setAvailableStartYear(year);
        }
    }

    public int getStartYear() {
        return mFileDB.getAvailableStartYear();
    }

    /**
     * Changes memory only; nothing is saved until storePreferences.
     */
    public void setDevice(String devName, String devAddr) {
        mPrefDeviceName = devName;
        mPrefDeviceAddr = devAddr;
    }

    public String getModel(String devName) {
        // The model lookup falls back to the build target's ModelDefault.
        return gProduct.model(devName, gConf.ModelDefault, gConf);
    }

    public int getDeviceImage(String devName) {
        // Falls back to the unknown_device drawable.
        return gProduct.deviceImage(devName, R.drawable.unknown_device);
    }

    public int getDeviceImage(String devName, int defaultImage) {
        return gProduct.deviceImage(devName, defaultImage);
    }

    public int getRecordValueUnit() {
        return mRecordValueUnit;
    }

    public void setRecordValueUnit(int unit) {
        // Any non-zero input collapses to 1, so 5 or -1 both store 1.
        mRecordValueUnit = unit == 0 ? 0 : 1;
    }



    public static SharedPreferences getPrefs(Context context) {
        // Get the app's shared preferences
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Needs mFileDB set, so it must run after New.
     */
    public void loadPreferences(SharedPreferences pref) {
        mBuildNumber = pref.getInt(prefKey_buildNumber, 0);
        // we upgrade configuration
        if (mBuildNumber != BuildConfig.BUILD_NUMBER) {
            // apply updates the in-memory preferences at once, so the getBoolean below reads true;
            // moving this after that read would leave mAppRunFirst at the stored value.
            setPreferenceFirstRun(pref, true);
            // Kept only in memory; storePreferences is what writes it.
            mBuildNumber = BuildConfig.BUILD_NUMBER;
        }
        mAppRunFirst = pref.getBoolean(prefKey_runFirst, true);
        mPrefDeviceName = pref.getString(prefKey_devname, "");
        mPrefDeviceAddr = pref.getString(prefKey_devaddr, "");
        mFileDB.setAvailableStartYear(pref.getInt(prefKey_startyear, 0));
        mRecordValueUnit = pref.getInt(prefKey_recordValueUnit, 0);

        Log.d(TAG,"------------------------------------");
        Log.d(TAG,"App build number=" + mBuildNumber);
        Log.d(TAG,"App run first=" + mAppRunFirst);
        Log.d(TAG,"Device Name=" + mPrefDeviceName);
        Log.d(TAG, "Start Year=" + mFileDB.getAvailableStartYear());
        Log.d(TAG,"------------------------------------");
    }

    public void storePreferences(SharedPreferences prefs) {
        // Edit and apply
        SharedPreferences.Editor editor = prefs.edit();

        // The current build number and a runFirst of false are always saved, so the next load with
        // the same build reads mAppRunFirst as false.
        editor.putInt(prefKey_buildNumber, BuildConfig.BUILD_NUMBER);
        editor.putBoolean(prefKey_runFirst, false);
        // Null device fields are stored as empty strings, matching the empty default
        // loadPreferences reads back.
        editor.putString(prefKey_devname, mPrefDeviceName == null? "" : mPrefDeviceName);
        editor.putString(prefKey_devaddr, mPrefDeviceAddr == null? "" : mPrefDeviceAddr);
        editor.putInt(prefKey_startyear, mFileDB.getAvailableStartYear());
        editor.putInt(prefKey_recordValueUnit, mRecordValueUnit);

        editor.apply();
    }

    public void clearPreferences(SharedPreferences prefs) {
        // Edit and commit
        SharedPreferences.Editor editor = prefs.edit();

        editor.clear();
        // commit writes synchronously, unlike apply elsewhere, so the cleared state is on disk
        // when this returns.
        editor.commit();
    }

    public void setPreferenceFirstRun(SharedPreferences prefs, boolean bValue) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(prefKey_runFirst, bValue);
        editor.apply();
    }
}
