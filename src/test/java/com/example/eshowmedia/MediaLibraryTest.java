/*
 * Checks the media library screen against a test media store: which rows the video and music tabs
 * show, how they are formatted and what a tap starts. Setup fills the store, starts a DisplayBox,
 * begins sharing and taps grid cell 0. For a user without storage permission that tap first asks
 * for it, and granting it yields the intent that builds the library. The tab and texts helpers
 * turn a pager page into one string per row, each field followed by a bar.
 */
package com.example.eshowmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.example.USHOW.R;
import com.example.eshowmedia.medialibrary.MediaLibraryActivity;
import com.example.eshowmedia.player.VlcAudioActivity;
import com.example.eshowmedia.player.VlcVideoActivity;

import displaybox.DisplayBox;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MediaLibraryTest {
    private DisplayBox box;
    private MediaLibraryActivity library;
    private Intent open;

    @Before
    public void openTheLibraryFromTheSharingGrid() throws Exception {
        // Registers the test provider under the media authority, so the app's MediaStore queries
        // and the inserts below all reach its in-memory tables.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        addVideo("/sdcard/Movies/trip.mp4", "trip.mp4", 95000, 1000000, 1920, 1080);
        // clip.mp4 has no duration and a 0x0 frame, unlike trip.mp4, so the video tab's second row
        // shows its size instead.
        addVideo("/sdcard/Movies/clip.mp4", "clip.mp4", 0, 3 * 1024 * 1024, 0, 0);
        addAudio("Zebra", 600 * 1024, 1, 125000);
        // Ring has is_music 0 and Tiny is 100 KiB, under the 512 KiB floor the music test expects,
        // so only Zebra and Alpha should reach the music tab.
        addAudio("Ring", 600 * 1024, 0, 5000);
        addAudio("Alpha", 600 * 1024, 1, 61000);
        addAudio("Tiny", 100 * 1024, 1, 3000);
        box = AndroidHost.startBox();
        MainAppActivity main = AndroidHost.launch().get();
        AndroidHost.share(main);
        // A new user has not granted storage yet: the tap asks for it, the grant opens the library.
        Intent asked = AndroidHost.tapSharingGrid(main, 0);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.getAction());
        AndroidHost.grantRequestedPermissions(main);
        // The library is started for a result, so its intent comes from the started-for-result
        // queue, not the plain one.
        open = shadowOf(main).getNextStartedActivityForResult().intent;
        library = Robolectric.buildActivity(MediaLibraryActivity.class, open).setup().get();
    }

    @After
    public void stopBox() {
        AndroidHost.stopBox(box);
    }

    private static void addVideo(String path, String name, long duration, long size, int width, int height) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Video.Media.DATA, path);
        row.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        row.put(MediaStore.Video.Media.DURATION, duration);
        row.put(MediaStore.Video.Media.SIZE, size);
        row.put(MediaStore.Video.Media.WIDTH, width);
        row.put(MediaStore.Video.Media.HEIGHT, height);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
    }

    private static void addAudio(String title, long size, int isMusic, long duration) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Audio.Media.TITLE, title);
        row.put(MediaStore.Audio.Media.TITLE_KEY, title.toLowerCase());
        row.put(MediaStore.Audio.Media.ARTIST, "Artist of " + title);
        row.put(MediaStore.Audio.Media.ALBUM, "Album");
        row.put(MediaStore.Audio.Media.ALBUM_ID, 7);
        row.put(MediaStore.Audio.Media.DURATION, duration);
        row.put(MediaStore.Audio.Media.SIZE, size);
        row.put(MediaStore.Audio.Media.DATA, "/sdcard/Music/" + title + ".wav");
        row.put(MediaStore.Audio.Media.IS_MUSIC, isMusic);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
    }

    private AbsListView tab(int page) throws Exception {
        ViewPager pager = library.findViewById(R.id.pager);
        pager.setCurrentItem(page);
        AndroidHost.run(50);
        // Pages are looked up by child index, which holds only while the pager keeps each page at
        // the child position equal to its number.
        AbsListView list = (AbsListView) ((View) pager.getChildAt(page)).findViewById(android.R.id.list);
        // Loading is asynchronous, so the list is read only once it has an adapter and is visible;
        // the limit is 10 s of looper time.
        assertTrue(AndroidHost.runUntil(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE, 10000));
        return list;
    }

    private static List<String> texts(AbsListView list, int... ids) {
        List<String> rows = new ArrayList<>();
        View row = null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row reuses the one before, as a scrolled list recycles its rows.
            row = list.getAdapter().getView(i, row, list);
            StringBuilder text = new StringBuilder();
            for (int id : ids) {
                text.append(((TextView) row.findViewById(id)).getText()).append('|');
            }
            rows.add(text.toString());
        }
        return rows;
    }

    @Test
    public void theVideoTabListsTheStoresVideosAndATapPlaysOne() throws Exception {
        GridView videos = (GridView) tab(0);

        List<String> expected = new ArrayList<>();
        // 95000 ms formats as 1:35, and the resolution is padded with leading spaces; clip's 3 *
        // 1024 * 1024 = 3145728 bytes formats as 3.0 MB, and its 0x0 frame leaves the third field
        // empty.
        expected.add("trip.mp4|1:35|    1920x1080|");
        expected.add("clip.mp4|3.0 MB||");
        assertEquals(expected, texts(videos, R.id.ml_item_title, R.id.ml_item_subtitle, R.id.ml_item_subtitle_ex));

        // Position 1 is clip.mp4; the player gets a file: URI built from its DATA path, with the
        // display name as title.
        videos.performItemClick(videos.getAdapter().getView(1, null, videos), 1, 1);
        Intent play = shadowOf(library).getNextStartedActivity();
        assertEquals(VlcVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("file:///sdcard/Movies/clip.mp4", play.getStringExtra("videoPath"));
        assertEquals("clip.mp4", play.getStringExtra("videoTitle"));
    }

    @Test
    public void theMusicTabKeepsMusicOver512KiBInTitleOrderAndATapPlaysIt() throws Exception {
        library.findViewById(R.id.radio_music_file).performClick();
        ListView music = (ListView) tab(1);
        RadioButton musicRadio = library.findViewById(R.id.radio_music_file);
        assertTrue(musicRadio.isChecked());
        assertEquals(library.getResources().getColor(R.color.tab_check), musicRadio.getCurrentTextColor());

        List<String> expected = new ArrayList<>();
        // Alpha comes before Zebra although Zebra was inserted first, so the tab sorts by title;
        // 61000 ms shows as 01:01 and 125000 ms as 02:05.
        expected.add("Alpha|Artist of Alpha|01:01|");
        expected.add("Zebra|Artist of Zebra|02:05|");
        assertEquals(expected, texts(music, R.id.music_title, R.id.music_Artist, R.id.music_duration));

        // Position 1 is Zebra, whose DATA path becomes the file: URI handed to the audio player.
        music.performItemClick(music.getAdapter().getView(1, null, music), 1, 1);
        Intent play = shadowOf(library).getNextStartedActivity();
        assertEquals(VlcAudioActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("file:///sdcard/Music/Zebra.wav", play.getStringExtra("musicPath"));
        assertEquals("Artist of Zebra", play.getStringExtra("musicArtist"));
    }

    @Test
    public void aLibraryLeftWhileItLoadsStillFinishesLoading() throws Exception {
        List<Runnable> loads = new ArrayList<>();
        // AsyncTask work is only collected here, not run, so the activity can be destroyed while
        // both tab loads are still pending.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        Robolectric.buildActivity(MediaLibraryActivity.class, open).setup().pause().stop().destroy();

        assertEquals("both tabs were loading", 2, loads.size());
        for (Runnable load : loads) {
            // Running the loads after destroy, then the looper, must not throw; that is the test's
            // only check after the count.
            load.run();
        }
        AndroidHost.run(50);
    }
}
