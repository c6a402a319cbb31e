package kr.pridabex.data;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kr.pridabex.common.AppData;
import kr.pridabex.common.RadUnit;
import kr.pridabex.common.RadiationService;
import kr.pridabex.radom.R;
import kr.pridabex.radom.SettingsActivity;

import ky.labsource.LsBluetooth;
import ky.labsource.bluetooth.BLEManager;
import ky.labsource.bluetooth.DeviceGatt;
import ky.labsource.bluetooth.DeviceUartGatt;
import ky.labsource.gps.GPSTracker;

/**
 * RadiationSupport<br>
 * BluetoothUART 컨트롤 객체<br>
 */
public abstract class RadiationSupport {

    public static final String TAG = "RadiationSupport"; ///< Trace 용 TAG 명

    public static final int ERROR_BLUETOOTH_UNAVAILABLE = 1;

    public static final int BLE_INIT = 0;
    public static final int BLE_CONNECTING = 1;
    public static final int BLE_CONNECTED = 2;
    public static final int BLE_DISCONNECTING = 3;
    public static final int BLE_DISCONNECTED = 4;

    public static final int RcolorDanger = R.color.colorDanger;
    public static final int RcolorWatch = R.color.colorWatch;
    public static final int RcolorSafe = R.color.colorSafe;

    /**
     * Battery fields stay -1 until the first valid ">SBT:" reply arrives.
     */
    public int mBattValue = -1;
    public int mBattFull = -1;
    public int mBattLow = -1;

    private Context mContext; ///< 컨텍스트

    private Timer mCheckTimer; ///< check timer (1초 주기)
    private GPSTracker mGpsTracker; ///< GPS tracker

    private LsBluetooth mLsBt = null; ///< bluetooth Singleton Instance

    private boolean mSvcConnected = false; ///< Flag of Ble Service Connected
    private int mBleState    = BLE_INIT; ///< Bluetooth 동작 상태
    private int bleTimerCount = 0;  // 미접속 상태에서 증가하는 타이머 카운트값

    private Runnable mRunnableSvcConnected = new Runnable() {
        @Override
        public void run() {

            // UI Thread (Main:Activity) 에 Service connected 상태 알림
            onServiceConnected();
        }
    };

    private BLEManager.OnBleServiceListener mOnBleServiceListener = new BLEManager.OnBleServiceListener() {
        @Override
        public void onServiceConnected(boolean bInit) {
            if (!bInit) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                onError(ERROR_BLUETOOTH_UNAVAILABLE);
                return;
            }

            Log.d(TAG, "BLEManager.OnBleServiceListener::onServiceConnected()");

            // Set before posting so that onServiceConnected() already reads
            // bleIsServiceConnected() as true.
            mSvcConnected = true;

            //-- post message (RunnableSvcConnected) to Looper (onServiceConnected)
            new Handler().post(mRunnableSvcConnected);
        }

        @Override
        public void onServiceDisconnected() {
            Log.d(TAG, "BLEManager.OnBleServiceListener::onServiceDisconnected()");
            mSvcConnected = false;
        }

        @Override
        public DeviceGatt onDeviceCreate(Context context, BluetoothDevice device ) {
            return new DeviceUartGatt(context, device);
        }

        @Override
        public void onDeviceConnected() {
            Log.d(TAG, "BLEManager.OnBleServiceListener::onDeviceConnected()");
        }

        @Override
        public void onDeviceDisconnected() {
            // Frees the device resources once the link drops; a new connection needs
            // bleConnectDevice again.
            mLsBt.close();
        }

