package ky.labsource.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.UUID;

/**
 * DeviceGatt<br>
 * One remote device and its BluetoothGatt: connects, discovers the services and reports the GATT
 * events to the BLEManager it belongs to. Subclasses say what to do with the services.
 */
public abstract class DeviceGatt {

	public static final String TAG = "DeviceGatt";

	/** Client Characteristic Configuration descriptor */
	public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;

	protected final Context mContext;
	protected final BluetoothDevice mDevice;

	private volatile BluetoothGatt mGatt = null;
	private volatile BLEManager mManager = null;
	private volatile int mState = STATE_DISCONNECTED;
	private volatile boolean mClosed = false;

	public DeviceGatt(Context context, BluetoothDevice device) {
		mContext = context;
		mDevice = device;
	}

	void attach(BLEManager manager) {
		mManager = manager;
	}

	public String getAddress() {
		return mDevice.getAddress();
	}

	protected BluetoothGatt getGatt() {
		return mGatt;
	}

	protected int getState() {
		return mState;
	}

	/**
	 * @return true while connecting or connected
	 */
	boolean isActive() {
		return !mClosed && mState != STATE_DISCONNECTED;
	}

	/**
	 * Opens the GATT connection (LE transport, no auto connect).
	 * @return true when the connection was requested
	 */
	@SuppressLint("MissingPermission")
	public boolean connect() {
		if (mClosed) return false;
		if (mGatt != null) return true; // already requested

		mState = STATE_CONNECTING;
		BluetoothGatt gatt = mDevice.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
		if (gatt == null) {
			mState = STATE_DISCONNECTED;
			return false;
		}
		if (mGatt == null) mGatt = gatt;
		Log.d(TAG, "connectGatt: " + getAddress());
		return true;
	}

	/**
	 * Disconnects (the callback reports STATE_DISCONNECTED).
	 */
	@SuppressLint("MissingPermission")
	public void disconnect() {
		BluetoothGatt gatt = mGatt;
		if (gatt != null && !mClosed) {
			Log.d(TAG, "disconnect: " + getAddress());
			gatt.disconnect();
		}
	}

	/**
	 * Frees the GATT client. No event is reported after this.
	 */
	@SuppressLint("MissingPermission")
	public void close() {
		if (mClosed) return;
		mClosed = true;
		mState = STATE_DISCONNECTED;
		BluetoothGatt gatt = mGatt;
		mGatt = null;
		if (gatt != null) {
			Log.d(TAG, "close: " + getAddress());
			gatt.close();
		}
	}

	/**
	 * Writes the value to the device's receive (RX) characteristic.
	 * @return true when the write was started
	 */
	public abstract boolean writeRXCharacteristic(byte[] value);

	/**
	 * Called after a successful discovery: set up the services (e.g. enable notifications).
	 */
	protected abstract void onServicesReady(BluetoothGatt gatt);

	/**
	 * Called for each notification (or indication) from the device.
	 */
	protected abstract void onNotification(BluetoothGattCharacteristic characteristic, byte[] value);

	//-- For subclasses: report to the BLEManager

	protected void reportAction(String action) {
		BLEManager m = mManager;
		if (m != null && !mClosed) m.postAction(this, action);
	}

	protected void reportData(byte[] value) {
		BLEManager m = mManager;
		if (m != null && !mClosed) m.postData(this, value);
	}

	/**
	 * Enables notifications of the characteristic: local setting plus the CCCD write on the
	 * device; onDescriptorWrite follows.
	 */
	@SuppressLint("MissingPermission")
	@SuppressWarnings("deprecation")
	protected boolean enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		if (!gatt.setCharacteristicNotification(characteristic, true)) {
			Log.w(TAG, "setCharacteristicNotification failed: " + characteristic.getUuid());
		}
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
		if (descriptor == null) {
			Log.w(TAG, "no CCCD on " + characteristic.getUuid());
			return false;
		}
		boolean ok;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			ok = gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
					== BluetoothGatt.GATT_SUCCESS;
		} else {
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			ok = gatt.writeDescriptor(descriptor);
		}
		if (!ok) Log.w(TAG, "writeDescriptor(CCCD) failed");
		return ok;
	}

	@SuppressLint("MissingPermission")
	private void discoverServices() {
		BluetoothGatt gatt = mGatt;
		if (gatt == null || mClosed || mState != STATE_CONNECTED) return;
		boolean ok = gatt.discoverServices();
		Log.d(TAG, "discoverServices: " + ok);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (mClosed) return;
			if (mGatt == null) mGatt = gatt;
			BLEManager m = mManager;
			Log.d(TAG, "onConnectionStateChange: status=" + status + ", newState=" + newState);

			if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
				mState = STATE_CONNECTED;
				if (m != null) {
					m.postConnected(DeviceGatt.this);
					// services are discovered after the connected report
					m.post(new Runnable() {
						@Override
						public void run() {
							discoverServices();
						}
					});
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED
					|| status != BluetoothGatt.GATT_SUCCESS) {
				mState = STATE_DISCONNECTED;
				if (m != null) m.postDisconnected(DeviceGatt.this);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (mClosed) return;
			if (status != BluetoothGatt.GATT_SUCCESS) {
				Log.w(TAG, "onServicesDiscovered: status=" + status);
				return;
			}
			reportAction(BLEManager.ACTION_GATT_SERVICES_DISCOVERED);
			onServicesReady(gatt);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (mClosed) return;
			Log.d(TAG, "onDescriptorWrite: " + descriptor.getUuid() + ", status=" + status);
			if (status == BluetoothGatt.GATT_SUCCESS && CCCD.equals(descriptor.getUuid())) {
				reportAction(BLEManager.ACTION_DESCRIPTOR_WRITE);
			}
		}

		// API 33+: the value comes with the call
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			if (mClosed) return;
			onNotification(characteristic, value);
		}

		// before API 33: the value is in the characteristic
		@Override
		@SuppressWarnings("deprecation")
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if (mClosed) return;
			onNotification(characteristic, characteristic.getValue());
		}
	};
}
