/*
 * Stands in for a vehicle's Bluetooth controller (a device), played on Robolectric's Bluetooth
 * shadows: it is seen by LE scans with its name and address, takes GATT connections (service
 * 0000ffe0 with characteristic ffe1, written to and notifying through descriptor 2902; device
 * information 180a with software 2a28 and hardware 2a27; firmware f000ffc0 with the image header
 * ffc1 and blocks ffc2) and answers the app's commands from its own lock, seat, battery, fault,
 * mileage and version state: model 0 the AT text commands, model 1 the byte frames. After the
 * last firmware block it restarts with the image's version.
 */
package stub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * A new Vehicle turns the 12-digit id into a colon-separated address, registers the device and a
 * scan result with Robolectric's shadows, and hooks connected(), which wraps the app's callback in
 * a Link and posts the connection. Each characteristic write is copied and handled later on the
 * main looper by heard(), which routes it by characteristic UUID to the firmware transfer, at() or
 * frame(). A reply reaches the app only after it has enabled notifications on that link and while
 * that link is the newest one. at() answers every other command with E0 03 until AT+BLEConnect has
 * been heard on that link.
 */
public class Vehicle {
    static UUID uuid(String s) { return UUID.fromString(s.length() == 4 ? "0000" + s + "-0000-1000-8000-00805f9b34fb" : s); }

    static final UUID CHAR = uuid("ffe1"), CCCD = uuid("2902"), SOFT = uuid("2a28"), HARD = uuid("2a27"),
            IDENTIFY = uuid("f000ffc1-0451-4000-b000-000000000000"), BLOCK = uuid("f000ffc2-0451-4000-b000-000000000000");

    public final String address;
    public final int model;
    public boolean locked = true, guarded = true, seatOpen, running;
    public long qmax = 20000, qremainder = 17000, qthis = 3000;
    public long hallTotal = 5000000, hallRemainder = 2000000, hallThis = 40000;
    public int fault;
    public String version = "1.0.2";
    public int rentDays, rentHours, rentMinutes, rentSeconds;
    public byte[] image;

    final BluetoothGattService[] services;
    final BluetoothGattCharacteristic channel, soft, hard;
    final Handler main = new Handler(Looper.getMainLooper());
    Link link;
    int blocks, newVersion;

    /** Puts a vehicle in range of the phone: its address as the bike's "bluetooth" (12 hex digits), name, model. */
    public static Vehicle add(String bluetooth, String name, int model) {
        return new Vehicle(bluetooth.replaceAll("(..)(?!$)", "$1:"), name, model);
    }

