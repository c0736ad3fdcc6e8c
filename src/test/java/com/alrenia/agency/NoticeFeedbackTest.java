/*
 * Covers the notice screens and the feedback list: listing, reading and deleting notices, paging
 * with load-more, the checks made before a notice is published, and calling the sender of
 * feedback. Tests sign in, open a screen from the drawer and drive it through list taps and
 * dialogs. They then check both the screen texts and the notices table of Server, since a delete
 * or a publish must change that table. rowAction and notice are the shared steps: one taps a row
 * and chooses an entry of its action dialog, the other looks a notice up by title.
 */
package com.alrenia.agency;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.alrenia.agency.main.AddNoticeActivity;
import com.alrenia.agency.main.NoticeActivity;
import com.alrenia.agency.main.NoticeDetailActivity;
import com.alrenia.agency.main.SuggestionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stub.Host;
import stub.Server;

import static com.alrenia.agency.StaffAccountsTest.click;
import static com.alrenia.agency.StaffAccountsTest.dialog;
import static com.alrenia.agency.StaffAccountsTest.dialogTexts;
import static com.alrenia.agency.StaffAccountsTest.rows;
import static com.alrenia.agency.StaffAccountsTest.tapRow;
import static com.alrenia.agency.StaffAccountsTest.texts;
import static com.alrenia.agency.RideCardTest.copy;
import static com.alrenia.agency.RideCardTest.more;
import static com.alrenia.agency.RideCardTest.moreOffline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NoticeFeedbackTest {

    /** Taps a list row and picks an item of the row's "选择操作" dialog. */
    static void rowAction(ListView lv, String title, int item) {
        // As the tests use it, item 0 of the action dialog opens the notice and item 1 asks to
        // delete it; the settle lets the chosen action start.
        tapRow(lv, title);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        Host.settle(300);
    }

    static Server.R notice(String title) {
        // Returns the first notice with that title, or null when none is left, which is how a
        // delete is checked.
        for (Server.R n : Server.table("notices")) if (n.s("title").equals(title)) return n;
        return null;
    }

    @Test
    public void noticesListReadAndDelete() {
        Activity list = App.drawer(App.login("13800000002"), R.id.notice_manager);
        assertTrue(list instanceof NoticeActivity);
        ListView lv = list.findViewById(R.id.customer_list);
        List<String> t = rows(lv);
        // The list shows titles and, for some notices, their content; 滨江站点调整 must not be shown to
        // this sign-in.
        assertTrue(t.contains("新车上线") && t.contains("春节停运通知") && t.contains("请佩戴头盔，遵守交通规则。"));
        assertFalse(t.contains("滨江站点调整"));

        rowAction(lv, "新车上线", 0);
        // Opening goes through an intent, so the detail screen is taken from Host.follow within 3
        // seconds.
        Activity detail = Host.follow(3000);
        assertTrue(detail instanceof NoticeDetailActivity);
        t = texts(detail);
        assertTrue(t.contains("公告详情") && t.contains("新车上线") && t.contains("西湖景区新增一批电单车，欢迎骑行。"));
        // Both times shown must be the stored effecttime and expiredtime as they are.
        assertTrue(t.contains("起始时间：" + notice("新车上线").s("effecttime")) && t.contains("终止时间：" + notice("新车上线").s("expiredtime")));

        rowAction(lv, "春节停运通知", 1);
        assertTrue(dialogTexts().contains("确定该公告吗?"));
        dialog(DialogInterface.BUTTON_POSITIVE);
        // The row leaves the table at once, but the list reloads only later, hence the wait.
        assertEquals(null, notice("春节停运通知"));
        assertTrue(Host.until(() -> !rows(lv).contains("春节停运通知"), 3000));
    }

    @Test
    public void deleteAfterLoadingMoreShowsTheFirstPageAgain() {
        Activity home = App.login("13800000002");
        // Ten extra notices give the list a second page; the seconds field takes i % 10, so notice
        // 10 gets second 0.
        for (int i = 1; i <= 10; i++) {
            Server.R n = new Server.R();
            n.put("noticeid", "80" + i);
            n.put("custid", "C1");
            n.put("title", "通知" + i);
            n.put("createtime", "2000-01-01 00:00:0" + (i % 10));
            Server.table("notices").add(n);
        }
        Activity list = App.drawer(home, R.id.notice_manager);
        ListView lv = list.findViewById(R.id.customer_list);
        click(StaffAccountsTest.find(lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv), "查看更多"));
        // The count holds 2 entries on top of the notices, so 13 + 2 means 13 notices after
        // load-more, and 10 + 2 after the delete means the list went back to its first page of 10.
        assertTrue(Host.until(() -> lv.getAdapter().getCount() == 13 + 2, 4000));
        rowAction(lv, "安全骑行", 1);
        dialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.until(() -> !rows(lv).contains("安全骑行"), 3000));
        assertEquals(10 + 2, lv.getAdapter().getCount());
    }

    @Test
    public void loadMoreOfflineSkipsNoPage() {
        Activity home = App.login("13800000002");
        // Twenty copies of one notice fill more than one page.
        for (int i = 1; i <= 20; i++) Server.table("notices").add(copy(notice("新车上线"), "noticeid", "90" + i, "createtime", "2000-01-01 00:00:00"));
        Activity list = App.drawer(home, R.id.notice_manager);
        ListView lv = list.findViewById(R.id.customer_list);
        // A load-more that fails offline must not advance the page, so the following one still
        // ends at 20 + 2 entries instead of skipping ahead.
        moreOffline(list, R.id.customer_list);
        more(list, R.id.customer_list);
        assertTrue(Host.until(() -> lv.getAdapter().getCount() == 20 + 2, 4000));
    }

    @Test
    public void publishNoticeChecksTitleContentAndDates() {
        Activity list = App.drawer(App.login("13800000002"), R.id.notice_manager);
        Activity add = App.tap(list, R.id.tv_edit_notice);
        assertTrue(add instanceof AddNoticeActivity);
        // Each case holds title, content, start month, end month and the expected toast; both
        // years stay 2030, so month 13 and a start month after the end month are both refused as a
        // wrong date.
        String[][] cases = {
                {"", "内容", "1", "2", "标题不能为空！"},
                {"标题", "", "1", "2", "内容不能为空！"},
                {"十一个字的公告标题啊啊", "内容", "1", "2", "标题请不要超过10个字！"},
                {"标题", new String(new char[201]).replace('\0', '字'), "1", "2", "内容请不要超过200个字！"},
                {"标题", "内容", "", "2", "输入不能为空"},
                {"标题", "内容", "13", "2", "请正确填写日期"},
                {"标题", "内容", "3", "2", "请正确填写日期"},
        };
        for (String[] c : cases) {
            App.type(add, R.id.et_title, c[0]);
            App.type(add, R.id.et_content, c[1]);
            App.type(add, R.id.et_start_year, "2030");
            App.type(add, R.id.et_start_month, c[2]);
            App.type(add, R.id.et_end_year, "2030");
            App.type(add, R.id.et_end_month, c[3]);
            Host.settle(1000);
            click(add.findViewById(R.id.tv_submit));
            assertEquals(c[4], App.toast());
        }
        // With month 1, day 5, hour 8 and minute 0 the form passes all checks, and the start must
        // be stored with seconds 00.
        App.type(add, R.id.et_start_month, "1");
        App.type(add, R.id.et_start_day, "5");
        App.type(add, R.id.et_start_hour, "8");
        App.type(add, R.id.et_start_minute, "0");
        Host.settle(1000);
        click(add.findViewById(R.id.tv_submit));
        assertTrue(dialogTexts().contains("确定要添加公告吗？"));
        dialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.until(() -> "添加成功！".equals(App.toast()), 5000));
        // The screen closes itself after the success toast, and the new notice is stored under
        // custid C1.
        assertTrue(add.isFinishing());
        Server.R n = notice("标题");
        assertNotNull(n);
        assertEquals("2030-01-05 08:00:00", n.s("effecttime"));
        assertEquals("C1", n.s("custid"));
    }

    @Test
    public void feedbackListAndCallTheSender() {
        Activity fb = App.drawer(App.login("13800000002"), R.id.suggestions);
        assertTrue(fb instanceof SuggestionsActivity);
        List<String> t = texts(fb);
        assertTrue(t.contains("意见反馈") && t.contains("刘四") && t.contains("APP开锁有时较慢") && t.contains("13700000001"));
        // 宋九's feedback must not be shown to this sign-in.
        assertFalse(t.contains("宋九"));
        RecyclerView rv = fb.findViewById(R.id.rv_suggestions);
        // The first feedback row belongs to 刘四; confirming must open the dialer on 13700000004
        // without placing the call.
        click(rv.getChildAt(0));
        assertTrue(dialogTexts().contains("是否联系刘四?"));
        dialog(DialogInterface.BUTTON_POSITIVE);
        Intent dial = Host.nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13700000004", dial.getDataString());
    }
}
