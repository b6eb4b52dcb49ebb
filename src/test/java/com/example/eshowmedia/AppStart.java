/*
 * Starts a DisplayBox, launches the app beside it, lets the main looper run, then prints each
 * device row the app listed; the test asserts nothing, so it only fails if a step throws.
 */
package com.example.eshowmedia;

import displaybox.DisplayBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric (README): the display box's stand-in beside it, the launcher
 * activity, the main looper run for start.seconds, then the device list printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        DisplayBox box = new DisplayBox("DisplayBox", DisplayBox.localAddress(), 10000, 5004, 39999);
        box.start();
        MainAppActivity activity = AndroidHost.launch().get();
        // The time is the start.seconds system property in seconds, 20 when unset, so 20000 ms of
        // looper time by default.
        AndroidHost.run(Long.getLong("start.seconds", 20) * 1000);
        System.out.println("Device list:");
        for (String row : AndroidHost.deviceRows(activity)) {
            System.out.println("  " + row);
        }
        box.close();
    }
}
