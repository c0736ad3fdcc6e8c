/*
 * Checks the first start. The welcome screen hands over to the quick-login screen, which shows a
 * policy popup. Accepting it stores isPolicy in the policy preferences and requests four
 * permissions in a fixed order. A second test destroys the quick-login screen straight away and
 * expects no popup to appear.
 */
package com.alrenia.agency;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.widget.PopupWindow;

import com.alrenia.agency.main.QuickLoginActivity;
import com.alrenia.agency.main.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stub.Host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsPolicyThenAsksPermissions() {
        Host.open(WelcomeActivity.class, null);
        Activity login = Host.follow(3000);
        assertTrue(login instanceof QuickLoginActivity);
        // The popup does not appear at once, so the test settles 500 ms before looking for it.
        Host.settle(500);
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        pop.getContentView().findViewById(R.id.tv_pop_policy_ok).performClick();
        assertFalse(pop.isShowing());
        assertTrue(login.getSharedPreferences("policy", Context.MODE_PRIVATE).getBoolean("isPolicy", false));
        // The array is compared in order, so the request must list phone state, then storage, then
        // coarse and fine location.
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(login).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void leavingBeforeThePolicyShowsNoPopup() {
        // Takes the activity through its whole lifecycle to destroy at once. Idling the main
        // looper for 2 s afterwards runs any task it posted, and that task must not show the
        // popup.
        Robolectric.buildActivity(QuickLoginActivity.class).setup().pause().stop().destroy();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }
}
