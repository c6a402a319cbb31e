/*
 * Shows live radiation readings that arrive as CPS values through a RadiationSupport subclass.
 * That subclass connects to the device address stored in AppData and hands each value to the UI
 * thread while the activity is resumed. updateGraphRad averages the value, derives µSv/h and
 * Bq/cm² figures and passes them to updateRadiationDisplay. updateRadiationDisplay stores the last
 * reading, picks the safe, watch or danger colour and sound, prints the number in the selected
 * unit, and may log the reading through addRadiationItem into the file database and the on-screen
 * list. Portrait and landscape use separate layouts, and the landscape one has no list or graph.
 */
package kr.pridabex.radom;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;

import kr.pridabex.common.AppData;
import kr.pridabex.common.RadiationAdapter;
import kr.pridabex.common.SoundUtil;
import kr.pridabex.common.StringUtil;
import kr.pridabex.data.RadiationSupport;

import ky.labsource.widget.GraphView;

public class MonitorActivity extends AppCompatActivity {

    public static final String TAG = "MonitorActivity";
    /**
     * Pattern shared by updateGraphRad, which formats each reading's time stamp, and
     * addRadiationItem, which parses that same string back into a Date, so both must stay in step.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Set in onResume and cleared in onStop, so readings received while the activity is stopped
     * are dropped rather than drawn.
     */
    private boolean mIsResumed = false;
    private ImageView mImageViewBattery;
    private ImageView mImageViewLicht;
    private TextView mTextViewCompany;
    private TextView mTextViewCoord;
    private TextView mTextViewLocation;
    /**
     * Backing list for mRadAdapter; the capture, clear and auto-capture paths all change it and
     * then notify the adapter.
     */
    private ArrayList<RadiationAdapter.RadiationItem> mArrayListRad;
    private RecyclerView mRecRadView;
    private RadiationAdapter mRadAdapter;
    private GraphView mGraphViewRad;
    /**
     * Counts manual captures; the clear button resets it to zero.
     */
    private int count = 0;
    /**
     * Selected display unit: 0 shows CPS, 1 shows µSv/h and 2 shows Bq/cm². changeUnit cycles it,
     * and the Bq value is reachable only when the Becquerel setting is on.
     */
    private int mUnitType = 0;
    /** Set while a unit change redraws the last reading, so auto capture does not log it again. */
    private boolean mRedrawOnly = false;

    private SoundUtil mSoundUtil;
    private RadiationSupport mRadSupport;

    /**
     * Last reading as drawn by updateRadiationDisplay; a unit change redraws from these fields and
     * addRadiationItem logs them.
     */
    private int mRadValue_CPS = 0;
    private float mRadAvgValue_CPS = 0;
    private float mRadValue_usvph = 0;
    private float mRadValue_Bqpcm2 = 0;
    /**
     * Stays null until the first reading is drawn, and the capture button does nothing while it is
     * null.
     */
    private String mRadDateTime = null;

    /**
     * Time of the previous calcBqpcm2 call; starting at 0 makes the first reading look long
     * overdue, so it resets the decision count.
     */
    private long mPrevMillis = 0;
    /**
     * Number of back-to-back readings that arrived within the elapse window and above the CPS
     * threshold; calcBqpcm2 converts to Bq/cm² only once this reaches the elapse setting.
     */
    private int mBecquerelDecisionCount = 0;

