/*
 * Collects a username and a new password, then hands both to SMSActivity for verification. Two
 * text watchers keep btn_next enabled only while the trimmed username has exactly 11 characters
 * and the trimmed password has 6 to 14. When SMSActivity returns RESULT_OK, this screen passes
 * RESULT_OK on to its own caller and finishes.
 */
package com.alrenia.agency.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alrenia.agency.R;
import com.alrenia.agency.util.NetUtil;

public class ModifyPasswordActivity extends BaseActivity {
    /**
     * onActivityResult reacts only to this request code combined with RESULT_OK.
     */
    private static final int REQUEST_MODIFY_PASSWORD = 1;
    private EditText et_username;
    private EditText et_password;
    private Button btn_next;
    /**
     * Validity flags shared by both watchers; each starts false and is set only in
     * afterTextChanged.
     */
    private boolean isUsername = false;
    private boolean isPassword = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        initView();
        // initData runs before initListener, so the prefilled username does not fire the watcher.
        // Both flags stay false until the user edits a field.
        initData();
        initListener();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode==RESULT_OK&&requestCode==REQUEST_MODIFY_PASSWORD){
                setResult(RESULT_OK);
                finish();
        }
    }

    private void initView() {
        initToolbar(true, "修改密码", "");
        et_username = (EditText) findViewById(R.id.et_username);
        et_password = (EditText) findViewById(R.id.et_password);
        btn_next = (Button) findViewById(R.id.btn_next);
    }

    private void initData() {
        // Prefills the username stored in sp, or an empty string when none is saved.
        et_username.setText(sp.getString("username", ""));
        et_password.setHint("新密码(至少六位)");
    }

    private void initListener() {
        et_username.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // This watcher recomputes only the username flag and reuses the last password
                // flag.
                isUsername = s.toString().trim().length() == 11;

                if (isUsername && isPassword) {
                    btn_next.setEnabled(true);
                } else {
                    btn_next.setEnabled(false);
                }
            }
        });
        et_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recomputes both flags, so typing a valid password alone enables the button when
                // the prefilled username already has 11 characters. For example, "12345" (5
                // characters) fails, "123456" passes, and a 15-character password fails.
                isUsername = et_username.getText().toString().trim().length() == 11;
                isPassword = s.toString().trim().length() > 5 && s.toString().trim().length() < 15;
                if (isUsername && isPassword) {
                    btn_next.setEnabled(true);
                } else {
                    btn_next.setEnabled(false);
                }
            }
        });
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetUtil.hasNet(ModifyPasswordActivity.this)){
                    Toast.makeText(ModifyPasswordActivity.this,"请连接网络",Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(ModifyPasswordActivity.this, SMSActivity.class);
                // The flag value 1 and both trimmed texts are passed to SMSActivity; the network
                // check above stops the hand-off when offline.
                intent.putExtra("isSMS", 1);
                intent.putExtra("username", et_username.getText().toString().trim());
                intent.putExtra("password", et_password.getText().toString().trim());
                startActivityForResult(intent,REQUEST_MODIFY_PASSWORD);
            }
        });
    }


}
