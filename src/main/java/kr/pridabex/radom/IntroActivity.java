/*
 * Runs the app's startup sequence, then a home screen for choosing and finding a Bluetooth LE
 * device. onCreate loads saved preferences into the AppData singleton and hands one or two steps
 * to a StepRunAdapter: a splash step that drives a chain of notification, location and Bluetooth
 * permission checks, and a usage-type choice added on first run only. Each step stays open until
 * setDone is called on it. When all steps finish, the done callback builds the home screen,
 * applies warning thresholds and starts a repeating scan for the saved device, and a sighting of
 * that device enables Start. A refused permission or setting ends the app through finishApp, which
 * also saves preferences.
 */
package kr.pridabex.radom;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import kr.pridabex.common.AppBehavior;
import kr.pridabex.common.AppData;
import kr.pridabex.common.BleDeviceAdapter;
import kr.pridabex.common.DialogUtil;
import kr.pridabex.common.StepRunAdapter;

import ky.labsource.LsBluetooth;
import ky.labsource.LsRequest;

/**
 * Most view fields stay null until doneOnUiThread inflates the home layout, which is why
 * backPressed, setStateStartButton and scanStopLeDevice check them for null before use.
 */
public class IntroActivity extends AppCompatActivity {
    public static final String TAG = "IntroActivity";

    /**
     * Request code for the Bluetooth-enable screen, passed to LsBluetooth; the user's answer comes
     * back through onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 2;
    /**
     * Request code for the location settings screen opened from checkLocationProvider; handled in
     * onActivityResult.
     */
    private static final int REQUEST_TURN_ON_LOCATION_RESULT = 3;

    /**
     * Permission request codes that onRequestPermissionsResult branches on. The _S code covers the
     * three permissions asked on Android S and later, and the other Bluetooth code covers the
     * single pre-S permission.
     */
    private static final int PERMISSION_REQUEST_LOCATION = 101;
    private static final int PERMISSION_REQUEST_BLUETOOTHS = 102;
    private static final int PERMISSION_REQUEST_BLUETOOTHS_S = 103;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 120;

    private LinearLayout mLinearLayoutBase = null;

    private LinearLayout mLinearLayoutScan = null;
    private ProgressBar mProgressBarScan = null;
    private Button mButtonScanScan = null;
    private TextView mTextViewEmpty = null;

    private Button mBtnSearch = null;

    private TextView mTextViewUserName = null;
    private TextView mTextViewDevModel = null;
    private TextView mTextViewDevName = null;
    private Button mBtnStart = null;
    private Button mBtnRecord = null;
    private ImageButton mIBtnSetting = null;
    private ImageView mImageViewLogo = null;
    private ImageView mImageViewDevice = null;
    /**
     * Posts the 100 ms delayed launches of the Monitor and Review screens.
     */
    private Handler mHandlerActivity = new Handler();
    /**
     * These flags block a second launch from repeated taps before the new screen appears; onResume
     * clears both, so the buttons work again after returning here.
     */
    private boolean bReviewFirstClicked = false;
    private boolean bStartFirstClicked = false;

    /**
     * Backing list shared by every BleDeviceAdapter built here; created in doneOnUiThread, then
     * cleared and refilled by scans rather than replaced.
     */
    ArrayList<BleDeviceAdapter.BleDeviceItem> mArrList = null;
    private BleDeviceAdapter mBleDevAdapter = null;
    private StepRunAdapter mSrAdapter = null;

    /**
     * Milliseconds to wait before the next setup stage runs after a permission or setting result.
     */
    private final static int UI_BLE_DELAY = 1000;
    private final static int UI_NOTI_DELAY = 1000;

