/*
 * Main screen of the app. It switches between a device-list fragment and a screen-sharing
 * fragment, asks the user to allow screen capture for a chosen device, and reacts to HostEvent
 * objects posted on the default EventBus. In the usual flow, initViews binds MediaService and a
 * scan tap calls its startDiscovery. connectDevice stores the device and requests capture consent,
 * and onActivityResult broadcasts ACTION_MEDIA_READY with the grant and the device IP. Status
 * events that follow, such as ACTION_MEDIA_STARTED, reach handleEvent and become calls to
 * setFragmentView. Whether sharing is live is read from the VideoRecorder singleton rather than
 * kept here, while currentView, device and mediaService are this activity's own state.
 */
package com.example.eshowmedia;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.example.USHOW.R;
import com.example.eshowmedia.device.DeviceItem;
import com.example.eshowmedia.device.DeviceScanner;
import com.example.eshowmedia.device.HostEvent;
import com.example.eshowmedia.device.MediaJobService;
import com.example.eshowmedia.device.MediaService;
import com.example.eshowmedia.device.VideoRecorder;
import com.example.eshowmedia.media.AccessCodeManager;
import com.example.eshowmedia.media.AppSettings;
import com.example.eshowmedia.media.NetworkUtils;
import com.example.eshowmedia.media.ProtocolConstants;
import com.example.eshowmedia.media.ScreenUtils;
import com.example.eshowmedia.medialibrary.MediaLibraryActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint("NewApi")
public class MainAppActivity extends FragmentActivity implements
        OnClickListener {

    String tag = MainAppActivity.class.getSimpleName();

    private PopupWindow settingPopup;
    private ImageView settingButton, scanButton;
    /**
     * Half of the first value returned by ScreenUtils.getScreenSize; it sets the settings popup's
     * width, and its height is this value minus 100.
     */
    private int screenHalfWidth;
    /**
     * Last device passed to connectDevice; null until the first connect, in which case the ready
     * broadcast carries no "ipaddress" extra.
     */
    public DeviceItem device;
    /**
     * Pending choice in the resolution dialog; it is written to AppSettings only when the positive
     * button is pressed.
     */
    int resolutionIndex = 0;

    /**
     * Set in serviceConnection once the bind from initViews completes and cleared on disconnect,
     * so it is null before the first onServiceConnected.
     */
    public MediaService mediaService;

    /**
     * Runs on the main thread for each HostEvent posted to the default EventBus and dispatches on
     * the action string. Most branches end by selecting the device or show view, which
     * setFragmentView ignores when that view is already current. ACTION_CONNECT_FAIL and any
     * unmatched action have no effect.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleEvent(HostEvent hostEvent) {

        String action = hostEvent.getAction();
        if (action
                .equals(ProtocolConstants.ACTION_HOST_DISCONNECTED)) {
            // A lost host returns the user to the device list and shows the connection warning
            // toast.
            setFragmentView(ProtocolConstants.VIEW_DEVICES);
            showToast(R.string.warring_connect_text_title);
        } else if (action.equals(ProtocolConstants.ACTION_MEDIA_STOPPED)) {
            // Only CMD_SHARE_CANCEL shows the overflow toast. MediaHandler forwards it from a
            // share-cancel message, and posts 0 or 20 on its other stop paths.
            if (hostEvent.getStatus() == ProtocolConstants.CMD_SHARE_CANCEL) {
                showToast(R.string.conn_overflow);
            }
            setFragmentView(ProtocolConstants.VIEW_DEVICES);
        } else if (action.equals(ProtocolConstants.ACTION_MEDIA_FULLVIEW)) {
            // While recording, a full-view request only asks the encoder for a key frame; with
            // nothing recording there is no stream to refresh, so the device list is shown.
            if (VideoRecorder.getInstance().isRecording()) {
                VideoRecorder.getInstance().requestKeyFrame(true);
            } else {
                setFragmentView(ProtocolConstants.VIEW_DEVICES);
            }
        } else if (action.equals(ProtocolConstants.ACTION_MEDIA_STOP)) {
            // Recording is stopped before the view switch so the share screen is never left
            // showing for a stopped stream.
            VideoRecorder.getInstance().stopRecording();
            setFragmentView(ProtocolConstants.VIEW_DEVICES);
        } else if (action.equals(ProtocolConstants.ACTION_MEDIA_STARTED)) {
            setFragmentView(ProtocolConstants.VIEW_SHOW);
            // Clears the host name stored by the ACTION_NEED_CODE callback once sharing has
            // actually started.
            ProtocolConstants.pendingHostName = null;
        } else if (action.equals(ProtocolConstants.ACTION_MEDIA_ROTATION)) {
            // Re-selects the share view only while recording; if the share view is already
            // current, this does nothing because setFragmentView skips repeats.
            if (isSharing()) {
                setFragmentView(ProtocolConstants.VIEW_SHOW);
            }

        } else if (action
                .equals(ProtocolConstants.ACTION_CLI2HOST_START_AUDIO)) {

            // Forwards the audio request to the host over the recorder's TCP channel.
            VideoRecorder.getInstance().tcpClient.sendCommand(ProtocolConstants.CMD_START_AUDIO);
        } else if (action
                .equals(ProtocolConstants.ACTION_CLI2HOST_STOP_AUDIO)) {
            VideoRecorder.getInstance().tcpClient.sendCommand(ProtocolConstants.CMD_STOP_AUDIO);
        } else if (action.equals(ProtocolConstants.ACTION_NEED_CODE)) {

            // Prompts for an access code. On entry, the host name is stored and the
            // capture-consent flow restarts, continuing in onActivityResult.
            AccessCodeManager.getInstance().requestCode(this,
                    new AccessCodeManager.AccessCodeCallback() {
                        @Override
                        public void onCodeEntered(String hostName) {

                            ProtocolConstants.pendingHostName = hostName;
                            startScreenCapture();
                        }
                    });

        } else if (action.equals(ProtocolConstants.ACTION_HOST2CLI_STOP_AUDIO)) {
            // Host-side audio stop is only logged here.
            Log.v("IPTAG", "close stream .........");

        } else if (action.equals(ProtocolConstants.ACTION_CLOSE_SCREEN)) {
            // Returns to the device list after a 500 ms delay, run on the main-thread handler.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setFragmentView(ProtocolConstants.VIEW_DEVICES);
                }
            }, 500);
        } else if (action.equals(ProtocolConstants.ACTION_NET_CHANGE)) {
            onNetworkChanged();
        } else if (action.equals(ProtocolConstants.ACTION_CONNECT_FAIL)) {
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Initial instances only; setFragmentView replaces them with the fragments found under tags
     * "show" and "device", so these fields always point at the last looked-up instance.
     */
    public EshowFragment eshowFragment = new EshowFragment();
    public DevicesFragment devicesFragment = new DevicesFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the detecting thread policy that MainApplication.onCreate set on this thread,
        // so StrictMode no longer reports disk or network access here.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .permitAll().build());
        // Must come before setContentView, or the window feature request is rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main_app);
        initViews();
        // Registration lets handleEvent receive posts; it is paired with the unregister in
        // onDestroy.
        EventBus.getDefault().register(this);

    }

    /**
     * Wires both buttons, shows the device list as the first fragment and starts binding
     * MediaService. The bind completes asynchronously, so mediaService is filled in later by
     * serviceConnection.
     */
    private void initViews() {
        settingButton = (ImageView) findViewById(R.id.bn_setting_id);
        settingButton.setOnClickListener(this);
        scanButton = (ImageView) findViewById(R.id.bn_scan_id);
        scanButton.setOnClickListener(this);
        // Example: a first size value of 1080 gives 540, so the settings popup is 540 wide and 440
        // high.
        screenHalfWidth = ScreenUtils.getScreenSize(getApplicationContext()).first / 2;
        setFragmentView(ProtocolConstants.VIEW_DEVICES);
        Intent intent = new Intent(this, MediaService.class);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);

    }

    /**
     * Handles only the screen-capture request. On RESULT_OK the grant is forwarded by broadcast,
     * and a cancelled or denied request does nothing, leaving the current view unchanged.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (ProtocolConstants.REQUEST_SCREEN_CAPTURE == requestCode) {
            if (resultCode == Activity.RESULT_OK) {

                Intent intent = new Intent(
                        ProtocolConstants.ACTION_MEDIA_READY);
                // Restricts delivery of the broadcast to receivers in this app's package.
                intent.setPackage(getPackageName());
                // Carries the capture grant from the result intent so the receiving side can start
                // the projection.
                intent.putExtras(data);
                if (null != device) {
                    intent.putExtra("ipaddress", device.ipAddress);
                }
                sendBroadcast(intent);
            }
        }
    }

    /**
     * Shows the system screen-capture consent screen; the answer comes back to onActivityResult
     * under REQUEST_SCREEN_CAPTURE. If the projection service is unavailable, nothing happens.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startScreenCapture() {

        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(
                Context.MEDIA_PROJECTION_SERVICE);
        if (mediaProjectionManager != null) {

            Intent intent = mediaProjectionManager.createScreenCaptureIntent();
            startActivityForResult(intent, ProtocolConstants.REQUEST_SCREEN_CAPTURE);
        }

    }

    /**
     * A scan runs only with a network and while the device list is visible; with no network only a
     * toast appears. The settings button opens the popup.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bn_scan_id:
                if (!NetworkUtils.getInstance().isNetworkAvailable()) {
                    showToast(R.string.wifistatus_text_title);
                } else {
                    if (!devicesFragment
                            .isHidden()) {
                        // The looping animation is kept in scanAnimation so resetScanAnimation can
                        // later rewind and stop it.
                        scanAnimation = (AnimationDrawable) scanButton
                                .getBackground();
                        scanAnimation.setOneShot(false);
                        scanAnimation.start();
                        mediaService.startDiscovery();
                    }
                }
                break;

            case R.id.bn_setting_id:
                showSettingPopup(view);
                break;
        }
    }

    /**
     * Null until the first scan starts.
     */
    private AnimationDrawable scanAnimation;

    /**
     * Rewinds to the first frame and then stops, so the button returns to its idle image; does
     * nothing before any scan has started.
     */
    public void resetScanAnimation() {
        if (scanAnimation != null) {
            scanAnimation.selectDrawable(0);
            scanAnimation.stop();
        }
    }

    /**
     * Last index passed to setFragmentView; it starts at 0.
     */
    private int currentView;

    /**
     * Switches the single content area between the show and device fragments and does nothing when
     * viewIndex equals currentView. Each fragment is looked up by tag first, so an existing
     * instance is reused and a second copy is never added. hide and show do not run lifecycle
     * callbacks, so onPause and onResume are called by hand on the fragment leaving or staying.
     * commitAllowingStateLoss lets a switch triggered by an event commit even after the activity
     * state was saved. An index other than VIEW_SHOW or VIEW_DEVICES still updates currentView but
     * runs no transaction.
     */
    public void setFragmentView(int viewIndex) {
        if (viewIndex != currentView) {
            Log.v("TAG", "setFragmentView set  "
                    + Integer.toHexString(viewIndex));
            // Recorded before the transaction, so a repeat call with the same index is ignored
            // even if this commit is still pending.
            currentView = viewIndex;
            FragmentManager fm = this.getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            if (ProtocolConstants.VIEW_SHOW == viewIndex) {
                if (fm.findFragmentByTag("device") != null) {
                    devicesFragment = (DevicesFragment) fm
                            .findFragmentByTag("device");
                    devicesFragment.onPause();
                    transaction.hide(devicesFragment);
                }
                if (fm.findFragmentByTag("show") != null) {
                    eshowFragment = (EshowFragment) fm
                            .findFragmentByTag("show");
                } else {
                    eshowFragment = new EshowFragment();
                }

                // A fresh instance is added under tag "show"; one already added is only resumed
                // and shown.
                if (!eshowFragment.isAdded()) {
                    transaction.add(R.id.id_content, eshowFragment, "show");
                } else {
                    eshowFragment.onResume();
                }
                transaction.show(eshowFragment);
                transaction.commitAllowingStateLoss();
            }
            if (ProtocolConstants.VIEW_DEVICES == viewIndex) {
                if (fm.findFragmentByTag("show") != null) {
                    eshowFragment = (EshowFragment) fm
                            .findFragmentByTag("show");
                    eshowFragment.onPause();
                    transaction.hide(eshowFragment);
                }
                if (fm.findFragmentByTag("device") != null) {
                    devicesFragment = (DevicesFragment) fm
                            .findFragmentByTag("device");
                } else {
                    devicesFragment = new DevicesFragment();
                }
                // A fresh instance is added under tag "device"; one already added is only resumed
                // and shown.
                if (!devicesFragment.isAdded()) {
                    transaction.add(R.id.id_content, devicesFragment, "device");
                } else {
                    devicesFragment.onResume();
                }

                transaction.show(devicesFragment);
                transaction.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Stops recording first, then returns to the device list.
     */
    public void stopShare() {

        VideoRecorder.getInstance().stopRecording();

        setFragmentView(ProtocolConstants.VIEW_DEVICES);
    }

    /**
     * Passes the new orientation to eshowFragment when a "show" fragment exists or the device
     * fragment is hidden.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FragmentManager fm = this.getSupportFragmentManager();
        if (fm.findFragmentByTag("show") != null
                || fm.findFragmentByTag("device").isHidden())
            eshowFragment.updateOrientation(newConfig.orientation);
    }

    /**
     * Builds a custom toast: a TextView at text size 18, padded 16 by 8, inside a LinearLayout
     * with the toast_corner background.
     */
    public void showToast(int resId) {
        String resStr = getResources().getString(resId);
        Toast toast = new Toast(this);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setBackgroundResource(R.drawable.toast_corner);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        TextView textView = new TextView(this);
        textView.setText(resStr);
        textView.setTextSize(18);
        textView.setPadding(16, 8, 16, 8);
        linearLayout.addView(textView);
        toast.setView(linearLayout);
        toast.show();
    }

    /**
     * Without a network, only a toast appears. Otherwise any running share is stopped first, so
     * the next ready broadcast starts from a stopped recorder. The device is then remembered for
     * onActivityResult and capture consent is requested.
     */
    public void connectDevice(DeviceItem mediaDevice) {
        Log.v("IPTAG", " current ip ...." + mediaDevice.ipAddress);
        if (!NetworkUtils.getInstance().isNetworkAvailable()) {
            showToast(R.string.wifistatus_text_title);
        } else {
            if (VideoRecorder.getInstance().isRecording()) {
                VideoRecorder.getInstance().stopRecording();
                FragmentManager fm = this.getSupportFragmentManager();
                // The device list is already visible, so there is nothing to switch.
                if (fm.findFragmentByTag("device") != null
                        && !fm.findFragmentByTag("device").isHidden()) {

                } else
                    setFragmentView(ProtocolConstants.VIEW_DEVICES);
            }
            device = mediaDevice;
            startScreenCapture();

        }
    }


    /**
     * Builds and shows a new popup only when none is showing, anchored top-right and 200 pixels
     * down. It has three entries: resolution dialog, about screen and quit.
     */
    private void showSettingPopup(View view) {
        if (settingPopup == null || !settingPopup.isShowing()) {
            LinearLayout popupLayout = (LinearLayout) getLayoutInflater()
                    .inflate(R.layout.window_popup, null);

            settingPopup = new PopupWindow(getApplicationContext());
            settingPopup.setHeight(screenHalfWidth - 100);
            settingPopup.setWidth(screenHalfWidth);
            settingPopup.setOutsideTouchable(true);
            settingPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            settingPopup.setContentView(popupLayout);
            settingPopup.showAtLocation(view, Gravity.TOP | Gravity.RIGHT, 0,
                    200);
            View resolution = popupLayout
                    .findViewById(R.id.setting_view_id);
            resolution.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (settingPopup != null && settingPopup.isShowing()) {
                        settingPopup.dismiss();
                    }
                    // Skips the dialog when the activity is already finishing, because a dialog
                    // window cannot be shown then.
                    if (!isFinishing()) {

                        showResolutionDialog();

                    }
                }
            });

            View about_us = popupLayout
                    .findViewById(R.id.about_us_id);
            about_us.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (settingPopup != null && settingPopup.isShowing()) {
                        settingPopup.dismiss();
                    }

                    startActivity(new Intent(MainAppActivity.this,
                            AboutActivity.class));
                }
            });
            View quit_text = popupLayout
                    .findViewById(R.id.quit_app_id);
            quit_text.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (settingPopup != null && settingPopup.isShowing()) {
                        settingPopup.dismiss();
                    }
                    // The recorder is shut down before both services are stopped, and the activity
                    // finishes after a 260 ms sleep. MediaService stays bound until onDestroy
                    // unbinds it.
                    VideoRecorder.getInstance().shutdown();
                    stopService(new Intent(MainAppActivity.this,
                            MediaJobService.class));
                    stopService(new Intent(MainAppActivity.this,
                            MediaService.class));
                    try {
                        Thread.sleep(260);
                    } catch (Exception e) {

                    }
                    finish();

                }
            });
        }
    }

    /**
     * Sharing state comes only from the recorder singleton, not from which fragment is visible.
     */
    public boolean isSharing() {

        return VideoRecorder.getInstance().isRecording();
    }


    /**
     * Acts only when the network is gone: it stops any recording, shows the device list if it is
     * not already visible, stops the device search and clears the listed devices. Regaining a
     * network does nothing here.
     */
    private void onNetworkChanged() {

        Log.v(tag, "monitor net change ......");
        if (!NetworkUtils.getInstance().isNetworkAvailable()) {

            if (VideoRecorder.getInstance().isRecording()) {

                VideoRecorder.getInstance().stopRecording();
            }

            FragmentManager manager = getSupportFragmentManager();

            if (manager.findFragmentByTag("device") != null && !manager
                    .findFragmentByTag("device").isHidden()) {
            } else
                setFragmentView(ProtocolConstants.VIEW_DEVICES);

        }
        if (!NetworkUtils.getInstance().isNetworkAvailable()) {
            DeviceScanner.getInstance().stopSearch(true);
            if (null != devicesFragment) {
                devicesFragment.clearDevices();
            }
        }
    }

    /**
     * Back moves the task to the background instead of finishing, so the services and any running
     * share keep going; the Menu key is consumed. Other keys use the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
                moveTaskToBack(false);
                return true;
            case KeyEvent.KEYCODE_MENU:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A stored resolution above 1 is first reset to 0, so only item 0 or 1 can be preselected. For
     * example, a stored 2 becomes 0 and item 0 is checked. Only the positive button saves the
     * choice and announces it.
     */
    private void showResolutionDialog() {
        if (AppSettings.getInstance().getResolution() > 1) {
            AppSettings.getInstance().setResolution(0);
        }
        // resolutionIndex is preloaded with the checked item, so confirming without picking an
        // item writes back what is shown.
        resolutionIndex = AppSettings.getInstance().getResolution();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.choice_resolution));

        builder.setSingleChoiceItems(getResources().getStringArray(
                R.array.dimens_video_spinner), AppSettings.getInstance().getResolution(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        resolutionIndex = which;
                    }
                });
        builder.setPositiveButton(
                getResources().getString(R.string.ensure),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppSettings.getInstance().setResolution(
                                resolutionIndex);
                        Intent intent = new Intent(
                                ProtocolConstants.ACTION_MEDIA_SETRATE);
                        // The broadcast carries no extras, so listeners must read the new value
                        // from AppSettings.
                        sendBroadcast(intent);
                    }
                });
        builder.setNegativeButton(
                getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.show();
    }

    /**
     * Request 100 reads three results in order (camera, storage, audio) and opens CameraActivity
     * only when all are granted. Request 101 reads two (write, read), stores the outcome in
     * AppSettings and opens MediaLibraryActivity when both are granted. A denial only shows a
     * toast. Both launches use request code 100, which onActivityResult does not handle.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 100: permissions for the camera screen, 101: permissions for the media library
        if (requestCode == 100) {
            if (grantResults.length >= 1) {
                boolean cameraGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean storageGranted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                boolean audioGranted = grantResults[2] == PackageManager.PERMISSION_GRANTED;

                if (!cameraGranted || !storageGranted || !audioGranted) {

                    Toast.makeText(this,
                            getResources().getString(R.string.open_permission),
                            Toast.LENGTH_SHORT).show();
                } else {
                    startActivityForResult(
                            new Intent(this, CameraActivity.class),
                            100);
                }
            }
        } else if (requestCode == 101) {
            if (grantResults.length >= 1) {
                boolean writeGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean readGranted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                if (!writeGranted || !readGranted) {
                    AppSettings.getInstance().setStorageGranted(false);
                    Toast.makeText(this,
                            getResources().getString(R.string.open_permission),
                            Toast.LENGTH_SHORT).show();
                } else {
                    AppSettings.getInstance().setStorageGranted(true);
                    startActivityForResult(new Intent(this,
                            MediaLibraryActivity.class),
                            100);
                }
            }
        }

    }

    /**
     * Undoes the EventBus registration from onCreate and the service bind from initViews.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        unbindService(serviceConnection);
    }

    /**
     * Casts to MediaService.LocalBinder, so the bound service runs in this process and is called
     * directly.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mediaService = ((MediaService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mediaService = null;
        }
    };

}
