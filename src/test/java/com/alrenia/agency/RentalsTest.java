/*
 * Drives the rental screens: a vehicle's rent record for a day, the income summary, the short- and
 * long-rent order lists, the vehicle usage list and long-rent applications. Every test signs in,
 * opens its screen through the drawer or a tap, and acts through list rows and the dialogs they
 * open. The outcome is read from toasts, started intents and the rows of Server's orders, bikes
 * and applies tables. The helpers at the end hold the common steps, and each settles Host for a
 * fixed time after acting so replies and reloads land before the next check.
 */
package com.alrenia.agency;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alrenia.agency.main.CarInfoActivity;
import com.alrenia.agency.main.CarRentInfoActivity;
import com.alrenia.agency.main.ShowLastLocationActivity;
import com.alrenia.agency.util.DateUtil;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import stub.Host;
import stub.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Rentals and orders: a vehicle's rentals, income, short- and long-rent orders, usage states, long-rent applications. */
@RunWith(RobolectricTestRunner.class)
public class RentalsTest {
    /**
     * ORDERS is the list of both order screens and LIST the list of the usage and application
     * screens; both are read through a HeaderViewListAdapter with a header at position 0.
     */
    static final int ORDERS = R.id.xListView_renting_order, LIST = R.id.customer_list;

    @Test
    public void aVehiclesRentalsForADayAndWhatCanBeDoneWithThem() {
        Activity st = App.drawer(App.login("13800000002"), R.id.rent_cars_status);
        // 20230002 has two rentals on the day shown: 陈一's running short rent and 刘四's finished
        // one.
        Activity info = rentRecord(st, "20230002");
        assertEquals(2, rent(info).getAdapter().getItemCount());
        assertTrue(shown(info), shown(info).contains("姓名：陈一 账号：13700000001 短租  租用中") && shown(info).contains("姓名：刘四 账号：13700000004 短租  已还车"));
        tapRent(info, 1);
        // Item 1 of a finished rental shows the return location and passes its latitude as a
        // string; on the running rental the same item is the forced return.
        pick(1); // 还车位置
        Intent last = Host.nextStarted();
        assertEquals(ShowLastLocationActivity.class.getName(), last.getComponent().getClassName());
        assertEquals("30.261259", last.getStringExtra("latitude"));
        tapRent(info, 0);
        pick(2); // 历史轨迹 of a running rental: up to now
        // For a running rental the track ends now, so endtime must be filled rather than empty.
        assertFalse(Host.nextStarted().getStringExtra("endtime").isEmpty());
        tapRent(info, 0);
        // Item 0 asks to call the renter and dials only after confirming.
        pick(0);
        ok();
        assertDials("13700000001");
        tapRent(info, 0);
        pick(1); // 意外还车
        // The forced return first shows the account balance, 20.0元 here, and only confirming ends
        // order 501.
        assertTrue(text(dialog()).contains("当前账户余额：20.0元"));
        ok();
        assertEquals("还车成功", App.toast());
        assertEquals("FINISH", find("orders", "orderid", "501").s("orderstatus"));
        assertTrue(Host.until(() -> !shown(info).contains("租用中"), 3000));

        // Two days back has no rentals: the toast says so and the list empties.
        click(info, R.id.btn_date);
        date(-2);
        assertEquals("没有出租信息", App.toast());
        assertEquals(0, rent(info).getAdapter().getItemCount());

        // For the long rent on 20230040, item 1 ends order 511 without a confirm dialog.
        Activity lng = rentRecord(st, "20230040");
        tapRent(lng, 0);
        pick(1); // 长租还车
        assertEquals("还车成功", App.toast());
        assertEquals("FINISH", find("orders", "orderid", "511").s("orderstatus"));
    }

    @Test
    public void aForcedReturnShowsTheOrderFirstAndIsRetriedAfterASilentSignIn() {
        Activity info = rentRecord(App.drawer(App.login("13800000001"), R.id.rent_cars_status), "20230002");
        tapRent(info, 0);
        pick(1);
        // Cancelling the balance dialog must leave the order RENTING.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("RENTING", find("orders", "orderid", "501").s("orderstatus"));
        tapRent(info, 0);
        pick(1);
        // With the session dropped by Server.signOut(false), confirming must still end order 501;
        // that happens only after a silent sign-in and a retry, hence the wait.
        Server.signOut(false);
        ok();
        assertTrue(Host.until(() -> "FINISH".equals(find("orders", "orderid", "501").s("orderstatus")), 3000));
    }

