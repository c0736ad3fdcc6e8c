/*
 * Robolectric tests that sign in through App.login and drive the dashboard, the vehicle list, the
 * add-vehicle dialog, franchise switching and the navigation drawer. They then check the screens,
 * toasts and the stub Server's tables. Many expected figures are not typed in but counted from the
 * Server bikes table through bikes and n, so they follow the table's contents. Replies that arrive
 * later are awaited by polling with Host.until inside shows and toast, or by letting time pass
 * with Host.settle, and started screens are checked through the intents Host.nextStarted yields.
 * Some accounts land on the dashboard (tv_agency) and others straight on the vehicle list
 * (tv_sort), so each test waits on the view its start screen shows.
 */
package com.alrenia.agency;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alrenia.agency.adapter.MainAdapter;
import com.alrenia.agency.ble.ScanActivity;
import com.alrenia.agency.main.*;
import com.alrenia.agency.zxing.activity.CaptureActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stub.Host;
import stub.Server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screens: dashboard, franchise switch, vehicle list, search, add a vehicle, role drawers, leaving. */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {
    /**
     * HOME is the franchise name each signed-in account shows first, and tests wait for it before
     * acting; BINJIANG is the second entry of the switch popup and the one the search key 滨江
     * finds.
     */
    static final String HOME = "杭州西湖加盟商", BINJIANG = "杭州滨江加盟商";

    @Test
    public void dashboardShowsTheFranchiseFiguresAndPullRefreshes() throws Exception {
        // This account lands on the dashboard; the three figures are counted from C1 bikes: all of
        // them, the rented ones, and those neither rented nor disabled.
        Activity a = App.login("13800000001");
        assertEquals(HOME, shows(a, R.id.tv_agency, HOME));
        assertEquals(n("C1", null, null) + "", shows(a, R.id.tv_car_acount, n("C1", null, null) + "")); // the figures come in their own reply
        assertEquals(n("C1", "1", null) + "", text(a, R.id.tv_car_rent));
        assertEquals(n("C1", "0", "0") + "", text(a, R.id.tv_car_unrent));
        // Flips one unrented, enabled bike to rented in the store, so after the refresh the rented
        // figure must be one higher; n counts the store again, so it already includes the change.
        bikes("C1", "0", "0").get(0).put("rented", "1");
        SwipeRefreshLayout srl = a.findViewById(R.id.srl_dashboard);
        // The gesture only starts the spinner; the listener call below is what reloads the
        // figures.
        pull(srl);
        assertTrue(srl.isRefreshing());
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener"); // the spinner's animation, run only when drawn, ends in this call
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(srl)).onRefresh();
        assertEquals(n("C1", "1", null) + "", shows(a, R.id.tv_car_rent, n("C1", "1", null) + ""));
        assertFalse(srl.isRefreshing());
        // With the network off, a second refresh must still stop the spinner and show the
        // connect-to-network toast instead of new figures.
        App.net(a, false);
        pull(srl);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(srl)).onRefresh();
        Host.settle(300);
        assertEquals("请连接网络", App.toast());
        assertFalse(srl.isRefreshing());
    }

    @Test
    public void eachFigureOpensItsList() {
        Activity a = App.login("13800000001");
        shows(a, R.id.tv_agency, HOME);
        // Each row is {tile id, expected screen class, extra key, expected extra value};
        // two-element rows only check the screen, and a null value means the districts extra must
        // be a string starting with [[{.
        Object[][] tiles = {{R.id.ll_car_acount, MainActivity.class, "retentedStatus", 0}, {R.id.ll_car_unrent, MainActivity.class, "retentedStatus", 1},
                {R.id.ll_car_rent, MainActivity.class, "retentedStatus", 2}, {R.id.ll_carproblem_wait, CarProblemActivity.class, "FaultType", 0},
                {R.id.ll_user_report, CarProblemActivity.class, "FaultType", 0}, {R.id.ll_customer_report, CarProblemActivity.class, "FaultType", 1},
                {R.id.ll_shortrent_amount, CarRentingOrderActivity.class, "districts", null}, {R.id.ll_shortrent_overtime, CarRentingOrderActivity.class, "districts", null},
                {R.id.ll_longrent_deped, CarLongRentingOrderActivity.class, "districts", null}, {R.id.ll_summary, CarRentRecordActivity.class},
                {R.id.ll_long_rent_wait, LongRentApplyActivity.class}, {R.id.ll_memberverify_wait, VerifyManagerActivity.class},
                {R.id.ll_member_increase, CustomerManagerActivity.class}};
        for (Object[] t : tiles) {
            a.findViewById((Integer) t[0]).performClick();
            Intent i = Host.nextStarted();
            assertEquals(((Class<?>) t[1]).getName(), i.getComponent().getClassName());
            if (t.length > 2 && t[3] != null) assertEquals(t[3], i.getExtras().get((String) t[2]));
            if (t.length > 2 && t[3] == null) assertTrue(i.getStringExtra("districts").startsWith("[[{"));
        }
        // The not-rented tile also passes the franchise name as custname, which the list hands
        // back in its result when closed.
        a.findViewById(R.id.ll_car_unrent).performClick();
        assertEquals(HOME, Host.nextStarted().getStringExtra("custname"));
    }

    @Test
    public void vehicleListFiltersPagesRefreshesAndGoesBack() {
        Activity a = App.login("13800000001");
        shows(a, R.id.tv_agency, HOME);
        // App.tap opens the not-rented list; its label and rows must match the C1 bikes neither
        // rented nor disabled, compared as sorted code lists since the screen orders rows its own
        // way.
        Activity m = App.tap(a, R.id.ll_car_unrent);
        assertEquals("未出租(" + n("C1", "0", "0") + ")", shows(m, R.id.tv_sort, "未出租(" + n("C1", "0", "0") + ")"));
        assertEquals(codes(bikes("C1", "0", "0")), sorted(codes(m)));
        // The header's rented total counts every rented C1 bike whatever filter is chosen.
        assertEquals("当前租车:" + n("C1", "1", null) + "人", shows(m, R.id.tv_total_rented, "当前租车:" + n("C1", "1", null) + "人"));
        // Switching to all shows the full count of 46 but only 40 rows: the first page holds 40
        // and the other 6 come with more.
        sort(m, "全部");
        assertEquals("全部(46)", shows(m, R.id.tv_sort, "全部(46)"));
        assertEquals(40, codes(m).size());
        // Giving the eighth unrented bike an electricity of 1 and pulling to refresh must bring it
        // to the top of the list; the wait polls up to 4 s for the reload.
        Server.R low = bikes("C1", "0", "0").get(7);
        low.put("electricity", "1");
        pull(m.findViewById(R.id.xListView));
        Host.until(() -> codes(m).get(0).equals(low.s("bikecode")), 4000);
        assertEquals(low.s("bikecode"), codes(m).get(0));
        // Loading the next page adds the rest, so the rows then equal every C1 bike.
        more(m);
        assertEquals(codes(bikes("C1", null, null)), sorted(codes(m)));
        sort(m, "已出租");
        assertEquals("已出租(" + n("C1", "1", null) + ")", shows(m, R.id.tv_sort, "已出租(" + n("C1", "1", null) + ")"));
        assertEquals(codes(bikes("C1", "1", null)), sorted(codes(m)));
        sort(m, "未启用");
        assertEquals("未启用(" + n("C1", null, "1") + ")", shows(m, R.id.tv_sort, "未启用(" + n("C1", null, "1") + ")"));
        assertEquals(codes(bikes("C1", null, "1")), sorted(codes(m)));
        // The list opened from the dashboard keeps its drawer locked closed.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, ((DrawerLayout) m.findViewById(R.id.drawer_layout)).getDrawerLockMode(GravityCompat.START));
        // Back finishes the list with RESULT_OK and hands back the franchise name the dashboard
        // tile passed in.
        m.onBackPressed();
        assertTrue(m.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
        assertEquals(HOME, shadowOf(m).getResultIntent().getStringExtra("custname"));
    }

    @Test
    public void searchFindsAVehicleByCodeAndARowOpensItsDetail() throws Exception {
        // This account starts on the vehicle list itself, already showing all 46 bikes.
        Activity m = App.login("13800000003");
        shows(m, R.id.tv_sort, "全部(46)");
        // Searching a full code leaves that one bike; loading more afterwards must not add rows.
        search(m, "20230005");
        assertEquals("全部(1)", shows(m, R.id.tv_sort, "全部(1)"));
        assertEquals(Collections.singletonList("20230005"), codes(m));
        more(m);
        assertEquals(Collections.singletonList("20230005"), codes(m));
        ListView lv = m.findViewById(R.id.xListView);
        // Position and child 1 are used for the single row, one past the header view that the
        // wrapped adapter puts ahead of it.
        lv.performItemClick(lv.getChildAt(1), 1, 0);
        Intent i = Host.nextStarted();
        assertEquals(CarInfoActivity.class.getName(), i.getComponent().getClassName());
        // The opened vehicle is the fifth bike of the table, whose code was searched, and the
        // detail receives the three battery types as a JSON array string.
        assertEquals(Server.table("bikes").get(4).s("bikeid"), i.getStringExtra("bikeid"));
        assertEquals(3, new org.json.JSONArray(i.getStringExtra("batteryTypes")).length());
        // An unknown code gives an empty list and a count of 0.
        search(m, "88880000");
        assertEquals("全部(0)", shows(m, R.id.tv_sort, "全部(0)"));
        assertTrue(codes(m).isEmpty());
    }

    @Test
    public void aRowOpensItsVehicleBeforeTheBatteryTypesCome() {
        Activity a = App.login("13800000001");
        shows(a, R.id.tv_agency, HOME);
        // The battery types are taken out of the store before the list opens and put back only
        // after it has loaded, so the row opens the detail without a batteryTypes extra.
        Object types = Server.store().remove("batterytypes");
        Activity m = App.tap(a, R.id.ll_car_acount);
        shows(m, R.id.tv_sort, "全部(46)");
        Server.store().put("batterytypes", types);
        ListView lv = m.findViewById(R.id.xListView);
        lv.performItemClick(lv.getChildAt(1), 1, 0);
        Intent i = Host.nextStarted();
        assertEquals(CarInfoActivity.class.getName(), i.getComponent().getClassName());
        assertNull(i.getStringExtra("batteryTypes"));
    }

    @Test
    public void addVehicleFromTheDialog() {
        Activity m = App.login("13800000003");
        shows(m, R.id.tv_sort, "全部(46)");
        AlertDialog d = addDialog(m);
        RadioGroup types = d.findViewById(R.id.rg_battery_type);
        // The dialog's battery-type radio buttons are built from the store's batterytypes list,
        // three labels in the same order.
        assertEquals(Server.store().get("batterytypes"), Arrays.asList(label(types, 0), label(types, 1), label(types, 2)));
        fill(d, "20239999", "LV0000000000009999", "862000000009999", "C8FD19A09999");
        // rb_type2 is the second lock type; the store records it as locktype 1.
        d.findViewById(R.id.rb_type2).performClick();
        // Picking two battery types in turn leaves only the last one checked.
        battery(d, "XL-20");
        battery(d, "XL-16");
        assertEquals(1, checked(types));
        confirm(d);
        assertEquals("添加成功", toast("添加成功"));
        // The new bike is the 47th C1 bike (index 46) with the fields as typed, and the reloaded
        // list shows it first with the count raised to 47.
        Server.R b = bikes("C1", null, null).get(46);
        assertEquals(Arrays.asList("20239999", "LV0000000000009999", "862000000009999", "C8FD19A09999", "1", "XL-16"),
                Arrays.asList(b.s("bikecode"), b.s("vin"), b.s("imei"), b.s("bluetooth"), b.s("locktype"), b.s("batterytype")));
        assertEquals("全部(47)", shows(m, R.id.tv_sort, "全部(47)"));
        assertEquals("20239999", codes(m).get(0));
    }

    @Test
    public void addVehicleChecksItsFieldsAndTypes() {
        Activity m = App.login("13800000003");
        shows(m, R.id.tv_sort, "全部(46)");
        // The table size is kept to prove that none of the failed attempts adds a bike.
        int before = Server.table("bikes").size();
        AlertDialog d = addDialog(m);
        // The checks come in a fixed order: an empty field first, then a missing lock type, then a
        // missing battery type, and last the server's duplicate-code refusal; each case opens a
        // fresh dialog.
        fill(d, "20239999", "", "862000000009999", "C8FD19A09999");
        d.findViewById(R.id.rb_type1).performClick();
        battery(d, "TL-20");
        confirm(d);
        assertEquals("输入不能为空!", App.toast());
        d = addDialog(m);
        fill(d, "20239999", "LV9", "862000000009999", "C8FD19A09999");
        confirm(d);
        assertEquals("请选择锁类型!", App.toast());
        d = addDialog(m);
        fill(d, "20239999", "LV9", "862000000009999", "C8FD19A09999");
        d.findViewById(R.id.rb_type1).performClick();
        confirm(d);
        assertEquals("请选择电池类型!", App.toast());
        d = addDialog(m);
        // 20230001 is a code already in the table, so the add is refused and nothing is stored.
        fill(d, "20230001", "LV9", "862000000009999", "C8FD19A09999");
        d.findViewById(R.id.rb_type1).performClick();
        battery(d, "TL-20");
        confirm(d);
        assertEquals("车牌号已存在", toast("车牌号已存在"));
        assertEquals(before, Server.table("bikes").size());
        d = addDialog(m);
        // The two scan buttons and tv_qr open CaptureActivity, and tv_scan opens the Bluetooth
        // ScanActivity.
        Object[][] scans = {{R.id.tv_scan_car_number, CaptureActivity.class}, {R.id.tv_scan_licence_plate, CaptureActivity.class},
                {R.id.tv_qr, CaptureActivity.class}, {R.id.tv_scan, ScanActivity.class}};
        for (Object[] s : scans) {
            d.findViewById((Integer) s[0]).performClick();
            assertEquals(((Class<?>) s[1]).getName(), Host.nextStarted().getComponent().getClassName());
        }
    }

    @Test
    public void switchFranchiseFromThePopup() {
        // This account may switch franchise; tapping the name on the dashboard opens a popup
        // listing its three franchises.
        Activity a = App.login("13800000006");
        shows(a, R.id.tv_agency, HOME);
        a.findViewById(R.id.tv_agency).performClick();
        assertTrue(popup().isShowing());
        assertEquals(Arrays.asList(HOME, BINJIANG, "杭州萧山加盟商"), items(R.id.lv_sort));
        // Picking one reloads the figures for C2 and moves the server user's custid to C2.
        pick(R.id.lv_sort, BINJIANG);
        assertEquals(n("C2", null, null) + "", shows(a, R.id.tv_car_acount, n("C2", null, null) + ""));
        assertEquals(BINJIANG, text(a, R.id.tv_agency));
        assertEquals("C2", Server.user().s("custid"));
        // An account starting on the vehicle list switches through its ll_agency popup, and the
        // list reloads with the two bikes of C3.
        Activity m = App.login("13800000004");
        shows(m, R.id.tv_agency, HOME);
        m.findViewById(R.id.ll_agency).performClick();
        pick(R.id.lv_agency, "杭州萧山加盟商");
        assertEquals("全部(2)", shows(m, R.id.tv_sort, "全部(2)"));
        assertEquals(codes(bikes("C3", null, null)), sorted(codes(m)));
        assertEquals("杭州萧山加盟商", text(m, R.id.tv_agency));
    }

    @Test
    public void switchFranchiseThroughTheSearchWithTenOrMore() {
        // For this account the name opens SearchLocationActivity listing 12 franchises; a typed
        // key narrows them to one, and picking it reloads the figures for C2.
        Activity a = App.login("13800000001");
        shows(a, R.id.tv_agency, HOME);
        assertEquals(BINJIANG, searchPick(a, R.id.tv_agency, 12, "滨江"));
        assertEquals(n("C2", null, null) + "", shows(a, R.id.tv_car_acount, n("C2", null, null) + ""));
        assertEquals(BINJIANG, text(a, R.id.tv_agency));
        assertEquals(HOME, searchPick(a, R.id.tv_agency, 12, "西湖")); // the account's own franchise, not among its relations
        assertEquals(n("C1", null, null) + "", shows(a, R.id.tv_car_acount, n("C1", null, null) + ""));
        // Picking the home franchise again also sets the server user back to C1.
        assertEquals("C1", Server.user().s("custid"));
        // A list-screen account switches the same way; the franchise it picks has no bikes, so the
        // count reads 0.
        Activity m = App.login("13800000005");
        shows(m, R.id.tv_agency, HOME);
        assertEquals("宁波海曙加盟商", searchPick(m, R.id.ll_agency, 12, "宁波"));
        assertEquals("全部(0)", shows(m, R.id.tv_sort, "全部(0)"));
        assertEquals("宁波海曙加盟商", text(m, R.id.tv_agency));
    }

    @Test
    public void drawerItemsOpenTheirScreensAndSettingsLogsOut() {
        // Each row pairs a drawer menu item with the screen it must start.
        Object[][] targets = {{R.id.rent_order, CarRentingOrderActivity.class}, {R.id.car_map, ShowCarActivity.class}, {R.id.rent_record, CarRentRecordActivity.class},
                {R.id.customer_manager, CustomerManagerActivity.class}, {R.id.month_card_order, MonthCardOrderActivity.class},
                {R.id.consumer_phone, ConsumerPhoneActivity.class}, {R.id.car_problem, CarProblemActivity.class}, {R.id.verify_manager, VerifyManagerActivity.class},
                {R.id.server_manager, ServerManagerActivity.class}, {R.id.long_rent_apply, LongRentApplyActivity.class},
                {R.id.long_rent_order, CarLongRentingOrderActivity.class}, {R.id.rent_cars_status, CarsRentStateActivity.class}, {R.id.main_setting, SettingActivity.class}};
        Activity a = null;
        // The first account starts on the list screen and the second on the dashboard; a keeps the
        // second for the settings check after the loop.
        for (String user : new String[]{"13800000003", "13800000002"}) {
            a = App.login(user);
            shows(a, R.id.tv_agency, HOME);
            NavigationView nv = a.findViewById(R.id.nav_view);
            // The drawer header shows the signed-in user's real name from the server.
            assertEquals(Server.user().s("truename"), ((TextView) nv.getHeaderView(0).findViewById(R.id.tv_username)).getText().toString());
            for (Object[] t : targets) {
                // Items missing from this role's menu are skipped rather than failed.
                if (nv.getMenu().findItem((Integer) t[0]) == null) continue;
                nv.getMenu().performIdentifierAction((Integer) t[0], 0);
                Intent i = Host.nextStarted();
                assertEquals(((Class<?>) t[1]).getName(), i.getComponent().getClassName());
                if (i.hasExtra("districts")) assertTrue(i.getStringExtra("districts").startsWith("[[{"));
            }
        }
        // The settings screen's submit button signs out, leading to QuickLoginActivity.
        Activity s = App.drawer(a, R.id.main_setting);
        assertTrue(s instanceof SettingActivity);
        assertTrue(App.tap(s, R.id.btn_setting_submit) instanceof QuickLoginActivity);
    }

    @Test
    public void eachRoleGetsItsMenuAndItsRights() {
        // Resource entry names of every drawer item, in menu order, separated by spaces.
        String all = "car_map rent_cars_status rent_order long_rent_order long_rent_apply rent_record month_card_order customer_manager verify_manager car_problem server_manager consumer_phone main_setting";
        // Each row is {account, expected menu items in order, whether the franchise control is
        // enabled}.
        String[][] roles = {{"13800000001", all, "true"}, {"13800000002", all, "false"},
                {"13800000006", "car_map rent_cars_status rent_order long_rent_order rent_record month_card_order customer_manager car_problem main_setting", "true"},
                {"13800000003", "car_map rent_order long_rent_order car_problem main_setting", "false"},
                {"13800000008", "car_map rent_order long_rent_order car_problem main_setting", "true"},
                {"13800000004", "car_map car_problem main_setting", "true"}, {"13800000005", all, "true"}};
        for (String[] r : roles) {
            Activity a = App.login(r[0]);
            shows(a, R.id.tv_agency, HOME);
            List<String> menu = new ArrayList<>();
            NavigationView nv = a.findViewById(R.id.nav_view);
            for (int i = 0; i < nv.getMenu().size(); i++) {
                String name = a.getResources().getResourceEntryName(nv.getMenu().getItem(i).getItemId());
                // Items whose names are not in all are left out; the test matches substrings of
                // the joined string.
                if (all.contains(name)) menu.add(name);
            }
            assertEquals(r[0], r[1], String.join(" ", menu));
            // The dashboard uses tv_agency and the list screen ll_agency as its franchise control.
            View agency = a.findViewById(a instanceof MainGlyActivity ? R.id.tv_agency : R.id.ll_agency);
            assertEquals(r[0], Boolean.valueOf(r[2]), agency.isEnabled());
        }
        // This account sees the dashboard, but tapping these two tiles must start no screen.
        Activity obs = App.login("13800000006");
        shows(obs, R.id.tv_agency, HOME);
        obs.findViewById(R.id.ll_car_acount).performClick();
        obs.findViewById(R.id.ll_long_rent_wait).performClick();
        assertNull(Host.nextStarted());
    }

    @Test
    public void backTwiceLeavesTheMainScreens() {
        for (String user : new String[]{"13800000002", "13800000003"}) {
            Activity a = App.login(user);
            DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
            // With the drawer open, back only closes it and shows no toast.
            drawer.openDrawer(GravityCompat.START, false);
            int toasts = ShadowToast.shownToastCount();
            a.onBackPressed();
            assertEquals(toasts, ShadowToast.shownToastCount());
            drawer.closeDrawer(GravityCompat.START, false); // the drawer's slide ends
            // The first back shows the press-again toast and keeps the screen; after over 3 s that
            // window has passed, so the next back only toasts again and the one right after
            // finishes.
            a.onBackPressed();
            assertEquals("再按一次退出应用", App.toast());
            assertFalse(a.isFinishing());
            Host.settle(3100); // the code reads the wall clock
            a.onBackPressed();
            assertFalse(a.isFinishing());
            a.onBackPressed();
            assertTrue(a.isFinishing());
        }
    }

    // ---- helpers ----


    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits up to 5 s for the view to show the text; returns what it shows. */
    static String shows(Activity a, int id, String want) {
        Host.until(() -> want.equals(text(a, id)), 5000);
        return text(a, id);
    }

    /**
     * Polls up to 5 s for the latest toast to read want, then returns whatever the latest toast
     * reads, so a failed wait shows the actual text.
     */
    static String toast(String want) {
        Host.until(() -> want.equals(App.toast()), 5000);
        return App.toast();
    }

    /** The store's bikes of a franchise; null matches any rented / disabled value. */
    static List<Server.R> bikes(String cust, String rented, String disabled) {
        List<Server.R> l = new ArrayList<>();
        for (Server.R b : Server.table("bikes"))
            if (b.s("custid").equals(cust) && (rented == null || b.s("rented").equals(rented)) && (disabled == null || b.s("disabled").equals(disabled))) l.add(b);
        return l;
    }

    /**
     * Counts the matching bikes; for example n("C1", "0", "0") counts C1 bikes that are neither
     * rented nor disabled.
     */
    static int n(String cust, String rented, String disabled) {
        return bikes(cust, rented, disabled).size();
    }

    /**
     * Codes of store bikes, sorted so they compare with a sorted copy of the list's codes.
     */
    static List<String> codes(List<Server.R> bikes) {
        List<String> l = new ArrayList<>();
        for (Server.R b : bikes) l.add(b.s("bikecode"));
        return sorted(l);
    }

    /** The bike codes of the list's rows, in order. */
    static List<String> codes(Activity m) {
        // ListView wraps MainAdapter in a HeaderViewListAdapter once headers or footers are added,
        // so the rows are read from the wrapped adapter's data, including rows not laid out.
        ListView lv = m.findViewById(R.id.xListView);
        List<String> out = new ArrayList<>();
        for (JSONObject o : ((MainAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter()).getData()) out.add(o.optString("bikecode"));
        return out;
    }

    /**
     * Sorts the given list in place and returns that same list, so the caller's list is changed.
     */
    static List<String> sorted(List<String> l) {
        Collections.sort(l);
        return l;
    }

    /**
     * Depth-first search for a TextView whose text equals the given one; returns the first in
     * child order, or null.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** A finger pulls the view down from its top and lets go. */
    static void pull(View v) {
        // The finger goes down at y 10, moves ten times by 40 px every 10 ms to y 410, and lifts
        // at 120 ms.
        long t = SystemClock.uptimeMillis();
        float y = 10;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        for (int i = 1; i <= 10; i++) v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, y += 40, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, y, 0));
    }

    /** Scrolls the vehicle list to its end, taps "查看更多" and waits for the next page. */
    static void more(Activity m) {
        ListView lv = m.findViewById(R.id.xListView);
        // Selecting the second-to-last position brings the footer with the more button into view,
        // since find only walks child views that exist; if it is absent, find returns null and the
        // click throws.
        lv.setSelection(lv.getCount() - 2);
        Host.settle(300);
        find(lv, "查看更多").performClick();
        Host.settle(2000);
    }

    static void search(Activity m, String code) {
        ((SearchView) m.findViewById(R.id.sv_car)).setQuery(code, true);
        Host.settle(300);
    }

    static PopupWindow popup() {
        // The latest popup window Robolectric recorded for the app; items and pick read their
        // lists from it.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static List<String> items(int listId) {
        ListView lv = popup().getContentView().findViewById(listId);
        List<String> l = new ArrayList<>();
        // Entries are compared by toString, the names the tests expect to see.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) l.add(lv.getAdapter().getItem(i).toString());
        return l;
    }

    static void pick(int listId, String name) {
        ListView lv = popup().getContentView().findViewById(listId);
        // The click goes straight to the list with a null view at the name's index; a name not
        // listed gives index -1.
        int i = items(listId).indexOf(name);
        lv.performItemClick(null, i, i);
    }

    static void sort(Activity m, String name) {
        // Opens the filter popup from the sort label and picks the filter by its name.
        m.findViewById(R.id.tv_sort).performClick();
        pick(R.id.lv_sort, name);
    }

    /** Taps the franchise name, finds one in the search screen and hands the pick back; returns it. */
    static String searchPick(Activity a, int id, int count, String key) {
        // The pick finishes the search screen; Host.result then delivers its result to the caller,
        // and the resume below lets the caller reload.
        Activity s = App.tap(a, id);
        assertTrue(s instanceof SearchLocationActivity);
        ListView lv = s.findViewById(R.id.lv_city);
        assertEquals(count, lv.getCount());
        App.type(s, R.id.et_search, key);
        assertEquals(1, lv.getCount());
        String name = lv.getAdapter().getItem(0).toString();
        lv.performItemClick(null, 0, 0);
        assertTrue(s.isFinishing());
        Host.result(a, s);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a); // Android resumes the caller after the result
        Host.settle(300);
        return name;
    }

    /** Taps the add button (over two seconds after the last tap) and returns the dialog. */
    static AlertDialog addDialog(Activity m) {
        Host.settle(2100); // the code reads the wall clock
        m.findViewById(R.id.fab).performClick();
        Host.settle(300);
        // The newest AlertDialog is returned, so after a refused confirm the next call gets the
        // new dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void confirm(AlertDialog d) {
        // Taps OK and lets 100 ms pass for the validation toast or the request.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(100);
    }

    static void fill(AlertDialog d, String code, String vin, String imei, String ble) {
        // Fields in order: vehicle code, licence plate field (the VIN), IMEI and Bluetooth
        // address.
        int[] ids = {R.id.et_car_number, R.id.et_licence_plate, R.id.et_imei, R.id.et_ble_address};
        String[] v = {code, vin, imei, ble};
        for (int i = 0; i < 4; i++) ((TextView) d.findViewById(ids[i])).setText(v[i]);
    }

    static void battery(AlertDialog d, String type) {
        RadioGroup g = d.findViewById(R.id.rg_battery_type);
        // Clicks every button whose label equals type.
        for (int i = 0; i < g.getChildCount(); i++) if (label(g, i).equals(type)) g.getChildAt(i).performClick();
    }

    static String label(RadioGroup g, int i) {
        return ((RadioButton) g.getChildAt(i)).getText().toString();
    }

    /**
     * Counts checked buttons, used to prove only one stays checked.
     */
    static int checked(RadioGroup g) {
        int n = 0;
        for (int i = 0; i < g.getChildCount(); i++) if (((RadioButton) g.getChildAt(i)).isChecked()) n++;
        return n;
    }
}
