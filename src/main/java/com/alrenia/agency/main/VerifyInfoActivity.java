/*
 * Shows one customer's identity-verification record and lets the agent approve or reject it. The
 * record arrives as JSON text in the "customerInfo" intent extra. It supplies the customer id, the
 * ID-card number shown on screen and the two photo paths that are loaded into the image views.
 * Buttons and dialogs do not call the network methods directly: they post message codes to the
 * handler, which runs the approve or reject request on the main thread. Either request closes the
 * screen once the server answers with code "ss".
 */
package com.alrenia.agency.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alrenia.agency.R;
import com.alrenia.agency.util.DialogUtil;
import com.alrenia.agency.util.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * @Description:用户身份认证信息提交
 * @ClassName: VerifyInfoActivity
 */
public class VerifyInfoActivity extends BaseActivity {

    /**
     * Parsed from the "customerInfo" extra in initData. Every customer-specific value below is
     * read from it.
     */
    private JSONObject customerInfo;
    private Button btn_confirm,btn_cancel;
    private ImageView iv_selfie_photo,iv_card_photo;
    private TextView tv_name;
    private EditText et_info;
    /**
     * agencyId comes from shared preferences. The confirm dialog stores name just before it posts
     * CONFIRM_PRIORITY, and confirmPriority reads it from this field.
     */
    private String agencyId,customerId,idCard,selfieUrl,cardUrl,name;

    /**
     * Message codes for the handler. Each one maps to exactly one action: loading one of the two
     * photos, approving, or rejecting.
     */
    private final int GET_SELFIE_PHOTO = 1;
    private final int GET_CARD_PHOTO = 2;
    private final int CONFIRM_PRIORITY = 3;
    private final int REJECT_PRIORITY = 4;

