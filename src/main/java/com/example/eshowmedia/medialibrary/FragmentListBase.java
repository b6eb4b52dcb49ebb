/*
 * Base fragment for list pages of MediaLibraryActivity: it inflates the audio layout, hands its
 * ListView to subclasses, and keeps the hosting activity for the receiver and observer helpers.
 * The activity is stored in onCreate, which runs before onCreateView, so subclasses can rely on it
 * once their views exist.
 */
package com.example.eshowmedia.medialibrary;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.example.USHOW.R;

public class FragmentListBase extends Fragment {
	protected ListView listView;
	protected MediaLibraryActivity activity;
	
	public FragmentListBase() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (MediaLibraryActivity)getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_audio_file, container, false);
        // The ListView must carry the id android.R.id.list in the layout, or listView stays null
        // and subclasses fail when they attach listeners.
        listView = (ListView) root.findViewById(android.R.id.list);		
		return root;
	}
	
	public boolean isEditable() {
		return false;
	}
		
	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// All four helpers skip the call when no activity was captured, so registration before
		// onCreate is silently dropped.
		if (activity != null)
			activity.registerReceiver(receiver, filter);
	}

	public void unregisterReceiver(BroadcastReceiver receiver) {
		if (activity != null)
			activity.unregisterReceiver(receiver);
	}

	public void registerObserver(Uri uri, boolean notifyForDescendants,
	        ContentObserver observer) {
		if (activity != null)
			activity.getContentResolver().registerContentObserver(uri, notifyForDescendants, observer);
	}

	public void unregisterObserver(ContentObserver observer) {
		if (activity != null)
			activity.getContentResolver().unregisterContentObserver(observer);
	}
}