    @Test
    public void incomeOverviewAndForADateRange() {
        Activity rec = App.tap(App.login("13800000002"), R.id.ll_summary);
        // Today shows 6.00 taken and 5.00 received, yesterday 6.00 taken; the range of yesterday
        // to today sums to 12.00 = 6.00 + 6.00 and 11.00, so yesterday's received amount is 6.00.
        assertEquals("6.00元", text(rec, R.id.today_money));
        assertEquals("5.00元", text(rec, R.id.today_rel));
        assertEquals("6.00元", text(rec, R.id.yes_money));
        Dialog choose = range(rec, -1, 0);
        ok(choose);
        // Choosing a range swaps the today panel for the range panel.
        assertEquals(View.GONE, rec.findViewById(R.id.today_lin).getVisibility());
        assertEquals(View.VISIBLE, rec.findViewById(R.id.all_lin).getVisibility());
        assertTrue(text(rec, R.id.show_time).endsWith("起~" + DateUtil.getNowDate() + " 止"));
        assertEquals("12.00元", text(rec, R.id.all_money));
        assertEquals("11.00元", text(rec, R.id.all_rel));
    }

    @Test
    public void theDateRangeMustBeChosenAndInOrder() {
        Activity rec = App.tap(App.login("13800000002"), R.id.ll_summary);
        click(rec, R.id.btn_date);
        // Confirming with no dates, or with a start after the end, is refused with 请选择正确日期 and the
        // range panel stays hidden.
        ok(dialog());
        assertEquals("请选择正确日期", App.toast());
        ok(range(rec, 0, -1));
        assertEquals("请选择正确日期", App.toast());
        assertEquals(View.GONE, rec.findViewById(R.id.all_lin).getVisibility());
    }

    @Test
    public void shortRentOrdersSearchCallViewAndForceReturn() {
        Activity list = App.drawer(App.login("13800000002"), R.id.rent_order);
        List<String> r = rows(list, ORDERS);
        assertEquals(3, r.size());
        // Time used is shown in days, hours and minutes, and its color differs: red on the first
        // row, black on the second.
        assertTrue(r.get(0), r.get(0).matches("车牌号：20230009 账号：13700000003 姓名：黄三 开始：.* 已用时：1天6小时0分"));
        assertEquals(Color.RED, color(list, 0, R.id.tv_use_time));
        assertEquals(Color.BLACK, color(list, 1, R.id.tv_use_time));
        // A search by account narrows the list to one order; item 0 of its dialog calls the
        // member, item 1 opens the vehicle by bikeid.
        search(list, "13700000002");
        assertEquals(1, rows(list, ORDERS).size());
        row(list, ORDERS, 0);
        pick(0);
        ok();
        assertDials("13700000002");
        row(list, ORDERS, 0);
        pick(1);
        Intent car = Host.nextStarted();
        assertEquals(CarInfoActivity.class.getName(), car.getComponent().getClassName());
        assertEquals("5", car.getStringExtra("bikeid"));
        // Load-more finds no further page, so after the forced return the list must reload page 1
        // and drop to 2 rows rather than keep the old ones.
        more(list, ORDERS); // none more: the return reloads page 1
        row(list, ORDERS, 0);
        pick(2);
        // The forced return shows the member's balance, 32.5元 here, before ending order 502.
        assertTrue(text(dialog()).contains("当前账户余额：32.5元"));
        ok();
        assertEquals("还车成功", App.toast());
        assertEquals("FINISH", find("orders", "orderid", "502").s("orderstatus"));
        assertTrue(Host.until(() -> rows(list, ORDERS).size() == 2, 3000));
    }

