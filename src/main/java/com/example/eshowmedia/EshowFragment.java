/*
 * Main control panel while connected: a grid of five buttons that open the local media library,
 * send the app to the background, open the camera, stop sharing, or switch to full view. It reads
 * sharing state and the current device from the host MainAppActivity, which getActivity is cast
 * to, and shows that device's IP address and ssid on resume. Camera and media library start only
 * when their run-time permissions are granted; otherwise the permissions are requested and nothing
 * starts on that tap.
 */
package com.example.eshowmedia;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.example.USHOW.R;
import com.example.eshowmedia.device.HostEvent;
import com.example.eshowmedia.device.VideoRecorder;
import com.example.eshowmedia.media.AppSettings;
import com.example.eshowmedia.media.ProtocolConstants;
import com.example.eshowmedia.medialibrary.MediaLibraryActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class EshowFragment extends Fragment implements AdapterView.OnItemClickListener{
	private View rootView;
	private GridView mGridView;
	private TextView ipText,recentText;
	private LinearLayout infoLayout;
	private SimpleAdapter adapter;
	public final int requestCode = 100;
	public final int permissionRequestCode = 101;
	
	private List<Map<String, Object>> itemList;
	/**
	 * Fragments need a public no-argument constructor so the system can recreate them.
	 */
	public EshowFragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 rootView = inflater.inflate(R.layout.show_view, container, false);
		 mGridView = (GridView) rootView.findViewById(R.id.btn_gridview);
		 infoLayout = (LinearLayout)rootView.findViewById(R.id.ll_device_info);
		 recentText = (TextView)rootView.findViewById(R.id.tv_recent);
		 ipText = (TextView)rootView.findViewById(R.id.tv_recentip);

	     String[] from = {"img", "text"};
	     int[] to = {R.id.btn_img, R.id.btn_text};
	     
	   //init data list
	 	itemList = new ArrayList<Map<String, Object>>();
	 	
	 	//add image and text to button
		int imgs[] = {R.drawable.btn_media_selector, R.drawable.btn_app_hide_selector, R.drawable.btn_app_camera_selector,
				R.drawable.btn_stop_show_selector, R.drawable.btn_full_view_selector};
		// imgs and texts must keep the same length and order: the loop pairs them by index, and
		// onItemClick dispatches on the resulting grid position.
		String texts[] = {getActivity().getResources().getString(R.string.btn_media_text_title),
										 getActivity().getResources().getString(R.string.btn_app_hide_text_title),
										 getActivity().getResources().getString(R.string.btn_camera_text_title),
										 getActivity().getResources().getString(R.string.btn_exit_text_title),
										 getActivity().getResources().getString(R.string.btn_singleview_text_title)};
		for(int i=0; i < imgs.length; i++)
		{
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("img", imgs[i]); //add the picture
			map.put("text", texts[i]); //add the text
			itemList.add(map);

		}
			
		//add to adapter
		adapter = new SimpleAdapter(getActivity(), itemList, R.layout.btn_gridview_item, from, to);
	         
		//add to GridView
		mGridView.setAdapter(adapter);
	         //item click
	         mGridView.setOnItemClickListener(this);
	     
	     return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Nothing is shown until the host activity holds a device.
		if(((MainAppActivity)getActivity()).device != null) {
			ipText.setText(((MainAppActivity)getActivity()).device.ipAddress);
			recentText.setText(((MainAppActivity)getActivity()).device.ssid);
		}
	}
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
		// Positions follow the order of imgs and texts built in onCreateView: 0 media, 1
		// background, 2 camera, 3 stop, 4 full view.
		switch (pos) {
		//local media
		case 0:
			{
				openMediaLibrary();
			}
			break;

		//move the app to the background
		case 1:
			{
				// When nothing is being shared, the view is switched to the device list first. The task
				// moves to the back either way.
				if(!((MainAppActivity)getActivity()).isSharing()){
					((MainAppActivity)getActivity()).setFragmentView(ProtocolConstants.VIEW_DEVICES);
				}
				//move task to back
				getActivity().moveTaskToBack(false);
				
			}
			break;
			
		//open camera
		case 2:
			{
				openCamera();
			}
			break;
		//stop show
		case 3:
			{
				((MainAppActivity)getActivity()).stopShare();
				// Sharing is stopped in the host activity first, then every recording held by the
				// VideoRecorder singleton is stopped.
				VideoRecorder.getInstance().stopAll();
				
			}
			break;
	
		//full view
		case 4:
			{
				// Full view applies only while sharing; otherwise the device list is shown and no
				// event is posted.
				if(!((MainAppActivity)getActivity()).isSharing()){
					((MainAppActivity)getActivity()).setFragmentView(ProtocolConstants.VIEW_DEVICES);
					return;
				}
				// The full-view request goes out as an event to whoever subscribes on the default
				// EventBus.
				EventBus.getDefault().post(new HostEvent(ProtocolConstants.ACTION_MEDIA_FULLVIEW, 0));
			}
			break;
		default:
			break;
		}
		
	}
	public void updateOrientation(int orientation) {
		// Only landscape lays out the info row horizontally; every other value gives vertical.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			infoLayout.setOrientation(LinearLayout.HORIZONTAL);
		} else {
			infoLayout.setOrientation(LinearLayout.VERTICAL);
		}
	}

	private void openCamera() {
		// From Android 6.0, storage, audio and camera permissions are checked at run time; below
		// that they are granted at install, so the camera starts directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
			int storageState = ContextCompat.checkSelfPermission(this.getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			int audioState = ContextCompat.checkSelfPermission(this.getActivity(), android.Manifest.permission.RECORD_AUDIO);
			int cameraState = ContextCompat.checkSelfPermission(this.getActivity(), android.Manifest.permission.CAMERA);
			
			if (storageState == PackageManager.PERMISSION_GRANTED && 
					audioState == PackageManager.PERMISSION_GRANTED &&
					cameraState == PackageManager.PERMISSION_GRANTED)
			{
				Intent fire = new Intent(this.getActivity(), CameraActivity.class);
				startActivityForResult(fire, requestCode);
			}
			else 
			{
				// The request goes through the activity, so its result reaches the activity's
				// permission callback rather than this fragment's, and the camera is not started
				// on this tap.
				ActivityCompat.requestPermissions(this.getActivity(), new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
						android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA}, requestCode);
			}
		} else {
			Intent fire = new Intent(this.getActivity(), CameraActivity.class);
			startActivityForResult(fire, requestCode);
		}
	}

	private void openMediaLibrary() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
         {
             int writeState = ContextCompat.checkSelfPermission(this.getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
             int readState = ContextCompat.checkSelfPermission(this.getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE);
             if (writeState == PackageManager.PERMISSION_GRANTED && readState == PackageManager.PERMISSION_GRANTED)
             {
             	// Media library mode is set in AppSettings before the library activity is
             	// launched, on both branches.
             	AppSettings.getInstance().setMediaLibraryMode(true);
             	Intent fire = new Intent(this.getActivity(), MediaLibraryActivity.class);
                 startActivityForResult(fire, requestCode);
             }
             else
             {
                 // Unlike the camera path, this request uses permissionRequestCode (101), so the
                 // two kinds of request can be told apart.
                 ActivityCompat.requestPermissions(this.getActivity(), new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                         android.Manifest.permission.READ_EXTERNAL_STORAGE},
                         permissionRequestCode);
             }
         }
         else
         {
         	AppSettings.getInstance().setMediaLibraryMode(true);
         	Intent fire = new Intent(this.getActivity(), MediaLibraryActivity.class);
             startActivityForResult(fire, requestCode);
         }
	}
}
