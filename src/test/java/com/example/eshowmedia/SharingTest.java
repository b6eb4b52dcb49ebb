/*
 * Robolectric tests of screen sharing with a DisplayBox. Before each test a box is started, the
 * main activity is launched, and sharing with that box begins. Each test then acts on the app or
 * has the box send a command. It judges the result by the lines the box printed and by the NAL
 * units the box rebuilt from the app's RTP video. After each test the box is stopped and
 * ProtocolConstants.pendingHostName is cleared, because that static field would otherwise carry
 * into the next test.
 */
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
import com.example.eshowmedia.device.VideoRecorder;
import com.example.eshowmedia.media.ProtocolConstants;

import displaybox.DisplayBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        // output holds whole printed lines, so contains matches a line exactly, not a substring.
        // The list is copy-on-write, so this poll can read it while the box's threads keep
        // appending.
        return AndroidHost.runUntil(() -> box.output.contains(line), 10000);
    }

    @Test
    public void aTappedHostGetsTheHandshakeTheSizeAndHeartbeats() throws Exception {
        assertTrue(box.output.contains("command 0x99"));
        // The box prints each 0x30 packet of at least 73 bytes in this form. It reads width and
        // height as little-endian ints at body bytes 1 and 5, and the name from bytes 43 to 72,
        // trimmed; '' means an empty name.
        assertTrue(boxPrinted("command 0x13 size 406x720 name ''"));
        assertTrue(boxPrinted("command 0x66"));
        View sharing = activity.eshowFragment.getView();
        assertEquals("LivingRoom", ((TextView) sharing.findViewById(R.id.tv_recent)).getText().toString());
        assertEquals(box.address.getHostAddress(),
                ((TextView) sharing.findViewById(R.id.tv_recentip)).getText().toString());
    }

    /** The types of the NAL units the box reassembled, from the given one on. */
    private List<Integer> unitTypes(int from) {
        // units() returns a copy, so the sublist below works on a snapshot that later packets do
        // not change. A from below zero or above the count throws.
        List<Integer> types = new ArrayList<>();
        List<byte[]> units = box.video.units();
        for (byte[] unit : units.subList(from, units.size())) {
            // The low five bits of the NAL header give the type: 0x65 gives 5 (IDR) and 0x41 gives
            // 1.
            types.add(unit[0] & 0x1f);
        }
        return types;
    }

    /** Where the box's first NAL unit of that length stands, or -1. */
    private int unitOfLength(int length) {
        List<byte[]> units = box.video.units();
        for (int i = 0; i < units.size(); i++) {
            if (units.get(i).length == length) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void theScreenReachesTheBoxAsH264UntilSharingStops() throws Exception {
        assertTrue(AndroidHost.runUntil(() -> box.video.units().size() >= 10, 10000));
        // The stream opens with type 7 (SPS), 8 (PPS) and 5 (IDR), then slices of type 1. For the
        // length check below, 4000000 / 8 / 30 is 16666 bytes per frame in integer division, and
        // the box keeps 16662 once the 4-byte start code is gone.
        assertEquals(Arrays.asList(7, 8, 5, 1, 1, 1, 1, 1, 1, 1), unitTypes(0).subList(0, 10));
        // A frame of 4 Mbit/s at 30 frames/s, start code left out: the IDR came whole out of its
        // FU-A fragments.
        assertEquals(4000000 / 8 / 30 - 4, box.video.units().get(2).length);
        assertTrue(box.video.packets > 3 * box.video.units().size());
        // outOfOrder counts every sequence number that is not one past the previous one, modulo
        // 65536, so a lost packet counts as well.
        assertEquals(0, box.video.outOfOrder);

        // The short run lets packets already in flight arrive before the count is taken.
        AndroidHost.tapSharingGrid(activity, 3);
        AndroidHost.run(300);
        int packets = box.video.packets;
        AndroidHost.run(1000);
        assertEquals("no video after sharing stopped", packets, box.video.packets);
    }

    @Test
    public void theHostsEncoderResetRestartsTheStreamInFullHd() throws Exception {
        assertTrue(AndroidHost.runUntil(() -> box.video.units().size() >= 5, 10000));
        box.send(0x20, 5);
        assertTrue(boxPrinted("command 0x13 size 608x1080 name ''"));
        // The new stream's IDR is a frame of 8 Mbit/s, the rate in 1080-line mode.
        int fullHdFrame = 8000000 / 8 / 30 - 4;
        // At 8 Mbit/s a frame is 8000000 / 8 / 30 = 33333 bytes, or 33329 without the start code.
        // The 720-line units are 16662 bytes, so the first unit of 33329 bytes is the new stream's
        // first frame.
        assertTrue(AndroidHost.runUntil(() -> unitOfLength(fullHdFrame) >= 0, 10000));

        int idr = unitOfLength(fullHdFrame);
        // That first frame must be an IDR with the new SPS and PPS just before it; an idr below 2
        // makes the sublist throw.
        assertEquals(Arrays.asList(7, 8, 5), unitTypes(idr - 2).subList(0, 3));
    }

    /**
     * Counts exact matches, so every repeat of one line is counted, unlike contains.
     */
    private long boxGot(String line) {
        return box.output.stream().filter(line::equals).count();
    }

    @Test
    public void commandsInQuickSuccessionAllReachTheHost() throws Exception {
        assertTrue(boxPrinted("command 0x13 size 406x720 name ''"));
        // Key-frame requests, each with the answer to the host's audio start right after it.
        for (int i = 0; i < 5; i++) {
            VideoRecorder.getInstance().tcpClient.sendCommand(0x18);
            VideoRecorder.getInstance().tcpClient.sendCommand(0x15);
        }

        // Each 0x18 goes out before its 0x15 on the same connection, and the box reads that
        // connection in order. So once five 0x15 lines are seen, the 0x18 lines are already there.
        assertTrue(AndroidHost.runUntil(() -> boxGot("command 0x15") == 5, 5000));
        assertEquals(5, boxGot("command 0x18"));
    }

    @Test
    public void theHostsDisconnectReturnsToTheDeviceListWithAWarning() throws Exception {
        box.send(0x31, 0);

        assertTrue(AndroidHost.runUntil(() -> activity.devicesFragment.isVisible(), 10000));
        assertFalse(activity.isSharing());
        // The warning toast has a custom view whose first child holds the text.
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

        // The next size packet carries both changes: the new size 608x1080 and the typed code in
        // its name field.
        assertTrue(boxPrinted("command 0x13 size 608x1080 name '1234'"));
    }

    /**
     * Depth-first search with children in index order, checking the view itself first. Returns the
     * first EditText it meets, or null when the tree has none.
     */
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
