/*
 * Adapts DeviceGatt to the UART service. After discovery it turns on TX notifications and passes
 * TX values to the manager as data. It reports DEVICE_DOES_NOT_SUPPORT_UART when TX is absent.
 * Writes go to RX, which is looked up again on each call.
 */
package ky.labsource.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.UUID;

/**
 * DeviceUartGatt<br>
 * A device with the Nordic UART service: the app writes RX, the device notifies TX.
 */
public class DeviceUartGatt extends DeviceGatt {

	public static final String TAG = "DeviceUartGatt";

	public static final UUID UART_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

	public DeviceUartGatt(Context context, BluetoothDevice device) {
		super(context, device);
	}

	@Override
	protected void onServicesReady(BluetoothGatt gatt) {
		BluetoothGattService service = gatt.getService(UART_SERVICE_UUID);
		// A missing service and a missing TX characteristic both leave tx null, so one check
		// covers both.
		BluetoothGattCharacteristic tx = (service == null) ? null : service.getCharacteristic(TX_CHAR_UUID);
		if (tx == null) {
			Log.w(TAG, "UART service (TX) not found");
			reportAction(BLEManager.DEVICE_DOES_NOT_SUPPORT_UART);
			return;
		}
		// TX notifications on; onDescriptorWrite reports ACTION_DESCRIPTOR_WRITE
		enableNotification(gatt, tx);
	}

	@Override
	protected void onNotification(BluetoothGattCharacteristic characteristic, byte[] value) {
		// Only TX notifications become data; notifications from any other characteristic are
		// dropped.
		if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
			reportData(value);
		}
	}

	/**
	 * Writes the value to the RX characteristic. Before the services are discovered (or without
	 * the UART service) nothing is written.
	 */
	@Override
	@SuppressLint("MissingPermission")
	@SuppressWarnings("deprecation")
	public boolean writeRXCharacteristic(byte[] value) {
		BluetoothGatt gatt = getGatt();
		// getState is STATE_CONNECTED only after a successful onConnectionStateChange, so a write
		// while still connecting returns false.
		if (gatt == null || getState() != STATE_CONNECTED || value == null) {
			Log.d(TAG, "writeRXCharacteristic: not connected");
			return false;
		}
		// getService finds nothing before discovery completes, so rx stays null and the write is
		// refused.
		BluetoothGattService service = gatt.getService(UART_SERVICE_UUID);
		BluetoothGattCharacteristic rx = (service == null) ? null : service.getCharacteristic(RX_CHAR_UUID);
		if (rx == null) {
			Log.d(TAG, "writeRXCharacteristic: RX not found");
			return false;
		}

		// With response when PROPERTY_WRITE is set, otherwise without; e.g. an RX offering only
		// PROPERTY_WRITE_NO_RESPONSE gets WRITE_TYPE_NO_RESPONSE.
		int writeType = ((rx.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0)
				? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
				: BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
		boolean ok;
		// From API 33 the call returns a status code, compared with GATT_SUCCESS; earlier, the
		// value and type are set on rx and the call returns a boolean.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			ok = gatt.writeCharacteristic(rx, value, writeType) == BluetoothGatt.GATT_SUCCESS;
		} else {
			rx.setWriteType(writeType);
			rx.setValue(value);
			ok = gatt.writeCharacteristic(rx);
		}
		Log.d(TAG, "writeRXCharacteristic: " + ok);
		return ok;
	}
}
