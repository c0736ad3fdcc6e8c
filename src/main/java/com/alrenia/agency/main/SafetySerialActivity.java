/*
 * Screen where the user types a vehicle serial; the button passes the trimmed text as the "Serial"
 * extra to SafetyConnectActivity.
 */
package com.alrenia.agency.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.alrenia.agency.R;

/**
 * 输入车辆编号，连接车辆
 */
public class SafetySerialActivity extends BaseActivity {
    private EditText etSerial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safety_serial);
        initToolbar(true, "输入车辆编号", "");
        etSerial = (EditText) findViewById(R.id.et_safety_serial);

        findViewById(R.id.btn_safety_serial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent connectIntent = new Intent(SafetySerialActivity.this, SafetyConnectActivity.class);
                // An empty field is passed on as an empty string.
                connectIntent.putExtra("Serial", etSerial.getText().toString().trim());
                startActivity(connectIntent);
                // Finishing removes this screen, so Back from the connect screen does not return
                // here.
                finish();
            }
        });
    }
}
