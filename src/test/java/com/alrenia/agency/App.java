package com.alrenia.agency;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import com.alrenia.agency.main.LoginActivity;

import org.robolectric.shadows.ShadowToast;

import stub.Host;
import stub.Server;

import static org.robolectric.Shadows.shadowOf;

/** Drives the app for the tests: a fresh backend, sign-in through the app's own screen, taps and typing. */
public class App {

    /** Resets the backend stand-in and signs in as a seeded user (password 123456); returns the role's home screen. */
    public static Activity login(String username) {
        Server.start();
        Server.reset();
        LoginActivity a = Host.open(LoginActivity.class, null);
        type(a, R.id.et_username, username);
        type(a, R.id.et_password, "123456");
        a.findViewById(R.id.btn_login).performClick();
        return Host.follow(15000);
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Taps a view and waits for the app: returns the screen it opened, or null. */
    public static Activity tap(Activity a, int id) {
        return tap(a.findViewById(id));
    }

    public static Activity tap(View v) {
        v.performClick();
        return Host.follow(3000);
    }

    /** Taps a drawer item of a home screen; returns the screen it opened. */
    public static Activity drawer(Activity home, int item) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return Host.follow(3000);
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static NetworkInfo net;

    /** Takes the device's network away (the screens' 请连接网络) or gives it back. */
    public static void net(Activity a, boolean on) {
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!on) net = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(on ? net : null);
    }
}
