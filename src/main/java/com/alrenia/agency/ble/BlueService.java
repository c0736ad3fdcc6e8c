/*
 * Runs one Bluetooth LE link to a vehicle for bound clients. A client sets the callback and target
 * address, then onConnect or onScann scans until that address appears. The service connects,
 * discovers services and, through onReady, either sends the connect command or reads the software
 * and hardware versions. Command packets go through a queue that writeNext drains one write at a
 * time, each acknowledgement releasing the next. A firmware upgrade downloads an image, writes its
 * header and then numbered blocks, each waiting for the previous acknowledgement, and every GATT
 * callback is posted to the main thread and dropped if it comes from a connection other than
 * mBluetoothGatt.
 */
package com.alrenia.agency.ble;

import android.annotation.TargetApi;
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
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.alrenia.agency.util.FormatUtil;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

/**
 * 蓝牙服务：按蓝牙地址扫描并连接车辆，收发指令，读取模块版本，升级蓝牙固件(OAD)；
 * 结果通过 CallBack 在主线程返回
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BlueService extends Service {
    private static final String TAG = "BlueService";

    // 设备信息服务：软件版本、硬件版本
    private static final UUID INFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID SOFTWARE_UUID = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    private static final UUID HARDWARE_UUID = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    // 固件升级服务：镜像头、镜像块
    private static final UUID OAD_SERVICE_UUID = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    private static final UUID OAD_IDENTIFY_UUID = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    private static final UUID OAD_BLOCK_UUID = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
    /**
     * mBlockTotal is the image length divided by this, rounded up.
     */
    private static final int OAD_BLOCK_SIZE = 16;
    // 连接意外断开
    private static final int STATE_LOST = 4;

    /**
     * May be null; every use checks it first.
     */
    private CallBack mCallBack;
    /**
     * Compared with scanned addresses after their colons are removed; startScan does nothing while
     * it is null.
     */
    private String mDeviceAddress;
    /**
     * Set by onConnect to false and by onScann to true; onReady reads it to choose between the
     * connect command and the version reads.
     */
    private boolean isUpgrade = false;
    /**
     * True only while a scan this service started is running; stopScan and onScanResult check it.
     */
    private boolean isScanning = false;
    /**
     * True from STATE_CONNECTED until onDisConnected, so a later disconnect can be told apart from
     * a failed connect attempt.
     */
    private boolean isConnected = false;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * The command characteristic set by onReady. While it is null, queued packets wait.
     */
    private BluetoothGattCharacteristic mCharacteristic;
    /**
     * Pending command packets, written in order; isWriting is true while one write awaits its
     * acknowledgement.
     */
    private LinkedList<byte[]> mQueue = new LinkedList<>();
    private boolean isWriting = false;

    /**
     * The image being uploaded, non-null only during an upgrade; mBlockIndex counts blocks
     * acknowledged so far.
     */
    private byte[] mFileBuffer;
    private int mBlockIndex, mBlockTotal;

    /**
     * GATT callbacks post their work here, so the state they touch is changed on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private final IBinder mBinder = new BleBinder();

    /**
     * A bound client casts the IBinder to this class and calls getService to reach the running
     * instance directly.
     */
    public class BleBinder extends Binder {
        public BlueService getService() {
            return BlueService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // isMatch and openAccessBlue both accept a null adapter.
        mBluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes any open connection so the GATT client is not left open after the service ends.
        onDisConnected();
    }

    public void setCallback(CallBack callBack) {
        mCallBack = callBack;
    }

    /**
     * 要连接的蓝牙地址（不带冒号），null 清除
     */
    public void setDeviceAddress(String address) {
        mDeviceAddress = address;
    }

    /**
     * 蓝牙已打开，可以直接扫描
     */
    public boolean isMatch() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public void openAccessBlue() {
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            // enable() only starts turning Bluetooth on, so isMatch can still be false right after
            // this returns.
            mBluetoothAdapter.enable();
        }
    }

    /**
     * 扫描连接车辆，连接后发送连接指令
     */
    public void onConnect() {
        isUpgrade = false;
        startScan();
    }

    /**
     * 扫描连接车辆，连接后读取软件版本、硬件版本
     */
    public void onScann() {
        isUpgrade = true;
        startScan();
    }

    public void onRestartConnect() {
        // Keeps the mode chosen by the last onConnect or onScann.
        startScan();
    }

    /**
     * Resets every connection field: stops a running scan, closes the GATT client, drops queued
     * commands and any image upload. Setting mBluetoothGatt to null also makes callbacks still
     * arriving from the old connection fail their gatt == mBluetoothGatt check.
     */
    public void onDisConnected() {
        stopScan();
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        isConnected = false;
        mCharacteristic = null;
        mQueue.clear();
        isWriting = false;
        mFileBuffer = null;
    }

    public void sendCommonData(String msg) {
        // getBytes uses the platform's default charset.
        sendCommonData(msg.getBytes());
    }

    public void sendCommonData(byte[] data) {
        // Packets queued before onReady are written ahead of the connect command that onReady
        // appends.
        mQueue.add(data);
        writeNext();
    }

    /**
     * Static pass-throughs to FormatUtil.
     */
    public static int[] arrayByteToInt(byte[] bytes) {
        return FormatUtil.arrayByteToInt(bytes);
    }

    public static byte[] timeToRent(int day, int hour, int minute, int second) {
        return FormatUtil.timeToRent(day, hour, minute, second);
    }

    /**
     * 下载固件并写入蓝牙模块
     */
    public void onUpgradeFile(String versionFile) {
        RequestParams params = new RequestParams("http://app.bikeshare.example/bcoadbin/" + versionFile);
        x.http().get(params, new Callback.CommonCallback<byte[]>() {
            @Override
            public void onSuccess(byte[] result) {
                // The header goes to the identify characteristic first; the block loop starts only
                // when onCharacteristicWrite sees that write acknowledged.
                BluetoothGattCharacteristic identify = getOad(OAD_IDENTIFY_UUID);
                if (identify == null) {
                    onUpgradeFailure();
                    return;
                }
                mFileBuffer = result;
                mBlockIndex = 0;
                // Rounds up: a 40-byte image gives (40 + 15) / 16 = 3 blocks, the last holding 8
                // bytes.
                mBlockTotal = (result.length + OAD_BLOCK_SIZE - 1) / OAD_BLOCK_SIZE;
                // 镜像头：版本、长度、UID、保留
                identify.setValue(Arrays.copyOfRange(result, 4, 16));
                // The header is bytes 4 to 15 of the image, 12 bytes. If the write cannot even be
                // started, the upgrade fails at once.
                if (!mBluetoothGatt.writeCharacteristic(identify)) {
                    onUpgradeFailure();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e(TAG, "固件下载失败 " + ex.getMessage());
                onUpgradeFailure();
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    private void startScan() {
        // Each scan starts from a clean state, with any previous connection closed first.
        onDisConnected();
        // Without Bluetooth on or an address to look for, nothing is scanned and no callback
        // fires.
        if (!isMatch() || mDeviceAddress == null) {
            return;
        }
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        // getBluetoothLeScanner returns null while Bluetooth is off.
        if (scanner != null) {
            isScanning = true;
            scanner.startScan(mScanCallback);
        }
    }

    private void stopScan() {
        // Guarded so that onDisConnected, which always calls this, does nothing to the scanner
        // when no scan is running.
        if (isScanning) {
            isScanning = false;
            BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(mScanCallback);
            }
        }
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            if (mCallBack != null) {
                // Every result goes to onDevice, whether or not it is the target.
                mCallBack.onDevice(device, result.getRssi());
            }
            // Colons are stripped before a case-sensitive compare, so "12:34:56:78:9A:BC" matches
            // only "123456789ABC" in that case. The isScanning check stops a second connect from
            // results that arrive before the scan has stopped.
            if (isScanning && device.getAddress().replace(":", "").equals(mDeviceAddress)) {
                stopScan();
                Log.i(TAG, "找到车辆，开始连接 " + device.getAddress());
                // autoConnect false asks for a direct connection now, not whenever the device next
                // shows up.
                mBluetoothGatt = device.connectGatt(BlueService.this, false, mGattCallback);
            }
        }
    };

    // 上一条写完（onCharacteristicWrite）才写下一条
    private void writeNext() {
        // The loop moves on when writeCharacteristic returns false, so that packet is skipped and
        // the next one tried. It stops once a write is in flight, and onCharacteristicWrite
        // resumes it.
        while (!isWriting && !mQueue.isEmpty() && mBluetoothGatt != null && mCharacteristic != null) {
            mCharacteristic.setValue(mQueue.poll());
            isWriting = mBluetoothGatt.writeCharacteristic(mCharacteristic);
        }
    }

    /**
     * Called once the command characteristic is known: directly from onServicesDiscovered, or
     * after the notification descriptor write completes.
     */
    private void onReady(BluetoothGattCharacteristic characteristic) {
        mCharacteristic = characteristic;
        if (isUpgrade) {
            // Only the software version is read here; its result starts the hardware read, so the
            // two reads never overlap.
            readInfo(SOFTWARE_UUID);
        } else {
            sendCommonData(Order.Connection);
        }
    }

    private void readInfo(UUID uuid) {
        BluetoothGattService service = mBluetoothGatt.getService(INFO_SERVICE_UUID);
        if (service != null && service.getCharacteristic(uuid) != null) {
            mBluetoothGatt.readCharacteristic(service.getCharacteristic(uuid));
        } else {
            Log.e(TAG, "未找到版本信息 " + uuid);
        }
    }

    private BluetoothGattCharacteristic getOad(UUID uuid) {
        // Null when there is no connection or the OAD service wasn't discovered; callers treat
        // that as an upgrade failure.
        if (mBluetoothGatt == null || mBluetoothGatt.getService(OAD_SERVICE_UUID) == null) {
            return null;
        }
        return mBluetoothGatt.getService(OAD_SERVICE_UUID).getCharacteristic(uuid);
    }

    // 每块：2字节块序号(低位在前) + 16字节数据
    private void writeBlock() {
        // Once every block is acknowledged, the buffer is dropped and nothing more is written; a
        // cleared buffer ends the loop the same way.
        if (mFileBuffer == null || mBlockIndex >= mBlockTotal) {
            mFileBuffer = null;
            return;
        }
        BluetoothGattCharacteristic block = getOad(OAD_BLOCK_UUID);
        if (block == null) {
            onUpgradeFailure();
            return;
        }
        byte[] value = new byte[2 + OAD_BLOCK_SIZE];
        // Block index 300 becomes bytes 44 and 1, since 300 = 256 + 44.
        value[0] = (byte) mBlockIndex;
        value[1] = (byte) (mBlockIndex >> 8);
        int offset = mBlockIndex * OAD_BLOCK_SIZE;
        // The last block may be short; the copy stops at the image's end and the rest of value
        // stays zero.
        System.arraycopy(mFileBuffer, offset, value, 2, Math.min(OAD_BLOCK_SIZE, mFileBuffer.length - offset));
        block.setValue(value);
        if (!mBluetoothGatt.writeCharacteristic(block)) {
            onUpgradeFailure();
        }
    }

    /**
     * Code 2 on onRead signals failure, alongside 1 and 3 for the two versions. Clearing the
     * buffer makes any later block acknowledgement end in writeBlock.
     */
    private void onUpgradeFailure() {
        mFileBuffer = null;
        if (mCallBack != null) {
            mCallBack.onRead("蓝牙写入失败", 2);
        }
    }

    // 回调在蓝牙线程，统一转到主线程处理
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Drop events from a connection that has since been closed or replaced.
                    if (gatt != mBluetoothGatt) {
                        return;
                    }
                    int state = newState;
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        isConnected = true;
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // isConnected must be read before onDisConnected clears it. A drop after a
                        // connection is reported as STATE_LOST (4), while a failed connect attempt
                        // stays STATE_DISCONNECTED (0).
                        if (isConnected) {
                            state = STATE_LOST;
                        }
                        onDisConnected();
                    }
                    Log.i(TAG, "连接状态 " + state);
                    if (mCallBack != null) {
                        mCallBack.onConnect(state);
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
                    BluetoothGattService service = gatt.getService(BluetoothLeService.SERVICE_UUID);
                    BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(BluetoothLeService.CHARACTER_UUID);
                    // When enableNotification returns true, onReady waits for onDescriptorWrite.
                    // Otherwise it runs now, with a null characteristic if the service or
                    // characteristic wasn't found.
                    if (characteristic != null && BluetoothLeService.enableNotification(gatt, characteristic)) {
                        return;
                    }
                    onReady(characteristic);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == mBluetoothGatt) {
                        onReady(descriptor.getCharacteristic());
                    }
                }
            });
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            final UUID uuid = characteristic.getUuid();
            // The value is read here on the Bluetooth thread, before posting.
            final String value = characteristic.getStringValue(0);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != mBluetoothGatt || mCallBack == null) {
                        return;
                    }
                    if (SOFTWARE_UUID.equals(uuid)) {
                        // 1 reports the software version and starts the hardware read; 3 reports
                        // the hardware version and ends the chain.
                        mCallBack.onRead(value, 1);
                        readInfo(HARDWARE_UUID);
                    } else if (HARDWARE_UUID.equals(uuid)) {
                        mCallBack.onRead(value, 3);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
            final UUID uuid = characteristic.getUuid();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != mBluetoothGatt) {
                        return;
                    }
                    // An acknowledged header starts block 0. Each acknowledged block advances the
                    // index, reports progress and sends the next, so with 3 blocks the caller sees
                    // 1/3, 2/3 and 3/3, then writeBlock stops.
                    if (OAD_IDENTIFY_UUID.equals(uuid) || OAD_BLOCK_UUID.equals(uuid)) {
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            onUpgradeFailure();
                            return;
                        }
                        if (OAD_BLOCK_UUID.equals(uuid)) {
                            mBlockIndex++;
                            if (mCallBack != null) {
                                mCallBack.onProgress(mBlockIndex, mBlockTotal);
                            }
                        }
                        writeBlock();
                    } else {
                        // Any other write frees the queue for the next command packet, whatever
                        // its status.
                        isWriting = false;
                        writeNext();
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final byte[] data = characteristic.getValue();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == mBluetoothGatt && mCallBack != null) {
                        // Notifications from the vehicle reach onReceive as raw bytes.
                        mCallBack.onReceive(data);
                    }
                }
            });
        }
    };
}
