package com.example.eshowmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.example.USHOW.R;
import com.example.eshowmedia.device.MediaJobService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsOnTheDeviceListWithScanAndSettingsButtons() throws Exception {
        MainAppActivity activity = AndroidHost.launch().get();

        assertTrue(activity.devicesFragment.isVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bn_scan_id).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bn_setting_id).getVisibility());
        assertNotNull("MediaService is bound", activity.mediaService);
        assertTrue(AndroidHost.services.containsKey(MediaJobService.class.getName()));
        assertEquals("Cancel", activity.getString(R.string.cancel));
    }

    @Test
    @Config(qualifiers = "zh")
    public void aChineseSystemGetsAChineseInterface() throws Exception {
        MainAppActivity activity = AndroidHost.launch().get();

        assertEquals("取消", activity.getString(R.string.cancel));
    }
}