    @Test
    public void longRentOrdersMarkedSoonDueReturnSwapCallAndView() {
        Activity list = App.drawer(App.login("13800000002"), R.id.long_rent_order);
        List<String> r = rows(list, ORDERS);
        assertEquals(3, r.size());
        assertTrue(r.get(0), r.get(0).startsWith("车牌号：20230042 账号：13700000006 姓名：何六"));
        // Rows marked soon due have a red end time; the third row's is black.
        assertEquals(Color.RED, color(list, 0, R.id.tv_end_time));
        assertEquals(Color.RED, color(list, 1, R.id.tv_end_time));
        assertEquals(Color.BLACK, color(list, 2, R.id.tv_end_time));
        more(list, ORDERS); // none more: each action reloads page 1
        row(list, ORDERS, 2);
        // Item 3 changes the vehicle: order 511 gets 20230001, bike 1 becomes rented and bike 40
        // free again.
        pick(3); // 更换车辆
        ((TextView) dialog().findViewById(R.id.et_car_number)).setText("20230001");
        ok();
        assertEquals("更换成功", App.toast());
        assertEquals("20230001", find("orders", "orderid", "511").s("bikecode"));
        assertEquals("1", find("bikes", "bikeid", "1").s("rented"));
        assertEquals("0", find("bikes", "bikeid", "40").s("rented"));
        assertTrue(Host.until(() -> rows(list, ORDERS).toString().contains("车牌号：20230001"), 3000));
        row(list, ORDERS, 0);
        // Row 0 here is order 513; returning it drops the list to 2 rows, after which row 0
        // belongs to the member on 13700000005 with bikeid 41.
        pick(1); // 长租还车
        ok();
        assertEquals("还车成功", App.toast());
        assertEquals("FINISH", find("orders", "orderid", "513").s("orderstatus"));
        assertTrue(Host.until(() -> rows(list, ORDERS).size() == 2, 3000));
        row(list, ORDERS, 0);
        pick(0);
        ok();
        assertDials("13700000005");
        row(list, ORDERS, 0);
        pick(2);
        assertEquals("41", Host.nextStarted().getStringExtra("bikeid"));
    }

    @Test
    public void aChangeOfVehicleNeedsAFreeVehicle() {
        Activity list = App.drawer(App.login("13800000002"), R.id.long_rent_order);
        row(list, ORDERS, 2);
        // An empty vehicle code is refused, and so is 20230002, which is already rented, leaving
        // order 511 on its vehicle.
        pick(3);
        ok();
        assertEquals("输入不能为空!", App.toast());
        row(list, ORDERS, 2);
        pick(3);
        ((TextView) dialog().findViewById(R.id.et_car_number)).setText("20230002");
        ok();
        assertEquals("该车辆已出租", App.toast());
        assertEquals("20230040", find("orders", "orderid", "511").s("bikecode"));
    }

    @Test
    public void searchKeepsItsTermWhenMoreOrdersAreLoaded() {
        Activity home = App.login("13800000002");
        // 62 copies, 41 of short order 501 and 21 of long order 511, each with a 139 account; the
        // short list's first search page shows 40 and the long list's 20, so load-more must add
        // exactly one row with the term still applied.
        for (int i = 0; i < 62; i++) {
            Server.R o = new Server.R();
            o.putAll(find("orders", "orderid", i < 41 ? "501" : "511"));
            o.put("orderid", "9" + i);
            o.put("membername", "1390000" + i);
            Server.table("orders").add(o);
        }
        for (int id : new int[]{R.id.rent_order, R.id.long_rent_order}) {
            Activity list = App.drawer(home, id);
            // Loading more before searching checks that the search starts again from page 1.
            more(list, ORDERS); // a search starts again at page 1
            search(list, "139");
            int n = rows(list, ORDERS).size();
            assertEquals(id == R.id.rent_order ? 40 : 20, n);
            more(list, ORDERS);
            // The wait's result is not checked; the assertion after it is.
            Host.until(() -> rows(list, ORDERS).size() != n, 3000);
            assertEquals(n + 1, rows(list, ORDERS).size());
        }
    }