        @Override
        public void onStatusChangeReceiver(String action) {
            if (action.equals(BLEManager.ACTION_GATT_CONNECTED)) { // UART 접속 성공.
                Log.d(TAG, "UART_CONNECT_MSG");
                mBleState = BLE_CONNECTED;
            }

            //-- After the disconnected
            if (action.equals(BLEManager.ACTION_GATT_DISCONNECTED)) {
                Log.d(TAG, "UART_DISCONNECT_MSG");

                mBleState = BLE_DISCONNECTED;
            }

            //-- After the ACTION_GATT_CONNECTED received
            if (action.equals(BLEManager.ACTION_GATT_SERVICES_DISCOVERED)) {
                Log.d(TAG, "=====> ACTION_GATT_SERVICES_DISCOVERED");
            }

            if (action.equals(BLEManager.ACTION_DESCRIPTOR_WRITE)) {
                Log.d(TAG, "writeRxChar:M?");
                //-- 초기 접속 시 calibration 값 조회 command 를 한번 전송한다.
                DeviceGatt gatt = LsBluetooth.IGet().getDevice();
                gatt.writeRXCharacteristic("M?\r".getBytes());
            }
            //-- If new data received (데이터는 onStatusChangeReceiverData 에서 처리)
            if (action.equals(BLEManager.ACTION_DATA_AVAILABLE)) {
            }

            if (action.equals(BLEManager.DEVICE_DOES_NOT_SUPPORT_UART)) {
                // 이 장치는 UART 서비스를 지원하지 않습니다.
                Toast.makeText(mContext, "Device doesn't support UART. Disconnecting", Toast.LENGTH_SHORT).show();
                // Reported to the subclass through onReceiverStatusChanged below like every other
                // action.
                mLsBt.disconnect();
            }

            // Called for every action, after the local state above is updated, so the subclass
            // sees the new mBleState.
            onReceiverStatusChanged(action);
        }

