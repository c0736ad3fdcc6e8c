/*
 * Exercises the vehicle screen: the marker's info-window texts, the map overlays, the toolbar
 * actions and the intents it starts for related screens. The toolbar actions cover the edit
 * dialog, enabling and disabling, long or short rent, and remote lock commands. list() sets up
 * location, signs in and waits for the vehicle list and the districts field; open() searches by
 * code, taps the single result and waits for the screen's location fix. Assertions read the bikes
 * and operations tables to see what each action stored, and Host.nextStarted to see which screen
 * was asked for. Several results differ by the signed-in account.
 */
package com.alrenia.agency;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alrenia.agency.adapter.MainAdapter;
import com.alrenia.agency.main.CarBluetoothActivity;
import com.alrenia.agency.main.CarHistoryLocationActivity;
import com.alrenia.agency.main.CarRentInfoActivity;
import com.alrenia.agency.main.OperationRecordActivity;
import com.alrenia.agency.main.ProblemReportActivity;
import com.alrenia.agency.main.UpgradeBluetoothActivity;
import com.alrenia.agency.main.UpgradeVersionActivity;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stub.Host;
import stub.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The vehicle screen (CarInfoActivity), reached from the vehicle list. */
@RunWith(RobolectricTestRunner.class)
public class VehicleDetailTest {

    /** Grants location, puts the device at 30.27,120.15 and signs in; returns the vehicle list. */
    static Activity list(String user) {
        Context app = RuntimeEnvironment.getApplication();
        // Granting both location permissions and setting a GPS last-known location before sign-in
        // lets the screens read a position without prompting. The 30.27 latitude is later checked
        // as the circle's centre and as the latitude extra.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(30.27);
        l.setLongitude(120.15);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        Activity main = App.login(user);
        // Some accounts land on a main screen without the vehicle list; tapping ll_car_acount
        // opens it.
        if (main.findViewById(R.id.xListView) == null) main = App.tap(main, R.id.ll_car_acount);
        ListView list = main.findViewById(R.id.xListView);
        // A count above 2 means at least one vehicle row besides the header and footer.
        Host.until(() -> list.getAdapter().getCount() > 2, 5000);
        Activity m = main; // the areas, handed on to the vehicle and map screens, come in the user's own reply
        // Reads the private districts field by reflection and waits until it is non-empty.
        Host.until(() -> !ReflectionHelpers.<String>getField(m, "districts").isEmpty(), 5000);
        return main;
    }

    /** Searches the list for the vehicle's code, taps its row and waits for its first location fix. */
    static Activity open(Activity main, String bikecode) {
        ListView list = main.findViewById(R.id.xListView);
        ((SearchView) main.findViewById(R.id.sv_car)).setQuery(bikecode, true);
        // The list's adapter is wrapped with the header and footer, so the MainAdapter is
        // unwrapped to read its data.
        MainAdapter ad = (MainAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Waits until the search has narrowed the data to exactly one row with the wanted code.
        Host.until(() -> ad.getData().size() == 1 && ad.getData().get(0).optString("bikecode").equals(bikecode), 5000);
        // Position 1 is the first data row, just after the header.
        list.performItemClick(null, 1, 0);
        return follow();
    }

    /** Starts the vehicle screen the app asked for and waits for its first location fix. */
    static Activity follow() {
        return fix(Host.follow(3000));
    }

    static Activity vehicle(String user, String bikecode) {
        return open(list(user), bikecode);
    }

    static Activity fix(Activity a) {
        // Idles the main looper by one second of clock so the screen's timed location work can
        // run, then settles for replies.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Host.settle(300);
        return a;
    }

    static AMap map(Activity a) {
        return ((MapView) a.findViewById(R.id.map)).getMap();
    }

    /** The texts of the open info window. */
    static String window(Activity a) {
        // Joins every text under the map view with newlines, so one contains() check covers the
        // whole window.
        return String.join("\n", Host.texts(a.findViewById(R.id.map)));
    }

    static Server.R row(String table, String key, String id) {
        // Returns the first row whose column equals the id, or null if none does.
        for (Server.R r : Server.table(table)) if (r.s(key).equals(id)) return r;
        return null;
    }

    static Server.R bike(String bikeid) {
        return row("bikes", "bikeid", bikeid);
    }

    /** Opens the vehicle's rent records, taps the rental of the member and picks the item of its "选择操作" list. */
    static void rental(Activity info, String truename, int item) {
        RecyclerView rv = App.tap(info, R.id.btn_rent_record).findViewById(R.id.rv_rent);
        // Waits up to 10 s for the rent list to fill.
        Host.until(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0, 10000);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View row = rv.findViewHolderForAdapterPosition(i).itemView;
            // Clicks every row whose texts include the name. The latest dialog is then used as the
            // list, with item serving as both position and id.
            if (Host.texts(row).toString().contains(truename)) row.performClick();
        }
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
    }