    @Test
    public void usageStatesPagedAndARowOpensTheVehicle() {
        Activity st = App.drawer(App.login("13800000002"), R.id.rent_cars_status);
        List<String> r = rows(st, LIST);
        // The usage list shows 40 vehicles per page; load-more adds the last 6, and row 45 opens
        // bikeid 46.
        assertEquals(40, r.size());
        assertEquals("车牌号：20230001 未出租", r.get(0));
        assertTrue(r.get(1), r.get(1).startsWith("车牌号：20230002 已出租 租用人：陈一  13700000001 开始："));
        more(st, LIST);
        assertTrue(Host.until(() -> rows(st, LIST).size() == 46, 3000));
        row(st, LIST, 45);
        Intent car = Host.nextStarted();
        assertEquals(CarInfoActivity.class.getName(), car.getComponent().getClassName());
        assertEquals("46", car.getStringExtra("bikeid"));
    }

    @Test
    public void aLongRentApplicationIsConfirmedPreparedCancelledAndItsUserCalled() {
        Activity ap = App.drawer(App.login("13800000002"), R.id.long_rent_apply);
        List<String> r = rows(ap, LIST);
        assertEquals(3, r.size());
        // Row 1 is 林二's application awaiting confirmation; the detail screen confirms, prepares
        // and cancels it, checked on applyid 601.
        assertTrue(r.toString(), r.get(0).contains("刘四") && r.get(0).contains("等待准备车辆") && r.get(1).contains("林二") && r.get(1).contains("申请等待确认"));
        row(ap, LIST, 1);
        Activity d = Host.follow(3000);
        click(d, R.id.btn_confirm);
        ok();
        assertEquals("已确认该申请，请尽快准备车辆", App.toast());
        // The same confirm button prepares the vehicle once a bike code is typed.
        App.type(d, R.id.et_bikecode, "20230001");
        click(d, R.id.btn_confirm);
        ok();
        assertEquals("备车完成，等待用户取车", App.toast());
        Server.R a = find("applies", "applyid", "601");
        assertEquals("READY 20230001", a.s("applystatus") + " " + a.s("bikecode"));
        click(d, R.id.btn_cancel);
        ok();
        assertEquals("已取消该申请", App.toast());
        assertEquals("CANCELLED", a.s("applystatus"));
        // Tapping the member block and confirming dials the applicant.
        click(d, R.id.ll_member);
        ok();
        assertDials("13700000002");
    }

    @Test
    public void applicationsFilteredByStatusAndPagedWithoutRepeats() {
        Activity home = App.login("13800000002");
        for (int i = 0; i < 21; i++) {
            // 21 copies of application 602 push the all-status list past one page of 20.
            Server.R o = new Server.R();
            o.putAll(find("applies", "applyid", "602"));
            o.put("applyid", "9" + i);
            Server.table("applies").add(o);
        }
        Activity ap = App.drawer(home, R.id.long_rent_apply);
        // Spinner positions 1 to 3 each leave one row, and only holds a text unique to that row.
        String[] only = {"20230044", "何六", "20230043"}; // 已准备, 已取消, 已提车
        for (int i = 1; i <= 3; i++) {
            ((Spinner) ap.findViewById(R.id.spinner_sort)).setSelection(i);
            Host.settle(1000);
            List<String> r = rows(ap, LIST);
            assertTrue(r.toString(), r.size() == 1 && r.get(0).contains(only[i - 1]));
        }
        ((Spinner) ap.findViewById(R.id.spinner_sort)).setSelection(0);
        Host.settle(1000);
        assertEquals(20, rows(ap, LIST).size());
        // A failed offline load-more must not skip the second page; the next one brings the list
        // to 24.
        RideCardTest.moreOffline(ap, LIST);
        more(ap, LIST);
        assertTrue(Host.until(() -> rows(ap, LIST).size() == 24, 3000));
        row(ap, LIST, 0);
        Host.follow(3000).finish();
        // Pausing and resuming after a detail screen must reload the first 20 rows rather than
        // append a repeated page.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(ap);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(ap);
        Host.settle(1000);
        assertEquals(20, rows(ap, LIST).size());
    }

    // ---- driving helpers for these screens ----