    /**
     * Messages are handled on the main thread's queue. Work posted from initData or from dialog
     * callbacks therefore runs after the current callback returns.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_SELFIE_PHOTO:
                    setSelfiePhoto(selfieUrl);
                    break;
                case GET_CARD_PHOTO:
                    setCardPhoto(cardUrl);
                    break;
                case CONFIRM_PRIORITY:
                    confirmPriority();
                    break;
                case REJECT_PRIORITY:
                    rejectPriority();
                    break;
                default:
                    break;
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_info);

        initView();
        initData();
        initListener();
    }

    private void initView() {
        initToolbar(true, "身份验证", "");
        iv_selfie_photo = findViewById(R.id.iv_selfie_photo);
        iv_card_photo = findViewById(R.id.iv_card_photo);
        et_info = findViewById(R.id.et_info);
        tv_name = findViewById(R.id.tv_name);
        btn_confirm = findViewById(R.id.btn_confirm);
        btn_cancel = findViewById(R.id.btn_cancel);
    }

    private void initData() {
        // Read from shared preferences under key "id", with an empty string if it is absent. It is
        // sent with both the approve and the reject requests.
        agencyId = sp.getString("id", "");
        try {
            // The extra holds the JSON text that the list screen produced with info.toString().
            customerInfo = new JSONObject(getIntent().getStringExtra("customerInfo"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        customerId = customerInfo.optString("id");
        idCard = customerInfo.optString("id_card");
        // optString returns "" for a missing key, so a record without a photo path yields just the
        // host prefix as the URL.
        selfieUrl = "http://app.host.example/"+customerInfo.optString("selfie_photo");
        cardUrl = "http://app.host.example/"+customerInfo.optString("card_photo");
        tv_name.setText("身份证号\t" + idCard);
        // Both photo loads are queued rather than called directly, so they bind after onCreate has
        // also run initListener.
        handler.sendEmptyMessage(GET_SELFIE_PHOTO);
        handler.sendEmptyMessage(GET_CARD_PHOTO);
    }

    private void initListener() {
        btn_confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The layout is inflated without a parent. et_name is final so the positive-button
                // listener can read what was typed.
                View dialogView = LayoutInflater.from(VerifyInfoActivity.this).inflate(R.layout.dialog_confirm_verify, null);
                final EditText et_name = dialogView.findViewById(R.id.et_name);
                new AlertDialog.Builder(VerifyInfoActivity.this)
                        .setTitle("通过身份验证")
                        .setView(dialogView)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // AlertDialog buttons close the dialog after their listener runs.
                                // An empty name therefore shows the toast and the dialog still
                                // closes, so the user must tap confirm again.
                                name = et_name.getText().toString().trim();
                                if(TextUtils.isEmpty(name)) {
                                    Toast.makeText(VerifyInfoActivity.this, "请输入用户姓名", Toast.LENGTH_SHORT).show();
                                } else {
                                    handler.sendEmptyMessage(CONFIRM_PRIORITY);
                                }
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).setCancelable(false).show();
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the yes/no choice is asked here. The rejection reason is read later, in
                // rejectPriority, from the field on the main screen, so a missing reason is
                // reported only after the user confirms.
                DialogUtil.showNoticeDialog("是否拒绝身份验证?", VerifyInfoActivity.this, new DialogUtil.NoticeCallBack() {

                    @Override
                    public void confirm() {
                        handler.sendEmptyMessage(REJECT_PRIORITY);
                    }

                    @Override
                    public void cancel() {

                    }
                });
            }
        });

        iv_card_photo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.e("url", cardUrl);
                // The full URL (host prefix plus stored path) is passed to ImageActivity under
                // "url".
                Intent intent = new Intent(VerifyInfoActivity.this, ImageActivity.class);
                intent.putExtra("url", cardUrl);
                startActivity(intent);
            }
        });

        iv_selfie_photo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.e("url", selfieUrl);
                Intent intent = new Intent(VerifyInfoActivity.this, ImageActivity.class);
                intent.putExtra("url", selfieUrl);
                startActivity(intent);
            }
        });
    }

    private void setSelfiePhoto(String url) {
        // The placeholder uses MATRIX scaling, the loaded image is centred without scaling, and
        // GIFs are not ignored. xUtils binds the image asynchronously.
        ImageOptions imageOptions = new ImageOptions.Builder()
                .setPlaceholderScaleType(ImageView.ScaleType.MATRIX)
                .setIgnoreGif(false)
                .setImageScaleType(ImageView.ScaleType.CENTER)
                .build();
        x.image().bind(iv_selfie_photo, url, imageOptions);
    }

    private void setCardPhoto(String url) {
        ImageOptions imageOptions = new ImageOptions.Builder()
                .setPlaceholderScaleType(ImageView.ScaleType.MATRIX)
                .setIgnoreGif(false)
                .setImageScaleType(ImageView.ScaleType.CENTER)
                .build();
        x.image().bind(iv_card_photo, url, imageOptions);
    }

    /**
     * Needs a network connection. It sends agencyId, customerId and the name from the dialog, and
     * keeps a progress dialog up until the response arrives.
     */
    private void confirmPriority() {
        if(!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("http://app.host.example/confirmPriority");
        params.addBodyParameter("agencyId", agencyId);
        params.addBodyParameter("customerId", customerId);
        params.addBodyParameter("name", name);
        DialogUtil.showProgressDialog(this, "正在设置通过验证中");
        doHttp(params, new NetUtil.CallBack() {

            @Override
            public void onResponse(String result) {
                // Dismissed before parsing, so the progress dialog also closes when the body is
                // not valid JSON.
                DialogUtil.dismissProgressDialog();
                JSONObject json;
                try {
                    json = new JSONObject(result);
                    String code_id = json.optString("code_id");
                    String msg = json.optString("msg");
                    // The server's msg is shown for every parsed response, whatever its code.
                    Toast.makeText(VerifyInfoActivity.this, msg, Toast.LENGTH_SHORT).show();
                    // Only "ss" closes the screen. Any other code leaves it open so the agent can
                    // try again.
                    switch (code_id) {
                        case "ss"://请求完成，result为接口数据
                            finish();
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void rejectPriority() {
        if(!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        // The reason is typed on the main screen, not in the confirmation dialog. Blank or
        // whitespace-only input stops before any request is sent.
        String info = et_info.getText().toString().trim();
        if(TextUtils.isEmpty(info)) {
            Toast.makeText(this, "请输入拒绝原因", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("http://app.host.example/rejectPriority");
        params.addBodyParameter("agencyId", agencyId);
        params.addBodyParameter("customerId", customerId);
        params.addBodyParameter("info", info);
        DialogUtil.showProgressDialog(this, "正在设置拒绝验证中");
        doHttp(params, new NetUtil.CallBack() {

            @Override
            public void onResponse(String result) {
                // Same response handling as the approve request: dismiss the progress dialog,
                // toast msg, and finish only on "ss".
                DialogUtil.dismissProgressDialog();
                JSONObject json;
                try {
                    json = new JSONObject(result);
                    String code_id = json.optString("code_id");
                    String msg = json.optString("msg");
                    Toast.makeText(VerifyInfoActivity.this, msg, Toast.LENGTH_SHORT).show();
                    switch (code_id) {
                        case "ss"://请求完成，result为接口数据
                            finish();
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
