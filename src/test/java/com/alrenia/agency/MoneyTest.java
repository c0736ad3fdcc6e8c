/*
 * Drives the money screens of the app under Robolectric: the drawer entries each role gets, the
 * recharge records of a chosen day with their totals, rent recharge for a user, and the settlement
 * list with its paging and requests. Each test signs in through App.login and opens a screen from
 * the drawer. It then compares what is shown with rows read from Server.table, so the expected
 * values come from the server's tables rather than fixed numbers. The shared UI steps come from
 * RideCardTest, and pickDate and settle wrap the dialog steps, waiting with Host.settle so the
 * reply is shown before the next check.
 */
package com.alrenia.agency;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import stub.Host;
import stub.Server;

import static com.alrenia.agency.RideCardTest.button;
import static com.alrenia.agency.RideCardTest.dialog;

import static com.alrenia.agency.RideCardTest.toast;
import static com.alrenia.agency.RideCardTest.more;
import static com.alrenia.agency.RideCardTest.moreOffline;
import static com.alrenia.agency.RideCardTest.rows;
import static com.alrenia.agency.RideCardTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Recharge records, rent recharge from 更多功能, and settlements (提现管理). */
@RunWith(RobolectricTestRunner.class)
public class MoneyTest {

    @Test
    public void drawersOfTheRolesThatSeeMoneyOpenMoreAndSettlements() {
        // The first three sign-ins must see the 更多功能 entries and 提现管理 with 申请结算; each expected
        // text is one joined run, so the entries must also appear next to each other in this
        // order.
        for (String user : new String[]{"13800000001", "13800000005", "13800000006"}) { // CJGLY, YY, GCZ
            Activity home = App.login(user);
            assertTrue(texts(App.drawer(home, R.id.more)).contains("更多功能|返现|充值记录|租金充值"));
            assertTrue(texts(App.drawer(home, R.id.cash_manager)).contains("提现管理|申请结算"));
        }
        // These two sign-ins get no cash_manager item at all, so findItem returns null; a merely
        // hidden item would still be found.
        for (String user : new String[]{"13800000003", "13800000004"}) { // WXRY, LCY
            assertNull(((NavigationView) App.login(user).findViewById(R.id.nav_view)).getMenu().findItem(R.id.cash_manager));
        }
    }

    @Test
    public void rechargeRecordsOfAChosenDayAndCallingAMember() {
        // The recharge record screen opens on today, and the screen is checked for today first.
        Activity a = App.tap(App.drawer(App.login("13800000002"), R.id.more), R.id.tv_recharge_record);
        Calendar day = Calendar.getInstance();
        checkDay(a, day);
        // Going back one day and choosing it in the date picker must reload the list; the heading
        // then shows that day, with Calendar.MONTH plus one because Calendar counts months from 0,
        // so month 2 shows as 3月.
        day.add(Calendar.DATE, -1);
        a.findViewById(R.id.btn_date).performClick();
        pickDate(day);
        checkDay(a, day);
        assertTrue(texts(a).contains(String.format("%tY年%d月%d日", day, day.get(Calendar.MONTH) + 1, day.get(Calendar.DATE))));

        ((RecyclerView) a.findViewById(R.id.rv_pay)).getChildAt(0).performClick();
        assertTrue(texts(dialog()).contains("是否联系刘四?"));
        button(android.R.id.button1);
        Intent dial = Host.nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13700000004", dial.getDataString());
    }

    /** Rows and totals of one day, as the stand-in's store has them for the franchise. */
    private static void checkDay(Activity a, Calendar day) {
        String d = String.format("%tF", day);
        double[] sum = new double[4]; // all deposits, all recharges, the day's deposits, the day's recharges
        List<String> orders = new ArrayList<>();
        for (Server.R r : Server.table("recharges")) {
            if (!r.s("custid").equals("C1")) continue;
            // State "1" selects slot 0 (deposits) and every other state slot 1 (recharges); k + 2
            // then picks the matching slot for the chosen day.
            int k = r.s("state").equals("1") ? 0 : 1;
            sum[k] += r.d("money");
            // createtime is matched by its yyyy-MM-dd prefix from %tF, so a row at any hour of the
            // day counts; the order numbers keep table order, which the list must follow row for
            // row.
            if (r.s("createtime").startsWith(d)) { sum[k + 2] += r.d("money"); orders.add(r.s("order_number")); }
        }
        String t = texts(a);
        // Totals are printed with two decimals, so 12.5 must show as 12.50; the whole screen text
        // t is the failure message.
        assertTrue(t, t.contains(String.format("保证金总统计\t%.2f|充值总统计\t%.2f", sum[0], sum[1])));
        assertTrue(t, t.contains(String.format("保证金统计\t%.2f|充值统计\t%.2f", sum[2], sum[3])));
        List<String> rows = rows(a, R.id.rv_pay);
        // The list must hold exactly the chosen day's rows, no more and no fewer.
        assertEquals(orders.size(), rows.size());
        for (int i = 0; i < rows.size(); i++) assertTrue(rows.get(i), rows.get(i).contains("订单号:" + orders.get(i)));
    }