    /** From the usage list: opens the vehicle with that code, then its rent record. */
    static Activity rentRecord(Activity usage, String code) {
        // Every row whose text starts with the code is tapped; the vehicle screen is then
        // followed, and its rent record button opens CarRentInfoActivity.
        List<String> r = rows(usage, LIST);
        for (int i = 0; i < r.size(); i++) if (r.get(i).startsWith("车牌号：" + code)) row(usage, LIST, i);
        Activity a = Host.follow(3000);
        Host.settle(500);
        a.findViewById(R.id.btn_rent_record).performClick();
        Activity info = Host.follow(3000);
        assertTrue(info instanceof CarRentInfoActivity);
        Host.settle(500);
        return info;
    }

    /** The rent list, laid out so that its rows exist. */
    static RecyclerView rent(Activity info) {
        RecyclerView rv = info.findViewById(R.id.rv_rent);
        // Measuring and laying out at 480x800 makes the RecyclerView create its row holders, so
        // findViewHolderForAdapterPosition and the texts can see them.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv;
    }

    static String shown(Activity info) {
        return String.join(" ", Host.texts(rent(info)));
    }

    static void tapRent(Activity info, int i) {
        rent(info).findViewHolderForAdapterPosition(i).itemView.performClick();
        Host.settle(300);
    }

    /** A data row of an XListView (its header is position 0). */
    static View rowView(Activity a, int list, int i) {
        ListView l = a.findViewById(list);
        // Views come from the wrapped adapter, so index i is the i-th data row with no header
        // offset, and a null convertView builds a fresh view each call.
        return ((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter().getView(i, null, l);
    }

    static List<String> rows(Activity a, int list) {
        List<String> out = new ArrayList<>();
        // Counts data rows only, leaving out the header and footer.
        int n = ((HeaderViewListAdapter) ((ListView) a.findViewById(list)).getAdapter()).getWrappedAdapter().getCount();
        for (int i = 0; i < n; i++) out.add(String.join(" ", Host.texts(rowView(a, list, i))));
        return out;
    }

    static void row(Activity a, int list, int i) {
        ((ListView) a.findViewById(list)).performItemClick(null, i + 1, 0);
        Host.settle(300);
    }

    /** Taps the list's 查看更多 footer. */
    static void more(Activity a, int list) {
        ListView l = a.findViewById(list);
        ((ViewGroup) l.getAdapter().getView(l.getAdapter().getCount() - 1, null, l)).getChildAt(0).performClick();
        Host.settle(1500);
    }

    static int color(Activity a, int i, int id) {
        return ((TextView) rowView(a, ORDERS, i).findViewById(id)).getCurrentTextColor();
    }

    static void search(Activity a, String q) {
        ((SearchView) a.findViewById(R.id.sv_renting_order)).setQuery(q, true);
        Host.settle(1000);
    }

    /** Opens the range dialog and picks today+from and today+to; returns the dialog. */
    static Dialog range(Activity rec, int from, int to) {
        click(rec, R.id.btn_date);
        Dialog choose = dialog();
        choose.findViewById(R.id.tv_start_time).performClick();
        date(from);
        choose.findViewById(R.id.tv_end_time).performClick();
        date(to);
        return choose;
    }

    static void date(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        ((DatePickerDialog) dialog()).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        ok();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        Host.settle(300);
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static void pick(int i) {
        ((AlertDialog) dialog()).getListView().performItemClick(null, i, 0);
        Host.settle(300);
    }

    static void ok() {
        ok(dialog());
    }

    static void ok(Dialog d) {
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    static void press(Dialog d, int which) {
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : ((android.app.AlertDialog) d).getButton(which)).performClick();
        Host.settle(1000);
    }

    static String text(Dialog d) {
        return String.join(" ", Host.texts(d.getWindow().getDecorView()));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void assertDials(String tel) {
        Intent i = Host.nextStarted();
        // Action and number are joined so one failure message shows both.
        assertEquals(Intent.ACTION_DIAL + " tel:" + tel, i.getAction() + " " + i.getDataString());
    }

    static Server.R find(String table, String key, String val) {
        // Returns the first row whose key matches, or null when none does.
        for (Server.R r : Server.table(table)) if (r.s(key).equals(val)) return r;
        return null;
    }
}
