/*
 * Robolectric tests of the app's first run, each launching its own main activity. They cover the
 * opening screen and its bound service, the resolution choice kept across a new activity, the
 * about screen and quitting, and Chinese resources.
 */
package com.example.eshowmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.example.USHOW.R;
import com.example.eshowmedia.device.MediaJobService;
import com.example.eshowmedia.device.MediaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsOnTheDeviceListWithScanAndSettingsButtons() throws Exception {
        MainAppActivity activity = AndroidHost.launch().get();

        assertTrue(activity.devicesFragment.isVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bn_scan_id).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bn_setting_id).getVisibility());
        assertNotNull("MediaService is bound", activity.mediaService);
        // From Android 8 on, the system refuses a foreground notification without a channel or an icon.
        Notification running = shadowOf(activity.mediaService).getLastForegroundNotification();
        assertNotNull("a channel", running.getChannelId());
        // The channel must also be registered with the NotificationManager, not just named in the
        // notification.
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel(running.getChannelId()));
        assertNotNull("an icon", running.getSmallIcon());
        assertTrue(AndroidHost.services.containsKey(MediaJobService.class.getName()));
        // The default locale gives the English string; the last test checks the same resource in
        // Chinese.
        assertEquals("Cancel", activity.getString(R.string.cancel));
    }

    @Test
    public void theResolutionChoiceSurvivesARestart() throws Exception {
        ActivityController<MainAppActivity> first = AndroidHost.launch();
        AndroidHost.clickSetting(first.get(), R.id.setting_view_id);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Before any choice is made, the first item is the checked one.
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(1), 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.run(50);
        // The first instance is torn down and a second one built, so the checked item can only
        // come from what the app stored. Robolectric keeps the app's storage for the whole test.
        first.pause().stop().destroy();

        MainAppActivity second = Robolectric.buildActivity(MainAppActivity.class).setup().get();
        AndroidHost.clickSetting(second, R.id.setting_view_id);
        assertEquals(1, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());
    }

    @Test
    public void aboutShowsTheVersionAndQuitStopsTheServices() throws Exception {
        MainAppActivity activity = AndroidHost.launch().get();
        AndroidHost.clickSetting(activity, R.id.about_us_id);
        Intent about = shadowOf(activity).getNextStartedActivity();
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("V1.6.0", ((TextView) aboutActivity.findViewById(R.id.tv_version_text)).getText().toString());

        AndroidHost.clickSetting(activity, R.id.quit_app_id);
        assertTrue(activity.isFinishing());
        Application app = activity.getApplication();
        // Stopped services come off a queue in the order the app stopped them, so MediaJobService
        // must be stopped before MediaService.
        assertEquals(MediaJobService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(MediaService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "zh")
    public void aChineseSystemGetsAChineseInterface() throws Exception {
        // The zh qualifier makes Robolectric load the Chinese resources for this test only.
        MainAppActivity activity = AndroidHost.launch().get();

        assertEquals("取消", activity.getString(R.string.cancel));
    }
}
