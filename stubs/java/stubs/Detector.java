/*
 * Detector: a plain stand-in for the BLE radiation detector device (the JS_... UART detector).
 * It is no part of the app. It drives Robolectric's Bluetooth shadows the way the device and the
 * phone's Bluetooth stack would:
 *   - advertise(): answers every running LE scan with its name, rssi and an advertising record;
 *   - on connectGatt to its address: offers the Nordic UART service (RX write, TX notify + CCCD)
 *     and reports the connection; answers "M?" with "M:<cal>" and "SBT?" with
 *     ">SBT:<value>,<full>,<low>" as TX notifications; sendCps() sends one CPS count line;
 *     disconnect() drops the link.
 *
 * How the 4.18.1 shadows behave, and what this class adds:
 *   - ShadowBluetoothLeScanner.addScanResult only stores a result for scans started later, so
 *     advertise() calls the running scans' ScanCallback.onScanResult itself.
 *   - ShadowBluetoothDevice.connectGatt only creates the BluetoothGatt (no callback): the device is
 *     the one BluetoothAdapter.getRemoteDevice(address) returns (the adapter caches it, and the app
 *     connects by address), and its connection interceptor lets this class see each new GATT.
 *     The connection is reported with ShadowBluetoothGatt.notifyConnection, posted to the main
 *     looper (so connectGatt has returned first, as on a phone).
 *   - discoverServices calls onServicesDiscovered by itself (with the service added here);
 *     setCharacteristicNotification is true because TX is allowed; writeDescriptor and
 *     writeCharacteristic call onDescriptorWrite / onCharacteristicWrite by themselves. To see the
 *     app's writes, this class puts itself between the shadow and the app's BluetoothGattCallback
 *     (it forwards the callbacks the app uses unchanged).
 *   - Nothing in the shadows sends a notification, so this class does what the stack does on
 *     API 33+: characteristic.setValue(value), then the app's onCharacteristicChanged(gatt, c, value).
 *   - ShadowBluetoothGatt.disconnect (by the app) reports STATE_DISCONNECTED by itself;
 *     disconnect() here uses notifyDisconnection.
 *
 * Threads: the shadows call back on the calling thread; call this class on the main (test)
 * thread. Replies to writes run on the writer's thread (the app's timer writes "SBT?" from its
 * own thread), like the binder thread of a phone. The app posts what it gets to the main looper,
 * so run it with pump() (ShadowLooper idle) after each step; pump(ms) also runs delayed tasks.
 */
package stubs;

import static ky.labsource.bluetooth.DeviceGatt.CCCD;
import static ky.labsource.bluetooth.DeviceUartGatt.RX_CHAR_UUID;
import static ky.labsource.bluetooth.DeviceUartGatt.TX_CHAR_UUID;
import static ky.labsource.bluetooth.DeviceUartGatt.UART_SERVICE_UUID;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

public class Detector {

    public static final String TAG = "Detector";

    private final String mName;
    private final String mAddress;
    private final BluetoothDevice mDevice;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private final int mRssi;
    private volatile float mCalibration = 10.33f;
    private volatile int mBattValue = 3900;
    private volatile int mBattFull = 4200;
    private volatile int mBattLow = 3400;

    private final List<Link> mLinks = new CopyOnWriteArrayList<>();
    private final List<String> mCommands = new CopyOnWriteArrayList<>();

