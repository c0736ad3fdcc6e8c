package com.alrenia.agency;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alrenia.agency.util.DateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import stub.Host;
import stub.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ride cards: the valid ones, paged, and a month's sales picked on the wheel. */
@RunWith(RobolectricTestRunner.class)
public class RideCardTest {

    // ---- driving helpers shared by this tests ----

    /** Waits up to 5 s for the toast to read so; returns the latest toast. */
    static String toast(String text) {
        Host.until(() -> text.equals(App.toast()), 5000);
        return App.toast();
    }

    static String texts(Activity a) {
        return String.join("|", Host.texts(a.getWindow().getDecorView()));
    }

    static String texts(Dialog d) {
        return String.join("|", Host.texts(d.getWindow().getDecorView()));
    }

    /** Every row of a list as the screen draws it, its texts joined by spaces. */
    @SuppressWarnings("unchecked")
    static List<String> rows(Activity a, int id) {
        List<String> out = new ArrayList<>();
        View v = a.findViewById(id);
        if (v instanceof RecyclerView) {
            RecyclerView.Adapter ad = ((RecyclerView) v).getAdapter();
            for (int i = 0; ad != null && i < ad.getItemCount(); i++) {
                RecyclerView.ViewHolder h = ad.createViewHolder((RecyclerView) v, ad.getItemViewType(i));
                ad.onBindViewHolder(h, i);
                out.add(String.join(" ", Host.texts(h.itemView)));
            }
            return out;
        }
        ListView lv = (ListView) v;
        ListAdapter ad = lv.getAdapter();
        for (int i = lv.getHeaderViewsCount(); i < ad.getCount() - lv.getFooterViewsCount(); i++) out.add(String.join(" ", Host.texts(ad.getView(i, null, lv))));
        return out;
    }

    /** Pulls a list down by a finger's swipe (refresh). */
    static void pull(Activity a, int id) {
        View lv = a.findViewById(id);
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            lv.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
        }
        Host.settle(1800);
    }

    /** Taps "查看更多" while the device is offline (the screen says 请连接网络), then comes online again. */
    static void moreOffline(Activity a, int id) {
        App.net(a, false);
        more(a, id);
        assertEquals("请连接网络", App.toast());
        App.net(a, true);
    }

    /** Taps "查看更多" under a list (load more) and waits for the page. */
    static void more(Activity a, int id) {
        ListView lv = (ListView) a.findViewById(id);
        View footer = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
        ((android.view.ViewGroup) footer).getChildAt(0).performClick();
        Host.settle(1800);
    }

    /** Taps a button (android.R.id.button1 = positive, button2 = negative) of the dialog on top. */
    static void button(int which) {
        ShadowDialog.getLatestDialog().findViewById(which).performClick();
        Host.settle(1000);
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    // ---- tests ----

    @Test
    public void validCardsArePagedByTwenty() {
        Activity home = App.login("13800000002");
        for (int i = 0; i < 20; i++) {
            Server.table("monthcards").add(copy(Server.table("monthcards").get(0), "membername", "13600001" + (100 + i), "createtime", "2020-01-01 00:00:00"));
        }
        Activity a = App.drawer(home, R.id.month_card_order);
        assertTrue(texts(a).contains("骑行卡订单"));
        List<String> rows = rows(a, R.id.xListView_renting_order);
        assertEquals(20, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("会员：13600001100 骑行天数：30天 金额：30.00元"));
        moreOffline(a, R.id.xListView_renting_order);
        more(a, R.id.xListView_renting_order);
        rows = rows(a, R.id.xListView_renting_order);
        assertEquals(24, rows.size()); // 20 added + 4 seeded cards still valid; the expired one (13700000004) and C2's are left out
        assertTrue(rows.get(20).startsWith("会员：13700000005 骑行天数：30天 金额：30.00元"));
        assertTrue(rows.get(20).endsWith("剩余免费时长：60分钟 剩余天数：10天"));
        assertFalse(rows.toString().contains("13700000004"));
        pull(a, R.id.xListView_renting_order);
        assertEquals(20, rows(a, R.id.xListView_renting_order).size());
    }

    @Test
    public void monthSalesArePickedOnTheWheel() {
        Activity orders = App.drawer(App.login("13800000002"), R.id.month_card_order);
        Activity a = App.tap(orders, R.id.tv_month_card_order);
        Calendar c = Calendar.getInstance();
        checkMonth(a, c);
        c.add(Calendar.MONTH, -1);
        pick(a, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
        checkMonth(a, c);

        pick(a, c.get(Calendar.YEAR) + 1, 1);
        assertEquals("不能查询未来的月份", App.toast());
        pick(a, c.get(Calendar.YEAR) - 10, 1);
        assertEquals("该月暂无月卡记录", toast("该月暂无月卡记录"));
        assertEquals("0", ((TextView) a.findViewById(R.id.tv_car_month_history_count_value)).getText().toString());
        assertEquals(0, rows(a, R.id.xListView_renting_order).size());

        for (int i = 0; i < 21; i++) { // more than a page of last month's cards
            Server.table("monthcards").add(copy(Server.table("monthcards").get(0), "createtime", String.format("%tY-%<tm-01 12:%02d:00", c, i)));
        }
        pick(a, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
        moreOffline(a, R.id.xListView_renting_order);
        more(a, R.id.xListView_renting_order);
        checkMonth(a, c);
    }

    /** The screen shows the month's cards of the franchise (the 1st to yesterday for this month): count, sum, rows. */
    private static void checkMonth(Activity a, Calendar c) {
        Map<Integer, String> range = DateUtil.getWheelView(c.get(Calendar.YEAR), c.get(Calendar.MONTH));
        List<String> names = new ArrayList<>();
        double sum = 0;
        for (Server.R card : Server.table("monthcards")) {
            String t = card.s("createtime");
            if (card.s("custid").equals("C1") && t.compareTo(range.get(3)) >= 0 && t.compareTo(range.get(2)) <= 0) {
                names.add("会员：" + card.s("membername") + " 金额：" + card.s("totalamount") + "元 购买时间：" + t);
                sum += card.d("totalamount");
            }
        }
        names.sort((x, y) -> x.substring(x.indexOf("购买")).compareTo(y.substring(y.indexOf("购买"))));
        assertEquals(String.format("%tY年%<tm月", c), ((TextView) a.findViewById(R.id.tv_month_card_order_history)).getText().toString());
        assertEquals("" + names.size(), ((TextView) a.findViewById(R.id.tv_car_month_history_count_value)).getText().toString());
        assertEquals(String.format("%.2f", sum), ((TextView) a.findViewById(R.id.tv_car_month_history_money_value)).getText().toString());
        assertEquals(names, rows(a, R.id.xListView_renting_order));
    }

    /** Opens the month wheel with 选择日期, turns it to the year and month and taps 确定. */
    private static void pick(Activity a, int year, int month) {
        a.findViewById(R.id.btn_date).performClick();
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((NumberPicker) pop.findViewById(R.id.year)).setValue(year);
        ((NumberPicker) pop.findViewById(R.id.month)).setValue(month);
        pop.findViewById(R.id.btnSubmit).performClick();
        Host.settle(600);
    }

    static Server.R copy(Server.R r, String... kv) {
        Server.R o = new Server.R();
        o.putAll(r);
        for (int i = 0; i < kv.length; i += 2) o.put(kv[i], kv[i + 1]);
        return o;
    }
}
