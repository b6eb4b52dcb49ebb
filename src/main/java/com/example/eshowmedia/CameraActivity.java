/*
 * Full-screen camera screen built around a JCameraView: it sets the save path, features and
 * quality, has the media scanner index pictures once they are taken or saved, and forwards resume
 * and pause to the view. It also listens on the default EventBus and closes itself when a
 * stop-camera action arrives; registration in onCreate is paired with unregistration in onDestroy.
 */
package com.example.eshowmedia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.example.USHOW.R;
import com.example.eshowmedia.camera.JCameraView;
import com.example.eshowmedia.camera.PhotoCallback;
import com.example.eshowmedia.camera.PhotoStorage;
import com.example.eshowmedia.camera.RecorderListener;
import com.example.eshowmedia.device.HostEvent;
import com.example.eshowmedia.media.ProtocolConstants;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CameraActivity extends AppCompatActivity {

    private JCameraView jCameraView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camera);
        jCameraView = (JCameraView)findViewById( R.id.jcameraview );
        //设置视频保存路径
        jCameraView.setSaveVideoPath(Environment.getExternalStorageDirectory().getPath()+ File.separator+"JCamera");
        jCameraView.setFeatures(259);
        jCameraView.setMediaQuality(1600000);
        jCameraView.setErrorLisenter(new RecorderListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onStop() {
                // A stopped recorder is reported to the user with the audio-permission message;
                // onStart of this listener does nothing.
                Toast.makeText(CameraActivity.this, getResources().getString(R.string.set_audio_permission), Toast.LENGTH_SHORT).show();
            }
        });

        //JCameraView监听
        jCameraView.setJCameraLisenter(new PhotoCallback() {
            @Override
            public void onPictureTaken(Bitmap bitmap) {
                // The bitmap is handed to PhotoStorage with "DCIM", and the path it returns is the
                // one that gets scanned.
                String photoPath = "DCIM";
                photoPath = PhotoStorage.saveBitmap(photoPath, bitmap);
                scanMedia(photoPath);
            }

            @Override
            public void onPictureSaved(String dest_path, Bitmap bitmap) {
                scanMedia(dest_path);
            }
        });
        EventBus.getDefault().register(this);
    }

    /**
     * Makes a new or changed file visible to the media store: from API 19 it asks
     * MediaScannerConnection to scan the single path, and on older releases it sends a broadcast
     * instead.
     */
    private void scanMedia(String path) {
        File file = new File(path);
        if (Build.VERSION.SDK_INT >= 19) {
            MediaScannerConnection.scanFile(this, new String[] { path },
                    null, null);
        } else {
            final Intent intent;
            // For a directory the older path asks for a rescan of all external storage by sending
            // the mounted action straight to the media provider's scanner receiver; a plain file
            // gets a single-file scan broadcast.
            if (file.isDirectory()) {
                intent = new Intent(Intent.ACTION_MEDIA_MOUNTED);
                intent.setClassName("com.android.providers.media",
                        "com.android.providers.media.MediaScannerReceiver");
                intent.setData(Uri.fromFile(Environment.getExternalStorageDirectory()));
            } else {
                intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(new File(path)));
            }
            sendBroadcast(intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Immersive sticky mode hides both status and navigation bars from KitKat on; older
        // releases only hide the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                            View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera view is resumed and paused together with the activity, so it follows the
        // activity's visibility.
        jCameraView.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
        jCameraView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread, so finish runs on the thread the activity lives on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessageEvent(HostEvent hostEvent) {
        if (hostEvent.getAction().equals(ProtocolConstants.ACTION_CLI2HOST_STOP_CAMERA)){
            finish();
        }
    }
}
