/*
 * Tests the record screens reached from a staff account's row popup and from a vehicle's menu:
 * battery swaps in a date range, operation records for one day, and a vehicle's connection
 * records. staff() signs in as 13800000002, opens the list and presses a popup button. pick() sets
 * the latest date picker, confirms it and waits for the reply. add() grows a table past a 30-row
 * first page so that FaultTest.more has a second page to load.
 */
package com.alrenia.agency;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alrenia.agency.main.ChangeBettaryInfoActivity;
import com.alrenia.agency.main.OperationRecordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;

import stub.Host;
import stub.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A staff account's battery swaps and operation records, and a vehicle's connection records. */
@RunWith(RobolectricTestRunner.class)
public class StaffRecordTest {

    /** Opens the staff list from the drawer, taps 张维修 (13800000003) and picks the popup's button. */
    static Activity staff(int button) {
        // Runs the drawer's menu action directly and then follows whatever activity it started.
        NavigationView nav = App.login("13800000002").findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.server_manager, 0);
        Activity list = Host.follow(3000);
        ListView lv = list.findViewById(R.id.server_list);
        // The row is picked by position 3, so the user order in the list decides which account is
        // tapped.
        lv.performItemClick(lv.getAdapter().getView(3, null, lv), 3, 0);
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Activity a = App.tap(pop.getContentView().findViewById(button));
        // The caller reads the opened screen only after FaultTest.replied returns.
        FaultTest.replied();
        return a;
    }

    /** Picks a date in the date picker the screen shows, daysAgo days before today. */
    static void pick(int daysAgo) {
        // Calendar.add rolls across month and year ends. For example, one day before the first of
        // a month is the previous month's last day.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH and updateDate are both zero-based, so the month passes through
        // unchanged.
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settles for a full second so the listener's query is sent before FaultTest.replied waits
        // on it.
        Host.settle(1000);
        FaultTest.replied();
    }

    static void add(String table, int n, String key, String value) {
        for (int i = 0; i < n; i++) {
            Server.R r = new Server.R();
            // Each copy starts with every field of the table's first row and then overrides one
            // key. The copies therefore share that row's code and ids, and n copies add n rows.
            r.putAll(Server.table(table).get(0));
            r.put(key, value);
            Server.table(table).add(r);
        }
    }

    @Test
    public void batterySwapsOfAStaffAccountInADateRangePaged() {
        // By default the staff account has 3 swaps, listed by these three codes.
        Activity a = staff(R.id.btn_account_manager_change);
        assertTrue(a instanceof ChangeBettaryInfoActivity);
        assertEquals("共3条", FaultTest.text(a, R.id.tv_total_num));
        assertEquals(Arrays.asList("20230003", "20230004", "20230011"), FaultTest.codes(a, R.id.refund_list));
        assertTrue(Host.texts(a.findViewById(R.id.refund_list)).containsAll(Arrays.asList("12 %", "张维修")));
        String day = Server.table("batterychanges").get(1).s("createtime");
        // The first 11 characters keep the date plus the following space, and midnight is
        // appended. All 30 copies land on the second row's day.
        add("batterychanges", 30, "createtime", day.substring(0, 11) + "00:00:00");
        a.findViewById(R.id.btn_choose_time).performClick();
        // Both ends of the range are set to yesterday. With the 2 rows already on that day, the
        // total is 32: 30 copies plus those 2.
        pick(1);
        pick(1);
        assertEquals("共32条", FaultTest.text(a, R.id.tv_total_num));
        assertEquals(Arrays.asList("20230004", "20230011", "20230003"), FaultTest.codes(a, R.id.refund_list).subList(0, 3));
        // Only 30 rows load at first, and FaultTest.more brings in the remaining 2.
        assertEquals(30, FaultTest.codes(a, R.id.refund_list).size());
        // Characters 5 to 9 are the month and day. Replacing the dash with a dot gives the form
        // the button shows for each end of the range.
        day = day.substring(5, 10).replace("-", ".");
        assertEquals(day + "至" + day, FaultTest.text(a, R.id.btn_choose_time));
        FaultTest.more(a, R.id.refund_list);
        assertEquals(32, FaultTest.codes(a, R.id.refund_list).size());
    }

    @Test
    public void operationRecordsOfAStaffAccountOnOneDay() {
        Activity a = staff(R.id.btn_account_manager_connect);
        assertTrue(a instanceof OperationRecordActivity);
        Calendar c = Calendar.getInstance();
        // Today's date is built with MONTH plus one because Calendar months are zero-based.
        assertTrue(Host.texts(a.getWindow().getDecorView()).containsAll(Arrays.asList("操作记录",
                c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DAY_OF_MONTH) + "日", "13800000003")));
        assertEquals(Arrays.asList("20230003", "20230003"), FaultTest.codes(a, R.id.record_list));
        String day = Server.table("operations").get(2).s("createtime").substring(0, 11);
        // 31 midnight copies plus the one record already on that day make 32. The first page shows
        // 30, and more brings the total to 32.
        add("operations", 31, "createtime", day + "00:00:00");
        a.findViewById(R.id.btn_date).performClick();
        pick(1);
        assertEquals(30, FaultTest.codes(a, R.id.record_list).size());
        assertEquals("20230004", FaultTest.codes(a, R.id.record_list).get(0));
        FaultTest.more(a, R.id.record_list);
        assertEquals(32, FaultTest.codes(a, R.id.record_list).size());
    }

    @Test
    public void connectionRecordsOfAVehicleRenewTheSession() {
        Activity car = FaultTest.vehicle("13800000002", "20230005");
        shadowOf(car).clickMenuItem(R.id.menu_operation_record);
        Activity a = Host.follow(3000);
        FaultTest.replied();
        assertTrue(Host.texts(a.getWindow().getDecorView()).containsAll(Arrays.asList("连接记录", "13800000004")));
        assertEquals(Arrays.asList("20230005"), FaultTest.codes(a, R.id.record_list));
        Server.signOut(false);
        a.findViewById(R.id.btn_date).performClick();
        pick(1);
        // Polls for up to 10 s until the server has a signed-in user again, then settles so the
        // repeated query can reply.
        Host.until(() -> Server.user() != null, 10000);
        Host.settle(300);
        FaultTest.replied();
        assertEquals("13800000002", Server.user().s("username"));
        assertEquals(Arrays.asList("20230005"), FaultTest.codes(a, R.id.record_list));
        assertTrue(Host.texts(a.findViewById(R.id.record_list)).contains("13800000004"));
    }
}
