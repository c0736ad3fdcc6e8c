/*
 * Clients bind, call initialize once to get the adapter, then connect with a device address;
 * connect closes any earlier link first. Every GATT callback is posted to the main looper and
 * ignored unless it comes from the current mBluetoothGatt, so late events from a closed link
 * cannot touch the queue or the characteristic. Setup runs connected, then discoverServices, then
 * the FFE0 service and FFE1 characteristic, then notifications on, then onDiscovered, which stores
 * the characteristic and starts draining queued writes. Payloads sent before that point wait in
 * mQueue, and a disconnect or close discards them.
 */
package com.alrenia.agency.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedList;
import java.util.UUID;

/**
 * 蓝牙GATT服务：连接车辆，打开通知，按顺序写指令；
 * 收到的数据先解析到 bleCarInfo，再以 ACTION_DATA_AVAILABLE 广播
 */
public class BluetoothLeService extends Service {
    private final static String TAG = "BluetoothLeService";

    // 车辆蓝牙模块的透传服务与特征值（写指令、收通知）
    static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID CHARACTER_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * Client Characteristic Configuration descriptor; writing the enable value to it asks the
     * device to send notifications.
     */
    static final UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Updated in place by onParse on the main thread before each data broadcast, so a receiver
     * holding the service can read the parsed fields.
     */
    public BaseCar bleCarInfo = new BaseCar();
    //车子的类型 0:AT指令 1:小安
    public int bleModel = 0;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Set only once setup finishes in onDiscovered; while null, writes stay in the queue.
     */
    private BluetoothGattCharacteristic mCharacteristic;
    /**
     * Payloads waiting to be written, oldest first.
     */
    private LinkedList<byte[]> mQueue = new LinkedList<>();
    /**
     * True while a write has been accepted by the stack and its onCharacteristicWrite has not
     * arrived yet.
     */
    private boolean isWriting = false;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private final IBinder mBinder = new LocalBinder();