    /**
     * Called by the StepRunAdapter after all added steps are done; the home screen is built
     * through runOnUiThread so the view work runs on the main thread whichever thread calls
     * onDone.
     */
    private StepRunAdapter.OnDoneCallback mOnDoneCallback = new StepRunAdapter.OnDoneCallback() {
            @Override
            public void onDone(Object obj) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        doneOnUiThread();
                    }
                });
            }
    };

    /**
     * Splash step. It marks itself not done and stays open until the permission chain finds
     * Bluetooth on and calls setDone on the running step; onCreate passes 3000 to its setMinDelay.
     */
    private StepRunAdapter.StepRunner mStepRun1 = new StepRunAdapter.StepRunner() {
        @Override
        public void run() {
                // Marks the step open before the UI work starts; completion comes later from
                // mBleRunnable or onRequestPermissionsResult, not from this method.
                setDone(false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        createStep1();
                    }
                });
            }

        // Shows the splash layout and saves the start year in AppData, then starts the permission
        // chain. On Android 13 (TIRAMISU) and later it begins with the notification request, whose
        // grant leads on to checkLocationProvider; below that it goes straight to
        // checkLocationProvider.
        private void createStep1(){
            Log.d(TAG, ">>>> createStep1()");
            setContentView(R.layout.activity_intro);
            AppData ad = AppData.I();
            TextView tvCompany = (TextView)findViewById(R.id.textView);
            tvCompany.setText(R.string.app_name);
            tvCompany.setTextColor(getResources().getColor(ad.gConf.CompanyColor));
            TextView tvTrademark = (TextView)findViewById(R.id.textViewTradeMark);
            tvTrademark.setTextColor(getResources().getColor(ad.gConf.CompanyColor));
            java.util.Calendar calendar = Calendar.getInstance(); //현재시간으로 초기화된다.
            calendar.setTime(new Date()); //파라미터로 들어오는 시간을 설정한다.
            ad.setStartYear(calendar.get(Calendar.YEAR));
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                if(!shouldShowRequestPermissionRationale(Integer.toString(PERMISSION_REQUEST_NOTIFICATION)))
                    {
                        checkNotificationPermission();
                    }
            }else{
                checkLocationProvider();
            }
        }
    };

    /**
     * First-run step, added only when AppData.mAppRunFirst is set; it stays open until the user
     * taps one of the three usage cards.
     */
    private StepRunAdapter.StepRunner mStepRun2 = new StepRunAdapter.StepRunner() {
        @Override
        public void run() {
            setDone(false);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    createStep2();
                }
            });
        }

        private void createStep2(){
            Log.d(TAG, ">>>> createStep2()");
            setContentView(R.layout.activity_intro_use);
            CardView cvPersonal = (CardView)findViewById(R.id.cardViewPersonal);
            CardView cvHospital = (CardView)findViewById(R.id.cardViewHospital);
            CardView cvFood = (CardView)findViewById(R.id.cardViewFood);
            // Click listener
            cvPersonal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each card stores its user type through SettingsActivity, then closes the
                    // step with setDone(true), which lets the StepRunAdapter reach
                    // mOnDoneCallback.
                    SettingsActivity.setUserPersonal(IntroActivity.this);
                    setDone(true);
                }
            });
            cvHospital.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SettingsActivity.setUserHospital(IntroActivity.this);
                    setDone(true);
                }
            });
            cvFood.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SettingsActivity.setUserFood(IntroActivity.this);
                    setDone(true);
                }
            });
        }
    };

    /**
     * Builds the home screen once setup is done. Warning thresholds are read from settings and,
     * when the threshold unit setting is 1, converted with convertCPS2uSvph before AppData gets
     * them; the long cast drops fractions first, e.g. a stored 100.7 is converted as 100. It then
     * binds views and listeners, shows the saved device, disables Start and starts the search for
     * the saved device.
     */
    private void doneOnUiThread(){
        AppBehavior.showSystemUI(this);
        setContentView(R.layout.activity_intro_done);
        AppData ad = AppData.I();
        int thresholdUnit = SettingsActivity.getSettingWarningThresholdUnit(IntroActivity.this);
        float fTmpThreshold4Watch = SettingsActivity.getSettingWatchThreshold(IntroActivity.this);
        float fTmpThreshold4Danger = SettingsActivity.getSettingDangerThreshold(IntroActivity.this);
        if(thresholdUnit == 1){
            fTmpThreshold4Watch = ad.convertCPS2uSvph((long)fTmpThreshold4Watch);
            fTmpThreshold4Danger = ad.convertCPS2uSvph((long)fTmpThreshold4Danger);
        }
        ad.setWarningThreshold(fTmpThreshold4Watch,fTmpThreshold4Danger);

        Log.d(TAG, "Watch=" + fTmpThreshold4Watch + ", Danger=" + fTmpThreshold4Danger);

        // A new list and adapter each time the home screen is built; showBleScan later wraps this
        // same list in a new adapter.
        mArrList = new ArrayList<>();
        mBleDevAdapter = new BleDeviceAdapter(mArrList);

        mLinearLayoutBase = (LinearLayout)findViewById(R.id.linearLayoutBase);

        mLinearLayoutScan = (LinearLayout)findViewById(R.id.linearLayoutScan);
        // The scan panel and progress bar start hidden; showBleScan and scanStartLeDevice make
        // them visible.
        mLinearLayoutScan.setVisibility(View.GONE);
        mProgressBarScan = (ProgressBar)findViewById(R.id.progressBarScan);
        mProgressBarScan.setVisibility(View.GONE);

        mButtonScanScan = (Button)findViewById(R.id.buttonScanScan);
        // Rescan inside the open panel: stop, empty the list, then restart in list mode (empty
        // name), so the new results fill a clean list.
        mButtonScanScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    Log.d(TAG, "ScanScan Click() ------");
                    scanStopLeDevice();
                    clearBleDevices();
                    scanStartLeDevice("");
                }
        });
        mTextViewEmpty = (TextView)findViewById(R.id.textViewEmpty);
        mTextViewEmpty.setVisibility(View.GONE);

        mImageViewLogo = (ImageView)findViewById(R.id.imageViewLogo);
        mImageViewLogo.setImageResource(ad.gConf.LogoImage);
        mImageViewDevice = (ImageView)findViewById(R.id.imageViewDevice);
        mImageViewDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "ImageViewDevice --- Clicked");
            }
        });

        mBtnSearch = (Button)findViewById(R.id.buttonSearch);
        // Opens device selection. It first cancels the repeating target search, because a pending
        // restart would otherwise switch the scan back to the saved device's name. It then shows
        // the panel and starts a list-mode scan.
        mBtnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopDeviceSearch();
                showBleScan();
                clearBleDevices();
                scanStartLeDevice("");
            }
        });

        mTextViewUserName = (TextView)findViewById(R.id.textViewUserName);
        mTextViewDevModel = (TextView)findViewById(R.id.textViewDeviceModel);
        mTextViewDevName = (TextView)findViewById(R.id.textViewDeviceName);
        updateDeviceInfo();
        mBtnStart = (Button)findViewById(R.id.buttonStart);
        // Stops scanning, sets AppData's calibration value from the saved device address and opens
        // MonitorActivity after 100 ms. The button is enabled only after the saved device has been
        // seen.
        mBtnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(bStartFirstClicked)
                    return;
                scanStopLeDevice();
                ad.setCalValue(ad.calValueWith(ad.mPrefDeviceAddr));
                bStartFirstClicked = true;
                mHandlerActivity.postDelayed(new Runnable() {
                    public void run() {
                        Intent newIntent = new Intent(IntroActivity.this, MonitorActivity.class);
                        startActivity(newIntent);
                    }
                }, 100);
            }
        });
        // Same sequence as Start but opens ReviewActivity; setStateStartButton never touches this
        // button, so it works even when no device has been seen.
        mBtnRecord = (Button)findViewById(R.id.buttonRecord);
        mBtnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(bReviewFirstClicked)
                    return;
                scanStopLeDevice();
                ad.setCalValue(ad.calValueWith(ad.mPrefDeviceAddr));
                bReviewFirstClicked = true;
                mHandlerActivity.postDelayed(new Runnable() {
                    public void run() {
                        Intent newIntent = new Intent(IntroActivity.this, ReviewActivity.class);
                        startActivity(newIntent);
                    }
                }, 100);
            }
        });
        mIBtnSetting = (ImageButton)findViewById(R.id.imageButtonSetting);
        // Settings opens through settingsActivityResult, so the user name and device shown here
        // refresh when Settings returns RESULT_OK.
        mIBtnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSettingsActivity();
            }
        });

        // Start stays disabled until a target scan's onStopped reports the saved device; with no
        // saved device name, startDeviceSearch does nothing and Start stays disabled.
        setStateStartButton(false);
        startDeviceSearch();
    }

    private Handler mHandlerScan = new Handler();
    /**
     * Each run stops the current scan, and its onStopped sets Start from mTargetFound. It then
     * starts the next target scan; only stopDeviceSearch removes it.
     */
    private Runnable mRunnableDeviceSearch = new Runnable() {
            @Override
            public void run() {
                scanStopLeDevice();
                startDeviceSearch();
            }
        };

    // Scans for the preferred device and repeats the search every 5 seconds
    private void startDeviceSearch(){
        AppData ad = AppData.I();
        String devName = "";
        // The search is skipped when AppData.I() returns null or no device name is saved.
        if(ad != null){
            devName = ad.mPrefDeviceName;
        }
        if(devName != null && devName.length()>0){
            // Removing any pending cycle before posting keeps at most one restart queued, so
            // repeated calls from onResume or changeDeviceName do not stack timers.
            stopDeviceSearch(); // just in case
            scanStartLeDevice(devName);
            mHandlerScan.postDelayed(mRunnableDeviceSearch, 5000);
        }
    }

    /**
     * Cancels the pending restart and stops the current scan; used on onStop and before switching
     * to list mode.
     */
    private void stopDeviceSearch(){
        mHandlerScan.removeCallbacks(mRunnableDeviceSearch);
        scanStopLeDevice();
    }

    /**
     * Shows the user name, with the name title and three spaces in front when a title is set
     * (title T and name N give "T   N"), or a no-name string. It also shows the saved device's
     * model, name and image, or placeholders when none is saved; in that case the device image is
     * left unchanged.
     */
    private void updateDeviceInfo(){
        AppData ad = AppData.I();
        String userName = SettingsActivity.getSettingUserName(IntroActivity.this);
        if(userName != null&& userName.length() > 0){
            String nameTitle =  SettingsActivity.getSettingNameTitle(IntroActivity.this);
            if(nameTitle != null&& nameTitle.length() != 0){
                mTextViewUserName.setText(nameTitle+"   "+userName);
            } else {
                mTextViewUserName.setText(userName);
            }
        } else {
            mTextViewUserName.setText(getResources().getString(R.string.no_username));
        }
        if(ad.mPrefDeviceName != null && ad.mPrefDeviceName.length() != 0){
            mTextViewDevModel.setText(ad.getModel(ad.mPrefDeviceName));
            mTextViewDevName.setText(ad.mPrefDeviceName);
            setDeviceImage(ad.getDeviceImage(ad.mPrefDeviceName));
        } else {
            mTextViewDevModel.setText(getString(R.string.device_not_selected));
            mTextViewDevName.setText("---");
        }
    }

    /**
     * Registered in a field initializer, before the activity starts, as the Activity Result API
     * requires; only a RESULT_OK return refreshes the displayed info.
     */
    ActivityResultLauncher<Intent> settingsActivityResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        updateDeviceInfo();
                    }
                }
            });

    private void startSettingsActivity(){
        Intent newIntent = new Intent(IntroActivity.this, SettingsActivity.class);
        settingsActivityResult.launch(newIntent);
    }

    /**
     * Enabled means full opacity and disabled means 0.3 alpha; returns early while mBtnStart is
     * still null before the home layout exists.
     */
    private void setStateStartButton(boolean bEnable){
        if(mBtnStart == null)
            return;
        Log.d(TAG, "setStateStartButton() --- " + bEnable);
        if(bEnable){
            mBtnStart.setEnabled(bEnable);
            mBtnStart.setAlpha(1.0f);
        } else {
            mBtnStart.setEnabled(bEnable);
            mBtnStart.setAlpha(0.3f);
        }
    }

    private void setDeviceImage(int resId )
    {
        mImageViewDevice.setImageResource(resId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.hide();
        AppBehavior.hideSystemUI(this);

        // The SIM country code is only logged; nothing else reads it.
        TelephonyManager teleMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (teleMgr != null) {
            String countryISOCode = teleMgr.getSimCountryIso();
            Log.d(TAG, "Country ISO Code=" + countryISOCode);
        }

        // AppData.New must run before the AppData.I() calls elsewhere here, and preferences load
        // before the steps are built so the mAppRunFirst check sees the saved value.
        AppData appData = AppData.New(this);
        SharedPreferences prefs = AppData.getPrefs(this);
        appData.loadPreferences(prefs);

        // Step-Run-Adapter
        mSrAdapter = new StepRunAdapter();
        mStepRun1.setMinDelay(3000);
        // Steps run in the order added: splash first, then the usage choice on first run; go
        // starts them and reports to mOnDoneCallback at the end.
        mSrAdapter.add(mStepRun1);
        if(appData.mAppRunFirst) {
            mSrAdapter.add(mStepRun2);
        }
        // go with callback
        mSrAdapter.go(mOnDoneCallback,this);

        // Back presses go to backPressedCallback instead of the default finish.
        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
    }

    @Override
    protected void onResume(){
        // Re-arms Start and Review and asks LsBluetooth to enable Bluetooth if it exists. Once
        // setup is done, it restarts the target search with Start disabled, so the device must be
        // seen again after returning from another screen.
        super.onResume();
        bReviewFirstClicked = false;
        bStartFirstClicked = false;
        LsBluetooth lsbt = LsBluetooth.IGet();
        // EnableBluetooth gets REQUEST_ENABLE_BT, so the user's answer lands in onActivityResult;
        // a false return is only logged here.
        if((lsbt != null) && (lsbt.EnableBluetooth(this,REQUEST_ENABLE_BT)==false)){
            Log.i(TAG, "onResume - BT not enabled yet");
        }
        if((mSrAdapter != null)&&(mSrAdapter.isDone())){
            // done already.
            Log.d(TAG, "onResume() -------------------");
            setStateStartButton(false);
            startDeviceSearch();
        }
    }

    @Override
    protected void onStop(){
        // Stops the search so no scan or timer runs while hidden, then saves AppData preferences,
        // including the chosen device.
        super.onStop();
        stopDeviceSearch();
        // store Preference
        AppData ad = AppData.I();
        Log.d(TAG, "Device:\n    name=" + ad.mPrefDeviceName + "\n    addr=" + ad.mPrefDeviceAddr);
        Log.d(TAG, "Record Unit=" + ad.mRecordValueUnit);
        SharedPreferences prefs = AppData.getPrefs(this);
        ad.storePreferences(prefs);
    }

    @Override
    protected void onDestroy(){
        Log.d(TAG, "onDestroy() -----");
        super.onDestroy();
    }

    private LocationManager locationManager;
    private boolean isGPSEnabled;
    private boolean isNetworkEnabled;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Continues the setup chain after system screens. Refusing Bluetooth ends the app, and
        // turning it on reruns mBleRunnable after UI_BLE_DELAY.
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(this, "Bluetooth has turned on ", Toast.LENGTH_SHORT).show();
                    mHandler.postDelayed(mBleRunnable, UI_BLE_DELAY);
                } else { // RESULT_CANCELED, user don't turn Bluetooth on
                    Log.d(TAG,"BT not enabled");
                    Toast.makeText(this, "Problem in BT Turning ON ", Toast.LENGTH_SHORT).show();
                    finishApp();
                }
                break;
            case REQUEST_TURN_ON_LOCATION_RESULT:
                // Rechecks both providers after the location settings screen. With GPS and network
                // both off the app ends; otherwise the fine location request follows, as in
                // checkLocationProvider.
                locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                if(locationManager != null) {
                    isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                    if (!isGPSEnabled && !isNetworkEnabled) {
                        Toast.makeText(getApplicationContext(), "Please Turn On Location!!!", Toast.LENGTH_LONG).show();
                        finishApp();
                    } else {
                        // A true return moves on to the Bluetooth stage after UI_BLE_DELAY. A
                        // false return leaves the chain to onRequestPermissionsResult under
                        // PERMISSION_REQUEST_LOCATION.
                        if (LsRequest.Permission.ACCESS_FINE_LOCATION_IF(this,PERMISSION_REQUEST_LOCATION)) {
                            mHandler.postDelayed(mBleRunnable, UI_BLE_DELAY);
                        }
                    }
                } else {
                    // Without a LocationManager the flags are cleared and the chain stops here
                    // without ending the app.
                    isGPSEnabled = false;
                    isNetworkEnabled = false;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each granted result moves the setup chain on by one stage; any denial shows a toast and
        // ends the app through finishApp.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_NOTIFICATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // After UI_NOTI_DELAY, mNotiRunnable runs the location check.
                mHandler.postDelayed(mNotiRunnable, UI_NOTI_DELAY);
            } else {
                Toast.makeText(this, "Permission denied !!!", Toast.LENGTH_SHORT).show();
                finishApp();
            }
        } else if (requestCode == PERMISSION_REQUEST_LOCATION) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mHandler.postDelayed(mBleRunnable, UI_BLE_DELAY);
            } else {
                Toast.makeText(this, "Permission denied !!!", Toast.LENGTH_SHORT).show();
                finishApp();
            }
        } else if (requestCode == PERMISSION_REQUEST_BLUETOOTHS) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Bluetooth Permissions granted!", Toast.LENGTH_SHORT).show();
                // A grant alone does not close the splash step; it closes only if Bluetooth is
                // already on. Otherwise the step stays open until an OK result for
                // REQUEST_ENABLE_BT reruns mBleRunnable.
                if(LsBluetooth.IGet().IsBluetoothEnabled()) {
                    // The null check covers the case where no step is currently running.
                    StepRunAdapter.StepRunner sr = mSrAdapter.getRunningStepRunner();
                    if(sr != null)
                        sr.setDone();
                }
            } else {
                Toast.makeText(this, "Permissions must be granted", Toast.LENGTH_SHORT).show();
                finishApp();
            }
        } else if (requestCode == PERMISSION_REQUEST_BLUETOOTHS_S) {
            Log.d(TAG,"onRequestPermissionsResult(): grantResults.length="+grantResults.length);
            // The three results are read in the order requestBluetoothPermission asks for them:
            // scan, advertise, connect.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Bluetooth Permissions granted!", Toast.LENGTH_SHORT).show();
                if(LsBluetooth.IGet().IsBluetoothEnabled()) {
                    StepRunAdapter.StepRunner sr = mSrAdapter.getRunningStepRunner();
                    if(sr != null)
                        sr.setDone();
                }
            } else {
                Toast.makeText(this, "Permissions must be granted", Toast.LENGTH_SHORT).show();
                finishApp();
            }
        }
    }


    /*
     * Back Press Handler
     */
    private OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        // Constructed with true, so it is enabled from the start and receives back presses while
        // the activity is registered with the dispatcher.
        @Override
        public void handleOnBackPressed() {
            Log.d(TAG, "[OnBackPressedCallback] handleOnBackPressed()");
            backPressed();
        }
    };

    /**
     * Back first closes the scan panel if it is open; otherwise it asks to quit and ends the app
     * only on the positive button. Before the home layout exists, mLinearLayoutScan is null and
     * back does nothing.
     */
    private void backPressed() {
        if (mLinearLayoutScan != null) {
            if (mLinearLayoutScan.getVisibility() == View.VISIBLE) {
                mLinearLayoutScan.setVisibility(View.GONE);
            } else {
                DialogUtil.showFinishApp(IntroActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                finishApp();
                            }
                        }
                    });
            }
        }
    }

    /**
     * Stops the step runner, closes the radiation report and saves preferences, then uses
     * finishAffinity to finish this activity together with those below it in the task that share
     * its affinity.
     */
    private void finishApp()
    {
        mSrAdapter.stop();
        // Store Preferecne
        AppData ad = AppData.I();
        ad.mRadiationReport.close();
        Log.d(TAG, "Device:\n    name=" + ad.mPrefDeviceName + "\n    addr=" + ad.mPrefDeviceAddr);
        Log.d(TAG, "Record Unit=" + ad.mRecordValueUnit);
        SharedPreferences prefs = AppData.getPrefs(this);
        ad.storePreferences(prefs);
        ActivityCompat.finishAffinity(this);
    }

    /**
     * Saves the picked device in AppData and updates the labels. A non-empty name enables Start at
     * once and restarts the target search, whose next onStopped sets Start from whether the device
     * was seen; an empty name disables Start.
     */
    private void changeDeviceName(String devName, String devAddr){
        AppData ad = AppData.I();
        ad.setDevice(devName, devAddr);
        if(devName != null && devName.length() != 0){
            mTextViewDevModel.setText(ad.getModel(devName));
            mTextViewDevName.setText(devName);
            setDeviceImage(ad.getDeviceImage(devName));
            setStateStartButton(true);
            startDeviceSearch();
        } else {
            mTextViewDevModel.setText(getString(R.string.device_not_selected));
            mTextViewDevName.setText("Select a device");
            setStateStartButton(false);
        }
    }

    /**
     * Appends one entry with a display model name and an image, falling back to
     * R.drawable.unknown_device when AppData has none for that name. The adapter is not notified
     * here, so the caller must do it; a repeated address is added again as a new entry.
     */
    public boolean addBleDevice(String name, String address, int rssi) {
        AppData ad = AppData.I();
        String nameFriendly = ad.getModel(name);
        int imageId = ad.getDeviceImage(name, R.drawable.unknown_device);
        Log.d(TAG,"name="+nameFriendly+", id="+imageId);
        BleDeviceAdapter.BleDeviceItem deviceItem = new BleDeviceAdapter.BleDeviceItem(name, address, rssi);
        deviceItem.setImage(imageId);
        deviceItem.setNameFriendly(nameFriendly);

        return mArrList.add(deviceItem);
    }

    /**
     * Runs before each list-mode scan so results from earlier scans do not stay in the list.
     */
    private void clearBleDevices(){
        mArrList.clear();
        mBleDevAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the scan panel and binds the RecyclerView to a new adapter over mArrList. The field is
     * replaced so later notifyDataSetChanged calls reach the adapter that is bound.
     */
    private void showBleScan(){
        mLinearLayoutScan.setVisibility(View.VISIBLE);
        // Scan - fill RecyclerView
        RecyclerView rvDevs = (RecyclerView)findViewById(R.id.recyclerViewDevices);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(IntroActivity.this);
        rvDevs.setLayoutManager(linearLayoutManager);
        mBleDevAdapter = new BleDeviceAdapter(mArrList);
        mBleDevAdapter.setOnItemClickListener(new BleDeviceAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, BleDeviceAdapter.BleDeviceItem item, int position) {
                // Order matters: the list scan is stopped before changeDeviceName tries to begin
                // the target scan, and the panel closes after the choice is saved.
                runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            scanStopLeDevice();
                            changeDeviceName(item.getName(), item.getAddress());
                            if (mLinearLayoutScan != null) {
                                if (mLinearLayoutScan.getVisibility() == View.VISIBLE) {
                                    mLinearLayoutScan.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
            }
        });
        rvDevs.setAdapter(mBleDevAdapter);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                rvDevs.getContext(),
                linearLayoutManager.getOrientation()
        );
        // The list view stays the same between searches, so it takes one divider only.
        if (rvDevs.getItemDecorationCount() == 0)
            rvDevs.addItemDecoration(dividerItemDecoration);
    }

    // For showing BLE Scan dialog/list
    private void showBleScanDialog(){
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_ble_scan, null);
        // Scan - fill RecyclerView
        RecyclerView rvDevs = (RecyclerView)view.findViewById(R.id.recyclerViewDevices);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(IntroActivity.this);
        rvDevs.setLayoutManager(linearLayoutManager);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select a device");
        builder.setView(view);
            builder.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
        AlertDialog dialog = builder.create();
        mBleDevAdapter = new BleDeviceAdapter(mArrList);
        mBleDevAdapter.setOnItemClickListener(new BleDeviceAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, BleDeviceAdapter.BleDeviceItem item, int position) {
                dialog.dismiss();
            }
        });
        rvDevs.setAdapter(mBleDevAdapter);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                rvDevs.getContext(),
                linearLayoutManager.getOrientation()
        );
        // Unlike showBleScan, no decoration count check is made, since every call inflates a fresh
        // RecyclerView.
        rvDevs.addItemDecoration(dividerItemDecoration);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawableResource(R.color.white);
        dialog.show();
    }

    /**
     * Created on the thread that builds the activity and used to run the delayed setup stages,
     * mNotiRunnable and mBleRunnable.
     */
    private final Handler mHandler = new Handler();
    private final Runnable mNotiRunnable = new Runnable() {
            @Override
            public void run() {
                checkLocationProvider();
            }
        };

    /**
     * The answer arrives in onRequestPermissionsResult under PERMISSION_REQUEST_NOTIFICATION.
     */
    private void checkNotificationPermission(){
        String[] permissions =  {
                Manifest.permission.POST_NOTIFICATIONS
        };
        ActivityCompat.requestPermissions (this, permissions, PERMISSION_REQUEST_NOTIFICATION);
    }

    /**
     * At least one of the GPS or network providers must be on before the fine location request.
     * "Enable GPS" opens location settings, and the result returns as
     * REQUEST_TURN_ON_LOCATION_RESULT. Cancel shows a toast and closes the app, as refusing in
     * the settings does.
     */
    private void checkLocationProvider() {
        locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if(locationManager != null) {
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } else {
            isGPSEnabled = false;
            isNetworkEnabled = false;
        }
        Log.d(TAG,"GPS="+isGPSEnabled+", Network="+isNetworkEnabled);
        if (!isGPSEnabled && !isNetworkEnabled) {
            Log.d(TAG,"No Location Provider Available");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Turn On Location").setCancelable(false)
                    .setPositiveButton("Enable GPS",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    LsRequest.Action.SETTINGS_LOCATION_SOURCE(IntroActivity.this, REQUEST_TURN_ON_LOCATION_RESULT);
                                }
                            });
            builder.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getApplicationContext(), "Please Turn On Location!!!", Toast.LENGTH_LONG).show();
                            finishApp();
                        }
                    });
            builder.create().show();
        } else { // if Location on, proceed to BLE permission
            // Same continuation as after the settings screen: when the fine location check returns
            // true, the Bluetooth stage runs after UI_BLE_DELAY.
            if (LsRequest.Permission.ACCESS_FINE_LOCATION_IF(this, PERMISSION_REQUEST_LOCATION)) {
                mHandler.postDelayed(mBleRunnable, UI_BLE_DELAY);
            }
        }
    }

    // Bluetooth
    private LsBluetooth mLsBt = null;
    /**
     * Bluetooth stage of setup, run again after each location grant or Bluetooth enable result. It
     * creates LsBluetooth and ends the app if that fails. It stops while permissions still need
     * asking, and closes the running splash step once Bluetooth is on.
     */
    private final Runnable mBleRunnable = new Runnable() {
        @Override
        public void run() {
                mLsBt = LsBluetooth.CREATE(IntroActivity.this, true, REQUEST_ENABLE_BT);
                if(mLsBt == null) {
                    finishApp();
                    return;
                }
                if( ! requestBluetoothPermission())
                    return;

                if (mLsBt.IsBluetoothEnabled()) {
                    // done already, setDone() for "BLE Turn"
                    StepRunAdapter.StepRunner sr = mSrAdapter.getRunningStepRunner();
                    if(sr != null)
                        sr.setDone();
                }
        }
    };

    /**
     * Returns LsRequest.permissionsIf's answer for the three Android S permissions, or for
     * BLUETOOTH from Android M up to S. Below M no runtime request is made and it returns true. A
     * false return stops mBleRunnable and leaves the next move to onRequestPermissionsResult.
     */
    private boolean requestBluetoothPermission(){
        boolean bRet = true;
        // Checks BLUETOOTH(normal) Permission
        // Starting Android S, you need a new set of permissions to use Bluetooth
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            bRet = LsRequest.permissionsIf(this,
                    new String[]{
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_ADVERTISE,
                            Manifest.permission.BLUETOOTH_CONNECT,
                    },
                    PERMISSION_REQUEST_BLUETOOTHS_S
                    );
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bRet = LsRequest.permissionsIf(this,
                    new String[]{ Manifest.permission.BLUETOOTH },
                    PERMISSION_REQUEST_BLUETOOTHS);
        }
        return bRet;
    }

    //Search the Bluetooth Devices after the BT is turned ON;
    private boolean mScanning = false;
    /**
     * mTargetFound is cleared when each scan starts and set when the target name is seen.
     * mTargetDevName selects the mode: empty for list scans, or the saved device name for target
     * scans.
     */
    private boolean mTargetFound = false;
    private String mTargetDevName = null;

    /**
     * One listener serves both target and list scans; mTargetDevName decides how onDeviceFound and
     * onStopped behave.
     */
    LsBluetooth.OnLeScanListener mOnLeScanListener = new LsBluetooth.OnLeScanListener() {
            @Override
            public void onStarted() {
                Log.d(TAG, "[LE] Scan Start ================");
                mScanning = true;
                mTargetFound = false;
            }
            @Override
            public boolean onDone(final int itemCount) {
                Log.d(TAG, "[LE] Scan Done -----------------");
                // When the finished scan added nothing, the empty-list message shows; the progress
                // bar hides and the rescan button is enabled again either way.
                if(mArrList.size() == 0){
                    mTextViewEmpty.setVisibility(View.VISIBLE);
                }
                mProgressBarScan.setVisibility(View.GONE);
                mButtonScanScan.setEnabled(true);

                return true;
            }
            @Override
            public void onStopped() {
                Log.d(TAG, "[LE] Scan Stop -----------------");
                mScanning = false;

                // Only target scans change Start; in list mode mTargetDevName is empty and the
                // button keeps its state. E.g. if the saved device is seen in one 5-second cycle,
                // Start is enabled when that scan stops, and it is disabled again after a later
                // cycle that misses it.
                if((mTargetDevName != null) && (mTargetDevName.length()>0) ){
                    setStateStartButton(mTargetFound);
                }
            }
            @Override
            public boolean onDeviceFound(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                // With a target set, a matching name flags it and stops the scan on the UI thread,
                // and every device returns false. Without a target, only named devices whose names
                // start with "JS" return true; unnamed devices return false in both modes.
                String devName = device.getName();
                if(devName != null){
                    if(mTargetDevName != null && mTargetDevName.length() != 0 ){
                        // compareTo returning 0 means an exact, case-sensitive name match.
                        if(devName.compareTo(mTargetDevName) == 0 ){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mTargetFound = true;
                                    scanStopLeDevice();
                                }
                            });
                        }
                        return false;

                    } else {
                        if(!devName.startsWith("JS")){
                            return false;
                        }
                    }
                } else {
                    return false;
                }
                return true;
            }
            @Override
            public void onDeviceAdded(final BluetoothDevice device, final int rssi) {
                // List changes run on the UI thread: each reported device is appended and the
                // adapter refreshed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addBleDevice(device.getName(), device.getAddress(), rssi);
                        mBleDevAdapter.notifyDataSetChanged();
                    }
                });
            }
            @Override
            public void onDeviceUpdated(final BluetoothDevice device, final int rssi) {
            }
        };

    private void scanStartLeDevice(String devName){
        LsBluetooth lsBt = LsBluetooth.IGet();
        // A scan already running is left alone and the new target is ignored, so callers stop
        // first. An empty devName means list mode. Nothing is started before LsBluetooth is created.
        if(lsBt == null || lsBt.IsScanning()){
            return;
        }
        // The mode is set before the scan starts so onStarted, onDeviceFound and onStopped see the
        // new target.
        mTargetDevName = devName;
        mTextViewEmpty.setVisibility(View.GONE);
        mProgressBarScan.setVisibility(View.VISIBLE);
        // The rescan button stays disabled until onDone or scanStopLeDevice enables it again.
        mButtonScanScan.setEnabled(false);
        // start Scan
        lsBt.ScanStartWithInterval(mOnLeScanListener,5000 );
    }

    private void scanStopLeDevice(){
        // Stops any scan and enables the rescan button again; it also works before the home layout
        // exists, because the button is null-checked.
        LsBluetooth lsBt = LsBluetooth.IGet();
        if(lsBt != null){
            lsBt.ScanStop();
        }
        if(mButtonScanScan != null){
            mButtonScanScan.setEnabled(true);
        }
    }
}
