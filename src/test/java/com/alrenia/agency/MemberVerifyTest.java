/*
 * Robolectric tests for the verified-member list, a member's profile with photo, call and rent
 * top-up, the paged verification queue, and the older identity-check screens. Each test signs in
 * with App.login and edits rows of the stub Server's tables to set up its case. It then drives the
 * screens and checks both the visible rows and the stored fields. Row, list and dialog helpers
 * come from RideCardTest through static imports. back and row here move between a list and the
 * screen opened from it, so the list is resumed and reloads after each action.
 */
package com.alrenia.agency;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alrenia.agency.main.CustomerInfoActivity;
import com.alrenia.agency.main.ImageActivity;
import com.alrenia.agency.main.VerifyInfoActivity;
import com.alrenia.agency.main.VerifyListActivity;
import com.alrenia.agency.main.VerifyStatusActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import stub.Host;
import stub.Server;

import static com.alrenia.agency.RideCardTest.button;
import static com.alrenia.agency.RideCardTest.copy;
import static com.alrenia.agency.RideCardTest.dialog;

import static com.alrenia.agency.RideCardTest.toast;
import static com.alrenia.agency.RideCardTest.more;
import static com.alrenia.agency.RideCardTest.pull;
import static com.alrenia.agency.RideCardTest.rows;
import static com.alrenia.agency.RideCardTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Verified members (list, profile, top-up) and identity verification (the current and the older screens). */
@RunWith(RobolectricTestRunner.class)
public class MemberVerifyTest {

    /** The child screen is closed: its result goes back to the caller, which comes to the front again. */
    static void back(Activity caller, Activity child) {
        // Finishes the child only if it is not already finishing, then delivers its result to the
        // caller.
        if (!child.isFinishing()) child.finish();
        Host.result(caller, child);
        Instrumentation i = InstrumentationRegistry.getInstrumentation();
        // Pausing and then resuming the caller runs its onResume, after which its list shows
        // reloaded rows; the 2.5 s settle lets that reply arrive.
        i.callActivityOnPause(caller);
        i.callActivityOnResume(caller);
        Host.settle(2500);
    }

    /** The view shows the stand-in's 160x120 picture, decoded (xUtils loads it). */
    static boolean shown(Activity a, int id) {
        ImageView v = a.findViewById(id);
        return Host.until(() -> v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() == 160, 5000);
    }

    static Activity row(Activity a, int list, int i) {
        ListView lv = (ListView) a.findViewById(list);
        // Adding the header count makes i count data rows only; Host.follow then returns the
        // screen the tap started, waiting up to 3000 ms.
        lv.performItemClick(null, i + lv.getHeaderViewsCount(), 0);
        return Host.follow(3000);
    }

    @Test
    public void verifiedMembersArePagedAndSearchedByAccount() {
        Activity home = App.login("13800000002");
        // Ten copies of the first member with new ids, accounts and names bring the verified count
        // to 16, one past the first page of 15.
        for (int i = 0; i < 10; i++) Server.table("members").add(copy(Server.table("members").get(0), "memberid", "20" + i, "membername", "1360000000" + i, "truename", "测" + i));
        Activity a = App.drawer(home, R.id.customer_manager);
        assertTrue(texts(a).contains("会员统计：16人"));
        List<String> rows = rows(a, R.id.customer_list);
        assertEquals(15, rows.size());
        assertEquals("姓名:陈一 电话: 13700000001 保证金: 199.00 租金: 20.00 代金券: 0.00", rows.get(0));
        assertFalse(rows.toString().contains("姓名: ")); // 13700000007, 13700000008 are not verified
        // Loading more is tried offline first; the next more, back online, adds the 16th row.
        RideCardTest.moreOffline(a, R.id.customer_list);
        more(a, R.id.customer_list);
        assertEquals(16, rows(a, R.id.customer_list).size());

        SearchView sv = (SearchView) a.findViewById(R.id.sv_customer);
        // A full account finds one member and sets the count to 1; more then adds nothing, and a
        // pull refresh drops the search and restores the first page of 15.
        sv.setQuery("13700000003", true);
        Host.settle(1500);
        assertEquals(Arrays.asList("姓名:黄三 电话: 13700000003 保证金: 199.00 租金: 35.00 代金券: 10.00"), rows(a, R.id.customer_list));
        assertTrue(texts(a).contains("会员统计：1人"));
        more(a, R.id.customer_list); // more of the search: none
        assertEquals(1, rows(a, R.id.customer_list).size());
        pull(a, R.id.customer_list);
        assertEquals(15, rows(a, R.id.customer_list).size());
        // A query one digit short is refused with the phone-number toast.
        sv.setQuery("1370000000", true);
        assertEquals("请输入正确的手机号", App.toast());
    }