    /**
     * Builds the RadiationSupport callback object; it must run before any layout is built, because
     * the listeners and updateRadiationDisplay read mRadSupport.
     */
    private void initRadSupport() {
        mRadSupport = new RadiationSupport(this) {
            @Override
            protected void onServiceConnected() {
                // Connects to the device address saved in AppData preferences as soon as the
                // service binds.
                AppData ad = AppData.I();
                mRadSupport.bleConnectDevice(ad.mPrefDeviceAddr);
            }
            @Override
            protected void onBleTimerExpire() {
                // Reconnects only when the GATT state reported is BLE_DISCONNECTED. Any other state
                // leaves the link alone.
                if (mRadSupport.bleGetGattState() == RadiationSupport.BLE_DISCONNECTED) {
                    AppData ad = AppData.I();
                    mRadSupport.bleConnectDevice(ad.mPrefDeviceAddr);
                }
            }
            @Override
            protected void onReceiverStatusChanged(String action) {
            }
            @Override
            protected boolean onReceiverData(final int cpsValue) {
                // Returning false tells the caller the value was not taken while the activity is
                // not resumed, and nothing is drawn.
                if (!mIsResumed) {
                    return false;
                }
                // The callback may arrive off the main thread, so all view work is posted to the
                // UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateGraphRad(cpsValue);
                    }
                });
                return true;
            }
            @Override
            protected void onGpsUpdate(final String gpsString, final String addrString) {
                // Both GPS strings are shown as given; the views belong to whichever layout is
                // current.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTextViewCoord.setText(gpsString);
                        mTextViewLocation.setText(addrString);
                    }
                });
            }
            @Override
            protected void onError(int errCode) {
                // ERROR_BLUETOOTH_UNAVAILABLE tears down the timer, the BLE link and both services.
                // closeRadSupport may then run a second time from onDestroy.
                if (errCode == RadiationSupport.ERROR_BLUETOOTH_UNAVAILABLE) {
                    closeRadSupport();
                }
            }
        };
        // GPS support
        mRadSupport.gpsSupport();
        mRadSupport.intForegroundService(this);
    }

    /**
     * Stops the timer, the BLE link and both services, in that order; it is used by onDestroy and
     * by the Bluetooth-unavailable error path.
     */
    private void closeRadSupport() {
        mRadSupport.timerStop();
        mRadSupport.bleDisconnectDevice();
        mRadSupport.bleStopService(this);
        mRadSupport.stopService(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mRadSupport has to exist before createMonitor, since the display listeners built there
        // refer to it.
        initRadSupport();

        getSystemService(AUDIO_SERVICE);

        int colorSafe = ContextCompat.getColor(this,RadiationSupport.RcolorSafe);
        int colorWatch = ContextCompat.getColor(this,RadiationSupport.RcolorWatch);
        int colorDanger = ContextCompat.getColor(this,RadiationSupport.RcolorDanger);

        // initialize recycler view.
        mArrayListRad = new ArrayList<RadiationAdapter.RadiationItem>();
        // The adapter is created before createMonitor because initRadiationRec attaches it to the
        // recycler view.
        mRadAdapter = new RadiationAdapter(mArrayListRad);
        mRadAdapter.SetTextColors(colorSafe, colorWatch, colorDanger);

        mRadAdapter.setOnItemClickListener(new RadiationAdapter.OnItemClickEventListener() {
            @Override
            public void onItemClick(View a_view, int a_position) {
                // copy the clicked item to the clipboard.
                RadiationAdapter.RadiationItem radItem = mArrayListRad.get(a_position);
                // Clipboard text is the date in brackets, then the µSv/h value, GPS string and
                // address on indented lines.
                String clipStr = "[" + radItem.getDate() + "]\n";
                clipStr += "  " + radItem.getRadiation() + " [\u00b5Sv/h]\n";
                clipStr += "  " + radItem.getGps() + "\n";
                clipStr += "  " + radItem.getAddr();
                ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("rad_data", clipStr);
                clipboard.setPrimaryClip(clip);
                // show toast.
                Toast clipToast = Toast.makeText(getApplicationContext(), "Copied to clipboard.", Toast.LENGTH_SHORT);
                clipToast.show();
            }
        });

        // Empties the averaging windows so a new activity starts averaging from scratch.
        initGraphRad();

        createMonitor();

        mSoundUtil = new SoundUtil(this);

        // Started only after the views, the adapter and mSoundUtil exist, because incoming
        // readings use all of them.
        mRadSupport.start(this);

        Log.d(TAG, "onCreate() ==============================");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Each branch inflates a fresh layout, so every view field is re-bound; the two timer
        // handlers are called again after either rebuild.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape mode
            createMonitorLand();
            mRadSupport.gpsTimerHandler();
            mRadSupport.batteryTimerHandler();
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait mode
            createMonitor();
            mRadSupport.gpsTimerHandler();
            mRadSupport.batteryTimerHandler();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // From here on, onReceiverData accepts readings and draws them.
        mIsResumed = true;
        Log.d(TAG, "onResume() ==============================");
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Cleared on stop, not on pause, so readings are still drawn while the activity is paused
        // but visible.
        mIsResumed = false;
        Log.d(TAG, "onStop() ==============================");
        // stop ringtone
        mSoundUtil.stopRingtone();
        // close application data.
        AppData ad = AppData.I();
        // App data is closed before the preferences are stored from the same AppData instance.
        ad.closeAppData();
        // save preferences
        ad.storePreferences(AppData.getPrefs(this));
    }
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy() ==============================");
        // Service and BLE teardown happen before the superclass destroy.
        closeRadSupport();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Portrait layout: the full display plus the recycler list, the graph and the capture and
     * clear buttons.
     */
    private void createMonitor() {
        setContentView(R.layout.activity_monitor);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  // not to sleep

        // hide the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // initialize radiation
        initRadiationDisplay();
        // initialize recycler view.
        initRadiationRec();
        // initialize graph view.
        mGraphViewRad = (GraphView)findViewById(R.id.graphViewRad);
        // Graph scale runs from -50 to 5000, so larger CPS values fall outside the drawn range.
        mGraphViewRad.setMinMaxValue(-50.0f, 5000.0f);
        // initialize push button.
        Button btnCapture = (Button)findViewById(R.id.buttonCapture);
        btnCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Manual capture passes bForce=true, so it logs the last reading even when auto
                // capture is off.
                if (mRadDateTime != null) {
                    count++;
                    addRadiationItem(true);
                    mRecRadView.smoothScrollToPosition(mArrayListRad.size());
                }
            }
        });
        Button btnClear = (Button)findViewById(R.id.buttonClear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears only the count and the on-screen list; rows already written to the file
                // database are not touched.
                count = 0;
                mArrayListRad.clear();
                mRadAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Landscape layout: the display only, with no list, graph or buttons.
     */
    private void createMonitorLand() {
        setContentView(R.layout.activity_monitor_land);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  // not to sleep

        // hide the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // initialize radiation
        initRadiationDisplay();

        // Nulled so the graph update skips drawing, since these views do not exist in the
        // landscape layout.
        mRecRadView = null;
        mGraphViewRad = null;
    }

    /**
     * Binds the display views present in both layouts and sets their listeners; it is called again
     * after each layout change.
     */
    private void initRadiationDisplay() {
        AppData ad = AppData.I();
        // update device name.
        TextView tvDevName = (TextView)findViewById(R.id.textViewDeviceName);
        tvDevName.setText(ad.mPrefDeviceName);
        TextView tvModel = (TextView)findViewById(R.id.textViewModel);
        tvModel.setText(ad.getModel(ad.mPrefDeviceName));

        // radiation display
        LinearLayout llDisp = (LinearLayout)findViewById(R.id.linearLayoutDisplay);
        llDisp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // changeUnit advances the unit first, and the stored values are then redrawn in
                // the new unit without waiting for a new reading.
                changeUnit();
                mRedrawOnly = true;
                updateRadiationDisplay(mRadValue_CPS, mRadAvgValue_CPS, mRadValue_usvph, mRadValue_Bqpcm2, mRadDateTime);
                mRedrawOnly = false;
            }
        });

        // update company
        mTextViewCompany = (TextView)findViewById(R.id.textViewCompany);
        mTextViewCompany.setText(ad.gConf.CompanyName);
        mTextViewCompany.setTextColor(getResources().getColor(ad.gConf.CompanyColor));
        // gps coordinate

        mTextViewCoord = (TextView)findViewById(R.id.textViewGpsCoord);
        mTextViewCoord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                // Copies the GPS string from mRadSupport rather than the text on screen.
                ClipData clip = ClipData.newPlainText("rad_gps", mRadSupport.gpsToString());
                clipboard.setPrimaryClip(clip);
                // show toast.
                Toast clipToast = Toast.makeText(getApplicationContext(), "Copied to clipboard.", Toast.LENGTH_SHORT);
                clipToast.show();
            }
        });
        // update app purpose and icon.
        mImageViewLicht = (ImageView)findViewById(R.id.imageViewLicht);
        // The icon shows only when the user-purpose setting equals 2.
        if (SettingsActivity.getSettingUserPurpose(this) == 2) {
            mImageViewLicht.setVisibility(View.VISIBLE);
        } else {
            mImageViewLicht.setVisibility(View.GONE);
        }
        // update location
        mTextViewLocation = (TextView)findViewById(R.id.textViewLocation);

        // battery indication.
        mImageViewBattery = (ImageView)findViewById(R.id.imageViewBattery);
        // Hidden until updateRadiationDisplay gets a battery value other than -1.
        mImageViewBattery.setVisibility(View.GONE);

        // update text style of unit conditionally.
        updateUnitTextStyle();
    }

    /**
     * The secondary line shows CPS when the main unit is µSv/h, and µSv/h in every other unit, so
     * the two lines show different units.
     */
    private void updateRadiationSub(int cpsValue, float usvphValue, float bqValue) {
        TextView _textViewSubRad = (TextView)findViewById(R.id.textViewSubRad);
        TextView _textViewSubUnit = (TextView)findViewById(R.id.textViewSubUnit);
        if (mUnitType == 1) {
            String szSubRad = String.valueOf(cpsValue);
            _textViewSubRad.setText(szSubRad);
            _textViewSubUnit.setText("CPS");
        } else {
            // Values above 1000 µSv/h are shown in mSv/h; for example 1500 becomes "1.50" mSv/h.
            if (usvphValue > 1000) {
                usvphValue /= 1000;
                String szSubRad = String.format("%.2f", usvphValue);
                _textViewSubRad.setText(szSubRad);
                _textViewSubUnit.setText("mSv/h");
            } else {
                String szSubRad = String.format("%.2f", usvphValue);
                _textViewSubRad.setText(szSubRad);
                _textViewSubUnit.setText("\u03bcSv/h");
            }
        }
    }

    /**
     * Resets all three unit labels to grey normal text, then makes the active one bold black, and
     * shows the Bq label only when the Becquerel setting is on.
     */
    private void updateUnitTextStyle() {
        Boolean bShowBq = SettingsActivity.getSettingPrefShowBecquerel(this);

        TextView _unitTextViewCPS = (TextView)findViewById(R.id.textViewUnitCPS);
        _unitTextViewCPS.setTextColor(Color.LTGRAY);
        _unitTextViewCPS.setTypeface(_unitTextViewCPS.getTypeface(), Typeface.NORMAL);
        TextView _unitTextViewUsvph = (TextView)findViewById(R.id.textViewUnitUsvph);
        _unitTextViewUsvph.setTextColor(Color.LTGRAY);
        _unitTextViewUsvph.setTypeface(_unitTextViewUsvph.getTypeface(), Typeface.NORMAL);
        TextView _unitTextViewBqpcm2 = (TextView)findViewById(R.id.textViewUnitBqpcm2);
        _unitTextViewBqpcm2.setTextColor(Color.LTGRAY);
        _unitTextViewBqpcm2.setTypeface(_unitTextViewBqpcm2.getTypeface(), Typeface.NORMAL);

        int bVis = View.VISIBLE;
        if (!bShowBq) {
            bVis = View.GONE;
        }
        _unitTextViewBqpcm2.setVisibility(bVis);

        if (mUnitType == 0) {
            _unitTextViewCPS.setTextColor(Color.BLACK);
            _unitTextViewCPS.setTypeface(_unitTextViewCPS.getTypeface(), Typeface.BOLD);
        } else if (mUnitType == 1) {
            _unitTextViewUsvph.setTextColor(Color.BLACK);
            _unitTextViewUsvph.setTypeface(_unitTextViewUsvph.getTypeface(), Typeface.BOLD);
        } else {
            _unitTextViewBqpcm2.setTextColor(Color.BLACK);
            _unitTextViewBqpcm2.setTypeface(_unitTextViewBqpcm2.getTypeface(), Typeface.BOLD);
        }
    }

    /**
     * Stores the values first, because addRadiationItem, called further down, reads the stored
     * fields rather than these arguments.
     */
    private void updateRadiationDisplay(int cpsValue, float cpsAvgValue, float usvphValue, float bqValue, String timeStamp) {
        mRadValue_CPS = cpsValue;
        mRadAvgValue_CPS = cpsAvgValue;
        mRadValue_usvph = usvphValue;
        mRadValue_Bqpcm2 = bqValue;
        mRadDateTime = timeStamp;

        AppData ad = AppData.I();

        TextView _textViewInt = (TextView)findViewById(R.id.textViewInt);
        TextView _textViewDot = (TextView)findViewById(R.id.textViewDot);
        TextView _textViewDecimal = (TextView)findViewById(R.id.textViewDecimal);
        TextView _unitTextViewUsvph = (TextView)findViewById(R.id.textViewUnitUsvph);
        LinearLayout _linearLayoutPanel = (LinearLayout)findViewById(R.id.linearLayoutPanel);
        // Alarm level uses the µSv/h value, which may be averaged: at or above gWatchLimit is
        // danger, at or above gSafeLimit is watch, and anything lower is safe.
        if (usvphValue >= ad.gWatchLimit) {
            _linearLayoutPanel.setBackgroundResource(RadiationSupport.RcolorDanger);
            // bForce=false logs the reading only when auto capture is on and this is not a
            // unit-change redraw.
            addRadiationItem(false);
            // playDanger is skipped while the ringtone state is already StateDanger, so repeated
            // readings do not restart the sound. The same check with StateWarning applies to
            // playWarning.
            if (mSoundUtil.getRingtoneState() != SoundUtil.StateDanger)
                mSoundUtil.playDanger();
        }
        else if (usvphValue >= ad.gSafeLimit) {
            _linearLayoutPanel.setBackgroundResource(RadiationSupport.RcolorWatch);
            addRadiationItem(false);
            if (mSoundUtil.getRingtoneState() != SoundUtil.StateWarning)
                mSoundUtil.playWarning();
        }
        else {
            // Dropping back below the safe limit silences any alarm sound.
            _linearLayoutPanel.setBackgroundResource(RadiationSupport.RcolorSafe);
            mSoundUtil.stopRingtone();
        }

        // calculate
        if (mUnitType == 0) {
            int avgTime = SettingsActivity.getSettingPrefAverageTime(this);
            // With averaging on, the average is shown with two decimals; with averaging off, the
            // raw integer CPS is shown without a dot.
            if (avgTime > 1) {
                _textViewDot.setVisibility(View.VISIBLE);
                _textViewDecimal.setVisibility(View.VISIBLE);
                int intPart = (int)cpsAvgValue;
                _textViewInt.setText(String.valueOf(intPart));
                // Decimals are cut off, not rounded: an average of 12.345 shows as 12.34.
                int deciPart = (int)((cpsAvgValue - intPart) * 100);
                _textViewDecimal.setText(String.format("%02d", deciPart));
            } else {
                _textViewDot.setVisibility(View.GONE);
                _textViewDecimal.setVisibility(View.GONE);
                _textViewInt.setText(String.valueOf(cpsValue));
            }
        } else if (mUnitType == 1) {
            _textViewDot.setVisibility(View.VISIBLE);
            _textViewDecimal.setVisibility(View.VISIBLE);
            // Values above 1000 µSv/h are scaled to mSv/h and the unit label changed to match; for
            // example 2345.6 shows "2.34" mSv/h.
            float tmpValue = usvphValue;
            if (usvphValue > 1000) {
                tmpValue /= 1000;
            }
            if (usvphValue > 1000) {
                _unitTextViewUsvph.setText("mSv/h");
            } else {
                _unitTextViewUsvph.setText("\u03bcSv/h");
            }
            int intPart = (int)tmpValue;
            _textViewInt.setText(String.valueOf(intPart));
            int deciPart = (int)((tmpValue - intPart) * 100);
            _textViewDecimal.setText(String.format("%02d", deciPart));
        } else {
            // Unit type 2 shows the calcBqpcm2 result, which is the raw CPS as a float until the
            // Becquerel decision count is reached.
            _textViewDot.setVisibility(View.VISIBLE);
            _textViewDecimal.setVisibility(View.VISIBLE);
            int intPart = (int)bqValue;
            _textViewInt.setText(String.valueOf(intPart));
            int deciPart = (int)((bqValue - intPart) * 100);
            _textViewDecimal.setText(String.format("%02d", deciPart));
        }

        // update text color and change unit.
        updateUnitTextStyle();

        // update sub unit and value
        updateRadiationSub(cpsValue, usvphValue, bqValue);

        // update battery condition by each battery state.
        if (mRadSupport.mBattValue != -1) {
            // mBattValue of -1 means no battery reading, and the icon is left as it was.
            int _iconResId;
            // The span from low to full is cut into six integer steps; with full 4200 and low 3600
            // the step is 100, so a value of 4150 gives the 6-bar icon and 3650 gives the 1-bar
            // icon.
            int _battStep = (mRadSupport.mBattFull - mRadSupport.mBattLow) / 6;
            if (mRadSupport.mBattValue > mRadSupport.mBattFull) {
                _iconResId = R.drawable.ic_baseline_battery_full_24;
            } else if (mRadSupport.mBattValue > mRadSupport.mBattFull - _battStep*1) {
                _iconResId = R.drawable.ic_baseline_battery_6_bar_24;
            } else if (mRadSupport.mBattValue > mRadSupport.mBattFull - _battStep*2) {
                _iconResId = R.drawable.ic_baseline_battery_5_bar_24;
            } else if (mRadSupport.mBattValue > mRadSupport.mBattFull - _battStep*3) {
                _iconResId = R.drawable.ic_baseline_battery_4_bar_24;
            } else if (mRadSupport.mBattValue > mRadSupport.mBattFull - _battStep*4) {
                _iconResId = R.drawable.ic_baseline_battery_3_bar_24;
            } else if (mRadSupport.mBattValue > mRadSupport.mBattFull - _battStep*5) {
                _iconResId = R.drawable.ic_baseline_battery_2_bar_24;
            } else if (mRadSupport.mBattValue > mRadSupport.mBattLow) {
                // At or below mBattLow the empty icon is shown.
                _iconResId = R.drawable.ic_baseline_battery_1_bar_24;
            } else {
                _iconResId = R.drawable.ic_baseline_battery_0_bar_24;
            }
            mImageViewBattery.setImageResource(_iconResId);
            mImageViewBattery.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Attaches the shared adapter to the newly inflated recycler view, using a vertical list with
     * dividers.
     */
    private void initRadiationRec() {
        mRecRadView = (RecyclerView)findViewById(R.id.recyclerViewRadiation);
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this);
        mRecRadView.setLayoutManager(mLinearLayoutManager);
        mRecRadView.setAdapter(mRadAdapter);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mRecRadView.getContext(), mLinearLayoutManager.getOrientation());
        mRecRadView.addItemDecoration(dividerItemDecoration);
    }

    /**
     * The unit cycles 0, 1, 0 when the Becquerel setting is off, and 0, 1, 2, 0 when it is on; any
     * out-of-range value wraps back to 0.
     */
    private void changeUnit() {
        Boolean bShowBq = SettingsActivity.getSettingPrefShowBecquerel(this);
        int _unitTypeMax = 1;
        if (bShowBq) {
            _unitTypeMax = 2;
        }

        if (mUnitType < 0 || mUnitType >= _unitTypeMax) {
            mUnitType = 0;
        } else {
            mUnitType++;
        }
    }

    /**
     * Returns the Bq/cm² conversion only after a run of quick, high readings, and otherwise
     * returns the CPS value unchanged.
     */
    private float calcBqpcm2(int cpsValue) {
        AppData ad = AppData.I();
        float bqValue = cpsValue * 1.0f;
        long curMillis = System.currentTimeMillis();
        long diff = ad.getElapseForRadiationSource() * 1000L;
        // A reading counts toward the run only if it arrives within the elapse setting in seconds
        // of the previous reading and its CPS is above the source threshold; any other reading
        // restarts the run at 0.
        if (((curMillis - mPrevMillis) < diff) && (cpsValue > ad.getCPSForRadiationSource())) {
            mBecquerelDecisionCount++;
        } else {
            mBecquerelDecisionCount = 0;
        }
        // Updated on every call, so the time gap is always measured from the reading just before.
        mPrevMillis = curMillis;
        // convert to Bq/cm2 only once the CPS has stayed above the source threshold long enough.
        if (mBecquerelDecisionCount >= ad.getElapseForRadiationSource()) {
            bqValue = ad.convertCPS2Bqpcm2(cpsValue);
        }
        return bqValue;
    }

    /**
     * Sliding windows of raw CPS values and their µSv/h conversions; both grow and shrink
     * together, so their sizes stay equal.
     */
    private ArrayList<Integer> arrCPS = new ArrayList<>();
    private ArrayList<Float> arrUsvph = new ArrayList<>();

    private void initGraphRad() {
        arrCPS.clear();
        arrUsvph.clear();
    }

    /**
     * With an average time above 1, each reading joins the window and the oldest entries drop until
     * it fits, also after the average time is lowered. With an average time of 3 and CPS readings
     * of 10, 20, 30, 40, the window becomes [20, 30, 40] with an average of 30. With 1 or less, the raw values pass through and
     * the windows are left untouched.
     */
    private void updateGraphRad(int cpsValue) {
        // Formatted with DATE_FORMAT so addRadiationItem can parse it back.
        String curDateTime = StringUtil.stringFromDate(new Date(), DATE_FORMAT);
        AppData ad = AppData.I();
        float cpsAvgValue = cpsValue;
        // Conversion from the raw CPS, done before averaging, so the µSv/h average is a mean of
        // the converted values.
        float usvphValue = ad.convertCPS2uSvph(cpsValue);
        int avgCount = SettingsActivity.getSettingPrefAverageTime(this);
        if (avgCount > 1) {
            // add array list
            arrCPS.add(cpsValue);
            arrUsvph.add(usvphValue);
            // shift left the array.
            while (arrCPS.size() > avgCount) {
                arrCPS.remove(0);
                arrUsvph.remove(0);
            }
            // calculate average for avgCount.
            float cpsSum = 0;
            for(Integer val:arrCPS) {
                cpsSum += val;
            }
            cpsAvgValue = cpsSum / arrCPS.size();

            float usvphSum = 0;
            for(Float val:arrUsvph) {
                usvphSum += val;
            }
            usvphValue = usvphSum / arrUsvph.size();
        }
        // calculate becquerel unit by using the current CPS value.
        float bqValue = calcBqpcm2(cpsValue);
        updateRadiationDisplay(cpsValue, cpsAvgValue, usvphValue, bqValue, curDateTime);

        // Null in landscape, where the layout has no graph.
        if (mGraphViewRad != null) {
            short[] tmpWave = new short[1];
            // The graph takes a one-sample waveform for each reading.
            tmpWave[0] = (short) cpsValue;
            mGraphViewRad.updateWaveform(tmpWave);
        }
    }

    /**
     * Writes the last stored reading to the file database and appends it to the on-screen list;
     * bForce=true skips the auto-capture and redraw checks.
     */
    private void addRadiationItem(Boolean bForce) {
        // check auto capture
        if (!bForce) {
            Boolean bAutoCapture = SettingsActivity.getSettingPrefAuto(this);
            if (!bAutoCapture || mRedrawOnly) {
                return;
            }
        }

        AppData ad = AppData.I();
        // Item colour uses the same limits as the display panel, applied to the stored µSv/h
        // value.
        int radColor = mRadAdapter.mColorSafe;
        if (mRadValue_usvph >= ad.gWatchLimit) {
            radColor = mRadAdapter.mColorDanger;
        }
        else if (mRadValue_usvph >= ad.gSafeLimit) {
            radColor = mRadAdapter.mColorWatch;
        }
        //get last coordinate.
        String szCoord = mRadSupport.gpsToString();
        String szLoc = mRadSupport.stringAddressFull();
        // insert to data base.
        Date date = StringUtil.dateFromString(mRadDateTime, DATE_FORMAT);
        // The database row keeps the raw CPS and the current calibration value, while the list
        // item shows µSv/h.
        ad.mFileDB.addRadiationAlarm(date, mRadValue_CPS, ad.getCalValue(), mRadSupport.address(), mRadSupport.addressFull());
        // add to buffer.
        RadiationAdapter.RadiationItem radItem = new RadiationAdapter.RadiationItem(mRadDateTime, szCoord, szLoc, mRadValue_usvph, radColor);
        mArrayListRad.add(radItem);
        mRadAdapter.notifyDataSetChanged();
    }
}
