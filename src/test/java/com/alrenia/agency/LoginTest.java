/*
 * Signs in with one account number through App.login under Robolectric and checks that the
 * activity it returns is a MainGlyActivity.
 */
package com.alrenia.agency;

import com.alrenia.agency.main.MainGlyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void passwordSignInOpensTheManagersDashboard() {
        assertTrue(App.login("13800000002") instanceof MainGlyActivity);
    }
}
