package org.videolan.libvlc;

import android.content.Context;

/**
 * Stand-in for LibVLC (a renderer whose native player does not run on the JVM), written for this
 * app: only the members its players call. See MediaPlayer for what it plays.
 */
public class LibVLC {
    /**
     * Ignores the context and loads no native library, unlike LibVLC's constructor.
     */
    public LibVLC(Context context) {
    }

    public void release() {
    }
}
