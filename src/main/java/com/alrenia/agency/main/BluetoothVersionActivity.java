/*
 * Loads a list of upgrade file names from a server and shows them sorted in a pull-to-refresh
 * list. Tapping a name requests that file's entry, splits out a hardware version and a software
 * version, and opens UpgradeVersionActivity with them and the incoming "Bluetooth" extra, then
 * closes this screen. mListView, mAdapter and mBluetooth are set in onCreate before the first
 * request, and the request callbacks and the click handler rely on them.
 */
package com.alrenia.agency.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrenia.agency.R;
import com.alrenia.agency.util.DialogUtil;
import com.alrenia.agency.util.NetUtil;
import com.alrenia.agency.view.XListView;

import java.util.ArrayList;
import java.util.Collections;

import org.xutils.http.RequestParams;

public class BluetoothVersionActivity extends BaseActivity {

    /**
     * Taken from the launching intent's "Bluetooth" extra and passed unchanged to the upgrade
     * screen.
     */
    private String mBluetooth;
    private XListView mListView;
    private SelectFileAdapter mAdapter;
    /**
     * Refresh and load-more both run the same full reload, so there is no paging and each response
     * replaces the whole list.
     */
    private XListView.IXListViewListener mListener = new XListView.IXListViewListener() {
        @Override
        public void onRefresh() {
            onLoadData();
        }

        @Override
        public void onLoadMore() {
            onLoadData();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_version);

        mListView = (XListView) findViewById(R.id.bluetooth_version_list);
        mAdapter = new SelectFileAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setXListViewListener(mListener);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is the full file name stored in the adapter, extension included; only
                // the displayed text is shortened.
                String fileName = (String) parent.getItemAtPosition(position);
                onVersionData(fileName);
            }
        });

        initToolbar(true, "选择升级文件", null);

        mBluetooth = getIntent().getStringExtra("Bluetooth");

        // The adapter and listener are attached before this first load, so the response callback
        // can use them.
        onLoadData();
    }

    private void onLoadData() {
        DialogUtil.showProgressDialog(this, "正在加载蓝牙版本信息");
        RequestParams params = new RequestParams("http://app.bikeshare.example/bcoadbin/");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                DialogUtil.dismissProgressDialog();
                // Either gesture may have started this load, so both indicators are stopped.
                mListView.stopRefresh();
                mListView.stopLoadMore();

                // Each CRLF-separated line becomes one entry, and String.split drops trailing
                // empty strings, so a final "\r\n" adds no blank row. The sort is by plain string
                // order, so "v10.bin" comes before "v9.bin".
                String[] lines = response.split("\\r\\n");
                ArrayList<String> fileList = new ArrayList<>();
                for (int i = 0; i < lines.length; i++) {
                    fileList.add(lines[i]);
                }
                Collections.sort(fileList);
                mAdapter.setData(fileList);
            }
        });
    }

    private void onVersionData(final String fileName) {
        DialogUtil.showProgressDialog(this, "正在加载蓝牙版本信息");
        RequestParams params = new RequestParams("http://app.bikeshare.example/bcoadbin/" + fileName);
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                if (response.length() < 0) {
                    return;
                }

                // Only the part before the first comma is used.
                String[] responseElem = response.split(",");
                String content = responseElem[0];
                if(content == null){
                    return;
                }
                try {
                    // content has the form "hardwareVersion=softwareVersion"
                    String[] versionElem = content.split("=");
                    // If the text has no '=', index 1 throws, the catch below logs it, and no
                    // screen is opened. For "HW01=APP_V1.2.bin", versionElem is ["HW01",
                    // "APP_V1.2.bin"].
                    String softwareVersion = versionElem[1];
                    // Values over 8 characters are cut just after ".bin". For "APP_V1.2.binXYZ",
                    // indexOf gives 8, n becomes 12, and the result is "APP_V1.2.bin".
                    if(softwareVersion.length()> 8){
                        int n = softwareVersion.indexOf(".bin");
                        if(n >= 0){
                            n += 4;
                            softwareVersion = softwareVersion.substring(0, n);
                        }
                    }

                    Intent intent = new Intent(BluetoothVersionActivity.this, UpgradeVersionActivity.class);
                    intent.putExtra("Bluetooth", mBluetooth);
                    intent.putExtra("Version", softwareVersion);
                    intent.putExtra("HardVersion", versionElem[0]);
                    intent.putExtra("Local", true);
                    startActivity(intent);
                    // Finishing removes this picker from the back stack once the upgrade screen
                    // starts.
                    finish();
                }catch (Exception e){
                    Log.e("BlueService", " exception :" + e.getMessage());
                }
            }
        });
    }

    protected class SelectFileAdapter extends BaseAdapter {

        private Context mContext;
        private ArrayList<String> mFileList = new ArrayList<>();

        public SelectFileAdapter(Context context) {
            mContext = context;
        }

        /**
         * The given list is stored as it is and not copied, so later changes by the caller show up
         * here. A null argument keeps the old list but still triggers a redraw.
         */
        public void setData(ArrayList<String> fileList) {
            if (fileList != null) {
                mFileList = fileList;
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mFileList.size();
        }

        @Override
        public Object getItem(int position) {
            return mFileList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mViewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_select_file, null);
                mViewHolder = new ViewHolder(convertView);
                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }
            String fileName = mFileList.get(position);
            // Drops the last four characters to hide an extension such as ".bin". A name of four
            // characters or fewer is shown in full.
            if(fileName.length()> 4){
                fileName = fileName.substring(0, fileName.length()-4);
            }
            mViewHolder.mFileView.setText(fileName);
            return convertView;
        }

        class ViewHolder {
            ImageView mIconView;
            TextView mFileView;

            public ViewHolder(View itemView) {
                mIconView = (ImageView) itemView.findViewById(R.id.item_select_file_icon);
                mFileView = (TextView) itemView.findViewById(R.id.item_select_file_text);
            }
        }
    }


}
