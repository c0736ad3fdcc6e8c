/*
 * Checks how the app signs a user in and keeps that sign-in: the launcher's routing from saved
 * preferences, SMS-code and password sign-in, renewal of an expired session, the prompt when
 * renewal is refused, and the update download from settings. State lives in two places: the
 * application's shared preferences, read through sp(), and the stub server, which each test resets
 * or signs in through App.login. Screens are followed by waiting for the next started intent, so
 * an intent left over from an earlier step would be mistaken for the new one.
 */
package com.alrenia.agency;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.alrenia.agency.main.LoginActivity;
import com.alrenia.agency.main.MainActivity;
import com.alrenia.agency.main.MainGlyActivity;
import com.alrenia.agency.main.MyApplication;
import com.alrenia.agency.main.QuickLoginActivity;
import com.alrenia.agency.main.SafetyActivity;
import com.alrenia.agency.main.SettingActivity;
import com.alrenia.agency.main.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.Host;
import stub.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * The app writes these preferences on sign-in; tests read the token, role and profile keys
     * here and write them to fake a saved session.
     */
    static SharedPreferences sp() {
        return MyApplication.getApp().getSp();
    }

    /** Starts the app from the launcher and returns the screen it opens. */
    static Activity launch() {
        Host.open(WelcomeActivity.class, null);
        return Host.follow(3000);
    }

    static Dialog dialog(String text) {
        // Waits up to 5 s for a dialog that is actually showing, then fails unless its texts
        // contain the given text.
        Host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(d.getWindow().getDecorView()).contains(text));
        return d;
    }

    @Test
    public void launcherRoutesBySavedSignIn() {
        // Each case holds the saved token, the saved roleType and the expected screen. With no
        // token the app goes to quick login; roleType 0 or 5 goes to MainGly, 6 to Safety, and 2
        // or 7 to Main. A roleType of -1 goes back to quick login even with a token.
        String[][] cases = {{"", "", "QuickLoginActivity"}, {"t", "0", "MainGlyActivity"}, {"t", "5", "MainGlyActivity"},
                {"t", "6", "SafetyActivity"}, {"t", "2", "MainActivity"}, {"t", "7", "MainActivity"}, {"t", "-1", "QuickLoginActivity"}};
        for (String[] c : cases) {
            while (Host.nextStarted() != null) ;
            sp().edit().putString("token", c[0]).putString("roleType", c[1]).commit();
            Host.open(WelcomeActivity.class, null);
            Intent[] next = new Intent[1];
            assertTrue(Host.until(() -> (next[0] = Host.nextStarted()) != null, 3000));
            // The short class name reads .main.X, so removing .main. leaves the bare name to
            // compare.
            assertEquals(c[2], next[0].getComponent().getShortClassName().replace(".main.", ""));
        }
    }

    @Test
    public void smsSignInWithTheLoggedCode() {
        Server.reset();
        Activity a = launch();
        assertTrue(a instanceof QuickLoginActivity);
        App.type(a, R.id.et_username, "1380000000");
        App.tap(a, R.id.tv_verify);
        assertEquals("请输入正确的手机号", App.toast());
        App.type(a, R.id.et_username, "13800000007");
        App.tap(a, R.id.tv_verify);
        assertTrue(Host.until(() -> "验证码已发送".equals(App.toast()), 3000));
        // Once the code is sent, the code button shows a countdown ending in the retry wording,
        // and next becomes usable.
        assertTrue(((TextView) a.findViewById(R.id.tv_verify)).getText().toString().endsWith("秒后重新发送"));
        assertTrue(a.findViewById(R.id.btn_next).isEnabled());
        App.tap(a, R.id.btn_next);
        assertEquals("请输入验证码", App.toast());
        // The test picks a code that always differs from the last one sent; the tap then opens no
        // screen and shows the error toast.
        App.type(a, R.id.et_verify, Server.lastSmsCode().equals("000000") ? "111111" : "000000");
        assertNull(App.tap(a, R.id.btn_next));
        assertEquals("验证码错误", App.toast());
        App.type(a, R.id.et_verify, Server.lastSmsCode());
        assertTrue(App.tap(a, R.id.btn_next) instanceof SafetyActivity);
        // A correct code opens Safety; preferences then hold the server's token, roleType 6, the
        // user's name and the two service numbers.
        assertEquals(Server.user().s("token"), sp().getString("token", ""));
        assertEquals("6", sp().getString("roleType", ""));
        assertEquals("周保安", sp().getString("truename", ""));
        assertEquals("0571-88000001,13900000001", sp().getString("consumer_phone", ""));
    }

    @Test
    public void passwordSignInChecksAndRoutesByRole() {
        Server.reset();
        Activity a = App.tap(launch(), R.id.tv_password_login);
        assertTrue(a instanceof LoginActivity);
        App.tap(a, R.id.btn_login);
        assertEquals("请输入手机号", App.toast());
        App.type(a, R.id.et_username, "13800000007");
        App.tap(a, R.id.btn_login);
        assertEquals("请输入密码", App.toast());
        App.type(a, R.id.et_password, "654321");
        assertNull(App.tap(a, R.id.btn_login));
        assertEquals("用户名或密码错误", App.toast());
        // A wrong password leaves the server with no signed-in user.
        assertNull(Server.user());
        App.type(a, R.id.et_password, "123456");
        assertTrue(App.tap(a, R.id.btn_login) instanceof SafetyActivity);
        assertEquals("BA", sp().getString("rolecode", ""));
        assertTrue(App.login("13800000003") instanceof MainActivity);
    }

    @Test
    public void expiredSessionIsRenewedAndTheCallRepeated() {
        App.login("13800000002");
        String old = sp().getString("token", "");
        // With false, the launch renews the session by itself: the franchise name still loads and
        // a new token replaces the old one.
        Server.signOut(false);
        Activity a = launch();
        assertTrue(a instanceof MainGlyActivity);
        TextView agency = a.findViewById(R.id.tv_agency);
        assertTrue(Host.until(() -> agency.getText().toString().equals("杭州西湖加盟商"), 5000));
        assertEquals("13800000002", Server.user().s("username"));
        assertEquals(Server.user().s("token"), sp().getString("token", ""));
        assertFalse(old.equals(sp().getString("token", "")));
    }

    @Test
    public void refusedRenewalAsksToSignInAgain() {
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            App.login("13800000002");
            // With true, renewal is refused and a sign-in dialog appears; both buttons clear the
            // session, but only the positive one opens quick login.
            Server.signOut(true);
            Activity a = launch();
            ((AlertDialog) dialog("请登录账户")).getButton(button).performClick();
            Activity next = Host.follow(1000);
            assertTrue(button == DialogInterface.BUTTON_POSITIVE ? next instanceof QuickLoginActivity : next == null);
            assertTrue(a.isFinishing());
            // The defaults are x, so an empty result proves all three keys were written as empty
            // strings rather than removed.
            assertEquals("", sp().getString("token", "x") + sp().getString("username", "x") + sp().getString("roleType", "x"));
        }
    }

    @Test
    public void versionCheckFromSettings() {
        Activity main = App.login("13800000002");
        Activity set = App.drawer(main, R.id.main_setting);
        assertTrue(set instanceof SettingActivity);
        set.findViewById(R.id.rl_setting_update).performClick();
        assertTrue(Host.until(() -> "已经是最新版本,版本号：1.0".equals(App.toast()), 3000));
        ((Server.R) Server.store().get("version")).put("version", "2");
        set.findViewById(R.id.rl_setting_update).performClick();
        ((AlertDialog) dialog("软件更新")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] install = new Intent[1];
        assertTrue(Host.until(() -> (install[0] = Host.nextStarted()) != null, 5000));
        assertEquals("application/vnd.android.package-archive", install[0].getType());
    }
}