    @Test
    public void memberProfilePhotosCallAndRentTopUp() {
        Activity home = App.login("13800000002");
        // The verification of member 102 is the one shown for the second row's profile.
        Server.R rejected = RentalsTest.find("verifies", "memberid", "102");
        rejected.put("memberidcardphotopath", ""); // no ID card photo: the member photo is shown
        rejected.put("verifystatus", "REJECTED");
        Activity list = App.drawer(home, R.id.customer_manager);
        // Row 0 is the first member, whose verification is approved.
        Activity a = row(list, R.id.customer_list, 0);
        assertTrue(a instanceof CustomerInfoActivity);
        assertTrue(texts(a), texts(a).contains("用户信息|账号|13700000001|姓名|陈一|学号|2020000|认证状态|已通过"));

        Activity img = App.tap(a, R.id.tv_student_photo);
        assertTrue(img instanceof ImageActivity);
        // The photo screen gets the ID card photo under the url extra and must decode it.
        assertEquals("http://app.agency.example/upload/id101.jpg", img.getIntent().getStringExtra("url"));
        assertTrue(shown(img, R.id.iv_picture));

        // Tapping the account asks whether to call it; OK starts a dial intent with a tel: URI.
        a.findViewById(R.id.tv_username).performClick();
        Host.settle(300);
        assertTrue(texts(dialog()).contains("是否联系13700000001?"));
        button(android.R.id.button1);
        Intent dial = Host.nextStarted();
        assertEquals("tel:13700000001", dial.getDataString());

        // OK with no amount only toasts; adding 10 to a balance of 20.00 stores 30.00, and the
        // list shows the new rent after going back.
        a.findViewById(R.id.tv_rent_state).performClick();
        Host.settle(300);
        button(android.R.id.button1);
        assertEquals("请输入充值金额", App.toast());
        a.findViewById(R.id.tv_rent_state).performClick();
        Host.settle(300);
        ((TextView) dialog().findViewById(R.id.et_money)).setText("10");
        button(android.R.id.button1);
        assertEquals("充值成功", toast("充值成功"));
        assertEquals("30.00", ((Server.R) Server.table("members").get(0).get("account")).s("cashbalance"));
        back(list, a);
        assertEquals("姓名:陈一 电话: 13700000001 保证金: 199.00 租金: 30.00 代金券: 0.00", rows(list, R.id.customer_list).get(0));

        a = row(list, R.id.customer_list, 1);
        assertTrue(texts(a), texts(a).contains("|林二|学号|认证状态|未通过"));
        // For this member the photo screen gets the member photo under urlcard instead of url.
        img = App.tap(a, R.id.tv_student_photo);
        assertEquals("http://app.agency.example/upload/m102.jpg", img.getIntent().getStringExtra("urlcard"));
        assertTrue(shown(img, R.id.iv_picture));
    }

