/*
 * Tests the guard's screens, reached through SMS-code login. The home screen finds a vehicle by
 * typed serial or QR result, and the connect screen links to it over Bluetooth and locks or
 * unlocks it. Each test starts from guardHome, which resets the stub server, and uses simulated
 * Vehicle devices. A serial with no device added first leaves the screen scanning, so timeout,
 * retry and leaving mid-scan can be driven with the looper clock.
 */
package com.alrenia.agency;

import android.app.Activity;
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.ServiceConnection;
import android.support.design.widget.NavigationView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrenia.agency.main.QuickLoginActivity;
import com.alrenia.agency.main.SafetyActivity;
import com.alrenia.agency.main.SafetySerialActivity;
import com.alrenia.agency.main.SettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.List;
import java.util.concurrent.TimeUnit;

import stub.Host;
import stub.Server;
import stub.Vehicle;

import static com.alrenia.agency.CarBluetoothTest.dialog;
import static com.alrenia.agency.CarBluetoothTest.last;
import static com.alrenia.agency.CarBluetoothTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuardTest {

    @Before
    public void services() {
        // Reuses CarBluetoothTest's permission grants.
        new CarBluetoothTest().services();
    }

    /** The guard (role BA) signs in by SMS code, as the app's first screen offers. */
    static Activity guardHome() {
        Server.start();
        Server.reset();
        QuickLoginActivity q = Host.open(QuickLoginActivity.class, null);
        App.type(q, R.id.et_username, "13800000007");
        q.findViewById(R.id.tv_verify).performClick();
        // The stub server records the code it sends, and the test reads it back there.
        Host.until(() -> Server.lastSmsCode() != null, 30000);
        App.type(q, R.id.et_verify, Server.lastSmsCode());
        q.findViewById(R.id.btn_next).performClick();
        // The long wait covers the login request and the loading of the role's home screen.
        return Host.follow(30000);
    }

    static Activity bySerial(Activity home, String serial) {
        // The connect icon opens the serial entry screen, whose button opens the connect screen
        // for that serial.
        Activity s = App.tap(home, R.id.iv_safety_connect);
        assertTrue(s instanceof SafetySerialActivity);
        App.type(s, R.id.et_safety_serial, serial);
        return App.tap(s, R.id.btn_safety_serial);
    }

    static int icon(Activity c) {
        // Gives the resource id the icon's drawable came from, to compare with the R.mipmap lock
        // icons.
        return shadowOf(((ImageView) c.findViewById(R.id.iv_safety_connect_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void guardHomeFindsVehicleBySerialThenLocksAndUnlocksIt() {
        Vehicle v = Vehicle.add("C8FD19A00001", "EB-0001", 0);
        Activity home = guardHome();
        assertTrue(home instanceof SafetyActivity);
        // The toolbar title comes from the server after the home screen opens, so it is waited
        // for.
        assertTrue(Host.until(() -> "杭州西湖加盟商".equals(((TextView) home.findViewById(R.id.tv_toolbar)).getText().toString()), 10000));
        NavigationView nav = (NavigationView) home.findViewById(R.id.nav_view);
        assertEquals("周保安", ((TextView) nav.getHeaderView(0).findViewById(R.id.tv_username)).getText().toString());
        nav.getMenu().performIdentifierAction(R.id.main_setting, 0);
        assertTrue(Host.follow(5000) instanceof SettingActivity);

        Activity c = bySerial(home, "20230001");
        Button lock = (Button) c.findViewById(R.id.btn_safety_connect_lock), unlock = (Button) c.findViewById(R.id.btn_safety_connect_unlock);
        assertTrue(Host.until(lock::isEnabled, 10000));
        Host.settle(500);
        // Connecting posts a CONNECT operation for the vehicle, as on the staff control screen.
        assertEquals("1 CONNECT", last("operations").s("bikeid") + " " + last("operations").s("operatetype"));
        assertEquals(R.mipmap.lock, icon(c));
        // Locking a locked vehicle, or unlocking an unlocked one, is answered with a toast.
        lock.performClick();
        assertEquals("车辆已经上锁!", App.toast());
        unlock.performClick();
        assertTrue(dialog().contains("正在解锁中"));
        assertTrue(Host.until(() -> !v.locked && !v.guarded, 3000));
        Host.settle(1200);
        assertEquals(R.mipmap.unlock, icon(c));
        unlock.performClick();
        assertEquals("车辆已经解锁!", App.toast());
        lock.performClick();
        assertTrue(dialog().contains("上锁中"));
        assertTrue(Host.until(() -> v.locked && v.guarded, 3000));

        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        List<ServiceConnection> bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections();
        int binds = bound.size();
        // Stop, restart and start run in Android's order, as when the user returns to the screen;
        // the connecting dialog must not show again.
        in.callActivityOnStop(c);
        in.callActivityOnRestart(c);
        in.callActivityOnStart(c);
        assertFalse(dialog().contains("正在连接设备"));
        // The start loads the vehicle again and binds on its reply: that reply is waited for here, so it cannot land in the next test.
        assertTrue(Host.until(() -> bound.size() > binds, 5000));
        CarBluetoothTest.close(c);
    }

    @Test
    public void leavingWhileScanningStopsScanAndTimeout() {
        // No device is added for this serial, so the screen keeps scanning.
        Activity c = bySerial(guardHome(), "20230007");
        assertTrue(Host.until(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty(), 10000));
        CarBluetoothTest.close(c);
        // After leaving, the 18 s in which the timeout would fire pass without its dialog, and no
        // scan is left registered.
        ShadowLooper.idleMainLooper(18, TimeUnit.SECONDS);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertFalse(dialog().contains("连接超时请再次尝试！"));
    }

    @Test
    public void qrCodeFindsVehicleAndUnknownOrUnboundSerialsAreRefused() {
        Vehicle.add("C8FD19A00007", "EB-0007", 0);
        Activity home = guardHome();
        Activity capture = App.tap(home, R.id.iv_safety_scan);
        // The capture screen finishes with a link ending in the serial as its result; delivered to
        // the home screen, it opens the connect screen.
        capture.setResult(Activity.RESULT_OK, new Intent().putExtra("result", "http://www.fleet.example/public/download/20230007"));
        capture.finish();
        Host.result(home, capture);
        Activity c = Host.follow(5000);
        assertTrue(Host.until(c.findViewById(R.id.btn_safety_connect_lock)::isEnabled, 10000));
        CarBluetoothTest.close(c);

        Activity unknown = bySerial(home, "20239999");
        assertTrue(Host.until(() -> "车辆不存在".equals(App.toast()), 10000));
        // Cancels the dialog still shown for the unknown vehicle.
        ShadowDialog.getLatestDialog().cancel();
        // touch, unlike performClick, respects the disabled state, so the icon stays disabled.
        touch(unknown.findViewById(R.id.iv_safety_connect_icon));
        assertFalse(unknown.findViewById(R.id.iv_safety_connect_icon).isEnabled());
        CarBluetoothTest.close(unknown);

        // Clearing the first bike's Bluetooth address leaves its serial unbound, which the connect
        // screen refuses with a dialog.
        Server.table("bikes").get(0).put("bluetooth", "");
        bySerial(home, "20230001");
        assertTrue(Host.until(() -> dialog().contains("电动车未绑定蓝牙,请先设置蓝牙地址"), 10000));
    }

    @Test
    public void retryAfterTimeoutReconnectsAndDroppedLinkDisablesControls() {
        Activity c = bySerial(guardHome(), "20230007");
        // Added after the screen opened, so the first scan times out and the retry finds the
        // device.
        Vehicle v = Vehicle.add("C8FD19A00007", "EB-0007", 0);
        CarBluetoothTest.retryAfterTimeout();
        Button lock = (Button) c.findViewById(R.id.btn_safety_connect_lock);
        assertTrue(Host.until(lock::isEnabled, 10000));
        Host.settle(500);
        // Dropping the link disables both controls and shows the disabled lock icon.
        v.drop();
        Host.settle(300);
        assertFalse(lock.isEnabled() || c.findViewById(R.id.iv_safety_connect_icon).isEnabled());
        assertEquals(R.mipmap.lock_disable, icon(c));
    }
}
