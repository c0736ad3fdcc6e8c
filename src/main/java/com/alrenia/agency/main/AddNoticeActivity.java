/*
 * Screen for creating a notice. The user enters a title, the content, and start and end times
 * split into year, month, day, hour and minute fields, which open filled with the current time.
 * Tapping submit runs a double-tap guard and checks the text lengths, then getTime validates and
 * zero-pads the date parts into the startDate and endDate fields. After the user confirms a
 * dialog, addNotice posts the four values to the server. If the server returns errorcode 60001,
 * quickLogin from BaseActivity refreshes the login and the same request is sent again; a failed
 * refresh leads to reLogin.
 */
package com.alrenia.agency.main;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alrenia.agency.R;
import com.alrenia.agency.callback.QuickLoadCallBack;
import com.alrenia.agency.util.DateUtil;
import com.alrenia.agency.util.DialogUtil;
import com.alrenia.agency.util.NetUtil;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class AddNoticeActivity extends BaseActivity implements View.OnClickListener {
    protected TextView tvTitle;
    protected EditText etTitle;
    protected TextView tvContent;
    protected EditText etContent;
    protected EditText etStartYear;
    protected EditText etStartMonth;
    protected EditText etStartDay;
    protected EditText etStartHour;
    protected EditText etStartMinute;
    protected EditText etEndYear;
    protected EditText etEndMonth;
    protected EditText etEndDay;
    protected EditText etEndHour;
    protected EditText etEndMinute;
    protected TextView tvSubmit;
    private String startDate = "";
    private String endDate = "";
    /**
     * Captured once when the activity is created; setTime reads this moment to fill both the start
     * and end fields.
     */
    private Calendar c = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must come after this call, because findViewById and initToolbar look up views
        // in this layout.
        super.setContentView(R.layout.activity_add_notice);
        initView();

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_submit:
                // Checked before any input is read, so a second tap within a second is dropped
                // without toasts or dialogs.
                if (isFastDoubleClick()) {
                    return;
                }
                String title = etTitle.getText().toString().trim();
                String content = etContent.getText().toString().trim();
                // The checks run in this order and stop at the first failure: empty title, empty
                // content, a title over 10 characters, content over 200 characters, then the date
                // fields in getTime.
                if (title.equals("")) {
                    Toast.makeText(this, "标题不能为空！", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (content.equals("")) {
                    Toast.makeText(this, "内容不能为空！", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (title.length() > 10) {
                    Toast.makeText(this, "标题请不要超过10个字！", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (content.length() > 200) {
                    Toast.makeText(this, "内容请不要超过200个字！", Toast.LENGTH_SHORT).show();
                    break;
                }

                // getTime also writes startDate and endDate, which the confirm callback reads
                // later; title and content are captured at this tap.
                if (getTime()) {
                    DialogUtil.showNoticeDialog("确定要添加公告吗？", AddNoticeActivity.this, new DialogUtil.NoticeCallBack() {
                        @Override
                        public void confirm() {
                            addNotice(title, content, startDate, endDate);
                        }

                        @Override
                        public void cancel() {

                        }
                    });
                }
                break;
        }
    }


    private void initView() {
        initToolbar(true, "添加公告", "");
        tvTitle = (TextView) findViewById(R.id.tv_title);
        etTitle = (EditText) findViewById(R.id.et_title);
        tvContent = (TextView) findViewById(R.id.tv_content);
        etContent = (EditText) findViewById(R.id.et_content);
        etStartYear = (EditText) findViewById(R.id.et_start_year);
        etStartMonth = (EditText) findViewById(R.id.et_start_month);
        etStartDay = (EditText) findViewById(R.id.et_start_day);
        etStartHour = (EditText) findViewById(R.id.et_start_hour);
        etStartMinute = (EditText) findViewById(R.id.et_start_minute);
        etEndYear = (EditText) findViewById(R.id.et_end_year);
        etEndMonth = (EditText) findViewById(R.id.et_end_month);
        etEndDay = (EditText) findViewById(R.id.et_end_day);
        etEndHour = (EditText) findViewById(R.id.et_end_hour);
        etEndMinute = (EditText) findViewById(R.id.et_end_minute);
        tvSubmit = (TextView) findViewById(R.id.tv_submit);
        tvSubmit.setOnClickListener(this);
        setTime();
    }

    /**
     * Calendar.MONTH counts from 0, hence the +1, so March is 2 in Calendar and shown as 3. Values
     * are written without padding, so 9:05 appears as hour 9 and minute 5.
     */
    private void setTime() {
        etStartYear.setText(c.get(Calendar.YEAR) + "");
        etStartMonth.setText((c.get(Calendar.MONTH) + 1) + "");
        etStartDay.setText(c.get(Calendar.DAY_OF_MONTH) + "");
        etStartHour.setText(c.get(Calendar.HOUR_OF_DAY) + "");
        etStartMinute.setText(c.get(Calendar.MINUTE) + "");
        etEndYear.setText(c.get(Calendar.YEAR) + "");
        etEndMonth.setText((c.get(Calendar.MONTH) + 1) + "");
        etEndDay.setText(c.get(Calendar.DAY_OF_MONTH) + "");
        etEndHour.setText(c.get(Calendar.HOUR_OF_DAY) + "");
        etEndMinute.setText(c.get(Calendar.MINUTE) + "");
    }

    /**
     * Returns true only when every field is filled, the month is 1 to 12, the day is 1 to 31
     * whatever the month, the hour is at most 23, the minute is at most 59, and the end is not
     * before the start. Each failure shows a toast and returns false. As a side effect it sets
     * startDate and endDate in the form year-MM-dd HH:mm:00.
     */
    private boolean getTime() {
        String startYear = etStartYear.getText().toString().trim();
        String startMonth = etStartMonth.getText().toString().trim();
        String startDay = etStartDay.getText().toString().trim();
        String startHour = etStartHour.getText().toString().trim();
        String startMinute = etStartMinute.getText().toString().trim();
        String endYear = etEndYear.getText().toString().trim();
        String endMonth = etEndMonth.getText().toString().trim();
        String endDay = etEndDay.getText().toString().trim();
        String endHour = etEndHour.getText().toString().trim();
        String endMinute = etEndMinute.getText().toString().trim();
        if (startYear.equals("") || startMonth.equals("") || startDay.equals("") || startHour.equals("") || startMinute.equals("") ||
                endYear.equals("") || endMonth.equals("") || endDay.equals("") || endHour.equals("") || endMinute.equals("")) {
            Toast.makeText(this, "输入不能为空", Toast.LENGTH_SHORT).show();
            return false;
        } else if (Integer.parseInt(startMonth) > 12 || Integer.parseInt(endMonth) > 12 ||
                Integer.parseInt(startMonth) < 1 || Integer.parseInt(endMonth) < 1 ||
                Integer.parseInt(startDay) > 31 || Integer.parseInt(endDay) > 31 ||
                Integer.parseInt(startDay) < 1 || Integer.parseInt(endDay) < 1 ||
                Integer.parseInt(startHour) > 23 || Integer.parseInt(endHour) > 23 ||
                Integer.parseInt(startMinute) > 59 || Integer.parseInt(endMinute) > 59) {
            Toast.makeText(this, "请正确填写日期", Toast.LENGTH_SHORT).show();
            return false;
        }
        // A part shorter than two characters gets one leading zero, so a month of 3 becomes 03 and
        // a minute of 7 becomes 07. The year is kept as typed.
        if (startMonth.length() != 2) {
            startMonth = "0" + startMonth;
        }
        if (startDay.length() != 2) {
            startDay = "0" + startDay;
        }
        if (startHour.length() != 2) {
            startHour = "0" + startHour;
        }
        if (startMinute.length() != 2) {
            startMinute = "0" + startMinute;
        }
        if (endMonth.length() != 2) {
            endMonth = "0" + endMonth;
        }
        if (endDay.length() != 2) {
            endDay = "0" + endDay;
        }
        if (endHour.length() != 2) {
            endHour = "0" + endHour;
        }
        if (endMinute.length() != 2) {
            endMinute = "0" + endMinute;
        }
        // Seconds are fixed at 00, so hour 9 and minute 7 give a time part of 09:07:00.
        startDate = startYear + "-" + startMonth + "-" + startDay + " " + startHour + ":" + startMinute + ":00";
        endDate = endYear + "-" + endMonth + "-" + endDay + " " + endHour + ":" + endMinute + ":00";
        long start = DateUtil.parseDate(startDate);
        long end = DateUtil.parseDate(endDate);
        // An end equal to the start passes; only an end that is strictly earlier is rejected.
        if (end < start) {
            Toast.makeText(this, "请正确填写日期", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Static, so one one-second window is shared by every instance of this activity. It starts at
     * 0, so the first click passes.
     */
    private static long lastClickTime;

    /**
     * A click counts as a double click when it comes more than 0 and less than 1000 ms after the
     * last accepted click. Rejected clicks do not move lastClickTime. For example, with an
     * accepted click at 0 ms, a tap at 500 ms is dropped, and a tap at 1200 ms is accepted and
     * becomes the new reference.
     */
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        if (0 < timeD && timeD < 1000) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    private void addNotice(final String title, final String content, final String effecttime, final String expiredtime) {
        // Checked before the progress dialog opens, so without a network the user sees only this
        // toast.
        if (!NetUtil.hasNet(this)) {
            Toast.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("http://app.agency.example/android/appcustomer/customernotice/addNotice.json");
        params.addBodyParameter("title", title);
        params.addBodyParameter("content", content);
        params.addBodyParameter("effecttime", effecttime);
        params.addBodyParameter("expiredtime", expiredtime);
        // Closed in onResponse, by doHttp when there is no network, or by BaseActivity.onPause.
        DialogUtil.showProgressDialog(this, "添加公告信息中");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                // Dismissed before parsing, so the dialog closes even when the response is not
                // valid JSON.
                DialogUtil.dismissProgressDialog();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("status");
                    // Only status 1 and 0 are handled; any other value leaves the screen open with
                    // no message.
                    switch (status) {
                        case "1":
                            Toast.makeText(AddNoticeActivity.this, "添加成功！", Toast.LENGTH_SHORT).show();
                            finish();
                            break;
                        case "0":
                            String errorCode = jsonObject.optString("errorcode");
                            // errorcode 60001 starts quickLogin. If it reports success, this
                            // method repeats the same request with the same four values. If it
                            // reports failure, control passes to reLogin, which clears the stored
                            // login data and closes this screen.
                            if (errorCode.equals("60001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean isSuccess) {
                                        if (isSuccess) {
                                            addNotice(title, content, effecttime, expiredtime);
                                        } else {
                                            reLogin(AddNoticeActivity.this);
                                        }
                                    }
                                });

                            } else {
                                // For other error codes the server's msg text is shown as it is,
                                // and the screen stays open for another try.
                                String msg = jsonObject.optString("msg");
                                Toast.makeText(AddNoticeActivity.this, msg, Toast.LENGTH_SHORT).show();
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
