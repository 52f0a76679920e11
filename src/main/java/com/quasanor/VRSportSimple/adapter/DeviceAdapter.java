/*
 * Lists DeviceStatus entries from a caller-owned list, one item_device row each, with name,
 * address and battery text. The battery line is visible only for a device whose isConnected() is
 * true, so a row changes only when the owner rebinds it. Each row passes taps to the optional
 * OnItemClickListener with its adapter position.
 */
package com.quasanor.VRSportSimple.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quasanor.VRSportSimple.R;
import com.quasanor.VRSportSimple.bean.DeviceStatus;
import com.solrolin.framework.BaseActivity;

import java.util.List;

/**
 * The Bluetooth devices found by a scan. The connected one shows its battery level.
 */
public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceHolder> {

    /**
     * Used as the context for inflating rows.
     */
    private BaseActivity activity;
    private List<DeviceStatus> devices;
    private OnItemClickListener listener;

    public DeviceAdapter(BaseActivity activity, List<DeviceStatus> devices) {
        this.activity = activity;
        // Kept by reference; the owner changes it in place and then notifies this adapter.
        this.devices = devices;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // devices must not be null, since size() is called on it directly.
        return devices.size();
    }

    @Override
    public DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so that the row's layout params are built for it.
        return new DeviceHolder(LayoutInflater.from(activity).inflate(R.layout.item_device, parent, false));
    }

    @Override
    public void onBindViewHolder(DeviceHolder holder, int position) {
        DeviceStatus device = devices.get(position);
        holder.nameText.setText(device.getName());
        holder.addressText.setText(device.getAddress());
        holder.batteryText.setText(device.getBatteryText());
        // Set in both states because holders are recycled.
        holder.batteryText.setVisibility(device.isConnected() ? View.VISIBLE : View.GONE);
    }

    class DeviceHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView nameText;
        private TextView addressText;
        private TextView batteryText;

        private DeviceHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_name);
            addressText = itemView.findViewById(R.id.tv_address);
            batteryText = itemView.findViewById(R.id.tv_battery);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // If the row is being removed when it is tapped, RecyclerView.NO_POSITION (-1) is
            // passed on unchanged.
            if (listener != null)
                listener.onItemClick(v, getAdapterPosition());
        }
    }
}
