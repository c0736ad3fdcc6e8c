/*
 * Runs three flows against the stub server under Robolectric: the settings screen (agreement and
 * privacy links, version check, sign-out), a password change confirmed by an SMS code, and push
 * payloads turned into system notifications. The App and Host helpers reach each screen by
 * tapping. The helpers for text, clicks, sign-in and user lookup come from the staff-account
 * tests, so these assertions depend on those helpers behaving as they do. Server state is shared:
 * the app reads back the version record and user rows edited here on its next request.
 */
package com.alrenia.agency;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.alrenia.agency.main.CustomerManagerActivity;
import com.alrenia.agency.main.MainActivity;
import com.alrenia.agency.main.MainGlyActivity;
import com.alrenia.agency.main.ModifyPasswordActivity;
import com.alrenia.agency.main.QuickLoginActivity;
import com.alrenia.agency.main.SMSActivity;
import com.alrenia.agency.main.SettingActivity;
import com.alrenia.agency.main.WelcomeActivity;
import com.igexin.sdk.PushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stub.Host;
import stub.Server;

import static com.alrenia.agency.StaffAccountsTest.click;
import static com.alrenia.agency.StaffAccountsTest.dialogTexts;
import static com.alrenia.agency.StaffAccountsTest.signIn;
import static com.alrenia.agency.StaffAccountsTest.texts;
import static com.alrenia.agency.StaffAccountsTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsPushTest {

    @Test
    public void settingsPagesVersionCheckAndLogOut() {
        Activity set = App.drawer(App.login("13800000003"), R.id.main_setting);
        assertTrue(set instanceof SettingActivity);
        assertTrue(texts(set).contains("v 1.0"));
        click(set.findViewById(R.id.rl_setting_protocol));
        // nextStarted returns the intent that the tap started, so its data string is the page each
        // link row opens.
        assertEquals("http://app.rental.example/static/help/agreement.html", Host.nextStarted().getDataString());
        click(set.findViewById(R.id.rl_setting_policy));
        assertEquals("http://www.rental.example/static/other/privacy.html", Host.nextStarted().getDataString());
        click(set.findViewById(R.id.rl_setting_update));
        assertTrue(Host.until(() -> "已经是最新版本,版本号：1.0".equals(App.toast()), 3000));
        ((Server.R) Server.store().get("version")).put("version", "2");
        click(set.findViewById(R.id.rl_setting_update));
        assertTrue(Host.until(() -> dialogTexts().contains("软件更新"), 3000));
        assertTrue(dialogTexts().contains("修复已知问题"));

        // Signing out opens quick login and also finishes settings, and the saved token must end
        // up empty.
        assertTrue(App.tap(set, R.id.btn_setting_submit) instanceof QuickLoginActivity);
        assertTrue(set.isFinishing());
        assertEquals("", set.getSharedPreferences("newconfig", 0).getString("token", ""));
    }

    @Test
    public void passwordChangeAfterTheSmsCode() {
        Server.start();
        Server.reset();
        Activity login = App.tap(Host.open(QuickLoginActivity.class, null), R.id.tv_password_login);
        Activity modify = App.tap(login, R.id.tv_modify_password);
        assertTrue(modify instanceof ModifyPasswordActivity && texts(modify).contains("修改密码"));
        App.type(modify, R.id.et_username, "13800000003");
        App.type(modify, R.id.et_password, "65432");
        // The next button tracks both fields: a 5-digit password keeps it off, 6 digits turn it
        // on, and shortening the phone number to 10 digits turns it off again.
        assertFalse(modify.findViewById(R.id.btn_next).isEnabled());
        App.type(modify, R.id.et_password, "654321");
        assertTrue(modify.findViewById(R.id.btn_next).isEnabled());
        App.type(modify, R.id.et_username, "1380000000");
        assertFalse(modify.findViewById(R.id.btn_next).isEnabled());
        App.type(modify, R.id.et_username, "13800000003");

        Activity sms = App.tap(modify, R.id.btn_next);
        assertTrue(sms instanceof SMSActivity);
        assertTrue(Host.until(() -> sms.findViewById(R.id.btn_next).isEnabled(), 3000));
        assertTrue(texts(sms).contains("+86\t13800000003") && "验证码已发送".equals(App.toast()));
        // The test picks a code that always differs from the one just sent, so the server must
        // reject it and the stored password stays 123456.
        App.type(sms, R.id.et_verify, Server.lastSmsCode().equals("000000") ? "111111" : "000000");
        click(sms.findViewById(R.id.btn_next));
        assertEquals("验证码错误", App.toast());
        assertEquals("123456", user("13800000003").s("password"));

        App.type(sms, R.id.et_verify, Server.lastSmsCode());
        click(sms.findViewById(R.id.btn_next));
        // A correct code changes the password, stores this device's push client id on the user and
        // saves the user id, then closes the SMS screen.
        assertTrue(Host.until(sms::isFinishing, 3000));
        assertEquals("654321", user("13800000003").s("password"));
        assertEquals(PushManager.getInstance().getClientid(sms), user("13800000003").s("cid"));
        assertEquals("3", sms.getSharedPreferences("newconfig", 0).getString("id", ""));
        // Handing the SMS screen's result back to the modify screen is what makes the modify
        // screen finish as well.
        Host.result(modify, sms);
        assertTrue(modify.isFinishing());

        // The old password now fails with the error toast and opens no screen, while the new one
        // reaches the main screen.
        assertNull(signIn("13800000003", "123456"));
        assertEquals("用户名或密码错误", App.toast());
        assertTrue(signIn("13800000003", "654321") instanceof MainActivity);
    }

    @Test
    public void pushMessagesBecomeNotifications() {
        App.login("13800000002");
        Host.open(WelcomeActivity.class, null);
        assertTrue(Host.follow(3000) instanceof MainGlyActivity);
        Context ctx = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The t1 payload must not produce a notification, so after both payloads only the t0
        // message is posted.
        PushManager.sendPayload(ctx, "{\"code_id\":\"t1\",\"msg\":\"忽略\"}");
        PushManager.sendPayload(ctx, "{\"code_id\":\"t0\",\"msg\":\"今晚系统维护\"}");
        Host.settle(300);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(1, all.size());
        Notification n = all.get(0);
        assertEquals("租八戒", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("消息提醒", n.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals("今晚系统维护", n.extras.getString(Notification.EXTRA_TEXT));

        PushManager.sendPayload(ctx, "{\"code_id\":\"t2\",\"msg\":\"有新的身份认证待审核\"}");
        Host.settle(300);
        all = shadowOf(nm).getAllNotifications();
        assertEquals(2, all.size());
        // The test does not rely on the manager's list order; the notification that is not the
        // maintenance message is the new one.
        n = all.get(all.get(0).extras.getString(Notification.EXTRA_TEXT).equals("今晚系统维护") ? 1 : 0);
        assertEquals("身份验证通知", n.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals("有新的身份认证待审核", n.extras.getString(Notification.EXTRA_TEXT));
        try {
            // Sending the intent can throw a checked exception, so it is rethrown unchecked to
            // fail the test; the tap should open user management.
            n.contentIntent.send();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Activity members = Host.follow(3000);
        assertTrue(members instanceof CustomerManagerActivity);
        assertTrue(texts(members).contains("用户管理"));
    }
}
