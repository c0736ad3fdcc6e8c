/*
 * Runs the vehicle's Bluetooth screens under Robolectric against the stub Server and simulated
 * Vehicle devices, driving them as a user and Android would. A test logs in, which resets the
 * server tables, then walks from the vehicle list to a vehicle's screen and its control screen. It
 * then checks the dialogs, icons and toasts shown and the rows the server and device end up with.
 * Timeouts are reached by idling the main looper's clock, and closing a screen runs its stop and
 * destroy so the tests can check that the scans it began are withdrawn. GuardTest and FirmwareTest
 * reuse the static helpers.
 */
package com.alrenia.agency;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alrenia.agency.adapter.MainAdapter;
import com.alrenia.agency.ble.ScanActivity;
import com.alrenia.agency.main.CarBluetoothActivity;
import com.alrenia.agency.main.VehicleBlueActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import stub.Host;
import stub.Server;
import stub.Vehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CarBluetoothTest {

    /** The user has granted the app's permissions. */
    @Before
    public void services() {
        // Granted before each test so the screens' runtime permission checks pass without a
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /** The vehicle list's row for the bike code, tapped: the vehicle screen. */
    static Activity vehicle(Activity main, String bikecode) {
        // The list loads from the server, so the row is waited for for up to 20 s.
        ListView list = (ListView) main.findViewById(R.id.xListView);
        Host.until(() -> row(list, bikecode) >= 0, 20000);
        // row() indexes the wrapped adapter's data, so one is added to step over the header row in
        // front of it.
        list.performItemClick(null, row(list, bikecode) + 1, 0);
        Activity info = Host.follow(3000);
        // The screen is ready only when its control button is enabled and its text shows the code,
        // meaning the vehicle's details have arrived.
        Host.until(() -> info.findViewById(R.id.btn_car_control).isEnabled() && Host.texts(info.findViewById(android.R.id.content)).toString().contains(bikecode), 10000);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the phone's first location fix
        return info;
    }

    static int row(ListView l, String bikecode) {
        // Assumes the list's adapter is a HeaderViewListAdapter around a MainAdapter. It returns
        // -1 when no row has the code, which keeps the wait above polling.
        List<JSONObject> rows = ((MainAdapter) ((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter()).getData();
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).optString("bikecode").equals(bikecode)) return i;
        return -1;
    }

    /** A finger's tap: unlike performClick it does nothing on a disabled view. */
    static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        // Down and up share the down time t, 10 ms apart, at a point inside the view, so the
        // view's own touch handling decides whether a click happens.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        Host.settle(200);
    }

    static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // No dialog, or a dismissed one, gives empty text, so contains() checks fail instead of
        // throwing.
        return d != null && d.isShowing() ? Host.texts(d.getWindow().getDecorView()).toString() : "";
    }

    /** Waits out the connection timeout, then taps the retry dialog's 确定 while Android switches Bluetooth off and on. */
    static void retryAfterTimeout() {
        // Eighteen seconds of simulated time pass, enough for the screen's connection timeout to
        // fire and show its retry dialog.
        ShadowLooper.idleMainLooper(18, TimeUnit.SECONDS);
        assertTrue(dialog().contains("连接超时请再次尝试！"));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        adapter(BluetoothAdapter.STATE_OFF);
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        adapter(BluetoothAdapter.STATE_ON);
    }

    static void adapter(int state) {
        // Receivers of ACTION_STATE_CHANGED read the new state from EXTRA_STATE; the settle lets
        // them handle it before the next step.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        Host.settle(100);
    }

    /** Android's part when a screen is closed: it is destroyed. */
    static void close(Activity a) {
        a.finish();
        // finish alone does not run the lifecycle here, so stop and then destroy are called in
        // Android's order to reach the screen's teardown.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(a);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a);
        Host.settle(300);
    }

    static int image(View v) {
        // Gives the resource id the background drawable was loaded from, comparable with R.mipmap
        // ids.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    @Test
    public void connectsLocksOpensSeatReadsStatusAndSwapsBattery() {
        Vehicle v = Vehicle.add("C8FD19A00001", "EB-0001", 0);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.2655);
        here.setLongitude(120.1501);
        // This becomes the last known GPS fix; the status dialog and the uploaded bike row must
        // echo its latitude and longitude.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Activity car = App.tap(vehicle(App.login("13800000003"), "20230001"), R.id.btn_car_control);
        Button lock = (Button) car.findViewById(R.id.btn_lock);
        // The lock button is enabled once the device is connected; the settle gives the screen
        // time to post the CONNECT operation checked next.
        assertTrue(Host.until(lock::isEnabled, 10000));
        Host.settle(500);
        Server.R op = last("operations");
        assertEquals("1 CONNECT", op.s("bikeid") + " " + op.s("operatetype"));
        assertEquals(1, v.rentDays);
        assertEquals(R.mipmap.lock, image(lock));

        // The first press unlocks the locked vehicle and the second locks it again. Each waits
        // until the simulated device reports the new lock and guard state, and the 1200 ms settle
        // lets the icon follow.
        lock.performClick();
        assertTrue(dialog().contains("正在解锁中"));
        assertTrue(Host.until(() -> !v.locked && !v.guarded, 3000));
        Host.settle(1200);
        assertEquals(R.mipmap.unlock, image(lock));
        lock.performClick();
        assertTrue(dialog().contains("上锁中"));
        assertTrue(Host.until(() -> v.locked && v.guarded, 3000));

        App.tap(car, R.id.btn_seat_lock);
        assertEquals("鞍座锁解锁状态", App.toast());
        assertTrue(v.seatOpen);

        // The status reply now carries a fault, whose text must show in the dialog below.
        v.fault = 0x08;
        car.findViewById(R.id.btn_now_status).performClick();
        // The status dialog is up once its 关闭 button text is present.
        assertTrue(Host.until(() -> dialog().contains("关闭"), 10000));
        assertEquals("上传成功", App.toast());
        assertTrue(dialog(), dialog().contains("电量:85%(17000/20000)\n故障信息:欠压保护故障\n固件版本:1.0.2\n纬度: 30.2655\n经度: 120.1501"));
        // Reading status also uploads it: the first bike row holds the battery level and latitude.
        Server.R bike = Server.table("bikes").get(0);
        assertEquals("85 30.2655", bike.s("electricity") + " " + bike.s("lat"));

        ShadowDialog.getLatestDialog().dismiss();
        // A battery swap is recorded as a new batterychanges row with the vehicle's id and the
        // level read before.
        car.findViewById(R.id.btn_change_bettary).performClick();
        assertTrue(Host.until(() -> "换电成功!".equals(App.toast()), 10000));
        assertEquals("1 85", last("batterychanges").s("bikeid") + " " + last("batterychanges").s("electricity"));
    }

    @Test
    public void byteProtocolVehicleUnlocksAndReportsBatteryByVoltage() {
        Vehicle v = Vehicle.add("C8FD19A00004", "EB-0004", 1);
        v.qremainder = 10000;
        Activity car = App.tap(vehicle(App.login("13800000003"), "20230004"), R.id.btn_car_control);
        Button lock = (Button) car.findViewById(R.id.btn_lock);
        assertTrue(Host.until(lock::isEnabled, 10000));
        lock.performClick();
        // This vehicle's unlock dialog asks the rider to hold the brake.
        assertTrue(dialog().contains("请长按刹车解锁"));
        assertTrue(Host.until(() -> !v.locked, 3000));
        Host.settle(1200);
        car.findViewById(R.id.btn_now_status).performClick();
        assertTrue(Host.until(() -> dialog().contains("关闭"), 10000));
        // For this vehicle the dialog shows only a percentage, without the remainder and capacity
        // pair of the first test, and the server row gets the same figure.
        assertTrue(dialog(), dialog().contains("电量:50%\n纬度"));
        assertEquals("50", Server.table("bikes").get(3).s("electricity"));
    }

    @Test
    public void timeoutOffersRetryAndUnboundVehicleIsRefused() {
        Activity main = App.login("13800000003");
        // Cleared after login, since login resets the tables; the first bike's bluetooth field is
        // then empty.
        Server.table("bikes").get(0).put("bluetooth", "");
        Activity info = vehicle(main, "20230001");
        info.findViewById(R.id.btn_car_control).performClick();
        Host.settle(300);
        // An unbound vehicle opens no control screen and only shows the dialog.
        assertNull(Host.nextStarted());
        assertTrue(dialog().contains("电动车未绑定蓝牙,请先设置蓝牙地址"));
        info.finish();

        // The control screen opens before the simulated device exists, so its first connection
        // attempt times out; the retry after the device is added connects.
        Activity car = App.tap(vehicle(main, "20230007"), R.id.btn_car_control);
        Vehicle.add("C8FD19A00007", "EB-0007", 0);
        retryAfterTimeout();
        assertTrue(Host.until(car.findViewById(R.id.btn_lock)::isEnabled, 10000));
        close(car);
        // Closing the screen must withdraw every scan it registered with the BLE scanner.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void picksNearbyDeviceForNewVehicle() {
        Vehicle.add("C8FD19A00009", "EB-0009", 0);
        Activity main = App.login("13800000003");
        // The floating button opens the add-vehicle dialog, whose scan entry opens the
        // nearby-device list.
        main.findViewById(R.id.fab).performClick();
        Host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_scan) != null, 10000);
        Dialog add = ShadowDialog.getLatestDialog();
        Activity scan = App.tap(add.findViewById(R.id.tv_scan));
        assertTrue(scan instanceof ScanActivity);
        View[] row = new View[1];
        // The array lets the lambda hand the found row out; the wait ends once a row shows the
        // device name.
        Host.until(() -> (row[0] = find(scan.findViewById(R.id.rv_scan), "EB-0009")) != null, 5000);
        assertTrue(Host.texts(row[0]).contains("C8:FD:19:A0:00:09"));
        row[0].performClick();
        // Delivers the scan screen's result to the list screen, which fills the dialog's address
        // field with the address without colons.
        Host.result(main, scan);
        assertEquals("C8FD19A00009", ((android.widget.TextView) add.findViewById(R.id.et_ble_address)).getText().toString());
        close(scan);
        Host.settle(200);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void vehicleOutOfReachOffersReconnect() {
        // No simulated device has this address, so after 8 s of idling the screen's timeout popup
        // must be showing.
        Activity blue = Host.open(VehicleBlueActivity.class, new Intent().putExtra("bleAddress", "C8FD19A00009").putExtra("bikeid", "9"));
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        PopupWindow tip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(tip != null && tip.isShowing() && Host.texts(tip.getContentView()).contains(blue.getString(R.string.connect_tip_time_out)));
    }

    /** Android 6 (API 23): the screen scans with the adapter's legacy scan. */
    @Test
    public void leavingStopsTheLegacyScan() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        Activity car = Host.open(CarBluetoothActivity.class, new Intent().putExtra("bleAddress", "C8FD19A00009").putExtra("bikeid", "9").putExtra("locktype", "1").putExtra("bleModel", "0"));
        // Waits for the screen to register a legacy scan callback on the adapter itself rather
        // than on the BLE scanner.
        assertTrue(Host.until(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty(), 5000));
        close(car);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    static View find(View list, String text) {
        // Only the list's current child views are searched, so a row that is not laid out is not
        // found.
        android.view.ViewGroup g = (android.view.ViewGroup) list;
        for (int i = 0; i < g.getChildCount(); i++) if (Host.texts(g.getChildAt(i)).contains(text)) return g.getChildAt(i);
        return null;
    }

    static Server.R last(String table) {
        List<Server.R> rows = Server.table(table);
        // Throws IndexOutOfBoundsException when the table is empty.
        return rows.get(rows.size() - 1);
    }
}
