/*
 * Shows the device's videos in a grid and plays a tapped one in VlcVideoActivity. When AppSettings
 * reports the media scan finished, onCreateView starts LoadVideoTask. Its background step runs
 * loadVideoList against the MediaStore video table, and its UI step binds a new VideoAdapter to
 * the inherited GridView. Each tile shows the display name, the duration or size, the resolution
 * and a Glide image. The adapter field is set only by that task, and onItemClick reads the tapped
 * item from it.
 */
package com.example.eshowmedia.medialibrary;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.example.USHOW.R;
import com.example.eshowmedia.media.AppSettings;
import com.example.eshowmedia.media.FormatUtils;
import com.example.eshowmedia.player.VlcVideoActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FragmentVideo extends FragmentGridBase implements AdapterView.OnItemClickListener {
    private static final String TAG = FragmentVideo.class.getSimpleName();
    private VideoAdapter adapter;

    public FragmentVideo() {
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);
		gridView.setOnItemClickListener(this);
		
		if(AppSettings.getInstance().isMediaScanned()){
			new LoadVideoTask().execute();
		}
		
		return root;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
		VideoItem itemSel = adapter.getItem(position);
		Intent intent = new Intent(getActivity(), VlcVideoActivity.class);
		intent.putExtra("videoPath", "file://" + itemSel.path);
		intent.putExtra("videoTitle", itemSel.title);
		startActivity(intent);
		Log.v("TAG", "current file .........."+itemSel.path);
	}
	
	
    //装着视频信息的VideoItem的链表
    public List<VideoItem> loadVideoList(Context context) {
    	 // Runs one query for all external videos and then one thumbnail query per video, so the
    	 // work grows with the number of videos; the result keeps the provider's default order.
    	 List<VideoItem> items = new ArrayList<VideoItem>();
 		// Columns read from the thumbnails table; VIDEO_ID links a thumbnail row back to a video's
 		// _ID.
 		final String[] THUMBNAIL_PROJECTION = {
					MediaStore.Video.Thumbnails.DATA,
					MediaStore.Video.Thumbnails.VIDEO_ID,
				};
    	final String[] MEDIA_PROJECTION = {
			MediaStore.Video.Media._ID, MediaStore.Video.VideoColumns.DATA,
			MediaStore.Video.VideoColumns.DURATION,
			MediaStore.Video.VideoColumns.SIZE,
			MediaStore.Video.VideoColumns.DISPLAY_NAME,
			MediaStore.Video.VideoColumns.WIDTH,
			MediaStore.Video.VideoColumns.HEIGHT
		};
    	//查询文件信息
        Cursor cursor = context.getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MEDIA_PROJECTION, null, null, null);
        //通过对cursor的分析来获取视频信息
        if(cursor != null){
            if(cursor.moveToFirst()){
                do{
                	VideoItem videoItem = new VideoItem();
                	//根据_ID获取视频缩略图信息
                	int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
					Cursor thumbcursor = context.getContentResolver().query(
							MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, THUMBNAIL_PROJECTION,
							MediaStore.Video.Thumbnails.VIDEO_ID + "=" + id, null, null);
					// A video without a thumbnail row gets a null thumbnailPath, and when several
					// rows exist only the first is used. The grid itself draws tiles from the
					// video file, not from this path.
					if(thumbcursor.getCount()!= 0){
	                	if (thumbcursor.moveToFirst()){
	                		videoItem.setThumbnailPath(thumbcursor.getString(thumbcursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA)));  
	                	}
					}else{
						videoItem.setThumbnailPath(null);
					}
					videoItem.setPath(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)));
					// DURATION is read as an int in milliseconds and widened; a value of 0 makes
					// the adapter show the size instead.
					videoItem.setDuration(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)));
					videoItem.size  = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));				
					videoItem.title   = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
					videoItem.width   = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH));
					videoItem.height  = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT));
					items.add(videoItem);
					thumbcursor.close();
                }while (cursor.moveToNext());
             }
            cursor.close();
        }
       
    	return items;
    }
    
    public class VideoItem {
    	
        public String thumbnailPath;
        public String path;
        public String title;	// 文件名
        
        public long duration;
        public long size;
    	public int width;
    	public int height;
    	
        VideoItem(){
            
        }
        
        public void setThumbnailPath(String path){
            this.thumbnailPath = path;
        }
        public void setPath(String path){
            this.path = path;
        }
        public void setDuration(long duration){
            this.duration = duration;
        }
    }

    class LoadVideoTask extends AsyncTask<Void, Void, List<VideoItem>> {
    	
		protected void onPreExecute() {
			super.onPreExecute();
			// Hides the grid until the background query completes.
			gridView.setVisibility(View.GONE);
		}
		
		@Override
		protected List<VideoItem> doInBackground(Void... arg0) {
			return loadInBackground();
		}

		protected void onPostExecute(List<VideoItem> arg0) {
			applyResults(arg0);
		}

		protected List<VideoItem> loadInBackground(Void... p) {
			// Uses the activity captured in FragmentGridBase.onCreate.
			return loadVideoList(activity);
		}

		
		/**
		 * Runs on the UI thread after loadVideoList returns; builds a new adapter from the list,
		 * replacing any earlier one, and shows the grid again.
		 */
		final protected void applyResults(List<VideoItem> items) {			
			super.onPostExecute(items);
			adapter = new VideoAdapter(activity,items);
			gridView.setAdapter(adapter);
			gridView.setVisibility(View.VISIBLE);
			
		}
	}
    

    private class VideoAdapter extends ItemListAdapter<VideoItem> {

		HashMap<String, VideoItem> itemsByKey = new HashMap<String, VideoItem>();
		
		public VideoAdapter(Context context, List<VideoItem> videoItems) {
			super(context, videoItems);
			itemsByKey.clear();
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled tile view is reused when the grid supplies one, so every field below is
			// rewritten for the current item.
			View v = convertView;
			VideoItem item = getItem(position);
			if (v == null) {
				v = getActivity().getLayoutInflater().inflate(R.layout.fragment_video_file_item, null);
			}
			
			TextView titleTextView = (TextView) v.findViewById(R.id.ml_item_title);
			titleTextView.setText(item.title);
			// subtitle
			TextView subtitleTextView = (TextView) v.findViewById(R.id.ml_item_subtitle);
			String subtitle = "";
			// A duration of 0 falls back to the formatted file size.
			if (item.duration != 0)
				subtitle = FormatUtils.formatDuration(item.duration);
			else
				subtitle = FormatUtils.formatSize(item.size);
			subtitleTextView.setText(subtitle);
			TextView subtitleExTextView = (TextView) v.findViewById(R.id.ml_item_subtitle_ex);
			// Cleared first because a recycled tile may still show the previous video's
			// resolution. Only a non-zero width and height set it, e.g. 1920 and 1080 give "
			// 1920x1080".
			subtitleExTextView.setText("");
			if (item.width * item.height != 0) {
				subtitle = "    " + item.width + "x" + item.height;
				subtitleExTextView.setText(subtitle);
			}
			
			ImageView thumbnail = (ImageView) v.findViewById(R.id.thumbnail);
			
		    // Glide decodes the tile image from the video file at item.path, showing the
		    // placeholder while loading and the error image when that fails.
		    Glide.with(activity)
	         .load(Uri.fromFile(new File(item.path)))
	         .placeholder(R.mipmap.default_thumbnail)
	         .error(R.mipmap.error_thumbnail)
	         .into(thumbnail);
	       
			return v;
		}
		
		/**
		 * Uses the base add, which does not notify the grid; the first item per identity wins in
		 * the map.
		 */
		public void addItem(VideoItem item, String identity) {
			super.add(item);
			if (!itemsByKey.containsKey(identity)) {
				itemsByKey.put(identity, item);
			}
		}

		/**
		 * Removes by position under the shared lock, then notifies so the grid redraws; an
		 * out-of-range index throws IndexOutOfBoundsException.
		 */
		public void removeItem(int location) {
			synchronized (lock) {
				items.remove(location);
			}
			notifyDataSetChanged();
		}
		
		public VideoItem getItemByKey(String identity) {
			return itemsByKey.get(identity);
		}
	}

}
