/*
 * Lets the user view and edit up to three customer service phone numbers, stored on the server as
 * one comma-separated string. onCreate sets up the toolbar and fields, shows a progress dialog and
 * calls getAgencyInfo. getAgencyInfo splits the stored string into the three fields and dismisses
 * the dialog. The update button joins the fields back with commas and posts them; on success a
 * quick login runs and the activity finishes.
 */
package com.alrenia.agency.main;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alrenia.agency.R;
import com.alrenia.agency.callback.QuickLoadCallBack;
import com.alrenia.agency.util.DialogUtil;
import com.alrenia.agency.util.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class ConsumerPhoneActivity extends BaseActivity {

    private EditText mTextPhone1;
    private EditText mTextPhone2;
    private EditText mTextPhone3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_consumer_phone);

        // The toolbar is configured here directly, and its navigation button finishes the
        // activity.
        Toolbar toolbar = (Toolbar) findViewById(R.id.consumer_top_bar);
        toolbar.setNavigationIcon(R.mipmap.ic_arrow_back_white);
        toolbar.setTitle("客服电话");
        toolbar.setTitleTextColor(getResources().getColor(R.color.icons));
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mTextPhone1 = (EditText) findViewById(R.id.consumer_phone_value1);
        mTextPhone2 = (EditText) findViewById(R.id.consumer_phone_value2);
        mTextPhone3 = (EditText) findViewById(R.id.consumer_phone_value3);
        findViewById(R.id.consumer_phone_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onUpdatePhone();
            }
        });
        // Shown here and dismissed inside getAgencyInfo, both when there is no network and when a
        // response arrives.
        DialogUtil.showProgressDialog(this,"正在更新信息");
        getAgencyInfo();
    }

    private void onUpdatePhone() {
        if (!NetUtil.hasNet(this)){
            Toast.makeText(this,"请连接网络",Toast.LENGTH_SHORT).show();
            return;
        }
        // getText().toString() yields a string even for an empty field, so each check below passes
        // and the result always has three comma-joined parts. For example, first field A with the
        // others empty gives A,,.
        String tel1 =mTextPhone1.getText().toString();
        String tel2 =mTextPhone2.getText().toString();
        String tel3 =mTextPhone3.getText().toString();
        String servicetel = "";
        if (tel1!=null){
            servicetel = tel1;
        }
        if (tel2!=null){
            servicetel += "," + tel2;
        }
        if (tel3!=null){
            servicetel += "," + tel3;
        }

        DialogUtil.showProgressDialog(this,"正在更新信息");
        RequestParams params = new RequestParams("http://app.agency.example/android/appcustomer/customer/editServicetel.json");
        params.addBodyParameter("servicetel",servicetel);
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject jsonObject =new JSONObject(response);
                    int status=jsonObject.optInt("status");
                    if (status==1){
                        // A successful edit runs a quick login, and the activity finishes whatever
                        // that login reports.
                        quickLogin(new QuickLoadCallBack() {
                            @Override
                            public void doSomeThing(Boolean s) {
                                finish();
                            }
                        });
                    }
                }catch (Exception e){

                }
            }
        });
    }

    /**
     * Loads the current user record and fills the phone fields from customer.servicetel.
     */
    private void getAgencyInfo() {
        if (!NetUtil.hasNet(this)){
            DialogUtil.dismissProgressDialog();
            Toast.makeText(this,"请连接网络",Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("http://app.agency.example/android/appcustomer/user/getUser.json");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject =new JSONObject(response);
                    String status=jsonObject.optString("status");
                    // Dismissed once the status is read, whatever its value.
                    DialogUtil.dismissProgressDialog();
                    switch (status){
                        case "1":
                            JSONObject result=jsonObject.optJSONObject("result");
                           JSONObject customer =result.optJSONObject("customer");
                            String servicetel=customer.optString("servicetel");
                            // Parts fill the fields in order, and any part after the third is
                            // ignored. split drops trailing empty parts, so a saved A,, fills only
                            // the first field, and an empty string yields one empty part.
                            String[] tel =servicetel.split(",");
                            if (tel.length==1){
                                mTextPhone1.setText(tel[0]);
                            }else if (tel.length==2){
                                mTextPhone1.setText(tel[0]);
                                mTextPhone2.setText(tel[1]);
                            }else if (tel.length>=3){
                                mTextPhone1.setText(tel[0]);
                                mTextPhone2.setText(tel[1]);
                                mTextPhone3.setText(tel[2]);
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
