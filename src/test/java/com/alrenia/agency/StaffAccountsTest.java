/*
 * Drives the staff-account screens under Robolectric. Each test signs in through App, opens the
 * staff list from the drawer and works through the list's row popup, the add and edit form, the
 * delete confirmation and the service-phone screen. The static helpers wrap view, dialog and popup
 * lookups, and the ones that tap also settle so replies can arrive before the next assertion.
 * Results are checked twice: on screen, and in the Server tables, for example the users row's
 * rolecode and truename after a save.
 */
package com.alrenia.agency;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.alrenia.agency.main.ChangeBettaryInfoActivity;
import com.alrenia.agency.main.ConsumerPhoneActivity;
import com.alrenia.agency.main.EditAccountActivity;
import com.alrenia.agency.main.LoginActivity;
import com.alrenia.agency.main.MainActivity;
import com.alrenia.agency.main.OperationRecordActivity;
import com.alrenia.agency.main.ServerManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stub.Host;
import stub.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tests choose the signed-in account by username. rowMenuAndRolesFollowTheSignedInRole relies on
 * 13800000001, 13800000002 and 13800000005 getting different popup buttons and role lists.
 */
@RunWith(RobolectricTestRunner.class)
public class StaffAccountsTest {

    /** Signs in as App.login does, waiting longer for the first reply of a fresh JVM. */

    static List<String> texts(Activity a) {
        // Settles for 100 ms before reading, so views changed by a pending reply are included. It
        // reads the whole window's decor view, not only the content view.
        Host.settle(100);
        return Host.texts(a.getWindow().getDecorView());
    }

    /** The texts of every list row as its adapter draws it, header and footer included. */
    static List<String> rows(ListView lv) {
        // Asks the adapter for a fresh view at every position instead of reading the ListView's
        // children, so rows outside the visible area are included too.
        List<String> out = new ArrayList<>();
        // Positions run from 0 to getCount()-1. The header and footer take one position each,
        // which is why the tests subtract 2 from getCount.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) out.addAll(Host.texts(lv.getAdapter().getView(i, null, lv)));
        return out;
    }

    /** Taps the first list row whose data holds the text. */
    static void tapRow(ListView lv, String text) {
        // Starts at position 0 and skips null items, which are the header and footer rows.
        int pos = 0;
        while (lv.getItemAtPosition(pos) == null || !lv.getItemAtPosition(pos).toString().contains(text)) pos++;
        // Matching uses the item's toString, so the text must be in the row's data and not only in
        // its drawn views. The list view is passed as the clicked view with id 0, and the list's
        // item listener opens the row popup that popup() reads.
        lv.performItemClick(lv, pos, 0);
        Host.settle(100);
    }

    /** Taps a view that opens no screen. */
    static void click(View v) {
        v.performClick();
        // Waits 300 ms, three times tapRow's wait, because clicks here such as submit send
        // requests whose results are asserted right after.
        Host.settle(300);
    }