    Vehicle(String address, String name, int model) {
        this.address = address;
        this.model = model;
        BluetoothGattService data = new BluetoothGattService(uuid("ffe0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        channel = new BluetoothGattCharacteristic(CHAR, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        channel.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        data.addCharacteristic(channel);
        BluetoothGattService info = new BluetoothGattService(uuid("180a"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info.addCharacteristic(soft = new BluetoothGattCharacteristic(SOFT, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        info.addCharacteristic(hard = new BluetoothGattCharacteristic(HARD, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        BluetoothGattService oad = new BluetoothGattService(uuid("f000ffc0-0451-4000-b000-000000000000"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID u : new UUID[]{IDENTIFY, BLOCK}) oad.addCharacteristic(new BluetoothGattCharacteristic(u, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        services = new BluetoothGattService[]{data, info, oad};

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled()) adapter.enable();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
    }

    /** The vehicle goes out of range: the link drops. */
    public void drop() {
        shadowOf(link.gatt).notifyDisconnection(address);
    }

    void connected(BluetoothGatt gatt) {
        link = new Link(gatt, shadowOf(gatt).getGattCallback());
        shadowOf(gatt).setGattCallback(link);
        for (BluetoothGattService s : services) shadowOf(gatt).addDiscoverableService(s);
        shadowOf(gatt).allowCharacteristicNotification(channel);
        soft.setValue(version);
        hard.setValue(version);
        main.post(() -> shadowOf(gatt).notifyConnection(address));
    }

    /** One GATT connection: passes the shadow's callbacks on to the app and hears what the app writes. */
    class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        boolean notifying, shaken;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) { this.gatt = gatt; this.app = app; }

        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { app.onConnectionStateChange(g, status, state); }
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) { app.onCharacteristicRead(g, c, status); }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            notifying = Arrays.equals(shadowOf(g).getLatestWrittenBytes(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] v = shadowOf(g).getLatestWrittenBytes().clone();
            app.onCharacteristicWrite(g, c, status);
            main.post(() -> heard(this, c.getUuid(), v));
        }

        void reply(int... reply) {
            if (!notifying || link != this) return;
            byte[] b = new byte[reply.length];
            for (int i = 0; i < b.length; i++) b[i] = (byte) reply[i];
            channel.setValue(b);
            app.onCharacteristicChanged(gatt, channel, b);
        }
    }

    void heard(Link l, UUID uuid, byte[] v) {
        if (IDENTIFY.equals(uuid)) {
            newVersion = (v[0] & 0xff) | (v[1] & 0xff) << 8;
            image = new byte[((v[2] & 0xff) | (v[3] & 0xff) << 8) * 4];
            blocks = 0;
        } else if (BLOCK.equals(uuid)) {
            int at = ((v[0] & 0xff) | (v[1] & 0xff) << 8) * 16;
            System.arraycopy(v, 2, image, at, Math.min(16, image.length - at));
            if (++blocks * 16 >= image.length) { // the whole image: restart with its version
                version = (newVersion >> 8) + "." + (newVersion >> 4 & 15) + "." + (newVersion & 15);
                main.post(() -> shadowOf(l.gatt).notifyDisconnection(address));
            }
        } else if (model == 0) {
            at(l, new String(v, StandardCharsets.US_ASCII), v);
        } else {
            frame(l, v);
        }
    }

    /** The AT text commands and the rent frame; replies as ble/BaseCar.java decodes them. */
    void at(Link l, String cmd, byte[] v) {
        if (cmd.equals("AT+BLEConnect")) {
            if (l.shaken) l.reply(0xE0, 0x04);
            else l.reply(0x01, 0x00);
            l.shaken = true;
            return;
        }
        if (!l.shaken) { l.reply(0xE0, 0x03); return; }
        switch (cmd) {
            case "AT+DevInfo=?": l.reply(4, 0, 0, 1, 1, 16, 14, 20, 0); return;
            case "AT+HardwareVersion=?": {
                String[] p = version.split("\\.");
                l.reply(14, 1, 0, Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
                return;
            }
            case "AT+ElectLock=?": l.reply(15, locked ? 1 : 0); return;
            case "AT+ElectLock=0": case "AT+ElectLock=1": locked = cmd.endsWith("1"); l.reply(15, locked ? 1 : 0); return;
            case "AT+GuardStatus=0": case "AT+GuardStatus=1": guarded = cmd.endsWith("1"); l.reply(3, guarded ? 3 : 0); return;
            case "AT+Q=?": l.reply(concat(6, le(qmax), le(qremainder), le(qthis))); return;
            case "AT+Mileage=?": l.reply(concat(7, le(hallTotal), le(hallRemainder), le(hallThis))); return;
            case "AT+ErrorStatus=?": l.reply(5, fault); return;
            case "AT+SeatLock=0":
                if (running) { l.reply(0x12, 0x05); return; }
                seatOpen = true;
                l.reply(0x12, 0x00);
                return;
        }
        if (v[0] == 0x02) { // rent period: days (2 bytes), hours, minutes, seconds
            rentDays = (v[2] & 0xff) << 8 | (v[3] & 0xff);
            rentHours = v[4];
            rentMinutes = v[5];
            rentSeconds = v[6];
            l.reply(2, 0, v[2] & 0xff, v[3] & 0xff, v[4], v[5], v[6]);
        } else if (v[0] != 0x30) { // 0x30: the app's answer to a heartbeat
            l.reply(0xE0, 0x01);
        }
    }

    /** Model 1 byte frames: code, length, 0A 0A 05 05, payload, checksum. */
    void frame(Link l, byte[] v) {
        int code = v[0] & 0xff;
        switch (code) {
            case 0x39: l.shaken = true; l.reply(0x39, 0x03, 0x0A, 0x0A, 0x05, 0x05, 0x00, 0); return;
            case 0x2B: case 0x2C: locked = guarded = code == 0x2B; l.reply(code, 0x03, 0x0A, 0x0A, 0x05, 0x05, 0x00, 0); return;
            case 0x34: seatOpen = true; l.reply(code, 0x03, 0x0A, 0x0A, 0x05, 0x05, 0x00, 0); return;
            case 0x2A: case 0x32: { // battery voltage in millivolts at bytes 6..8: 39 V empty to 52 V full
                long mv = 39000 + 13000 * qremainder / qmax;
                l.reply(code, 0x0F, 0x0A, 0x0A, 0x05, 0x05, (int) (mv >> 16), (int) (mv >> 8), (int) mv, locked ? 1 : 0, 0, 0, 0, 0, 0, 0);
            }
        }
    }

    static int[] le(long n) { return new int[]{(int) n, (int) (n >> 8), (int) (n >> 16), (int) (n >> 24)}; }

    static int[] concat(int code, int[]... parts) {
        int[] out = new int[1 + 4 * parts.length];
        out[0] = code;
        for (int i = 0; i < parts.length; i++) System.arraycopy(parts[i], 0, out, 1 + 4 * i, 4);
        return out;
    }
}