    @Test
    public void approveAndRejectVerificationsPagedByForty() {
        Activity home = App.login("13800000002");
        List<Server.R> v = Server.table("verifies");
        // Forty waiting copies of the third verification, each with its own name, fill a page of
        // 40; the two original waiting entries then sit at 40 and 41 after more.
        for (int i = 0; i < 40; i++) v.add(copy(v.get(2), "verifystatus", "WAIT", "truename", "测" + i, "createtime", "2020-01-01 00:00:00"));
        Activity list = App.drawer(home, R.id.verify_manager);
        assertEquals(40, rows(list, R.id.customer_list).size());
        RideCardTest.moreOffline(list, R.id.customer_list);
        more(list, R.id.customer_list);
        List<String> rows = rows(list, R.id.customer_list);
        assertEquals(Arrays.asList("账号：13700000007 姓名：罗七 学生认证", "账号：13700000008 姓名：梁八 社会认证"), rows.subList(40, 42));

        // Row 40 is the first original waiting entry, a student verification.
        Activity a = row(list, R.id.customer_list, 40);
        assertTrue(a instanceof VerifyStatusActivity);
        assertTrue(texts(a), texts(a).contains("账号|13700000007|姓名|罗七|学号|2021007|认证类型|学生认证"));
        a.findViewById(R.id.btn_confirm).performClick();
        // Approval first needs a sex: confirm toasts until the spinner is set, and selection 2 is
        // stored on the member as sex 1.
        assertEquals("请选择性别", App.toast());
        ((Spinner) a.findViewById(R.id.spinner_sex)).setSelection(2);
        Host.settle(300);
        a.findViewById(R.id.btn_confirm).performClick();
        Host.settle(300);
        assertTrue(texts(dialog()).contains("您将要对该用户认证通过"));
        button(android.R.id.button1);
        assertEquals("用户认证通过", toast("用户认证通过"));
        assertTrue(a.isFinishing());
        // Approval marks the verification VERIFIED and the seventh member verified (1) with the
        // verified name.
        assertEquals("VERIFIED", v.get(0).s("verifystatus"));
        Server.R m = Server.table("members").get(6);
        assertEquals("1|罗七|1", m.s("verifystatus") + "|" + m.s("truename") + "|" + m.s("sex"));
        back(list, a); // page 1 again, without 罗七
        assertEquals(40, rows(list, R.id.customer_list).size());
        more(list, R.id.customer_list);
        assertEquals(Arrays.asList("账号：13700000008 姓名：梁八 社会认证"), rows(list, R.id.customer_list).subList(40, 41));

        a = row(list, R.id.customer_list, 40);
        assertTrue(texts(a), texts(a).contains("账号|13700000008|姓名|梁八|学号|认证类型|社会认证"));
        // Rejecting needs a message; with one, the verification stores REJECTED with it and the
        // eighth member's status becomes 2.
        a.findViewById(R.id.btn_reject).performClick();
        assertEquals("拒绝认证意见不能为空", App.toast());
        ((TextView) a.findViewById(R.id.et_verifymsg)).setText("照片不清晰");
        a.findViewById(R.id.btn_reject).performClick();
        Host.settle(1500);
        assertEquals("已拒绝该用户认证", toast("已拒绝该用户认证"));
        assertEquals("REJECTED|照片不清晰", v.get(1).s("verifystatus") + "|" + v.get(1).s("verifymsg"));
        assertEquals("2", Server.table("members").get(7).s("verifystatus"));
        back(list, a);
        // The page stays at 40 because the copies are still waiting.
        assertEquals(40, rows(list, R.id.customer_list).size());

        // The approved member now shows as approved when searched in the member list.
        Activity members = App.drawer(home, R.id.customer_manager);
        ((SearchView) members.findViewById(R.id.sv_customer)).setQuery("13700000007", true);
        Host.settle(1500);
        a = row(members, R.id.customer_list, 0);
        assertTrue(texts(a), texts(a).contains("13700000007|姓名|罗七|学号|2021007|认证状态|已通过"));
    }

    @Test
    public void olderIdentityChecksApprovedWithNameOrRejected() {
        App.login("13800000002");
        // The older list is opened directly rather than from the drawer and holds two waiting
        // checks.
        Activity list = Host.open(VerifyListActivity.class, null);
        Host.settle(1500);
        List<String> rows = rows(list, R.id.rv_customer_verify);
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).contains("13700000003") && rows.get(0).contains("黄三"));

        ((RecyclerView) list.findViewById(R.id.rv_customer_verify)).getChildAt(0).performClick();
        Activity a = Host.follow(3000);
        assertTrue(a instanceof VerifyInfoActivity);
        assertTrue(texts(a).contains("身份证号\t330102199001011234"));
        assertTrue(shown(a, R.id.iv_selfie_photo) && shown(a, R.id.iv_card_photo));
        // Confirming asks for a name in a dialog; OK with it empty only toasts, and with a name
        // the first priorities row stores state 1 and that name.
        a.findViewById(R.id.btn_confirm).performClick();
        Host.settle(300);
        button(android.R.id.button1);
        assertEquals("请输入用户姓名", App.toast());
        a.findViewById(R.id.btn_confirm).performClick();
        Host.settle(300);
        ((TextView) dialog().findViewById(R.id.et_name)).setText("黄小三");
        button(android.R.id.button1);
        assertEquals("已确认", toast("已确认"));
        assertTrue(a.isFinishing());
        assertEquals("1|黄小三", Server.table("priorities").get(0).s("state") + "|" + Server.table("priorities").get(0).s("name"));
        // Going back reloads the list, now one row shorter.
        back(list, a);
        assertEquals(1, rows(list, R.id.rv_customer_verify).size());

        ((RecyclerView) list.findViewById(R.id.rv_customer_verify)).getChildAt(0).performClick();
        a = Host.follow(3000);
        // Rejecting needs a reason typed on the screen before the dialog; with one, the second row
        // stores state 2 and the reason as info, leaving the list empty.
        a.findViewById(R.id.btn_cancel).performClick();
        Host.settle(300);
        button(android.R.id.button1);
        assertEquals("请输入拒绝原因", App.toast());
        ((TextView) a.findViewById(R.id.et_info)).setText("证件过期");
        a.findViewById(R.id.btn_cancel).performClick();
        Host.settle(300);
        button(android.R.id.button1);
        assertEquals("已拒绝", toast("已拒绝"));
        assertEquals("2|证件过期", Server.table("priorities").get(1).s("state") + "|" + Server.table("priorities").get(1).s("info"));
        back(list, a);
        assertEquals(0, rows(list, R.id.rv_customer_verify).size());
    }
}