    /** Presses the button of the latest dialog. */
    static void dialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        Host.settle(300);
    }

    /**
     * Only the application's latest popup is looked at, so the result reflects the most recent
     * tapRow. It returns null once that popup is dismissed, so a later click or App.tap on the
     * result fails straight away.
     */
    static View popup(int id) {
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return pop.isShowing() ? pop.getContentView().findViewById(id) : null;
    }

    static void select(Spinner s, String label) {
        // Compares with equals, so the label must match exactly. setSelection runs for every
        // match, leaving the last one selected, and nothing changes when no item matches.
        for (int i = 0; i < s.getCount(); i++) if (s.getItemAtPosition(i).equals(label)) s.setSelection(i);
    }

    /** Signs in through the login screen without resetting the stand-in; returns the screen it opened. */
    static Activity signIn(String username, String password) {
        // Opens LoginActivity directly and fills both fields. App.tap returns the activity started
        // by the login button, which addEditAndDeleteAccounts expects to be MainActivity for the
        // newly added account.
        LoginActivity a = Host.open(LoginActivity.class, null);
        App.type(a, R.id.et_username, username);
        App.type(a, R.id.et_password, password);
        return App.tap(a, R.id.btn_login);
    }

    static Server.R user(String username) {
        // Scans the users table linearly by exact username. A null result is how the tests check
        // that an account was never created, or that it was deleted.
        for (Server.R u : Server.table("users")) if (u.s("username").equals(username)) return u;
        return null;
    }

    /** The visible TextView under root showing the text, or null. */
    static View find(View root, String text) {
        // Searches depth-first in child order and returns the first exact match. The root is
        // checked before its children.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    static List<String> dialogTexts() {
        // Collects every text in the latest dialog's window, so the message and the button labels
        // are in one list.
        return Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * Signed in as 13800000001. The list's first page holds 8 accounts and does not include 郑管理.
     * The call button confirms first and then starts ACTION_DIAL with the row's phone. The other
     * two buttons pass the row's username to the record screens.
     */
    @Test
    public void staffListCallAndRecords() {
        Activity list = App.drawer(App.login("13800000001"), R.id.server_manager);
        assertTrue(list instanceof ServerManagerActivity);
        List<String> t = texts(list);
        assertTrue(t.contains("真实姓名:王总") && t.contains("超级管理员") && t.contains("电话: 13800000003") && t.contains("用户名: 13800000002"));
        ListView lv = list.findViewById(R.id.server_list);
        // There are 10 positions in all: the header, the footer and 8 accounts.
        assertEquals(8, lv.getAdapter().getCount() - 2);
        assertFalse(rows(lv).contains("真实姓名:郑管理"));
        // Position 9 is the footer, last after the header and 8 rows, and it is found by its 查看更多
        // text. The count staying at 8 afterwards shows no second page arrives.
        click(find(lv.getAdapter().getView(9, null, lv), "查看更多"));
        assertEquals(8, lv.getAdapter().getCount() - 2);

        // tapRow is repeated before each button because popup() only returns views of a popup that
        // is still showing.
        tapRow(lv, "张维修");
        click(popup(R.id.btn_account_manager_call));
        assertTrue(dialogTexts().contains("是否联系张维修?"));
        dialog(DialogInterface.BUTTON_POSITIVE);
        // Host.nextStarted yields the intent started by the dialog's positive button. ACTION_DIAL
        // only fills in the dialer, so no call permission is involved.
        Intent dial = Host.nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number comes from the row's phone field 13800000003, prefixed with tel:.
        assertEquals("tel:13800000003", dial.getDataString());

        tapRow(lv, "张维修");
        Activity records = App.tap(popup(R.id.btn_account_manager_change));
        assertTrue(records instanceof ChangeBettaryInfoActivity);
        assertEquals("13800000003", records.getIntent().getStringExtra("username"));
        tapRow(lv, "张维修");
        records = App.tap(popup(R.id.btn_account_manager_connect));
        assertTrue(records instanceof OperationRecordActivity);
        assertEquals("13800000003", records.getIntent().getStringExtra("username"));
    }

    @Test
    public void addEditAndDeleteAccounts() {
        Activity list = App.drawer(App.login("13800000001"), R.id.server_manager);
        Activity add = App.tap(list, R.id.fab);
        assertTrue(add instanceof EditAccountActivity && texts(add).contains("添加账户"));
        // Empty fields are reported one at a time in field order: username, then real name, then
        // phone. Each submit sets only the first missing field's error.
        click(add.findViewById(R.id.btn_add_account_submit));
        assertEquals("请填写用户名", ((EditText) add.findViewById(R.id.et_add_account_username_value)).getError().toString());
        App.type(add, R.id.et_add_account_username_value, "13800000010");
        click(add.findViewById(R.id.btn_add_account_submit));
        assertEquals("请填写真实姓名", ((EditText) add.findViewById(R.id.et_add_account_real_name_value)).getError().toString());
        App.type(add, R.id.et_add_account_real_name_value, "新员工");
        click(add.findViewById(R.id.btn_add_account_submit));
        assertEquals("请填写手机号", ((EditText) add.findViewById(R.id.et_add_account_phone_value)).getError().toString());
        // 2380000001 fails the phone format check. It raises only a toast, and the assertion on
        // user("13800000010") confirms no row was written.
        App.type(add, R.id.et_add_account_phone_value, "2380000001");
        click(add.findViewById(R.id.btn_add_account_submit));
        assertEquals("请输入正确的手机号码!", App.toast());
        assertNull(user("13800000010"));
        App.type(add, R.id.et_add_account_phone_value, "13800000010");
        // The chosen label is stored as the users row's rolecode: 维修人员 becomes WXRY here, and
        // 高级维修人员 becomes GJWXRY in the edit below.
        select((Spinner) add.findViewById(R.id.spinner_add_account), "维修人员");
        click(add.findViewById(R.id.btn_add_account_submit));
        assertEquals("添加成功", App.toast());
        assertTrue(add.isFinishing());
        assertEquals("WXRY", user("13800000010").s("rolecode"));
        // Hands the finished form's result back to the list. The new row only shows after that.
        Host.result(list, add);
        ListView lv = list.findViewById(R.id.server_list);
        assertTrue(rows(lv).contains("真实姓名:新员工"));

        tapRow(lv, "新员工");
        Activity edit = App.tap(popup(R.id.btn_account_manager_edit));
        assertTrue(texts(edit).contains("编辑账户"));
        // In edit mode the username field is disabled, and the spinner starts on the stored role.
        assertFalse(edit.findViewById(R.id.et_add_account_username_value).isEnabled());
        Spinner role = edit.findViewById(R.id.spinner_add_account);
        assertEquals("维修人员", role.getSelectedItem());
        App.type(edit, R.id.et_add_account_real_name_value, "新主管");
        select(role, "高级维修人员");
        click(edit.findViewById(R.id.btn_add_account_submit));
        assertTrue(edit.isFinishing());
        assertEquals("GJWXRY", user("13800000010").s("rolecode"));
        assertEquals("新主管", user("13800000010").s("truename"));
        Host.result(list, edit);
        assertTrue(rows(lv).contains("真实姓名:新主管"));

        tapRow(lv, "赵录车");
        click(popup(R.id.btn_account_manager_delete));
        // The delete confirmation names the account's role and real name.
        assertTrue(dialogTexts().contains("是否删除维修人员:赵录车?"));
        dialog(DialogInterface.BUTTON_POSITIVE);
        assertNull(user("13800000004"));
        // The list refreshes after the deletion's reply, so this polls for up to 3 s until the row
        // disappears.
        assertTrue(Host.until(() -> !rows(lv).contains("真实姓名:赵录车"), 3000));

        // The form never sets a password, yet the new account signs in with 123456.
        assertTrue(signIn("13800000010", "123456") instanceof MainActivity);
    }

    @Test
    public void rowMenuAndRolesFollowTheSignedInRole() {
        // As 13800000002, of the three accounts checked only 张维修 gets the edit and delete buttons.
        Activity list = App.drawer(App.login("13800000002"), R.id.server_manager);
        ListView lv = list.findViewById(R.id.server_list);
        for (String name : new String[]{"王总", "李管理", "张维修"}) {
            tapRow(lv, name);
            boolean shown = name.equals("张维修");
            assertEquals(shown, popup(R.id.btn_account_manager_edit).getVisibility() == View.VISIBLE);
            assertEquals(shown, popup(R.id.btn_account_manager_delete).getVisibility() == View.VISIBLE);
            // Cancel closes the popup, so the next tapRow opens a new one and popup() reads that
            // one.
            popup(R.id.btn_account_manager_cancel).performClick();
        }
        Spinner roles = App.tap(list, R.id.fab).findViewById(R.id.spinner_add_account);
        // This account is offered 6 roles when adding, starting with 高级维修人员.
        assertEquals(6, roles.getCount());
        assertEquals("高级维修人员", roles.getItemAtPosition(0));

        // As 13800000005, only 吴高级 is editable and just 2 roles are offered.
        list = App.drawer(App.login("13800000005"), R.id.server_manager);
        lv = list.findViewById(R.id.server_list);
        for (String name : new String[]{"吴高级", "赵录车"}) {
            tapRow(lv, name);
            assertEquals(name.equals("吴高级"), popup(R.id.btn_account_manager_edit).getVisibility() == View.VISIBLE);
            popup(R.id.btn_account_manager_cancel).performClick();
        }
        roles = App.tap(list, R.id.fab).findViewById(R.id.spinner_add_account);
        assertEquals(2, roles.getCount());

        // As 13800000001, 李管理's row does get the delete button.
        lv = App.drawer(App.login("13800000001"), R.id.server_manager).findViewById(R.id.server_list);
        tapRow(lv, "李管理");
        assertEquals(View.VISIBLE, popup(R.id.btn_account_manager_delete).getVisibility());
    }

    @Test
    public void servicePhonesAreShownAndChanged() {
        // The three phone fields are filled from the customers row's comma-separated servicetel.
        Activity phones = App.drawer(App.login("13800000002"), R.id.consumer_phone);
        assertTrue(phones instanceof ConsumerPhoneActivity);
        List<String> t = texts(phones);
        assertTrue(t.contains("客服电话") && t.contains("0571-88000001") && t.contains("13900000001"));
        App.type(phones, R.id.consumer_phone_value3, "13900000009");
        click(phones.findViewById(R.id.consumer_phone_update));
        // Waits up to 3 s for the update's reply to finish the screen. The next assertion fails if
        // it never does.
        Host.until(phones::isFinishing, 3000);
        assertTrue(phones.isFinishing());
        // The fields are joined with commas in field order. The same string is written to the
        // server row and to the newconfig preference under consumer_phone.
        assertEquals("0571-88000001,13900000001,13900000009", Server.table("customers").get(0).s("servicetel"));
        assertEquals("0571-88000001,13900000001,13900000009", phones.getSharedPreferences("newconfig", 0).getString("consumer_phone", ""));
    }
}