        @Override
        public void onStatusChangeReceiverData( byte[] txValue ) {

            // Replies are routed by prefix in this order: "M:" and "cal:" carry a calibration
            // value, ">SBT:" carries battery fields, a bare ":" line is ignored, and anything else
            // must be a whole integer CPS count.
            try {
                String txRcv = new String(txValue, "UTF-8");

                if( txRcv.startsWith("M:")) {

                    Log.d(TAG, "txRcv=" + txRcv);

                    //-- parse the string value
                    bleCalibValueParser( txRcv.substring(2).trim() );

                    batteryTimerHandler(); // Battery 전압 조회 명령을 BLE 모듈로 전송

                } else if(txRcv.startsWith(">SBT:")) {

                    String[] szsBat = txRcv.substring(5).trim().split( "," );

                    // Exactly three comma-separated fields are expected, as value, full, low (e.g.
                    // ">SBT:3900,4200,3400"); any other count leaves all three battery fields
                    // unchanged. Fields are trimmed; a field that is not a number and the ones after it
                    // stay unchanged.
                    if( szsBat.length == 3 ) {
                        mBattValue = Integer.parseInt( szsBat[0].trim() );
                        mBattFull = Integer.parseInt( szsBat[1].trim() );

                        Log.d(TAG, "txRcv=" + szsBat[2] + ", len=" + szsBat[2].length());
                        mBattLow = Integer.parseInt(szsBat[2].trim());
                    }

                } else if(txRcv.startsWith("cal:")) {

                    Log.d(TAG, "txRcv=" + txRcv);

                    //-- parse the string value
                    bleCalibValueParser( txRcv.substring(4).trim() );

                    batteryTimerHandler(); // Battery 전압 조회 명령을 BLE 모듈로 전송

                } else if(txRcv.startsWith(":")) {

                    return;

                } else {

                    // Trimmed so that line endings or padding from the module do not break
                    // Integer.parseInt; a non-numeric line is logged and dropped.
                    String val = txRcv.trim();

                    try {
                        int saveCPS = Integer.parseInt(val);

                        //-- add to file-db (full_address)
                        AppData ad = AppData.I();
                        float calVal = ad.getCalValue();
                        // The count is written to the file DB with the current calibration and the
                        // last resolved address before the UI sees it; both address fields are
                        // null while no location is resolved.
                        ad.mFileDB.addRadiationValue( saveCPS, calVal, address(), addressFull());

                        boolean bActivated = onReceiverData( saveCPS );

                        // When the subclass does not take the value (returns false), the count is
                        // forwarded to RadiationService so it is still handled in the background.
                        if( !bActivated ) {
                            //-- background service
                            RadiationService.sendMessage(mContext, saveCPS);
                        }

                    } catch (NumberFormatException e) {
                        Log.d(TAG, "NumberFormatException: Invalid int: " + txRcv);
                        return;
                    }
                }

            } catch (UnsupportedEncodingException | NumberFormatException e) {
                // also a calibration or battery reply whose value is not a number
                e.printStackTrace();
            }
        }
    };

    private double mRadLat = 0; ///< latitude data (current)
    private double mRadLong = 0; ///< longitude data (current)
    private volatile String mRadAddressFull = null; ///< address string data (full address)
    private volatile String mRadAddress = null;  ///< address string data (간략 주소)

    public RadiationSupport(Context context) {
        super();

        mContext = context;
    }

    /**
     * 단위값 판단
     * @param value value 값
     * @param unit 주어진 단위
     * @return RadUnit 판단된 단위
     */
    public static RadUnit detectRadUnit(double value, RadUnit unit) {
        // Normalised to mSv first. For example, 500 uSv is 0.5 mSv and gives uSv, and 2 Sv is 2000
        // mSv and gives Sv. Values from 1 to 1000 mSv give mSv, and kSv is never returned.
        double mSvValue=0;

        switch (unit) {
            case uSv:
                mSvValue = value / 1000.0;
                break;
            case mSv:
                mSvValue = value;
                break;
            case Sv:
                mSvValue = value * 1000.0;
                break;
            case kSv:
                mSvValue = value * 1000000.0;
                break;
        }

        RadUnit detectUnit=RadUnit.mSv;
        if (mSvValue < 1.0) detectUnit=RadUnit.uSv;
        else if (mSvValue > 1000) detectUnit=RadUnit.Sv;

        return detectUnit;
    }

    /**
     * 값을 단위변환하고 숫자만 반환
     * @param value 주어진 값
     * @param from 주어진 단위
     * @param to 결과 단위
     * @return double 단위 변환된 숫자
     */
    public static double convertValue(double value, RadUnit from, RadUnit to) {
        // Converts through mSv. For example, 2500 uSv to Sv is 2500 / 1000 = 2.5 mSv, then 2.5 /
        // 1000 = 0.0025 Sv.
        if (from==to) return value;

        double mSvValue=0;

        switch (from) {
            case uSv:
                mSvValue = value / 1000.0;
                break;
            case mSv:
                mSvValue = value;
                break;
            case Sv:
                mSvValue = value * 1000.0;
                break;
            case kSv:
                mSvValue = value * 1000000.0;
                break;
        }

        double toValue=0;

        switch (to) {
            case uSv:
                toValue = mSvValue * 1000.0;
                break;
            case mSv:
                toValue = mSvValue;
                break;
            case Sv:
                toValue = mSvValue / 1000.0;
                break;
            case kSv:
                toValue = mSvValue / 1000000.0;
                break;
        }

        return toValue;
    }

    /**
     * set the context
     * @param context the Context
     */
    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Background service 등록
     */
    public void intForegroundService(Context context) {
        Intent radService = new Intent(context, RadiationService.class);

        // From API 26 (O), starting a service while the app is in the background requires
        // startForegroundService, after which the service must call startForeground soon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(radService);
        } else {
            context.startService(radService);
        }
    }

    /**
     * Background service 해제
     */
    public void stopService(Context context) {
        Intent radService = new Intent(context, RadiationService.class);
        context.stopService(radService);
    }

    /**
     * Start the RadiationSupport
     */
    public void start(Context context) {
        // start bluetooth service
        bleStartService(context);

        // start the timer
        timerStart();
    }

    /**
     * 1초 주기 timer 시작
     */
    public void timerStart() {

        mCheckTimer = new Timer();
        // Runs on the Timer thread, not the UI thread, so every handler called here runs off the
        // main thread.
        TimerTask checkTimerTask = new TimerTask() {
            // Ticks count from 1 and the first tick runs at once, so GPS first runs on tick 5
            // (about 4 s) and battery on tick 15 (about 14 s).
            int timerCount = 0;
            @Override
            public void run() {
                timerCount++;

                /* 1초 주기 */
                bleTimerHandler();

                /* 5초 주기 */
                if(timerCount % 5 == 0) {
                    gpsTimerHandler();
                }

                /* 15초 주기 */
                if(timerCount % 15 == 0) {
                    batteryTimerHandler();  // Battery 전압 조회 명령을 BLE 모듈로 전송
                }
            }
        };
        mCheckTimer.schedule(checkTimerTask, 0, 1000); //즉시 시작, 1초 주기로
    }

    /**
     * 감시 타이머 동작 정지
     */
    public void timerStop() {

        if( mCheckTimer != null) {
            mCheckTimer.cancel();
            mCheckTimer = null;
        }
    }

    /**
     * 전원감시 : Battery 전압 조회 명령을 BLE 모듈로 전송
     */
    public void batteryTimerHandler() {
        DeviceGatt gatt = LsBluetooth.IGet().getDevice();
        if( gatt != null) {
            gatt.writeRXCharacteristic("SBT?\r".getBytes());
        }
    }

    /**
     * 1초 주기 BLE 상태 감시 : 미접속 상태가 지속되는 동안 카운트를 증가시킨다.
     */
    public void bleTimerHandler() {

        onBleTimerExpire();

        // The count grows only while idle (INIT) or DISCONNECTED; CONNECTING, CONNECTED and
        // DISCONNECTING reset it to 0.
        if (mBleState == RadiationSupport.BLE_INIT) {
            //-- Do nothing
            bleTimerCount++;
        } else if (mBleState == RadiationSupport.BLE_DISCONNECTED) {
            bleTimerCount++;
        } else {
            bleTimerCount = 0;
        }
    }


    /**
     * 디바이스 접속
     *
     * @param address 장치 MAC address
     * @return 접속 요청 여부
     */
    public boolean bleConnectDevice(String address) {

        if (address != null && address.length() > 0) {
            if (mLsBt != null) {
                // State is set before connect() so the 1 s timer stops counting idle time at once.
                // True means only that the request was issued. mLsBt is set by bleStartService, so
                // this returns false before that call.
                mBleState = BLE_CONNECTING;
                mLsBt.connect(mContext, address);
            } else {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * 접속 해제
     */
    public void bleDisconnectDevice() {

        if (mLsBt != null) {
            mBleState = BLE_DISCONNECTING;
            mLsBt.disconnect();
        }
    }

    /**
     * @return Return the BluetoothService connection status
     */
    public boolean bleIsServiceConnected() {
        return mSvcConnected;
    }

    /**
     * @return Return the Bluetooth GATT state (BLE_INIT ~ BLE_DISCONNECTED)
     */
    public int bleGetGattState() {
        return mBleState;
    }

    /**
     * 블루투스 Service 시작
     *
     * @param context 주어진 컨텍스트
     */
    public void bleStartService( Context context) {

        if (context == null)
            context = mContext;

        // mLsBt is assigned even when Bluetooth is off; only the listener registration is skipped
        // in that case.
        mLsBt = LsBluetooth.IGet();

        if (mLsBt.IsBluetoothEnabled()) {
            mLsBt.startOnService(context, mOnBleServiceListener);
        }
    }

    /**
     * 블루투스 Service 중지
     *
     * @param context 주어진 컨텍스트
     */
    public void bleStopService(Context context) {

        if (context == null)
            context = mContext;

        if (mLsBt != null) {
            mLsBt.stopOnService(context);
        }
    }

    /**
     * Calibration Value Parsing
     * @param szCalib string value
     */
    public void bleCalibValueParser( String szCalib ) {

        AppData ad = AppData.I();

        float calVal = Float.parseFloat(szCalib);

        // Zero or negative calibration values are ignored, and the stored calibration and
        // thresholds stay as they were.
        if(calVal > 0) {
            ad.setCalValue(calVal);
            Log.d(TAG, "set:calValue=" + calVal);

            int unit = SettingsActivity.getSettingWarningThresholdUnit(mContext);
            float watch = SettingsActivity.getSettingWatchThreshold(mContext);
            float danger = SettingsActivity.getSettingDangerThreshold(mContext);

            // With unit 1 the stored thresholds are CPS counts and are converted with the
            // calibration set just above; the cast to long drops any fraction, e.g. 12.7 becomes
            // 12.
            if( unit == 1) {
                watch = ad.convertCPS2uSvph((long)watch);
                danger = ad.convertCPS2uSvph((long)danger);
            }
            ad.setWarningThreshold(watch, danger);
            Log.d(TAG, "Watch=" + watch+", Danger=" + danger);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    // GPS Location 관련
    //
    ///////////////////////////////////////////////////////////////////////////////

    /**
     * GPS support 초기화
     */
    public void gpsSupport() {
        //-- 위치 정보 획득
        mGpsTracker = new GPSTracker( mContext );
    }

    /**
     * gpsTracker 로부터 주소 정보 획득
     */
    public void gpsTimerHandler() {

        setLocationAddress();

        onGpsUpdate(gpsToString(), stringAddressFull());
    }

    /**
     * GPS 위치정보 clear
     */
    public void clearLocation() {
        mRadLat = 0;
        mRadLong = 0;
        mRadAddressFull = null;
        mRadAddress = null;
    }

    /**
     * 주소 정보 (간략 주소) 문자열 반환
     * @return 주소 문자열
     */
    public String address() {
        return this.mRadAddress;
    }

    /**
     * 주소 정보 (full address) 문자열 반환
     * @return 주소 문자열
     */
    public String addressFull() {
        return this.mRadAddressFull;
    }

    /**
     * 주소 정보 (full address) 문자열 반환, 없으면 "---"
     * @return 주소 문자열
     */
    public String stringAddressFull() {
        return (mRadAddressFull == null) ? "---" : mRadAddressFull;
    }

    /**
     * System Location Provider로 부터 위치 정보 설정
     */
    public void setLocationAddress() {

        //-- Getting the current location
        if(mGpsTracker.getLocation() != null) {

            // A latitude or longitude of exactly 0 is treated as no fix.
            if( mGpsTracker.getLatitude() != 0 && mGpsTracker.getLongitude() != 0 ) {
                List<Address> lstAddr = mGpsTracker.getGeocoderAddress(mContext);
                if( lstAddr != null && !lstAddr.isEmpty() ) {
                    Address locAddr = lstAddr.get(0);

                    Log.d(TAG, "-----------------------------------------------");
                    Log.d(TAG, "Address[0]:" + locAddr.getAddressLine(0));
                    Log.d(TAG, "CountryName:" + locAddr.getCountryName());
                    Log.d(TAG, "CountryCode:" + locAddr.getCountryCode());
                    Log.d(TAG, "AdminArea:" + locAddr.getAdminArea());
                    Log.d(TAG, "SubAdminArea:" + locAddr.getSubAdminArea());
                    Log.d(TAG, "Locality:" + locAddr.getLocality());
                    Log.d(TAG, "SubLocality:" + locAddr.getSubLocality());
                    Log.d(TAG, "FeatureName:" + locAddr.getFeatureName());
                    Log.d(TAG, "Thoroughfare:" + locAddr.getThoroughfare());
                    Log.d(TAG, "SubThoroughfare:" + locAddr.getSubThoroughfare());
                    Log.d(TAG, "-----------------------------------------------");

                    // The stored coordinates come from the geocoded address, not from the raw fix.
                    mRadLat = locAddr.getLatitude();
                    mRadLong = locAddr.getLongitude();
                    mRadAddressFull = locAddr.getAddressLine(0); // address[0]

                    //-- Make the address, whole, before readers on other threads see it
                    String address = locAddr.getThoroughfare();
                    if (locAddr.getSubLocality() != null) address = (address == null ? "" : address + ", ") + locAddr.getSubLocality();
                    if (locAddr.getAdminArea() != null) address = (address == null ? "" : address + ", ") + locAddr.getAdminArea();
                    mRadAddress = (address == null ? "" : address) + "/" + locAddr.getCountryCode();

                } else {

                    // Every failed step clears all four location fields, so new readings never
                    // carry an outdated address.
                    clearLocation();
                }

            } else {

                clearLocation();
            }
        } else {

            clearLocation();
        }
    }

    /**
     * GPS location latitude, longitude 문자열로 변환
     * @return GPS: latitude, longitude
     */
    public String gpsToString() {
        // String.format uses the default locale, so the decimal separator may differ; cleared
        // coordinates print as 0.0000000.
        return String.format("GPS: %.7f, %.7f",this.mRadLat, this.mRadLong);
    }

    /**
     * 도 단위 위경도를 도/분/초 (0.1초 단위) 문자열로 변환
     *
     * @param lat_d 주어진 lat
     * @param lon_d 주어진 lon
     * @return 도/분/초 문자열
     */
    public String convBesselToWGS84( double lat_d, double lon_d ) {
        int lat_deg, lat_m;
        double lat_s;
        int lon_deg, lon_m;
        double lon_s;

        // The casts truncate toward zero. For example, 37.5665 gives 37°, then 0.5665 × 60 = 33.99
        // gives 33', then 0.99 × 60 = 59.4". Negative inputs give negative parts, while N and E
        // are always appended.
        lat_deg = (int)lat_d;
        lat_d -= lat_deg;
        lat_d = lat_d * 60d;
        lat_m = (int)lat_d;
        lat_d -= lat_m;
        // Seconds are cut, not rounded, to 0.1 by truncating the value × 10.
        lat_s = (int)(lat_d * 60d * 10d) / 10d;

        lon_deg = (int)lon_d;
        lon_d -= lon_deg;
        lon_d = lon_d * 60d;
        lon_m = (int)lon_d;
        lon_d -= lon_m;
        lon_s = (int)(lon_d * 60d * 10d) / 10d;

        return lat_deg + "°" + lat_m + "'" + lat_s + "\"N " + lon_deg + "°" + lon_m + "'" + lon_s + "\"E";
    }

    ////////////////////////////////////////////////////////////////////////////////
    //
    // Abstract Functions
    //
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Error message handler
     * @param errorCode the error code (ERROR_BLUETOOTH_UNAVAILABLE)
     */
    protected abstract void onError(int errorCode);

    /**
     * 1초 주기 timer callback (timer thread 에서 호출됨)
     */
    protected abstract void onBleTimerExpire();

    /**
     * Called when service connected. Called ***UI Thread***, if bluetooth device not supported call the onError
     */
    protected abstract void onServiceConnected();

    /**
     * Called when Receiver state changed
     * @param action the BLE_Action
     */
    protected abstract void onReceiverStatusChanged(String action);

    /**
     * Called when CPS data received
     * @param cpsValue the CPS value
     * @return true: 어플리케이션 화면에 반영하고, false: background service 에 전달
     */
    protected abstract boolean onReceiverData(int cpsValue);

    /**
     * Called when GPS location updated
     * @param gpsText the GPS 문자열 정보
     * @param addressFull the FullAddress 문자열 정보
     */
    protected abstract void onGpsUpdate(String gpsText, String addressFull);
}
