/*
 * Lets the user choose between a local and an online Bluetooth upgrade and passes the incoming
 * "Bluetooth" extra unchanged to the chosen screen. The local choice opens
 * BluetoothVersionActivity, and the online choice opens UpgradeVersionActivity with Local set to
 * false. Either way this activity finishes, so pressing Back on the next screen skips it.
 */
package com.alrenia.agency.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.alrenia.agency.R;

public class UpgradeBluetoothActivity extends BaseActivity {

    private String mBluetooth;
    private RelativeLayout mLocalView;
    private RelativeLayout mOnlineView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_bluetooth);
        initToolbar(true, "升级蓝牙", "");

        // Null when the extra is absent; it is forwarded as it is in both branches.
        mBluetooth = getIntent().getStringExtra("Bluetooth");

        mLocalView = (RelativeLayout) findViewById(R.id.upgrade_bluetooth_local);
        mOnlineView = (RelativeLayout) findViewById(R.id.upgrade_bluetooth_online);

        mLocalView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UpgradeBluetoothActivity.this, BluetoothVersionActivity.class);
                intent.putExtra("Bluetooth", mBluetooth);
                startActivity(intent);
                UpgradeBluetoothActivity.this.finish();
            }
        });

        mOnlineView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UpgradeBluetoothActivity.this, UpgradeVersionActivity.class);
                intent.putExtra("Bluetooth", mBluetooth);
                intent.putExtra("Local", false);
                startActivity(intent);
                UpgradeBluetoothActivity.this.finish();
            }
        });
    }
}
