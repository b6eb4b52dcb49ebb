package com.example.eshowmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.USHOW.R;
import com.example.eshowmedia.media.ProtocolConstants;

import displaybox.DisplayBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    private DisplayBox box;
    private MainAppActivity activity;

    @Before
    public void share() throws Exception {
        box = AndroidHost.startBox();
        activity = AndroidHost.launch().get();
        AndroidHost.share(activity);
    }

    @After
    public void stopBox() {
        AndroidHost.stopBox(box);
        ProtocolConstants.pendingHostName = null;
    }

    private boolean boxPrinted(String line) throws Exception {
        return AndroidHost.runUntil(() -> box.output.contains(line), 10000);
    }

    @Test
    public void aTappedHostGetsTheHandshakeTheSizeAndHeartbeats() throws Exception {
        assertTrue(box.output.contains("command 0x99"));
        assertTrue(boxPrinted("command 0x13 size 406x720 name ''"));
        assertTrue(boxPrinted("command 0x66"));
        View sharing = activity.eshowFragment.getView();
        assertEquals("LivingRoom", ((TextView) sharing.findViewById(R.id.tv_recent)).getText().toString());
        assertEquals(box.address.getHostAddress(),
                ((TextView) sharing.findViewById(R.id.tv_recentip)).getText().toString());
    }

    @Test
    public void theHostsDisconnectReturnsToTheDeviceListWithAWarning() throws Exception {
        box.send(0x31, 0);

        assertTrue(AndroidHost.runUntil(() -> activity.devicesFragment.isVisible(), 10000));
        assertFalse(activity.isSharing());
        TextView warning = (TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0);
        assertEquals(activity.getString(R.string.warring_connect_text_title), warning.getText().toString());
    }

    @Test
    public void anAccessCodeAndANewResolutionGoOutInTheNextSize() throws Exception {
        assertTrue(boxPrinted("command 0x13 size 406x720 name ''"));
        box.send(0x55, 0);
        assertTrue(AndroidHost.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10000));
        AlertDialog codeDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        firstEditText(codeDialog.getWindow().getDecorView()).setText("1234");
        codeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.run(50);
        AndroidHost.grantScreenCapture(activity);

        AndroidHost.clickSetting(activity, R.id.setting_view_id);
        AlertDialog resolutionDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = resolutionDialog.getListView();
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        resolutionDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.run(50);

        assertTrue(boxPrinted("command 0x13 size 608x1080 name '1234'"));
    }

    private static EditText firstEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