    static void menu(Activity a, int id) {
        shadowOf(a).clickMenuItem(id);
        Host.settle(300);
    }

    /** Presses a button of the dialog on top and waits for the replies. */
    static void press(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog on top may be the framework AlertDialog or the support one, so each is cast
        // on its own to reach getButton.
        View b = d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : ((android.support.v7.app.AlertDialog) d).getButton(which);
        b.performClick();
        // Settles for 800 ms, longer than menu's 300, so the confirmed action's request can be
        // answered.
        Host.settle(800);
    }

    static String message() {
        // android.R.id.message holds the message text for both kinds of alert dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static AlertDialog edit(Activity a) {
        // The edit item opens a framework AlertDialog, which ShadowAlertDialog records as the
        // latest one.
        menu(a, R.id.menu_change_activate);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void type(Dialog d, int id, String text) {
        ((TextView) d.findViewById(id)).setText(text);
    }

    /** Scans a code with the scanner screen the button opens and hands its result back. */
    static void scan(Activity a, View button, String text) throws Exception {
        // CAMERA is granted so the scanner screen opens without asking. QrScanTest.show feeds it
        // one frame holding the text, and Host.result returns the scanner's result to the screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity c = App.tap(button);
        QrScanTest.show(c, QrScanTest.frame(text));
        Host.result(a, c);
    }

    static Intent started(Class<?> cls) {
        // Consumes the next started intent. Its class must match, so an unexpected screen fails
        // the test.
        Intent i = Host.nextStarted();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void vehicleScreenShowsItsDataInTheMarkersWindowAndMyPosition() {
        Activity a = vehicle("13800000003", "20230004");
        String w = window(a);
        for (String s : new String[]{"车架:LV000000000000004", "车牌:20230004", "蓝牙:C8FD19A00004", "电量:45%", "锁类型：双撑", "终端:通畅",
                "出租状态:未出租(已启用)", "GPS状态：在线", "经纬度：30.263776,120.156225", "电池类型:XL-20", "长租类型:短租"}) {
            assertTrue(s, w.contains(s));
        }
        AMap m = map(a);
        assertEquals(2, m.getPolygons().size());
        assertEquals(30.27, m.getCircles().get(0).getOptions().getCenter().latitude, 1e-9);
        assertEquals(200, m.getCircles().get(0).getOptions().getRadius(), 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_battery_unlock).getVisibility());
        assertEquals("禁用车辆", ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().getItem(0).getTitle());
        assertEquals("设为长租", ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().getItem(9).getTitle());
    }

    @Test
    public void editSavesCodesLockTypeAndBatteryType() {
        Activity a = vehicle("13800000003", "20230001");
        AlertDialog d = edit(a);
        // The plate field is read-only for this account, unlike for 13800000004.
        assertFalse(d.findViewById(R.id.et_licence_plate).isEnabled());
        type(d, R.id.et_car_number, "20239999");
        type(d, R.id.et_imei, "862000000009999");
        d.findViewById(R.id.rb_type1).performClick();
        RadioGroup types = d.findViewById(R.id.rg_battery_type);
        // Battery types are picked by their label, clicking each radio button that reads TL-20.
        for (int i = 0; i < types.getChildCount(); i++) if (((RadioButton) types.getChildAt(i)).getText().equals("TL-20")) types.getChildAt(i).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("修改成功", App.toast());
        Server.R b = bike("1");
        // The saved row holds the new code and IMEI, locktype 0 from rb_type1, and the label TL-20
        // as batterytype.
        assertEquals("20239999 862000000009999 0 TL-20", b.s("bikecode") + " " + b.s("imei") + " " + b.s("locktype") + " " + b.s("batterytype"));
        assertTrue(Host.until(() -> window(a).contains("车牌:20239999") && window(a).contains("锁类型：双撑") && window(a).contains("电池类型:TL-20"), 5000)); // the refresh is a reply of its own
    }

    @Test
    public void editRefusesEmptyFieldsAndMissingLockOrBatteryType() {
        Activity main = list("13800000003");
        bike("11").put("locktype", "");
        bike("23").put("batterytype", "");
        Activity a = open(main, "20230001");
        AlertDialog d = edit(a);
        type(d, R.id.et_imei, "");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("输入不能为空!", App.toast());
        // The refused save leaves the stored IMEI unchanged.
        assertEquals("862000000000001", bike("1").s("imei"));
        edit(open(main, "20230011"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("请选择锁类型!", App.toast());
        edit(open(main, "20230023"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("请选择电池类型!", App.toast());
    }

    @Test
    public void enablesDisablesAndMarksLongOrShortRent() {
        Activity a = vehicle("13800000003", "20230001");
        menu(a, R.id.menu_activate);
        assertEquals("禁用成功", App.toast());
        assertEquals("1", bike("1").s("disabled"));
        menu(a, R.id.menu_activate);
        assertEquals("启用成功", App.toast());
        assertEquals("0", bike("1").s("disabled"));
        menu(a, R.id.menu_car_long);
        assertEquals("确定将此车设置为长租吗?", message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("设置成功", App.toast());
        assertEquals("1", bike("1").s("longrent"));
        assertTrue(window(a).contains("长租类型:长租"));
        assertEquals("设为短租", ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().getItem(9).getTitle());
        menu(a, R.id.menu_car_long);
        assertEquals("确定将此车设置为短租吗?", message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("0", bike("1").s("longrent"));
        assertTrue(window(a).contains("长租类型:短租"));
    }

    @Test
    public void theMenuWaitsForTheVehiclesData() {
        ListView list = list("13800000003").findViewById(R.id.xListView);
        Server.stop();
        list.performItemClick(null, 1, 0);
        Activity a = follow();
        for (int id : new int[]{R.id.menu_activate, R.id.menu_history_location, R.id.menu_problem_report, R.id.menu_operation_record}) menu(a, id);
        assertNull(Host.nextStarted());
        Server.start();
    }

    @Test
    public void remoteCommandsOnlyForTheLockTypesThatTakeThem() {
        Activity main = list("13800000003");
        Activity a = open(main, "20230001");
        int[] items = {R.id.menu_gps_lock, R.id.menu_gps_unlock, R.id.menu_gps_ble};
        String[] asks = {"是否上锁?", "是否解锁?", "是否重启蓝牙?"}, done = {"上锁成功", "解锁成功", "蓝牙重启成功"};
        for (int i = 0; i < 3; i++) {
            menu(a, items[i]);
            assertEquals(asks[i], message());
            press(DialogInterface.BUTTON_POSITIVE);
            assertEquals(done[i], App.toast());
        }
        assertEquals(View.GONE, a.findViewById(R.id.btn_battery_unlock).getVisibility());
        StringBuilder logged = new StringBuilder();
        // Collects the operatetype of every operations row for bike id 1, in table order.
        for (Server.R o : Server.table("operations")) if (o.s("bikeid").equals("1")) logged.append(o.s("operatetype")).append(' ');
        assertEquals("LOCK UNLOCK RESTARTBLUETOOTH ", logged.toString());
        a = open(main, "20230004");
        App.tap(a, R.id.btn_battery_unlock);
        assertEquals("是否解锁鞍座锁?", message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("鞍座锁解锁成功", App.toast());
        menu(open(main, "20230002"), R.id.menu_gps_lock);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("车辆离线", App.toast());
        Dialog asked = ShadowDialog.getLatestDialog();
        menu(open(main, "20230011"), R.id.menu_gps_unlock);
        assertEquals("此车暂不支持该功能！", App.toast());
        assertTrue(asked == ShadowDialog.getLatestDialog());
    }

    @Test
    public void menuAndButtonsOpenTheVehiclesOtherScreens() throws Exception {
        Activity main = list("13800000003");
        // Clearing bike 11's Bluetooth makes 20230011 show the unbound message at the end, and no
        // screen starts.
        bike("11").put("bluetooth", "");
        Activity a = open(main, "20230001");
        // Discards one queued started intent so the next started() call checks the menu's intent.
        Host.nextStarted();
        menu(a, R.id.menu_history_location);
        assertEquals("1", started(CarHistoryLocationActivity.class).getStringExtra("bikeid"));
        menu(a, R.id.menu_problem_report);
        assertEquals("20230001", new JSONObject(started(ProblemReportActivity.class).getStringExtra("Bike")).getString("bikecode"));
        menu(a, R.id.menu_operation_record);
        assertEquals("1", started(OperationRecordActivity.class).getStringExtra("bikeid"));
        menu(a, R.id.menu_operation_update);
        Intent up = started(UpgradeVersionActivity.class);
        assertEquals("C8FD19A00001", up.getStringExtra("Bluetooth"));
        assertFalse(up.getBooleanExtra("Local", true));
        a.findViewById(R.id.btn_rent_record).performClick();
        assertEquals("1", started(CarRentInfoActivity.class).getStringExtra("carNumber"));
        a.findViewById(R.id.btn_car_control).performClick();
        Intent ble = started(CarBluetoothActivity.class);
        // The extras joined by spaces are: the address, bikeid 1, bleModel 0, the device latitude
        // 30.27 and locktype 1.
        assertEquals("C8FD19A00001 1 0 30.27 1", ble.getStringExtra("bleAddress") + " " + ble.getStringExtra("bikeid") + " "
                + ble.getStringExtra("bleModel") + " " + ble.getStringExtra("latitude") + " " + ble.getStringExtra("locktype"));
        menu(open(main, "20230004"), R.id.menu_operation_update);
        assertEquals("此车暂不支持该功能！", App.toast());
        a = open(main, "20230009");
        a.findViewById(R.id.btn_car_control).performClick();
        // For 20230009 the control button first shows a popup. Nothing starts until its OK button
        // is pressed.
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNull(Host.nextStarted());
        pop.getContentView().findViewById(R.id.btn_rent_bike_ok).performClick();
        assertEquals("C8FD19A00009", started(CarBluetoothActivity.class).getStringExtra("bleAddress"));
        open(main, "20230011").findViewById(R.id.btn_car_control).performClick();
        assertEquals("电动车未绑定蓝牙,请先设置蓝牙地址", message());
        assertNull(Host.nextStarted());
    }

    @Test
    public void otherRolesGetTheBluetoothUpgradeAndNoRentRecord() {
        Activity a = vehicle("13800000001", "20230001");
        Host.nextStarted();
        menu(a, R.id.menu_operation_update);
        started(UpgradeBluetoothActivity.class);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_rent_record).getVisibility());
        a = vehicle("13800000004", "20230001");
        assertEquals(View.GONE, a.findViewById(R.id.btn_rent_record).getVisibility());
        assertTrue(edit(a).findViewById(R.id.et_licence_plate).isEnabled());
    }

    @Test
    public void aScannedCodeInACancelledEditLeavesTheVehicleAlone() throws Exception {
        Activity a = vehicle("13800000003", "20230001");
        AlertDialog d = edit(a);
        scan(a, d.findViewById(R.id.tv_scan_car_number), "$zupig{20230002}");
        assertEquals("20230002", ((TextView) d.findViewById(R.id.et_car_number)).getText().toString());
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        menu(a, R.id.menu_car_long);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(window(a), window(a).contains("车牌:20230001") && window(a).contains("长租类型:长租"));
    }

    @Test
    public void anEditedCodeAndBluetoothAddressAreWhatTheScreenUsesNext() {
        Activity main = list("13800000003");
        bike("1").put("bluetooth", "");
        Activity a = open(main, "20230001");
        a.findViewById(R.id.btn_car_control).performClick();
        assertEquals("电动车未绑定蓝牙,请先设置蓝牙地址", message());
        press(DialogInterface.BUTTON_POSITIVE);
        AlertDialog d = edit(a);
        type(d, R.id.et_car_number, "20239998");
        type(d, R.id.et_ble_address, "C8FD19A0FFFF");
        press(DialogInterface.BUTTON_POSITIVE);
        // Discards one queued started intent so started() below sees the control button's intent.
        Host.nextStarted();
        a.findViewById(R.id.btn_car_control).performClick();
        Intent ble = started(CarBluetoothActivity.class);
        assertEquals("C8FD19A0FFFF 20239998", ble.getStringExtra("bleAddress") + " " + ble.getStringExtra("carNumber"));
        menu(a, R.id.menu_car_long);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(window(a).contains("车牌:20239998") && window(a).contains("长租类型:长租"));
    }
}
