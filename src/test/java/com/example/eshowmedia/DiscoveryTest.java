/*
 * Checks how the app finds the DisplayBox and keeps its device list. Both discovery paths must
 * report the same host, the list must show it once, and it must leave when the box goes. The scan
 * button is checked twice: once after a fail event emptied the list, and once after NSD browsing
 * was stopped outside the app. Each test launches the main activity itself.
 */
package com.example.eshowmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.net.nsd.NsdManager;

import com.example.USHOW.R;
import com.example.eshowmedia.device.DeviceScanner;
import com.example.eshowmedia.device.HostEvent;
import com.example.eshowmedia.device.MediaService;
import com.example.eshowmedia.device.NsdDiscovery;
import com.example.eshowmedia.media.ProtocolConstants;

import displaybox.DisplayBox;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    private DisplayBox box;

    /** Which discovery reported the box: DeviceScanner's mDNS, or MediaService's multicast search. */
    public static class ScanWatcher {
        /**
         * The set is concurrent because the subscriber runs on whichever thread posts the event
         * while the test thread reads its size.
         */
        final Set<String> reporters = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
        final String address;

        ScanWatcher(String address) {
            this.address = address;
        }

        @Subscribe
        public void onHostEvent(HostEvent event) {
            if (ProtocolConstants.ACTION_HOST_SCANNED.equals(event.getAction())
                    && address.equals(event.getHost().ipAddress)) {
                // With EventBus's default posting thread mode, the subscriber runs inside post, so
                // the poster's frames are on this stack. A prefix match also counts nested and
                // anonymous classes of DeviceScanner or MediaService.
                for (StackTraceElement caller : new Throwable().getStackTrace()) {
                    if (caller.getClassName().startsWith(DeviceScanner.class.getName())) {
                        reporters.add("mdns");
                    } else if (caller.getClassName().startsWith(MediaService.class.getName())) {
                        reporters.add("multicast");
                    }
                }
            }
        }
    }

    @Before
    public void startBox() throws Exception {
        box = AndroidHost.startBox();
    }

    @After
    public void stopBox() {
        box.close();
    }

    @Test
    public void aHostFoundByMulticastAndByMdnsIsListedOnceUntilItsServiceGoes() throws Exception {
        ScanWatcher watcher = new ScanWatcher(box.address.getHostAddress());
        EventBus.getDefault().register(watcher);
        MainAppActivity activity = AndroidHost.launch().get();

        // A size of 2 means both mDNS and multicast reported the box, so the single row checked
        // next proves the two reports were merged.
        assertTrue(AndroidHost.runUntil(() -> watcher.reporters.size() == 2, 30000));
        AndroidHost.run(300);
        assertEquals(Collections.singletonList("LivingRoom " + box.address.getHostAddress()),
                AndroidHost.deviceRows(activity));
        EventBus.getDefault().unregister(watcher);

        // Only the box goes away while the app keeps running, so the list must empty without any
        // user action.
        box.close();
        assertTrue("a service mDNS reports removed leaves the list",
                AndroidHost.runUntil(() -> AndroidHost.deviceRows(activity).isEmpty(), 30000));
    }

    @Test
    public void theScanButtonFindsTheHostAgainAfterAFailedSearchEmptiedTheList() throws Exception {
        MainAppActivity activity = AndroidHost.launch().get();
        assertTrue(AndroidHost.runUntil(() -> AndroidHost.deviceRows(activity).size() == 1, 30000));

        // A fail action with an empty payload is posted directly, as if a search had failed, and
        // it must clear the list.
        EventBus.getDefault().post(new HostEvent(ProtocolConstants.ACTION_HOST_FAIL, ""));
        AndroidHost.run(100);
        assertTrue(AndroidHost.deviceRows(activity).isEmpty());

        activity.findViewById(R.id.bn_scan_id).performClick();
        // The button's background is an AnimationDrawable that must run while the rescan is
        // pending and stop once a row is back.
        AnimationDrawable animation = (AnimationDrawable) activity.findViewById(R.id.bn_scan_id).getBackground();
        assertTrue(animation.isRunning());
        assertTrue(AndroidHost.runUntil(() -> AndroidHost.deviceRows(activity).size() == 1, 30000));
        assertFalse("the animation stops with the result", animation.isRunning());
    }

    @Test
    public void theScanButtonBrowsesNsdAgainAfterTheSystemEndedTheBrowsing() throws Exception {
        MainAppActivity activity = AndroidHost.launch().get();
        NsdManager nsd = activity.getSystemService(NsdManager.class);
        assertTrue(AndroidHost.runUntil(() -> shadowOf(nsd).getDiscoveryListeners(NsdDiscovery.SERVICE_TYPE) != null, 10000));
        // The first discovery listener is stopped through NsdManager itself, so the app's browse
        // ends without the app asking; the click must then register a listener again.
        nsd.stopServiceDiscovery(shadowOf(nsd).getDiscoveryListeners(NsdDiscovery.SERVICE_TYPE).get(0));

        activity.findViewById(R.id.bn_scan_id).performClick();
        assertTrue(AndroidHost.runUntil(() -> shadowOf(nsd).getDiscoveryListeners(NsdDiscovery.SERVICE_TYPE) != null, 10000));
    }
}