    /**
     * @param name    advertised name, e.g. "JS_RADE_0001"
     * @param address MAC address, e.g. "00:11:22:33:44:55"
     * @param rssi    rssi reported with each advertisement, e.g. -60
     */
    public Detector(String name, String address, int rssi) {
        mName = name;
        mAddress = address;
        mRssi = rssi;

        // The adapter's own (cached) device object: the app gets this one by address.
        mDevice = adapter().getRemoteDevice(address);
        shadowOf(mDevice).setName(name);
        shadowOf(mDevice).setGattConnectionInterceptor(this::onNewGatt);

        // connections asked for before the device was there
        for (BluetoothGatt gatt : new ArrayList<>(shadowOf(mDevice).getBluetoothGatts())) {
            if (!shadowOf(gatt).isClosed()) {
                onNewGatt(gatt);
            }
        }
        Log.d(TAG, "Detector " + name + " (" + address + ")");
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    /** Value answered to "M?" (as "M:<cal>"). */
    public void setCalibration(float cal) {
        mCalibration = cal;
    }

    /** Values answered to "SBT?" (as ">SBT:<value>,<full>,<low>"). */
    public void setBattery(int value, int full, int low) {
        mBattValue = value;
        mBattFull = full;
        mBattLow = low;
    }

    /** Commands received on RX so far, without the line ending (e.g. "M?", "SBT?"). */
    public List<String> getCommands() {
        return new ArrayList<>(mCommands);
    }

    /** @return true while an app link is connected */
    public boolean isConnected() {
        for (Link link : mLinks) {
            if (link.isConnected()) return true;
        }
        return false;
    }

    /** @return true while an app link is connected and has TX notifications on */
    public boolean isNotifying() {
        for (Link link : mLinks) {
            if (link.isConnected() && link.notifying) return true;
        }
        return false;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Advertising
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Answers every running LE scan (of the default adapter's scanner) with one advertisement.
     * @return the number of scans answered
     */
    public int advertise() {
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        if (scanner == null) {
            return 0;
        }
        ScanResult result = newScanResult();
        int count = 0;
        for (ShadowBluetoothLeScanner.ScanParams params : shadowOf(scanner).getActiveScans()) {
            ScanCallback callback = params.scanCallback();
            if (callback == null) {
                continue;
            }
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            count++;
        }
        Log.d(TAG, "advertise: " + count + " scan(s)");
        return count;
    }

    private ScanResult newScanResult() {
        ScanRecord record = ScanRecord.parseFromBytes(scanRecordBytes());
        // legacy connectable, scannable ADV_IND on LE 1M
        int eventType = 0x10 | 0x02 | 0x01;
        return new ScanResult(mDevice, eventType, BluetoothDevice.PHY_LE_1M, ScanResult.PHY_UNUSED,
                ScanResult.SID_NOT_PRESENT, ScanResult.TX_POWER_NOT_PRESENT, mRssi,
                ScanResult.PERIODIC_INTERVAL_NOT_PRESENT, record, SystemClock.elapsedRealtimeNanos());
    }

    /** Advertising data: the complete local name. */
    private byte[] scanRecordBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] name = mName.getBytes(StandardCharsets.UTF_8);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        return out.toByteArray();
    }

    ////////////////////////////////////////////////////////////////////////////////
    // GATT
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Sends one CPS count line ("<cps>\r\n") as a TX notification.
     * @return true when a connected app with TX notifications on got it
     */
    public boolean sendCps(int cps) {
        return send(cps + "\r\n");
    }

    /**
     * Sends the text as it is as one TX notification (e.g. "cal:9.8").
     * @return true when a connected app with TX notifications on got it
     */
    public boolean send(String text) {
        byte[] value = text.getBytes(StandardCharsets.UTF_8);
        boolean sent = false;
        for (Link link : mLinks) {
            sent |= link.notifyTx(value);
        }
        return sent;
    }

    /**
     * Drops the link from the device's side: the app sees STATE_DISCONNECTED.
     */
    public void disconnect() {
        for (Link link : mLinks) {
            if (link.isConnected()) {
                link.shadow.notifyDisconnection(mAddress);
            }
        }
        pruneLinks();
    }

    /** Runs what the app posted to the main looper (call on the main thread). */
    public static void pump() {
        ShadowLooper.idleMainLooper();
    }

    /** Advances the main looper clock by ms, running what falls due (scan ends, timers). */
    public static void pump(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void pruneLinks() {
        for (Link link : mLinks) {
            if (link.shadow.isClosed()) {
                mLinks.remove(link);
            }
        }
    }

    // the app called connectGatt on this device
    private void onNewGatt(BluetoothGatt gatt) {
        pruneLinks();
        final Link link = new Link(gatt);
        mLinks.add(link);
        Log.d(TAG, "connectGatt from the app");
        // The link comes up after connectGatt has returned.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!link.shadow.isClosed()) {
                    link.shadow.notifyConnection(mAddress);
                }
            }
        });
    }

    private void onCommand(Link link, String cmd) {
        mCommands.add(cmd);
        Log.d(TAG, "RX: " + cmd);
        if (cmd.equals("M?")) {
            link.notifyTx(("M:" + mCalibration).getBytes(StandardCharsets.UTF_8));
        } else if (cmd.equals("SBT?")) {
            String reply = ">SBT:" + mBattValue + "," + mBattFull + "," + mBattLow;
            link.notifyTx(reply.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static BluetoothAdapter adapter() {
        BluetoothManager bm = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = (bm == null) ? null : bm.getAdapter();
        if (adapter == null) {
            throw new IllegalStateException("no Bluetooth adapter");
        }
        return adapter;
    }

    /**
     * One GATT link from the app: the device's UART service for it, and the hook between the
     * shadow and the app's callback (the callbacks the app uses are forwarded unchanged).
     */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic rx;
        final BluetoothGattCharacteristic tx;
        volatile boolean notifying = false;
        private final StringBuilder rxLine = new StringBuilder();

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            this.shadow = shadowOf(gatt);
            this.app = shadow.getGattCallback();

            BluetoothGattService service = new BluetoothGattService(UART_SERVICE_UUID,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            rx = new BluetoothGattCharacteristic(RX_CHAR_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            tx = new BluetoothGattCharacteristic(TX_CHAR_UUID,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ);
            tx.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(rx);
            service.addCharacteristic(tx);

            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(tx);
            shadow.setGattCallback(this);
        }

        boolean isConnected() {
            return !shadow.isClosed() && shadow.isConnected();
        }

        // as the stack does on API 33+ for a notification
        @SuppressWarnings("deprecation")
        boolean notifyTx(byte[] value) {
            if (!isConnected() || !notifying || app == null) {
                return false;
            }
            tx.setValue(value);
            app.onCharacteristicChanged(gatt, tx, value);
            return true;
        }

        // bytes written to RX: commands end with CR (or LF)
        private void received(byte[] value) {
            if (value == null) return;
            List<String> cmds = new ArrayList<>();
            synchronized (rxLine) {
                for (char c : new String(value, StandardCharsets.UTF_8).toCharArray()) {
                    if (c == '\r' || c == '\n') {
                        String cmd = rxLine.toString().trim();
                        rxLine.setLength(0);
                        if (!cmd.isEmpty()) cmds.add(cmd);
                    } else {
                        rxLine.append(c);
                    }
                }
            }
            for (String cmd : cmds) {
                onCommand(this, cmd);
            }
        }

        //-- intercepted

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (app != null) app.onCharacteristicWrite(g, c, status);
            if (status == BluetoothGatt.GATT_SUCCESS && RX_CHAR_UUID.equals(c.getUuid())) {
                received(c.getValue());
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS && CCCD.equals(d.getUuid())
                    && d.getCharacteristic() == tx) {
                byte[] v = d.getValue();
                notifying = Arrays.equals(v, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                        || Arrays.equals(v, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                Log.d(TAG, "TX notifications " + (notifying ? "on" : "off"));
            }
            if (app != null) app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                notifying = false; // the CCCD is reset with the link
            }
            if (app != null) app.onConnectionStateChange(g, status, newState);
        }

        //-- forwarded

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (app != null) app.onServicesDiscovered(g, status);
        }
    }
}
