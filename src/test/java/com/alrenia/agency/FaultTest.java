/*
 * Drives the fault screens under Robolectric and checks them against the stub server's reports and
 * repairs tables. The list helpers read rows by rendering each adapter position and taking the
 * vehicle code from its text, so they see what a user would see rather than the adapter's data.
 * click and row turn a code back into a position. A test logs in, which resets the tables, then
 * opens a list from the dashboard or drawer and switches tab and status filter. It opens a row's
 * detail and acts on it, then hands the detail's result back to the list and reads the reloaded
 * rows.
 */
package com.alrenia.agency;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alrenia.agency.main.CarProDetailActivity;
import com.alrenia.agency.main.CarProblemActivity;
import com.alrenia.agency.main.MainActivity;
import com.alrenia.agency.main.ProblemReportActivity;
import com.alrenia.agency.view.CheckButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.Host;
import stub.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Vehicle faults: the two lists, handling one, and reporting one from the vehicle screen. */
@RunWith(RobolectricTestRunner.class)
public class FaultTest {

    /** The vehicle codes of a list's rows, in order. */
    static List<String> codes(Activity a, int listId) {
        ListView lv = a.findViewById(listId);
        ListAdapter ad = lv.getAdapter();
        List<String> out = new ArrayList<>();
        // Header and footer positions are skipped, so index 0 of the result is the first data row.
        for (int i = lv.getHeaderViewsCount(); i < ad.getCount() - lv.getFooterViewsCount(); i++) {
            // Each row is rendered afresh through getView and the first run of eight digits in its
            // text is taken; a row without one yields an empty string, keeping positions aligned.
            Matcher m = Pattern.compile("\\d{8}").matcher(Host.texts(ad.getView(i, null, lv)).toString());
            out.add(m.find() ? m.group() : "");
        }
        return out;
    }

