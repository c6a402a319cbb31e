package ky.labsource.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * BLEManager<br>
 * Holds the service listener and the current DeviceGatt, and hands every GATT event to the
 * listener on the main thread.
 */
public class BLEManager {

	public static final String TAG = "BLEManager";

	public static final String ACTION_GATT_CONNECTED = "ky.labsource.BLE.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "ky.labsource.BLE.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "ky.labsource.BLE.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DESCRIPTOR_WRITE = "ky.labsource.BLE.ACTION_DESCRIPTOR_WRITE";
	public static final String ACTION_DATA_AVAILABLE = "ky.labsource.BLE.ACTION_DATA_AVAILABLE";
	public static final String DEVICE_DOES_NOT_SUPPORT_UART = "ky.labsource.BLE.DEVICE_DOES_NOT_SUPPORT_UART";

	/**
	 * Listener of the BLE "service": every call arrives on the main thread, except onDeviceCreate,
	 * which runs on the thread that asked for the connection.
	 */
	public interface OnBleServiceListener {
		void onServiceConnected(boolean bInit);
		void onServiceDisconnected();
		DeviceGatt onDeviceCreate(Context context, BluetoothDevice device);
		void onDeviceConnected();
		void onDeviceDisconnected();
		void onStatusChangeReceiver(String action);
		void onStatusChangeReceiverData(byte[] data);
	}

	private final BluetoothAdapter mAdapter;
	private final OnBleServiceListener mListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private DeviceGatt mDevice = null; ///< current device (null while none)

	public BLEManager(BluetoothAdapter adapter, OnBleServiceListener listener) {
		mAdapter = adapter;
		mListener = listener;
	}

	/**
	 * @return true when the adapter is there and on
	 */
	public boolean isAvailable() {
		return mAdapter != null && mAdapter.isEnabled();
	}

	/**
	 * Reports the service state to the listener (posted to the main thread).
	 */
	public void postServiceConnected(final boolean bInit) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onServiceConnected(bInit);
			}
		});
	}

	public void postServiceDisconnected() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onServiceDisconnected();
			}
		});
	}

	/**
	 * Connects to the device at address through the DeviceGatt the listener creates.
	 * A current device on the same address that is connecting or connected is kept; any other
	 * current device is closed first.
	 *
	 * @return true when the connection was requested
	 */
	@SuppressLint("MissingPermission")
	public synchronized boolean connect(Context context, String address) {
		if (!isAvailable()) {
			Log.w(TAG, "connect: Bluetooth not available");
			return false;
		}

		if (mDevice != null) {
			if (address.equals(mDevice.getAddress()) && mDevice.isActive()) {
				Log.d(TAG, "connect: already connecting/connected to " + address);
				return true;
			}
			mDevice.close();
			mDevice = null;
		}

		BluetoothDevice device = mAdapter.getRemoteDevice(address);
		DeviceGatt gatt = mListener.onDeviceCreate(context, device);
		if (gatt == null) {
			Log.w(TAG, "connect: no DeviceGatt for " + address);
			return false;
		}
		gatt.attach(this);
		mDevice = gatt;

		Log.d(TAG, "connect: " + address);
		if (!gatt.connect()) {
			Log.w(TAG, "connect: connectGatt failed");
			gatt.close();
			mDevice = null;
			return false;
		}
		return true;
	}

	public synchronized void disconnect() {
		if (mDevice != null) {
			mDevice.disconnect();
		}
	}

	public synchronized void close() {
		if (mDevice != null) {
			mDevice.close();
			mDevice = null;
		}
	}

	public synchronized DeviceGatt getDevice() {
		return mDevice;
	}

	//-- Events from DeviceGatt (any thread) -> listener (main thread). An event is dropped when
	//-- its device is no longer the current one by the time it runs (closed or replaced).

	private synchronized boolean isCurrent(DeviceGatt device) {
		return device != null && device == mDevice;
	}

	void postConnected(final DeviceGatt device) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!isCurrent(device)) return;
				mListener.onDeviceConnected();
				mListener.onStatusChangeReceiver(ACTION_GATT_CONNECTED);
			}
		});
	}

	void postDisconnected(final DeviceGatt device) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!isCurrent(device)) return;
				// Device first, so a listener that closes the device there has done so before it
				// sees the state change.
				mListener.onDeviceDisconnected();
				mListener.onStatusChangeReceiver(ACTION_GATT_DISCONNECTED);
			}
		});
	}

	void postAction(final DeviceGatt device, final String action) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!isCurrent(device)) return;
				mListener.onStatusChangeReceiver(action);
			}
		});
	}

	void postData(final DeviceGatt device, byte[] value) {
		final byte[] data = (value == null) ? new byte[0] : value.clone();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!isCurrent(device)) return;
				mListener.onStatusChangeReceiver(ACTION_DATA_AVAILABLE);
				mListener.onStatusChangeReceiverData(data);
			}
		});
	}

	void post(Runnable r) {
		mHandler.post(r);
	}
}
