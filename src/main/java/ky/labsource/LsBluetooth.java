package ky.labsource;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ky.labsource.bluetooth.BLEManager;
import ky.labsource.bluetooth.DeviceGatt;

/**
 * LsBluetooth<br>
 * The one instance over the Bluetooth adapter: enabling, LE scan with a time limit and the BLE
 * link (BLEManager + DeviceGatt). The "service" is plain code here, no Android Service.
 */
public class LsBluetooth {

	public static final String TAG = "LsBluetooth";

	/**
	 * LE scan listener; every call arrives on the main thread.
	 */
	public interface OnLeScanListener {
		void onStarted();
		boolean onDone(int itemCount);
		void onStopped();
		/** @return true to add the device (onDeviceAdded once, later onDeviceUpdated) */
		boolean onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);
		void onDeviceAdded(BluetoothDevice device, int rssi);
		void onDeviceUpdated(BluetoothDevice device, int rssi);
	}

	private static LsBluetooth sInstance = null;

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	//-- LE scan
	private BluetoothLeScanner mScanner = null;
	private OnLeScanListener mScanListener = null;
	private volatile boolean mScanning = false;
	private final Set<String> mAddedAddresses = new HashSet<>();

	//-- BLE link
	private BLEManager mBleManager = null;

	private LsBluetooth(BluetoothAdapter adapter) {
		mAdapter = adapter;
	}

	/**
	 * Creates the instance once.
	 *
	 * @param activity    the activity asking
	 * @param askEnable   asks to turn Bluetooth on when it is off
	 * @param requestCode request code of the enable prompt (onActivityResult)
	 * @return the instance, null when the phone has no Bluetooth adapter
	 */
	public static LsBluetooth CREATE(Activity activity, boolean askEnable, int requestCode) {
		BluetoothAdapter adapter = null;
		BluetoothManager bm = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
		if (bm != null) {
			adapter = bm.getAdapter();
		}
		if (adapter == null) {
			Log.e(TAG, "Bluetooth adapter not available");
			return null;
		}

		if (sInstance == null) sInstance = new LsBluetooth(adapter);

		if (askEnable && !adapter.isEnabled()) {
			sInstance.requestEnable(activity, requestCode);
		}
		return sInstance;
	}

	/**
	 * @return the instance made by CREATE, null before
	 */
	public static LsBluetooth IGet() {
		return sInstance;
	}

	public boolean IsBluetoothEnabled() {
		return mAdapter.isEnabled();
	}

	/**
	 * @return true when Bluetooth is on; else asks to turn it on and returns false
	 */
	public boolean EnableBluetooth(Activity activity, int requestCode) {
		if (mAdapter.isEnabled()) {
			return true;
		}
		requestEnable(activity, requestCode);
		return false;
	}

	@SuppressLint("MissingPermission")
	private void requestEnable(Activity activity, int requestCode) {
		Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		activity.startActivityForResult(enableIntent, requestCode);
	}

	////////////////////////////////////////////////////////////////////////////////
	//
	// LE Scan
	//
	////////////////////////////////////////////////////////////////////////////////

	public boolean IsScanning() {
		return mScanning;
	}

	/**
	 * Starts an LE scan that stops by itself after ms: onDone(added count), then onStopped.
	 *
	 * @return true when the scan started
	 */
	@SuppressLint("MissingPermission")
	public boolean ScanStartWithInterval(OnLeScanListener listener, int ms) {
		if (mScanning) {
			Log.d(TAG, "ScanStartWithInterval: already scanning");
			return false;
		}
		BluetoothLeScanner scanner = mAdapter.isEnabled() ? mAdapter.getBluetoothLeScanner() : null;
		if (scanner == null || listener == null) {
			Log.w(TAG, "ScanStartWithInterval: LE scanner not available");
			return false;
		}

		mScanner = scanner;
		mScanListener = listener;
		mAddedAddresses.clear();
		mScanning = true;
		listener.onStarted();

		ScanSettings settings = new ScanSettings.Builder()
				.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
				.build();
		scanner.startScan(null, settings, mScanCallback);

		if (mScanning) { // a result may have stopped it already
			mHandler.postDelayed(mRunnableScanTimeout, ms);
		}
		Log.d(TAG, "LE scan started (" + ms + " ms)");
		return true;
	}

	/**
	 * Stops a running scan early: onStopped (no onDone).
	 */
	public void ScanStop() {
		if (!mScanning) {
			return;
		}
		mHandler.removeCallbacks(mRunnableScanTimeout);
		OnLeScanListener listener = finishScan();
		if (listener != null) {
			listener.onStopped();
		}
	}

	private final Runnable mRunnableScanTimeout = new Runnable() {
		@Override
		public void run() {
			if (!mScanning) return;
			int count = mAddedAddresses.size();
			OnLeScanListener listener = finishScan();
			if (listener != null) {
				listener.onDone(count);
				listener.onStopped();
			}
		}
	};

	// stops the scanner, returns the listener of the finished scan
	private OnLeScanListener finishScan() {
		OnLeScanListener listener = mScanListener;
		stopScanner();
		mScanning = false;
		mScanListener = null;
		Log.d(TAG, "LE scan stopped");
		return listener;
	}

	@SuppressLint("MissingPermission")
	private void stopScanner() {
		if (mScanner != null) {
			mScanner.stopScan(mScanCallback);
			mScanner = null;
		}
	}

	private void handleScanResult(ScanResult result) {
		OnLeScanListener listener = mScanListener;
		if (!mScanning || listener == null || result == null) {
			return;
		}
		BluetoothDevice device = result.getDevice();
		int rssi = result.getRssi();
		ScanRecord record = result.getScanRecord();
		byte[] scanRecord = (record == null) ? null : record.getBytes();

		boolean accept = listener.onDeviceFound(device, rssi, scanRecord);
		if (!mScanning || listener != mScanListener) {
			return; // stopped from onDeviceFound
		}
		String address = device.getAddress();
		if (mAddedAddresses.contains(address)) {
			listener.onDeviceUpdated(device, rssi);
		} else if (accept) {
			mAddedAddresses.add(address);
			listener.onDeviceAdded(device, rssi);
		}
	}

	private final ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			handleScanResult(result);
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			for (ScanResult r : results) {
				handleScanResult(r);
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
			Log.e(TAG, "onScanFailed: " + errorCode);
			ScanStop();
		}
	};

	////////////////////////////////////////////////////////////////////////////////
	//
	// BLE link ("service")
	//
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * Sets up the BLE link manager; listener.onServiceConnected(ok) follows on the main thread,
	 * ok when the adapter is on. A manager already there is closed first.
	 */
	public void startOnService(Context context, BLEManager.OnBleServiceListener listener) {
		BLEManager manager = new BLEManager(mAdapter, listener);
		boolean ok = manager.isAvailable();
		synchronized (this) {
			if (mBleManager != null) {
				mBleManager.close();
			}
			mBleManager = ok ? manager : null;
		}
		Log.d(TAG, "startOnService: " + ok);
		manager.postServiceConnected(ok);
	}

	/**
	 * Closes the device and drops the manager; listener.onServiceDisconnected follows.
	 */
	public void stopOnService(Context context) {
		BLEManager manager;
		synchronized (this) {
			manager = mBleManager;
			mBleManager = null;
		}
		if (manager != null) {
			Log.d(TAG, "stopOnService");
			manager.close();
			manager.postServiceDisconnected();
		}
	}

	/**
	 * Connects to the device at address (through listener.onDeviceCreate).
	 * @return true when the connection was requested
	 */
	public boolean connect(Context context, String address) {
		BLEManager manager = manager();
		if (manager == null) {
			Log.w(TAG, "connect: service not started");
			return false;
		}
		return manager.connect(context, address);
	}

	public void disconnect() {
		BLEManager manager = manager();
		if (manager != null) {
			manager.disconnect();
		}
	}

	public void close() {
		BLEManager manager = manager();
		if (manager != null) {
			manager.close();
		}
	}

	private synchronized BLEManager manager() {
		return mBleManager;
	}

	/**
	 * @return the current device, null while none
	 */
	public DeviceGatt getDevice() {
		BLEManager manager = manager();
		return (manager == null) ? null : manager.getDevice();
	}
}