    /** Taps the row showing the vehicle code. */
    static void click(Activity a, int listId, String code) {
        ListView lv = a.findViewById(listId);
        // Adds the header count back, since codes() leaves headers out.
        int pos = lv.getHeaderViewsCount() + codes(a, listId).indexOf(code);
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, 0);
    }

    static Activity row(Activity a, int listId, String code) {
        click(a, listId, code);
        return Host.follow(3000);
    }

    /** Pulls up: taps the list's footer, which loads the next page. */
    static void more(Activity a, int listId) {
        ListView lv = a.findViewById(listId);
        ((ViewGroup) lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv)).getChildAt(0).performClick();
        // Waits for the page request, then for its progress dialog to close.
        Host.settle(1500);
        replied();
    }

    /** Waits until the screen's progress dialog, if it shows one, is gone: the reply has come. */
    static void replied() {
        // True at once when the latest dialog is not a ProgressDialog or is not showing, so
        // screens without a progress dialog do not wait.
        Host.until(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing(), 10000);
    }

    static void filter(Activity a, int position) {
        ((Spinner) a.findViewById(R.id.tv_total_unhandle)).setSelection(position);
        Host.settle(1000);
    }

    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Host.settle(1000);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The vehicle screen of one vehicle, from the dashboard's vehicle list. */
    static Activity vehicle(String login, String code) {
        // The dashboard's vehicle count opens the vehicle list, which is a MainActivity.
        Activity list = App.tap(App.login(login), R.id.ll_car_acount);
        Host.settle(1000);
        assertTrue(list instanceof MainActivity);
        click(list, R.id.xListView, code);
        return Host.follow(3000);
    }

    @Test
    public void userReportsAndStaffRepairsInTwoTabsFilteredByStatus() {
        Activity a = App.drawer(App.login("13800000002"), R.id.car_problem);
        Host.settle(1000);
        assertTrue(a instanceof CarProblemActivity);
        assertEquals(Arrays.asList("20230003", "20230010", "20230012"), codes(a, R.id.customer_list)); // 待处理 by default, newest first
        filter(a, 1);
        // Filters 1 and 2 each hold one user report.
        assertEquals(Arrays.asList("20230006"), codes(a, R.id.customer_list));
        filter(a, 2);
        assertEquals(Arrays.asList("20230008"), codes(a, R.id.customer_list));
        // Switching tab keeps the chosen filter, so the staff tab under filter 2 is empty.
        App.tap(a, R.id.ll_car_problem_customer);
        assertEquals(Arrays.asList(), codes(a, R.id.customer_list));
        filter(a, 0);
        assertEquals(Arrays.asList("20230014", "20230015", "20230016"), codes(a, R.id.customer_list));
        assertTrue(Host.texts(a.findViewById(R.id.customer_list)).contains("上报人：张维修"));
        App.tap(a, R.id.ll_car_problem_user);
        // Back on the user tab, the list holds the codes of all three earlier filters together, in
        // the order the filters were tried.
        assertEquals(Arrays.asList("20230003", "20230010", "20230012", "20230006", "20230008"), codes(a, R.id.customer_list));
    }

    @Test
    public void pagesFollowTheCursorAndASwitchedTabStartsAtItsFirstPage() {
        Activity main = App.login("13800000002");
        // Adds 45 copies of the first report, with ids 910 to 954 and codes 20190010 to 20190054,
        // created one second apart. The copies keep the first report's status, so with the three
        // seeded waiting reports 48 rows wait.
        for (int i = 10; i < 55; i++) {
            Server.R r = new Server.R();
            r.putAll(Server.table("reports").get(0));
            r.put("reportid", "9" + i);
            r.put("bikecode", "201900" + i);
            r.put("createtime", "2020-01-01 00:00:" + i);
            Server.table("reports").add(r);
        }
        Activity a = App.tap(main, R.id.ll_carproblem_wait);
        Host.settle(1000);
        List<String> rows = codes(a, R.id.customer_list);
        // The first page holds 40 rows, newest first: the three seeded reports lead, and index 3
        // is the newest copy, 20190054.
        assertEquals(40, rows.size());
        assertEquals("20190054", rows.get(3));
        more(a, R.id.customer_list);
        rows = codes(a, R.id.customer_list);
        // The next page adds the remaining 8, ending with the oldest copy, 20190010.
        assertEquals(48, rows.size());
        assertEquals("20190010", rows.get(47));
        App.tap(a, R.id.ll_car_problem_customer);
        // The switched-to staff tab starts again at its first page and shows only its two waiting
        // rows.
        assertEquals(Arrays.asList("20230014", "20230015"), codes(a, R.id.customer_list));
    }

    @Test
    public void processAUserReportCallTheReporterAndShowTheVehicle() {
        Activity list = App.tap(App.login("13800000002"), R.id.ll_user_report);
        Host.settle(1000);
        Activity d = row(list, R.id.customer_list, "20230003");
        assertTrue(d instanceof CarProDetailActivity);
        // The detail screen shows the reporter's phone, the vehicle code, the part and the
        // description.
        assertTrue(Host.texts(d.getWindow().getDecorView()).containsAll(Arrays.asList("13700000001", "20230003", "刹车", "刹车失灵")));
        d.findViewById(R.id.btn_processed).performClick();
        // Submitting without handling notes is refused.
        assertEquals("请填写处理信息", App.toast());
        d.findViewById(R.id.tv_member).performClick();
        // Tapping the reporter opens the dialer with their number rather than placing a call.
        Intent dial = Host.nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13700000001", dial.getDataString());
        d.findViewById(R.id.car_problem_location).performClick();
        Activity map = Host.follow(3000);
        // The map screen gets the vehicle's id and district text containing its latitude.
        assertEquals("3", map.getIntent().getStringExtra("bikeid"));
        assertTrue(map.getIntent().getStringExtra("districts").contains("30.28"));
        App.type(d, R.id.et_info, "已修好");
        d.findViewById(R.id.btn_processed).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The toast has a leading space, as asserted; on confirm the report row becomes PROCESSED
        // with the note and the handler's name.
        assertEquals(" 已处理", App.toast());
        assertTrue(d.isFinishing());
        Server.R r = Server.table("reports").get(0);
        assertEquals(Arrays.asList("PROCESSED", "已修好", "李管理"), Arrays.asList(r.s("status"), r.s("remark"), r.s("truename")));
        Host.result(list, d);
        // Handing the detail's result back reloads the list without the processed report.
        assertEquals(Arrays.asList("20230010", "20230012"), codes(list, R.id.customer_list));
    }

    @Test
    public void rejectAStaffRepairWithANote() {
        Activity list = App.tap(App.login("13800000002"), R.id.ll_customer_report);
        List<String> waiting = Arrays.asList("20230014", "20230015");
        // The list loads asynchronously, so the two waiting staff repairs are waited for before
        // asserting.
        Host.until(() -> codes(list, R.id.customer_list).equals(waiting), 5000);
        assertEquals(waiting, codes(list, R.id.customer_list));
        Activity d = row(list, R.id.customer_list, "20230015");
        // The detail shows the staff member who filed the repair.
        assertEquals("吴高级", text(d, R.id.tv_member));
        App.type(d, R.id.et_info, "无需维修");
        d.findViewById(R.id.btn_cancel).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("已拒绝", App.toast());
        Server.R r = Server.table("repairs").get(1);
        // Rejecting stores REJECTED, the note and the handler in truename2 on the second repair
        // row.
        assertEquals(Arrays.asList("REJECTED", "无需维修", "李管理"), Arrays.asList(r.s("status"), r.s("remark"), r.s("truename2")));
        Host.result(list, d);
        // Filter 2 lists the rejected repair; its detail shows the handler, the note and the
        // rejected text, with the process button hidden.
        filter(list, 2);
        d = row(list, R.id.customer_list, "20230015");
        assertTrue(Host.texts(d.getWindow().getDecorView()).containsAll(Arrays.asList("李管理", "无需维修", "故障已被拒绝")));
        assertEquals(View.GONE, d.findViewById(R.id.btn_processed).getVisibility());
    }

    /** A part button of the report screen, by its name. */
    static CheckButton part(Activity a, String name) {
        // The part buttons are the children of the report page's first child. Returns null when no
        // button has the name.
        ViewGroup grid = (ViewGroup) ((ViewGroup) a.findViewById(R.id.page_problem_report_page)).getChildAt(0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((CheckButton) grid.getChildAt(i)).getText().toString().equals(name)) return (CheckButton) grid.getChildAt(i);
        }
        return null;
    }

    @Test
    public void reportAFaultWithOneToThreeParts() {
        Activity car = vehicle("13800000002", "20230005");
        shadowOf(car).clickMenuItem(R.id.menu_problem_report);
        Activity a = Host.follow(3000);
        assertTrue(a instanceof ProblemReportActivity);
        assertEquals("20230005", text(a, R.id.tv_problem_report_serial));
        a.findViewById(R.id.btn_problem_report_submit).performClick();
        // An empty description is refused with an error on its field before any part check.
        assertEquals("请描述车辆故障的内容！", ((TextView) a.findViewById(R.id.et_problem_report_reason_value)).getError().toString());
        App.type(a, R.id.et_problem_report_reason_value, "刹车和车灯都坏了");
        a.findViewById(R.id.btn_problem_report_submit).performClick();
        assertEquals("请至少选择一个故障的部件", App.toast());
        // Clicks toggle a CheckButton. Four chosen parts exceed the limit of three, and clicking
        // 车把 and 电池 again leaves 刹车 and 车灯.
        for (String p : new String[]{"车把", "刹车", "车灯", "电池"}) part(a, p).performClick();
        a.findViewById(R.id.btn_problem_report_submit).performClick();
        assertEquals("故障的部件超过三个，请重新选择", App.toast());
        part(a, "车把").performClick();
        part(a, "电池").performClick();
        a.findViewById(R.id.btn_problem_report_submit).performClick();
        Host.settle(1000);
        assertEquals("故障信息上报成功！", App.toast());
        assertTrue(a.isFinishing());
        List<Server.R> repairs = Server.table("repairs");
        Server.R r = repairs.get(repairs.size() - 1);
        // The new repair row lists the chosen parts' ids and names, the description, WAIT status
        // and the reporter's name.
        assertEquals(Arrays.asList("20230005", "2,3", "刹车,车灯", "刹车和车灯都坏了", "WAIT", "李管理"),
                Arrays.asList(r.s("bikecode"), r.s("errortype"), r.s("errortypename"), r.s("description"), r.s("status"), r.s("truename1")));
    }

    @Test
    public void aReportWhosePartsFailedToLoadAsksForAPart() {
        Activity car = vehicle("13800000002", "20230005");
        // Stopping the server makes the report screen's part list fail to load. It is started
        // again before submitting, so only the absent parts block the report.
        Server.stop();
        shadowOf(car).clickMenuItem(R.id.menu_problem_report);
        Activity a = Host.follow(3000);
        Host.until(() -> "网络请求失败，请稍后重试".equals(App.toast()), 5000);
        Server.start();
        App.type(a, R.id.et_problem_report_reason_value, "刹车坏了");
        a.findViewById(R.id.btn_problem_report_submit).performClick();
        // With no part buttons loaded, a description alone is still refused for lacking a part.
        assertEquals("请至少选择一个故障的部件", App.toast());
    }
}
