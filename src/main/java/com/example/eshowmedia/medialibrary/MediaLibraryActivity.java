/*
 * Hosts a two-page ViewPager with the video grid on page 0 and the audio list on page 1, and two
 * radio buttons that act as tabs. Swiping calls onPageSelected, which checks the matching button
 * and swaps the tab text colors; tapping a button calls onClick, which moves the pager. The
 * activity registers itself with MainApplication in onCreate and removes itself in onDestroy. The
 * fragments cast getActivity() to this class.
 */
package com.example.eshowmedia.medialibrary;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;

import com.example.USHOW.R;
import com.example.eshowmedia.MainApplication;

public class MediaLibraryActivity extends FragmentActivity implements View.OnClickListener{
    private static final String TAG = MediaLibraryActivity.class.getSimpleName();
    
    private ViewPager viewPager;

	private RadioButton videoRadio;
	private RadioButton musicRadio;
	
	/**
	 * FragmentPagerAdapter calls getItem only when it has no fragment for a page yet, and the
	 * fragment manager keeps created fragments; current holds the last one created.
	 */
	FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
		Fragment current = null;

		@Override
		public int getCount() {
			return 2;
		}
		
		@Override
		public Fragment getItem(int position) {
			// Position 1 gives the audio page; 0 and any other position give the video page.
			switch (position) {
			case 1:
				current = new FragmentAduio();
				break;
			default:
				current = new FragmentVideo();
				break;
			}
			return current;
		}
	};
	
	ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			switch (position) {
			case 0:
				videoRadio.setChecked(true);
				videoRadio.setTextColor(getResources().getColor(R.color.tab_check));
				musicRadio.setTextColor(getResources().getColor(R.color.tab_normal));
				break;
			case 1:
				musicRadio.setChecked(true);
				videoRadio.setTextColor(getResources().getColor(R.color.tab_normal));
				musicRadio.setTextColor(getResources().getColor(R.color.tab_check));
				break;
			}
		}
		
	};
	
	public MediaLibraryActivity() {
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.fragment_pager);
        viewPager  =  (ViewPager) findViewById(R.id.pager);
        videoRadio = (RadioButton) findViewById(R.id.radio_video_file);
        musicRadio = (RadioButton) findViewById(R.id.radio_music_file);
        videoRadio.setOnClickListener(this);
	    musicRadio.setOnClickListener(this);
        viewPager.setOnPageChangeListener(pageChangeListener);
        viewPager.setAdapter(pagerAdapter);
        // Paired with removeActivity in onDestroy.
        MainApplication.addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MainApplication.removeActivity(this);
    }

	@Override
	public void onClick(View v) {
		// The tab ids map to pages 0 and 1, matching the positions used in pagerAdapter.getItem.
		switch (v.getId()) {
		case R.id.radio_video_file:
			viewPager.setCurrentItem(0);
			break;
		case R.id.radio_music_file:
			viewPager.setCurrentItem(1);
			break;
		default:
			break;
		}
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
      }
    
}
