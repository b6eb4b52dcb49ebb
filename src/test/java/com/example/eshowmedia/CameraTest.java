/*
 * Drives the camera screen as a user would and checks what photos and videos end up on disk, in
 * the media scanner and in toasts. Every test starts from the same setup: permissions granted, a
 * DisplayBox started, sharing begun, grid cell 2 tapped and the returned intent used to build
 * CameraActivity. Private fields of the CameraHandler singleton are read by reflection to reach
 * the recorder and camera the handler holds.
 */
package com.example.eshowmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.example.USHOW.R;
import com.example.eshowmedia.camera.CameraHandler;
import com.example.eshowmedia.camera.JCameraView;

import displaybox.DisplayBox;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {
    private DisplayBox box;
    private MainAppActivity main;
    private ActivityController<CameraActivity> cameraScreen;
    private JCameraView camera;
    private View capture;
    private ViewGroup confirmOrCancel;

    @Before
    public void openTheCameraFromTheSharingGrid() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        box = AndroidHost.startBox();
        main = AndroidHost.launch().get();
        AndroidHost.share(main);
        Intent open = AndroidHost.tapSharingGrid(main, 2);
        cameraScreen = Robolectric.buildActivity(CameraActivity.class, open).setup();
        camera = cameraScreen.get().findViewById(R.id.jcameraview);
        // Children are found by position in JCameraView: 0 is the preview, 2 the capture button
        // and 3 the confirm-or-cancel bar, whose child 0 cancels and child 1 confirms.
        capture = camera.getChildAt(2);
        confirmOrCancel = (ViewGroup) camera.getChildAt(3);
    }

    @After
    public void stopBox() {
        AndroidHost.stopBox(box);
    }

    /**
     * Reads a private field of CameraHandler.getInstance() by name, so renaming that field breaks
     * these tests at run time, not at compile time.
     */
    private static Object handlerField(String name) throws Exception {
        Field field = CameraHandler.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(CameraHandler.getInstance());
    }

    private static MediaRecorder recorder() throws Exception {
        return (MediaRecorder) handlerField("recorder");
    }

    /** Long press, hold for that long, release; returns the file the recorder was given. */
    private File recordFor(long millis) throws Exception {
        capture.performLongClick();
        MediaRecorder recorder = recorder();
        assertNotNull("recording", recorder);
        // The shadow recorder keeps the output path it was given, which must lie in a JCamera
        // folder on external storage.
        File video = new File(shadowOf(recorder).getOutputPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "JCamera"), video.getParentFile());
        assertEquals(1600000, shadowOf(recorder).getVideoEncodingBitRate());
        // createNewFile returns false if the path already exists, so each recording must get a
        // fresh name; the file is what the later keep, scan and delete checks look at.
        assertTrue("the device writes the video", video.createNewFile());
        AndroidHost.run(millis);
        // The release ends the recording; the time held before it decides the outcome, as 1600 ms
        // is kept and 200 ms is dropped.
        capture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        return video;
    }

    @Test
    public void aConfirmedPhotoIsSavedAsAJpegUnderDcimAndScanned() throws Exception {
        capture.performClick();
        assertEquals(View.VISIBLE, confirmOrCancel.getVisibility());
        confirmOrCancel.getChildAt(1).performClick();

        Set<String> scanned = ShadowMediaScannerConnection.getSavedPaths();
        assertEquals(1, scanned.size());
        File photo = new File(scanned.iterator().next());
        assertEquals("DCIM", photo.getParentFile().getName());
        try (FileInputStream in = new FileInputStream(photo)) {
            // 0xFF followed by 0xD8 is the JPEG start-of-image marker.
            assertEquals(0xff, in.read());
            assertEquals(0xd8, in.read());
        }
        assertEquals(View.VISIBLE, capture.getVisibility());
    }

    @Test
    public void aConfirmedVideoIsScannedAndACancelledOneDeleted() throws Exception {
        // Two recordings run back to back on one screen, so both confirm and cancel must leave it
        // ready to record again.
        File kept = recordFor(1600);
        confirmOrCancel.getChildAt(1).performClick();
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(kept.getPath()));
        assertTrue(kept.exists());

        File dropped = recordFor(1600);
        confirmOrCancel.getChildAt(0).performClick();
        assertFalse(dropped.exists());
    }

    @Test
    public void aTouchOnThePreviewFocuses() throws Exception {
        // A touch-down alone at (10, 10) on the preview must request focus; no ACTION_UP is sent.
        camera.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));

        assertTrue(shadowOf((Camera) handlerField("camera")).hasRequestedAutoFocus());
    }

    @Test
    public void stoppingTheShareClosesTheCameraForGood() throws Exception {
        // Grid cell 3 on the main screen ends the share; the camera screen must finish itself
        // within 300 ms of looper time.
        AndroidHost.tapSharingGrid(main, 3);
        AndroidHost.run(300);
        assertTrue(cameraScreen.get().isFinishing());

        // Once the whole lifecycle has run, the activity must be off EventBus, or later host
        // events would reach a destroyed screen.
        cameraScreen.pause().stop().destroy();
        assertFalse("no host event reaches a closed camera", EventBus.getDefault().isRegistered(cameraScreen.get()));
    }

    @Test
    public void aTooShortVideoIsDroppedWithAMessage() throws Exception {
        File video = recordFor(200);

        assertFalse(video.exists());
        assertEquals(camera.getContext().getString(R.string.record_too_short), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, capture.getVisibility());
    }

    @Test
    public void aSilentMicrophoneStopsTheRecordingWithTheAudioPermissionHint() throws Exception {
        // Every microphone read returns 0 samples, so the recording is refused: no recorder is
        // left in the handler and the toast points to the audio permission.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                return 0;
            }
        });
        capture.performLongClick();

        assertEquals(null, recorder());
        assertEquals(camera.getContext().getString(R.string.set_audio_permission), ShadowToast.getTextOfLatestToast());
    }
}
