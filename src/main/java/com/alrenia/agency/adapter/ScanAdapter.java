/*
 * Keeps scanned Bluetooth devices, each a JSONObject, and shows their name, address and signal in
 * RecyclerView rows. addDevice accepts a device only if its name is new, checked against a name
 * set kept in step with the list, and onClear empties both together. Tapping a row hands that
 * row's device to the listener, which must be set before any tap.
 */
package com.alrenia.agency.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrenia.agency.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class ScanAdapter extends RecyclerView.Adapter<ScanAdapter.ViewHolder> {
    private List<JSONObject> mDeviceList = new ArrayList<>();
    /**
     * Names already in mDeviceList, so the duplicate check is one set lookup instead of a scan of
     * the list.
     */
    private Set<String> mDeviceNames = new HashSet<>();
    private onItemClickListener onItemClickListener;

    public void setOnItemClickListener(onItemClickListener listener) {
        // A null listener is ignored, so once set, the listener cannot be removed through this
        // method.
        if (listener == null) return;

        this.onItemClickListener = listener;
    }

    /**
     * 动态加数据
     */
    public void addDevice(JSONObject device) {
        String deviceName = device.optString("BluetoothName");
        if (deviceName == null) return;
        // Devices are keyed by name only: a later device with the same name but another address is
        // dropped, and the first entry's address and signal stay as they were.
        if (!mDeviceNames.contains(deviceName)) {
            mDeviceNames.add(deviceName);
            mDeviceList.add(device);
        }
        // Runs even when the device was a duplicate, so every call redraws the whole list.
        notifyDataSetChanged();
    }

    /**
     * 清空list
     */
    public void onClear() {
        // The view is not notified here; the next addDevice call triggers the redraw.
        mDeviceNames.clear();
        mDeviceList.clear();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(parent.getContext(), R.layout.recycler_scan, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Captured at bind time; the click handler below sends this object, not one looked up by
        // position.
        final JSONObject mDeviceObject = mDeviceList.get(position);

        String deviceName = mDeviceObject.optString("BluetoothName");
        String deviceAddress = mDeviceObject.optString("BluetoothAddress");
        String deviceSignal = mDeviceObject.optString("BluetoothSignal");

        holder.tvBluetoothName.setText(deviceName);
        holder.tvBluetoothAddress.setText(deviceAddress);
        holder.tvBluetoothSignal.setText(deviceSignal);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on a row before any listener has been set throws.
                if (onItemClickListener == null) {
                    throw new RuntimeException("please implements the interface of onItemClickListener in ScanAdapter");
                }
                onItemClickListener.onItemClick(mDeviceObject);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDeviceList.size();
    }

    public class ViewHolder
            extends RecyclerView.ViewHolder {
        //蓝牙名字
        private TextView tvBluetoothName;
        //蓝牙地址
        private TextView tvBluetoothAddress;
        //蓝牙信号
        private TextView tvBluetoothSignal;

        public ViewHolder(View view) {
            super(view);
            tvBluetoothName = (TextView) view.findViewById(R.id.tv_ble_name);
            tvBluetoothAddress = (TextView) view.findViewById(R.id.tv_ble_address);
            tvBluetoothSignal = (TextView) view.findViewById(R.id.tv_rssi);
        }
    }

    public interface onItemClickListener {
        void onItemClick(JSONObject bluetooth);
    }
}
