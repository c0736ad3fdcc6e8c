/*
 * Settings screen that shows the app version and sends four taps through one shared listener. Two
 * taps open fixed web pages with ACTION_VIEW, one runs the inherited update check, and one logs
 * out. Logging out stops the push service, clears and commits the inherited preferences editor,
 * opens QuickLoginActivity and finishes this activity, so back doesn't return here.
 */
package com.alrenia.agency.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.alrenia.agency.R;
import com.alrenia.agency.util.AppUtil;

public class SettingActivity extends BaseActivity {

    private RelativeLayout rlProtocol;
    private RelativeLayout rlPolicy;
    private RelativeLayout rlUpdate;
    private TextView tvUpdate;
    private Button btnLoginOut;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        initToolbar(true, "设置", "");

        rlProtocol = (RelativeLayout) findViewById(R.id.rl_setting_protocol);
        rlPolicy = (RelativeLayout) findViewById(R.id.rl_setting_policy);
        rlUpdate = (RelativeLayout) findViewById(R.id.rl_setting_update);
        tvUpdate = (TextView) findViewById(R.id.tv_setting_version);
        btnLoginOut = (Button) findViewById(R.id.btn_setting_submit);
        rlProtocol.setOnClickListener(onClickListener);
        rlPolicy.setOnClickListener(onClickListener);
        rlUpdate.setOnClickListener(onClickListener);
        btnLoginOut.setOnClickListener(onClickListener);


        // The label reads "v " followed by the version name from AppUtil.
        String version = "v " + AppUtil.getVersionName(this);
        tvUpdate.setText(version);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_setting_protocol:
                    Uri agree = Uri.parse("http://app.rental.example/static/help/agreement.html");
                    // Whatever app handles ACTION_VIEW for the URI opens the page; this activity
                    // stays on the back stack.
                    Intent agreeIntent = new Intent(Intent.ACTION_VIEW, agree);
                    startActivity(agreeIntent);
                    break;
                case R.id.rl_setting_policy:
                    Uri privacy = Uri.parse("http://www.rental.example/static/other/privacy.html");
                    Intent privacyIntent = new Intent(Intent.ACTION_VIEW, privacy);
                    startActivity(privacyIntent);
                    break;
                case R.id.rl_setting_update:
                    update(true);
                    break;
                case R.id.btn_setting_submit:
                    // The push service is stopped and stored preferences cleared before the login
                    // screen starts.
                    PushManager.getInstance().stopService(getApplicationContext());
                    editor.clear();
                    editor.commit();
                    startActivity(new Intent(SettingActivity.this, QuickLoginActivity.class));
                    // Finishing removes the settings screen, so back from the login screen doesn't
                    // return to it.
                    finish();
            }
        }
    };
}
