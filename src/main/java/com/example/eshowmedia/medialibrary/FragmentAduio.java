/*
 * Lists the device's music tracks from the MediaStore and opens a chosen track in
 * VlcAudioActivity. When AppSettings reports that the media scan is done, onCreateView starts
 * LoadAudioTask. That task runs loadAudioList off the UI thread, then wraps the result in a new
 * AudioAdapter bound to the ListView inherited from FragmentListBase. The adapter field is set
 * only by that task; onItemClick reads the tapped AudioItem from it and copies its fields into
 * Intent extras. formatDuration turns milliseconds into the minutes:seconds text each row shows.
 */
package com.example.eshowmedia.medialibrary;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.example.USHOW.R;
import com.example.eshowmedia.media.AppSettings;
import com.example.eshowmedia.player.VlcAudioActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FragmentAduio extends FragmentListBase implements AdapterView.OnItemClickListener{
	private static final String TAG = FragmentAduio.class.getSimpleName();

	private MediaLibraryActivity libraryActivity;
	private AudioAdapter adapter;
	
	public FragmentAduio() {
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);
		listView.setOnItemClickListener(this);
		// Kept for the load task and for Glide; the hosting activity must be a
		// MediaLibraryActivity, otherwise this cast throws ClassCastException.
		libraryActivity    = (MediaLibraryActivity)getActivity();
		
		// Without a finished scan no task is started, so the list gets no adapter and stays empty.
		if(AppSettings.getInstance().isMediaScanned()){
			new LoadAudioTask().execute();
		}
		
		return root;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
		AudioItem itemSel = adapter.getItem(position);
		Intent intent = new Intent(getActivity(), VlcAudioActivity.class);
		intent.putExtra("musicPath", "file://" + itemSel.getPath());
		intent.putExtra("musicTitle", itemSel.getTitle());
		intent.putExtra("musicId", itemSel.getId());
		intent.putExtra("albumId", itemSel.getAlbumId());
		intent.putExtra("musicArtist", itemSel.getArtist());
		intent.putExtra("musicAlbum", itemSel.getAlbum());
		// Index of the row in the adapter's list, which follows the title-key order of the query.
		intent.putExtra("position", position);
		startActivity(intent);
	}
	
	
	/**
	 * Plain holder for one MediaStore audio row; loadAudioList fills id, title, artist, album,
	 * albumId, duration, size and path through the setters.
	 */
	public static class AudioItem {
		
		public String label;
		public String summary;
		public long timestamp;
		public int trackNumber;
		public int year;
		
		public long id;
		public String title;
		public String artist;
		public String album;
		public long duration;
		public long size;
		public long albumId;
		public String path;


		public void setLabel(String label) {
			this.label = label;
		}

		public void setSummary(String summary) {
			this.summary = summary;
		}

		AudioItem() {
		}

		
		public long getId() {
			return id;
		}
		
		public long getDuration() {
			return duration;
		}
		
		public String getArtist() {
			return artist;
		}
		
		public String getTitle() {
			return title;
		}
		
		public long getAlbumId() {
			return albumId;
		}
		
		public void setId(long id) {
			this.id = id;
		}
		
		public void setAlbumId(long id) {
			this.albumId = id;
		}
		
		public void setTitle(String title) {
			this.title = title;
		}

		public void setDuration(long duration) {
			this.duration = duration;
		}

		public void setArtist(String artist) {
			this.artist = artist;
		}
		
		public void setSize(long size) {
			this.size = size;
		}
		

		public void setAlbum(String album) {
			this.album = album;
		}
		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}
		
		public long getSize() {
			return size;
		}
		public String getAlbum() {
			return album;
		}
	}

	private class AudioAdapter extends ItemListAdapter<AudioItem> {

		/**
		 * Maps a caller-given identity to the first item added under it; a duplicate identity
		 * still adds the item to the list but leaves the mapping unchanged. Items passed to the
		 * constructor are not in this map.
		 */
		private HashMap<String, AudioItem> itemsByKey = new HashMap<String, AudioItem>();
		
		public AudioAdapter(Context context, List<AudioItem> audioItems) {
			super(context, audioItems);			
			itemsByKey.clear();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused when the list supplies one, so every text and image
			// below must be set again for the current item.
			View v = convertView;
			AudioItem item = getItem(position);
			if (v == null) {
				v = getActivity().getLayoutInflater().inflate(R.layout.fragment_audio_file_item, null);
			}
			TextView titleText = (TextView) v.findViewById(R.id.music_title);
			titleText.setText(item.getTitle());
			
			TextView labelText = (TextView)v.findViewById(R.id.music_Artist);
			labelText.setText(item.getArtist());

			TextView durationText = (TextView) v.findViewById(R.id.music_duration);
			durationText.setText(formatDuration(item.getDuration()));

			//封面
			long sArtworkId = item.getAlbumId();
			Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
			Uri uri = ContentUris.withAppendedId(sArtworkUri, sArtworkId);
			ImageView coverView = (ImageView) v.findViewById(R.id.albumImage);
			
		    // Glide loads the cover asynchronously; the default album image shows while loading
		    // and also when the load fails.
		    Glide.with(libraryActivity)
	         .load(uri)
	         .placeholder(R.mipmap.default_music_album)
	         .error(R.mipmap.default_music_album)
	         .into(coverView);

			return v;
		}


		/**
		 * Goes through the base add, which does not notify the list, so the caller must call
		 * notifyDataSetChanged afterwards.
		 */
		public void addItem(AudioItem item, String identity) {
			super.add(item);
			if (!itemsByKey.containsKey(identity)) {
				itemsByKey.put(identity, item);
			}
		}

		/**
		 * Removes by position under the shared lock, then notifies so the ListView redraws; an
		 * index outside the list throws IndexOutOfBoundsException.
		 */
		public void removeItem(int location) {
			synchronized (lock) {
				items.remove(location);
			}
			notifyDataSetChanged();
		}
		
		public AudioItem getItemByKey(String identity) {
			return itemsByKey.get(identity);
		}
	}
	
	
	/**
	 * Load audio items
	 */
	class LoadAudioTask extends AsyncTask<Void, Void, List<AudioItem>> {
		protected void onPreExecute() {
			super.onPreExecute();
			// Hides the list while the query runs on a background thread.
			listView.setVisibility(View.GONE);
		}
		
		@Override
		protected List<AudioItem> doInBackground(Void... arg0) {
			return loadInBackground();
		}

		protected void onPostExecute(List<AudioItem> arg0) {
			applyResults(arg0);
		}

		protected List<AudioItem> loadInBackground(Void... p) {
			return loadAudioList(libraryActivity);
		}

		
		/**
		 * Runs on the UI thread; a fresh adapter replaces any earlier one, then the list is shown
		 * again.
		 */
		final protected void applyResults(List<AudioItem> items) {			
			super.onPostExecute(items);
			adapter = new AudioAdapter(libraryActivity,items);
			listView.setAdapter(adapter);
			listView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Queries every column of the external audio table ordered by TITLE_KEY and keeps only rows
	 * flagged as music that are larger than 512 KB. Returns an empty list when the query gives no
	 * cursor or no rows.
	 */
	public static List<AudioItem> loadAudioList(Context context) {
		List<AudioItem> items = new ArrayList<AudioItem>();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.Media.TITLE_KEY);
        if (cursor != null) {
            if (cursor.moveToFirst())
                do {
                	AudioItem audioItem = new AudioItem(); 
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    // Read as an int and then widened to long.
                    long albumid =cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    int isMusic = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC));
                    	// The limit is 524288 bytes: a 500 KB file of 512000 bytes is dropped and
                    	// a 600 KB file is kept. Rows whose IS_MUSIC is 0 are dropped as well.
                    	if (isMusic!=0&&size > 1024 * 512) {// 大于512K
                    		audioItem.setId(id);
                    		audioItem.setTitle(title);
                    		audioItem.setArtist(artist);
                    		audioItem.setAlbum(album);
                    		audioItem.setAlbumId(albumid);
                    		audioItem.setDuration(duration);
                    		audioItem.setSize(size);
                    		audioItem.setPath(path);
                    		items.add(audioItem);
                    }
                } while (cursor.moveToNext());
            cursor.close();
        }

		return items;
	}
	
	/**
	 * Formats milliseconds as minutes:seconds with at least two minute digits; minutes are not
	 * folded into hours, so 6000000 ms gives 100:00.
	 */
	public static String formatDuration(long duration) {
		String min = duration / 60000 + "";
		// Minutes below 10 get a leading zero, e.g. 3 becomes 03.
		if (min.length() < 2) {
			min = "0" + duration / 60000 + "";
		} else {
			min = "" + (duration / 60000);
		}
		// The millisecond remainder is left-padded to five digits so that its first two digits are
		// the seconds. For 185000 ms the remainder 5000 becomes 05000, giving 03:05; a remainder
		// of 0 becomes 00000 and gives 00.
		String second = duration % 60000 + "";
		if (second.length() == 4) {
			second = "0" + duration % 60000 + "";
		} else if (second.length() == 3) {
			second = "00" + duration % 60000 + "";
		} else if (second.length() == 2) {
			second = "000" + duration % 60000 + "";
		} else if (second.length() == 1) {
			second = "0000" + duration % 60000 + "";
		}
		return min + ":" + second.trim().substring(0, 2);
	}
	
	
}