    /**
     * Sets the open DatePickerDialog to the day and confirms it with its positive button; the 1500
     * ms settle leaves time for the reload the pick starts.
     */
    static void pickDate(Calendar day) {
        DatePickerDialog d = (DatePickerDialog) dialog();
        d.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(1500);
    }

    @Test
    public void rentRechargeForAUser() {
        Activity more = App.drawer(App.login("13800000002"), R.id.more);
        assertTrue(texts(more).contains("更多功能"));
        // Confirming the empty dialog must be refused with 输入不能为空.
        more.findViewById(R.id.tv_recharge).performClick();
        Host.settle(300);
        button(android.R.id.button1);
        assertEquals("输入不能为空", App.toast());

        // Recharging 15 for the first member must raise its cashbalance to 35.00, so that member
        // held 20.00 before; the balance is read from the account row nested in the member row.
        recharge(more, "13700000001", "15");
        assertEquals("充值成功", toast("充值成功"));
        assertEquals("35.00", ((Server.R) Server.table("members").get(0).get("account")).s("cashbalance"));
        // An unknown user name is refused with 用户不存在 and no recharge.
        recharge(more, "13799999999", "15");
        assertEquals("用户不存在", toast("用户不存在"));

        // The new recharge must be the last row: an order number of R and digits, and 15.00 both
        // paid and credited.
        Activity records = App.tap(more, R.id.ll_recharge_record);
        List<String> rows = rows(records, R.id.rv_pay);
        assertTrue(rows.get(rows.size() - 1), rows.get(rows.size() - 1).matches("订单号:R\\d+ 账号:13700000001 陈一 现金账户充值 支付金额:15.00元 充值金额:15.00元"));
    }

    /**
     * Opens the rent recharge dialog, fills in user name and amount and confirms; callers read the
     * outcome from the toast.
     */
    private static void recharge(Activity more, String username, String money) {
        more.findViewById(R.id.ll_recharge).performClick();
        Host.settle(300);
        ((TextView) dialog().findViewById(R.id.et_username)).setText(username);
        ((TextView) dialog().findViewById(R.id.et_money)).setText(money);
        button(android.R.id.button1);
    }

    @Test
    public void settlementsArePagedAndRequested() {
        Activity home = App.login("13800000002");
        List<Server.R> s = Server.table("settlements");
        // Fourteen copies of the first settlement, each with its own totime, fill the first page
        // to 15 rows; loading more then adds the 16th, so a page holds 15.
        for (int i = 0; i < 14; i++) s.add(RideCardTest.copy(s.get(0), "totime", "2020-01-" + (10 + i) + " 00:00:00"));
        Activity a = App.drawer(home, R.id.cash_manager);
        assertEquals(15, rows(a, R.id.cash_list).size());
        assertTrue(rows(a, R.id.cash_list).get(0).contains("状态:待确认 总金额:2.00元 结算金额:2.00元 实际支付金额:2.00元 抵用金:0.00元"));
        // A load-more tried offline must not move the page on; the later one still brings exactly
        // the 16th row.
        moreOffline(a, R.id.cash_list);
        more(a, R.id.cash_list);
        assertEquals(16, rows(a, R.id.cash_list).size());

        Calendar day = Calendar.getInstance();
        // Two days back is the chosen end; the new settlement must end at 00:00:00 of that day,
        // and the list reloads to 15 rows with the new one on top.
        day.add(Calendar.DATE, -2);
        settle(a, day); // up to the chosen day
        Server.R last = s.get(s.size() - 1);
        assertEquals(String.format("%tF 00:00:00", day), last.s("totime"));
        List<String> rows = rows(a, R.id.cash_list);
        assertEquals(15, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("结算时间:" + last.s("fromtime") + "~" + last.s("totime") + " 订单总数:" + last.s("ordernums") + " 状态:待确认"));

        // Without a chosen day the end defaults to yesterday, stored as 00:00:00 of today, which
        // is the end of yesterday.
        settle(a, null); // up to yesterday
        last = s.get(s.size() - 1);
        assertEquals(String.format("%tF 00:00:00", Calendar.getInstance()), last.s("totime"));
        assertTrue(rows(a, R.id.cash_list).get(0).contains("总金额:" + last.s("totalamount") + "元"));

        // Asking again for a day already covered is refused with 该时间段已结算.
        settle(a, day);
        assertEquals("该时间段已结算", toast("该时间段已结算"));
    }

    /** 申请结算, then 确定 (up to yesterday) or 选择日期 and a day. */
    private static void settle(Activity a, Calendar day) {
        a.findViewById(R.id.tv_cash).performClick();
        Host.settle(300);
        assertTrue(texts(dialog()).contains("可以选择提现截止日期，如果不选择则默认截止日期为昨天"));
        // The positive button settles up to yesterday at once; the other button opens the date
        // picker instead, which pickDate then answers.
        dialog().findViewById(day == null ? android.R.id.button1 : android.R.id.button2).performClick();
        Host.settle(300);
        if (day != null) pickDate(day);
        Host.settle(1500);
    }
}
