/*
 * Shows the account-management layout with a toolbar titled 账户管理 whose back arrow closes the
 * screen; its data and listener setup steps are empty.
 */
package com.alrenia.agency.main;

import android.os.Bundle;

import com.alrenia.agency.R;

public class AccountManagerActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_manager);
        initData();
        initView();
        initListener();
    }


    private void initView() {
        initToolbar(true, "账户管理", "");
    }

    private void initData() {

    }

    private void initListener() {

    }


}
