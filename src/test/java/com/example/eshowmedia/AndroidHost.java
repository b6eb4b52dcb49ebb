/*
 * Test helper that plays the system's part for Robolectric: Wi-Fi state, creating the services the
 * app starts, the screen-capture consent, and permission answers. launch prepares Wi-Fi, the
 * encoder and the services, builds MainAppActivity and lets it run for 100 ms. share,
 * tapSharingGrid and clickSetting then drive the UI. run and runUntil advance the paused main
 * looper in 20 ms steps, each followed by a real 20 ms sleep, so background threads and sockets
 * make progress. The static services map is shared state that launch clears.
 */
package com.example.eshowmedia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.USHOW.R;
import com.example.eshowmedia.device.VideoRecorder;

import displaybox.DisplayBox;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The host's part that Robolectric leaves to the system: Wi-Fi state, creating the services the
 * app starts and handing their binders to bindService, the screen-capture consent answer, and
 * running the main looper in real time.
 */
public final class AndroidHost {
    /**
     * Keyed by service class name, so each service is created at most once per launch.
     */
    public static final Map<String, Service> services = new HashMap<>();

    private AndroidHost() {
    }

    /** Wi-Fi on with a loopback address, so the gateway DeviceScanner probes is 127.0.0.1. */
    public static void wifiOn() {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is enabled before the connection info with the loopback address is set.
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** The device's H.264 encoder, which ScreenStreamer looks up. */
    public static void addVideoEncoder() {
        // Registers an encoder whose color format is COLOR_FormatSurface, meaning it accepts input
        // through a Surface, for 1920×1080 H.264.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("device.avc.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                        .setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
    }

    /** Creates and starts each service the app has started, and offers its binder to bindService. */
    @SuppressWarnings("unchecked")
    public static void startServices() throws ClassNotFoundException {
        Intent intent;
        // Drains the queue of started-service intents; each intent is taken once.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                Service service = Robolectric.buildService((Class<Service>) Class.forName(name), intent)
                        .create().startCommand(0, 1).get();
                services.put(name, service);
                // Registers the service's onBind result, so a later bindService for this intent
                // connects to that binder.
                shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
            }
        }
    }

    /** Starts the app as the launcher does. */
    public static ActivityController<MainAppActivity> launch() throws Exception {
        // Cleared first, so services from a previous test are not reused.
        services.clear();
        wifiOn();
        addVideoEncoder();
        startServices();
        // setup runs the activity through create, start, resume and becoming visible.
        ActivityController<MainAppActivity> controller = Robolectric.buildActivity(MainAppActivity.class).setup();
        run(100);
        return controller;
    }

    /**
     * The system's screen-capture consent screen, answered with OK and a projection token, whose
     * local interface the projection's calls reach (nothing to do here but hand itself back).
     */
    public static void grantScreenCapture(Activity activity) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Binder token = new Binder();
        token.attachInterface((IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (projection, method, args) -> {
                    Class<?> type = method.getReturnType();
                    return method.getName().equals("asBinder") ? token
                            : type == boolean.class ? Boolean.TRUE : type == int.class ? (Object) 0 : null;
                }), IMediaProjection.Stub.DESCRIPTOR);
        Bundle answer = new Bundle();
        // The projection token travels in the result extras under this key, as the system's
        // consent screen would return it.
        answer.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        // Delivers RESULT_OK to the activity's onActivityResult for the request it made.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtras(answer));
    }

    /** The display box's stand-in, started on this namespace's address with its default ports. */
    public static DisplayBox startBox() throws Exception {
        // The third port, 39999, matches the audio target in VlcAudioActivity.
        DisplayBox box = new DisplayBox("LivingRoom", DisplayBox.localAddress(), 10000, 5004, 39999);
        box.start();
        return box;
    }

    /** Ends the share and the box, so the next test finds the recorder idle and the ports free. */
    public static void stopBox(DisplayBox box) {
        // The recorder is shut down before the box closes, so the share ends first.
        VideoRecorder.getInstance().shutdown();
        box.close();
    }

    /** Taps the first host in the device list, consents to the capture and waits for the sharing view. */
    public static void share(MainAppActivity activity) throws Exception {
        // Waits up to 30 s for DeviceScanner to list a host.
        if (!runUntil(() -> deviceRows(activity).size() > 0, 30000)) {
            throw new AssertionError("no host found");
        }
        ListView list = activity.devicesFragment.getView().findViewById(R.id.main_display_list);
        // The row view is built from the adapter and the list is clicked at position 0 with id 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        grantScreenCapture(activity);
        // Waits up to 15 s after consent for the sharing fragment to show.
        if (!runUntil(() -> activity.eshowFragment.isVisible(), 15000)) {
            throw new AssertionError("the sharing view did not open");
        }
    }

    /** Taps an item of the sharing grid; returns the activity it starts for a result, if any. */
    public static Intent tapSharingGrid(MainAppActivity activity, int position) {
        GridView grid = activity.eshowFragment.getView().findViewById(R.id.btn_gridview);
        grid.performItemClick(grid.getChildAt(position), position, position);
        // Null when the tap started no activity for a result.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    /** The system's permission dialog, answered by granting all that the activity asked for last. */
    public static void grantRequestedPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Granted in the application as well, so later permission checks agree with the result
        // delivered below.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    }

    /** Opens the settings popup and taps one of its items. */
    public static void clickSetting(MainAppActivity activity, int itemId) {
        activity.findViewById(R.id.bn_setting_id).performClick();
        // The latest popup is the settings popup the click just opened.
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(itemId).performClick();
        run(50);
    }

    /** Lets the main looper run for about that long in real time. */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        // A do-while loop, so even run(0) takes one step.
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds, for at most that long; returns the condition. */
    public static boolean runUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The condition is checked before each step and the timeout after it. A condition that
        // holds on the first check returns true without stepping.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            step();
        }
        return true;
    }

    private static void step() {
        // idleFor advances the looper's clock by 20 ms and runs the tasks now due. The sleep then
        // gives other threads real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller.
            Thread.currentThread().interrupt();
        }
    }

    /** The rows the device list shows: each row's name and address. */
    public static List<String> deviceRows(MainAppActivity activity) {
        ListView list = activity.devicesFragment.getView().findViewById(R.id.main_display_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.ip_string_id)).getText() + " "
                    + ((TextView) row.findViewById(R.id.name_string_id)).getText());
        }
        return rows;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
