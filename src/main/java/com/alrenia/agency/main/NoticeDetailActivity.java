/*
 * Displays one notice whose title, content, start time and end time arrive as string extras from
 * the list screen. initView must run before iniData, because iniData writes into the views that
 * initView finds.
 */
package com.alrenia.agency.main;

import android.os.Bundle;
import android.widget.TextView;

import com.alrenia.agency.R;

public class NoticeDetailActivity extends BaseActivity{
    protected TextView tvTitle,tvContent,tvStartTime,tvEndTime;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_notice_detail);
        initView();
        iniData();
    }
    private void initView() {
        initToolbar(true,"公告详情","");
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvContent = (TextView) findViewById(R.id.tv_content);
        tvStartTime = (TextView) findViewById(R.id.tv_start_time);
        tvEndTime = (TextView) findViewById(R.id.tv_end_time);
    }

    private void iniData() {
        // A missing extra gives null. The title and content views then show empty text, while the
        // time lines show their label followed by "null" from string concatenation.
        String title = getIntent().getStringExtra("title");
        String content = getIntent().getStringExtra("content");
        String effectTime = getIntent().getStringExtra("effecttime");
        String expiredTime = getIntent().getStringExtra("expiredtime");
        tvTitle.setText(title);
        tvContent.setText(content);
        tvStartTime.setText("起始时间："+effectTime);
        tvEndTime.setText("终止时间："+expiredTime);
    }
}