    /**
     * Binder for clients in the same process; it hands back the service object itself.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Releases the GATT link and drops queued writes when clients unbind.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Must succeed before connect, which returns false while the adapter is null.
     */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) {
            return false;
        }
        mBluetoothAdapter = manager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        // Releases any previous link first; that link's late callbacks then fail the identity
        // check against mBluetoothGatt.
        close();
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // autoConnect false makes a direct attempt; returning true means only that the attempt
        // started, and the outcome arrives in onConnectionStateChange.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        Log.i(TAG, "开始连接 " + address);
        return true;
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mCharacteristic = null;
        mQueue.clear();
        isWriting = false;
    }

    public void sendMsgToBle(String msg) {
        // getBytes encodes with the platform default charset.
        sendMsgToBle(msg.getBytes());
    }

    public void sendMsgToBle(byte[] data) {
        // Queued first, then written at once if nothing is in flight and the characteristic is
        // ready.
        mQueue.add(data);
        writeNext();
    }

    // 上一条写完（onCharacteristicWrite）才写下一条
    private void writeNext() {
        // A write the stack accepts sets isWriting and stops the loop until onCharacteristicWrite;
        // a refused write leaves it false, so the loop moves to the next payload and the refused
        // one is not retried. With queue [A, B], A accepted stops here, and B goes out from the
        // write callback.
        while (!isWriting && !mQueue.isEmpty() && mBluetoothGatt != null && mCharacteristic != null) {
            mCharacteristic.setValue(mQueue.poll());
            isWriting = mBluetoothGatt.writeCharacteristic(mCharacteristic);
        }
    }

    /**
     * Reached either after the descriptor write completes or directly when no descriptor write is
     * pending.
     */
    private void onDiscovered(BluetoothGattCharacteristic characteristic) {
        mCharacteristic = characteristic;
        sendBroadcast(new Intent("ACTION_GATT_SERVICES_DISCOVERED"));
        writeNext();
    }

    /**
     * 解析车辆返回的数据到 bleCarInfo
     */
    private void onParse(byte[] data) {
        try {
            // Masking reads the first byte unsigned, so 0xE0 matches case 224 rather than -32; an
            // empty array throws here and is logged by the catch.
            int code = data[0] & 0xff;
            // With model 1 only codes 0x2A, 0x32, 0x2B and 0x2C are handled, and the numbered
            // table below is skipped.
            if (bleModel == 1) { //小安
                switch (code) {
                    case 0x2A:
                    case 0x32:
                        bleCarInfo.xiaoan_getStatus(data);
                        break;
                    case 0x2B: //上锁
                        bleCarInfo.isElectOpen = true;
                        bleCarInfo.isGuarded = true;
                        break;
                    case 0x2C: //解锁
                        bleCarInfo.isElectOpen = false;
                        bleCarInfo.isGuarded = false;
                        break;
                }
                return;
            }
            switch (code) {
                case 2:
                    // The deadline is logged only when the second byte is 0.
                    if (data[1] == 0) {
                        Log.i(TAG, "使用截止:" + bleCarInfo.getDeadline(data));
                    }
                    break;
                case 3:
                    Log.i(TAG, bleCarInfo.getGuardStatus(data));
                    break;
                case 4:
                    bleCarInfo.getDeviceInfo(data);
                    break;
                case 5:
                    bleCarInfo.getErrorStatus(data);
                    break;
                case 6:
                    bleCarInfo.getElectric(data);
                    break;
                case 7:
                    bleCarInfo.getMileage(data);
                    break;
                case 14:
                    bleCarInfo.getVersion(data);
                    break;
                case 15:
                    bleCarInfo.getElecLock(data);
                    break;
                case 224:
                    Log.i(TAG, bleCarInfo.getErrorCmd(data));
                    break;
            }
        } catch (Exception e) {
            // A parse failure, such as a reply too short for its code, is logged only; the caller
            // still broadcasts the raw bytes.
            Log.e(TAG, "数据解析失败", e);
        }
    }

    /** Turns on the characteristic's notifications; true while its descriptor write is pending. */
    static boolean enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Notifications need both this local switch and the descriptor write below.
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(DESCRIPTOR_UUID);
        // Without the descriptor the method returns false, and the caller finishes setup without
        // waiting.
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    // 回调在蓝牙线程，统一转到主线程处理
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Drops events from a link that close or connect has already replaced.
                    if (gatt != mBluetoothGatt) {
                        return;
                    }
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        Log.i(TAG, "已连接，开始查找服务");
                        sendBroadcast(new Intent("ACTION_GATT_CONNECTED"));
                        // The result arrives in onServicesDiscovered.
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        Log.i(TAG, "连接断开");
                        // Same reset as close, but the GATT object is kept.
                        mCharacteristic = null;
                        mQueue.clear();
                        isWriting = false;
                        sendBroadcast(new Intent("ACTION_GATT_DISCONNECTED"));
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != mBluetoothGatt) {
                        return;
                    }
                    BluetoothGattService service = gatt.getService(SERVICE_UUID);
                    // If the service or characteristic is missing, mCharacteristic stays null and
                    // queued writes wait until a disconnect clears them.
                    if (service == null) {
                        Log.e(TAG, "未找到车辆服务");
                        return;
                    }
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(CHARACTER_UUID);
                    if (characteristic == null) {
                        Log.e(TAG, "未找到车辆特征值");
                        return;
                    }
                    // True means a descriptor write is pending, and onDescriptorWrite finishes
                    // setup; otherwise setup finishes now.
                    if (enableNotification(gatt, characteristic)) {
                        return;
                    }
                    onDiscovered(characteristic);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == mBluetoothGatt) {
                        // Setup finishes whatever the descriptor write status was.
                        onDiscovered(descriptor.getCharacteristic());
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == mBluetoothGatt) {
                        // Clearing the flag lets writeNext send the next queued payload.
                        isWriting = false;
                        writeNext();
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The value is read on the callback thread before posting, so the posted task uses
            // this notification's bytes.
            final byte[] data = characteristic.getValue();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != mBluetoothGatt) {
                        return;
                    }
                    // Parsing comes before the broadcast, so receivers already see the updated
                    // bleCarInfo.
                    onParse(data);
                    Intent intent = new Intent("ACTION_DATA_AVAILABLE");
                    intent.putExtra("EXTRA_DATA", data);
                    sendBroadcast(intent);
                }
            });
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        close();
    }
}
