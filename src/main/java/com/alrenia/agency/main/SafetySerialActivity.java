package com.alrenia.agency.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alrenia.agency.R;

/**
 * 输入车辆编号：the guard types the vehicle's serial and goes on to SafetyConnectActivity with it,
 * as the QR path of SafetyActivity does. The screen is built in code.
 */
public class SafetySerialActivity extends BaseActivity {

    private EditText etSerial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        toolbar.setTitle("输入车辆编号");
        toolbar.setTitleTextColor(getResources().getColor(R.color.icons));
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        etSerial = new EditText(this);
        etSerial.setHint("请输入车辆编号");
        etSerial.setSingleLine(true);
        etSerial.setInputType(InputType.TYPE_CLASS_TEXT);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(pad, pad, pad, 0);
        root.addView(etSerial, lp);

        Button btnConnect = new Button(this);
        btnConnect.setText("连接车辆");
        LinearLayout.LayoutParams lpBtn = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpBtn.setMargins(pad, pad, pad, 0);
        root.addView(btnConnect, lpBtn);
        setContentView(root);

        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_arrow_back_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String serial = etSerial.getText().toString().trim();
                if (serial.equals("")) {
                    Toast.makeText(SafetySerialActivity.this, "请输入车辆编号", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent connectIntent = new Intent(SafetySerialActivity.this, SafetyConnectActivity.class);
                connectIntent.putExtra("Serial", serial);
                startActivity(connectIntent);
                finish();
            }
        });
    }
}
