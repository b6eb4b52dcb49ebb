/*
 * Lists the hosts found by scanning and hands a tapped one to the host MainAppActivity to connect.
 * Host events on the default EventBus add, remove or clear entries. The adapter creates the
 * devices list it shares with the fragment, so that list exists only after onCreateView builds the
 * adapter. Registration in onCreateView is paired with unregistration in onDestroyView.
 */
package com.example.eshowmedia;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.USHOW.R;
import com.example.eshowmedia.device.DeviceItem;
import com.example.eshowmedia.device.HostEvent;
import com.example.eshowmedia.media.ProtocolConstants;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DevicesFragment extends Fragment {
	private ListView deviceList;
	private ArrayList<DeviceItem> devices;
	private DeviceAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 View v = inflater.inflate(R.layout.device_view, container, false);
		 EventBus.getDefault().register(this);
		 deviceList = (ListView) v.findViewById(R.id.main_display_list);
		 adapter = new DeviceAdapter();
		 deviceList.setAdapter(adapter);
		 deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				// The row position indexes devices directly, because the adapter returns
				// devices.get(pos).
				DeviceItem device = (DeviceItem)adapter.getItem(pos);
				((MainAppActivity)getActivity()).connectDevice(device);
			}});
		 deviceList.setFooterDividersEnabled(false);
		 return v;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void addDevice(HostEvent hostEvent) {
		// A scanned host is added only if no entry has the same IP address, so repeated scan
		// results add no duplicate rows; the scan animation is reset either way.
		if (hostEvent.getAction() == ProtocolConstants.ACTION_HOST_SCANNED){
			((MainAppActivity)getActivity()).resetScanAnimation();
			
			for(int i = 0; i < devices.size(); i++) {
				if(devices.get(i).ipAddress.equals(hostEvent.getHost().ipAddress)) {
					return;
				}
			}			
			devices.add(hostEvent.getHost());
			adapter.notifyDataSetChanged();
		} else if (hostEvent.getAction() == ProtocolConstants.ACTION_HOST_REMOVED){
			// Removal matches on ssid, not IP address, and drops only the first entry that
			// matches.
			for (int i =0; i< devices.size(); i++) {
				if (devices.get(i).ssid.equals(hostEvent.getHost().ssid)) {
					devices.remove(i);
					adapter.notifyDataSetChanged();
					return ;
				}
			}
			
		} else if(hostEvent.getAction() == ProtocolConstants.ACTION_HOST_FAIL){
			((MainAppActivity)getActivity()).resetScanAnimation();
			// A failed scan resets the animation and empties the list.
			if (devices != null) {
				devices.clear();
			}
			adapter.notifyDataSetChanged();
		}
	}

	public void clearDevices() {
		if (devices != null) {
			devices.clear();
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroyView() {
		EventBus.getDefault().unregister(this);
		super.onDestroyView();
	}
	public class DeviceAdapter extends BaseAdapter{
		public DeviceAdapter() {
			// devices is created here, so the fragment's list comes into being with this adapter.
			devices = new ArrayList<DeviceItem>();
		}
		@Override
		public int getCount() {
			return devices.size();
		}
		@Override
		public Object getItem(int pos) {
			return devices.get(pos);
		}
		@Override
		public long getItemId(int pos) {
			return pos;
		}
		@Override
		public View getView(int pos, View child, ViewGroup group) {
			ViewHolder holder;
			// Rows are recycled: a new row is inflated only when none is passed in, and its text
			// views are cached in a ViewHolder tag.
			if(child == null) {
				holder = new ViewHolder();
				child = View.inflate(getActivity(), R.layout.device_item, null);
				holder.ipText = (TextView) child.findViewById(R.id.ip_string_id);
				holder.nameText = (TextView) child.findViewById(R.id.name_string_id);
				child.setTag(holder);
			} else {
				holder = (ViewHolder) child.getTag();
			}
			// 显示结果
			holder.ipText.setText(((DeviceItem)getItem(pos)).ssid);
			// The view held as ipText received the ssid above, and nameText receives the IP
			// address here.
			holder.nameText.setText(((DeviceItem)getItem(pos)).ipAddress);

			return child;
		}
	}
	private class ViewHolder{
		TextView ipText,nameText;
	}
}
